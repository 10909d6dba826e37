package com.tcs.pdfsignerapi;

import java.io.File;

/**
 * The signer's folders. The base folder is the system property fspi.home, else the folder FSPI
 * in the working directory; it holds Profiles/ with the *.profile files, and certs/ with the
 * trusted certificates of the remote signing check.
 */
public class SignerPaths {

	public static final String basePath = System.getProperty("fspi.home", "FSPI");

	public static final String profilesPath = basePath + File.separator + "Profiles";

	public static final String defaultProfilePath = profilesPath + File.separator + "Default.profile";
}
