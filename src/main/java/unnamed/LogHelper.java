package unnamed;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes one log line through log4j.
 */
public class LogHelper {

	/**
	 * @param logger the class's logger
	 * @param message the text
	 * @param level the log4j level
	 * @param depth how deep the caller sits below the public method; each step indents the text
	 */
	public static void log(Logger logger, String message, Level level, int depth) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			text.append("  ");
		}
		logger.log(level, text.append(message).toString());
	}
}
