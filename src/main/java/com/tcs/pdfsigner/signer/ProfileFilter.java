package com.tcs.pdfsigner.signer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the signing profiles of a folder.
 */
public class ProfileFilter {

	private static final String EXTENSION = ".profile";

	/**
	 * @param dir the profiles folder
	 * @return the names of its *.profile files without the extension, sorted; empty when none
	 */
	public List<String> filter(File dir) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles((folder, name) -> name.endsWith(EXTENSION));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					names.add(file.getName().substring(0, file.getName().length() - EXTENSION.length()));
				}
			}
		}
		return names;
	}
}
