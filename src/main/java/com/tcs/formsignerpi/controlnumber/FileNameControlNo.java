package com.tcs.formsignerpi.controlnumber;

/**
 * The default control-number class. The signer loads the class that the settings name and calls
 * its public no-argument constructor and getControlNumber(String, String); another class with the
 * same two members can take its place.
 */
public class FileNameControlNo {

	/**
	 * @param controlNumber the control number of the settings
	 * @param fileName the signed file's name
	 * @return the control number and the file's name without ".pdf", joined by '_'
	 */
	public String getControlNumber(String controlNumber, String fileName) {
		String name = fileName.toLowerCase().endsWith(".pdf") ? fileName.substring(0, fileName.length() - 4) : fileName;
		return controlNumber + "_" + name;
	}
}
