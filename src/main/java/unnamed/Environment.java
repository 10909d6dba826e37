package unnamed;

/**
 * The signer's run mode, from the system property signer.mode: "I" (the default) checks a remote
 * certificate on its own, "T" and "D" also check its chain against the certs folder.
 */
public class Environment {

	public static String getMode() {
		return System.getProperty("signer.mode", "I");
	}
}
