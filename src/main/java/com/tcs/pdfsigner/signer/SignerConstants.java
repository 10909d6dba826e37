/*
 * Lists the page and corner choices that signature placement accepts.
 */
package com.tcs.pdfsigner.signer;

/**
 * The values that the placement settings accept.
 */
public class SignerConstants {

	public static final String[] PAGE_POSITIONS = { "First Page", "Last Page", "All Pages", "Others" };

	public static final String[] SIGNATURE_POSITIONS = { "Top Left", "Top Right", "Bottom Left", "Bottom Right" };

	/**
	 * This is the same array object, so changing an element shows through both names.
	 */
	public static final String[] VALID_SIGNATURE_POSITIONS = SIGNATURE_POSITIONS;
}
