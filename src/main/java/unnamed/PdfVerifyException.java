package unnamed;

/**
 * Thrown when a verification result is given a code other than 0 (valid) or -1 (invalid).
 */
public class PdfVerifyException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfVerifyException(String message) {
		super(message);
	}
}
