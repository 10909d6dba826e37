/*
 * Holds every value of one signing run in plain fields, and no setter checks what it is given.
 * PDFSigner, TokenHandleChecker and ProfileSelector read these fields or write them. validate is
 * the only check, and it covers just the store and output values. Setters named after profile
 * keys, such as setPfxPath or setControlNo, only forward to the API-named setter, so both names
 * change one field.
 */
package com.tcs.pdfsigner.utils;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.LogHelper;

/**
 * What one signing run needs: input, output, key store, certificate choice, placement, texts,
 * image and control number. A value with two setter names (a profile key's name and the API's
 * name) is one field.
 */
public class SignerSettings {

	private static Logger logger = Logger.getLogger(SignerSettings.class);

	/**
	 * PDFSigner.sign() signs each *.pdf file in this folder in sorted order; validate does not
	 * require this value.
	 */
	private String inputDirectory;
	private String outputDirectory;
	private String dataFilePath;
	/**
	 * Document bytes for remote signing, which PDFSigner.getToBeSignedData prepares with
	 * certificateChain instead of a key store.
	 */
	private byte[] data;
	/**
	 * "PKCS11" or "HSMSafeNet", in any case, selects a token; any other value is opened as a
	 * PKCS#12 file.
	 */
	private String storeType;
	/**
	 * A PKCS#12 file, or a pkcs11.cfg for a token. When it names no existing file,
	 * TokenHandleChecker builds the token configuration from tokenName, library and slot.
	 */
	private String storePath;
	/**
	 * Opens the store unless PDFSigner was given a non-blank token password of its own, which then
	 * wins.
	 */
	private String storePassword;
	/**
	 * Compared to the store's sorted aliases without regard to case; a blank alias lets the first
	 * entry with a private key be chosen. For a token, a non-blank issuerDN and serialNumber pair
	 * overrides it.
	 */
	private String alias;
	private String subjectDN;
	/**
	 * Parsed as hexadecimal, so "1A" matches serial 26; text that does not parse matches no entry.
	 */
	private String serialNumber;
	/**
	 * Used together with serialNumber only when the store is a token and both values are
	 * non-blank.
	 */
	private String issuerDN;
	/**
	 * "Last Page", "All Pages" and "Others" are matched without regard to case; any other value,
	 * null included, puts the box on page 1 only.
	 */
	private String pagePosition;
	/**
	 * Read only for "Others". Holds comma-separated numbers, spaces allowed, sorted before use, so
	 * "3, 1" gives pages 1 and 3. A number past the last page, or text that is not a number, makes
	 * the signing fail.
	 */
	private String pageNumbers;
	/**
	 * Case is ignored. A value ending in "left" puts the box at the left edge and one starting
	 * with "top" at the top; anything else means bottom right.
	 */
	private String signaturePosition;
	/**
	 * PDF units moved inward from the chosen corner. For example, on a 612 by 792 page from 0,0,
	 * with Top Left, offsets 10 and 20 and a 150 by 65 box, the box's lower left lands at 10, 707
	 * (792 - 20 - 65).
	 */
	private int signatureOffsetX;
	private int signatureOffsetY;
	/**
	 * Kept as text and parsed as whole numbers by PDFSigner; blank or non-numeric text falls back
	 * to 150 wide and 65 high.
	 */
	private String signatureWidth;
	private String signatureHeight;
	private String reason;
	private String place;
	/**
	 * A blank value means SHA-256 for local signing; remote signing always digests with SHA-256.
	 */
	private String hashAlgorithm;
	/**
	 * With imagePosition blank, the image goes inside the signature box. Otherwise it goes into
	 * its own box on each chosen page, sized by imageWidth and imageHeight, or by the image itself
	 * when those do not parse.
	 */
	private String imageFile;
	private String imagePosition;
	private int imageOffsetX;
	private int imageOffsetY;
	private String imageType;
	private String imageWidth;
	private String imageHeight;
	private String tokenName;
	private String library;
	private String slot;
	/**
	 * When this is not blank and a file name is known, the class named by controlNumberClass is
	 * loaded by reflection. With FileNameControlNo, "CN7" and "Report.PDF" give "CN7_Report".
	 * Remote signing passes no file name and so shows no control number.
	 */
	private String controlNumber;
	private String controlNumberClass;
	private String selectedProfile;
	private boolean signingMode;
	/**
	 * The signer's certificate comes first, and the box text takes the signer name from its CN.
	 */
	private Certificate[] certificateChain;
	private String emailFromAddress;
	private String emailServerIp;
	private String emailServerPort;
	private String emailMessage;
	private String emailMailingListFile;
	private String emailMailingListType;
	private String emailSubject;
	private String excelWorkbook;
	private boolean includeAttachment;
	private boolean sendMail;

	/**
	 * @return the settings format version; the mail settings belong to versions above 3.0
	 */
	public float getVersion() {
		return 3.0F;
	}

	/**
	 * @param checkStore whether the key store values are required as well
	 * @return true when the values the signer needs are there
	 */
	public boolean validate(boolean checkStore) {
		// The checks run in a fixed order and only the first gap is logged, so a blank store type
		// is reported even when the output directory is blank too.
		String missing = null;
		if (isBlank(storeType)) {
			missing = "store type";
		} else if (isBlank(outputDirectory)) {
			missing = "output directory";
		} else if (checkStore && isPkcs11() && isBlank(storePath) && isBlank(library)) {
			missing = "pkcs11.cfg path or token library";
		} else if (checkStore && !isPkcs11() && isBlank(storePath)) {
			missing = "key store path";
		}
		if (missing != null) {
			LogHelper.log(logger, "Settings are not complete: no " + missing, Level.ERROR, 1);
			return false;
		}
		return true;
	}

	/**
	 * @return true for a token or an HSM, both reached through PKCS#11
	 */
	public boolean isPkcs11() {
		return "PKCS11".equalsIgnoreCase(storeType) || "HSMSafeNet".equalsIgnoreCase(storeType);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public String getInputDirectory() {
		return inputDirectory;
	}

	public void setInputDirectory(String inputDirectory) {
		this.inputDirectory = inputDirectory;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public String getDataFilePath() {
		return dataFilePath;
	}

	public void setDataFilePath(String dataFilePath) {
		this.dataFilePath = dataFilePath;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the data bytes as text, empty when there are none
	 */
	public String getDataContent() {
		// ISO-8859-1 maps each byte to the char of the same value, so no byte is lost; for
		// example, byte 0xE9 becomes U+00E9.
		return data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getStorePath() {
		return storePath;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	public void setPfxPath(String pfxPath) {
		setStorePath(pfxPath);
	}

	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	public void setPfxPassword(String pfxPassword) {
		setStorePassword(pfxPassword);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setCertAlias(String certAlias) {
		setAlias(certAlias);
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public void setCertSubject(String certSubject) {
		setSubjectDN(certSubject);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setCertSerial(String certSerial) {
		setSerialNumber(certSerial);
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getPagePosition() {
		return pagePosition;
	}

	public void setPagePosition(String pagePosition) {
		this.pagePosition = pagePosition;
	}

	public void setSignatureFieldPage(String signatureFieldPage) {
		setPagePosition(signatureFieldPage);
	}

	public String getPageNumbers() {
		return pageNumbers;
	}

	public void setPageNumbers(String pageNumbers) {
		this.pageNumbers = pageNumbers;
	}

	public void setPageNo(String pageNo) {
		setPageNumbers(pageNo);
	}

	public String getSignaturePosition() {
		return signaturePosition;
	}

	public void setSignaturePosition(String signaturePosition) {
		this.signaturePosition = signaturePosition;
	}

	public void setSignatureFieldPosition(String signatureFieldPosition) {
		setSignaturePosition(signatureFieldPosition);
	}

	public int getSignatureOffsetX() {
		return signatureOffsetX;
	}

	public void setSignatureOffsetX(int signatureOffsetX) {
		this.signatureOffsetX = signatureOffsetX;
	}

	public int getSignatureOffsetY() {
		return signatureOffsetY;
	}

	public void setSignatureOffsetY(int signatureOffsetY) {
		this.signatureOffsetY = signatureOffsetY;
	}

	public String getSignatureWidth() {
		return signatureWidth;
	}

	public void setSignatureWidth(String signatureWidth) {
		this.signatureWidth = signatureWidth;
	}

	public String getSignatureHeight() {
		return signatureHeight;
	}

	public void setSignatureHeight(String signatureHeight) {
		this.signatureHeight = signatureHeight;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public String getImagePosition() {
		return imagePosition;
	}

	public void setImagePosition(String imagePosition) {
		this.imagePosition = imagePosition;
	}

	public int getImageOffsetX() {
		return imageOffsetX;
	}

	public void setImageOffsetX(int imageOffsetX) {
		this.imageOffsetX = imageOffsetX;
	}

	public int getImageOffsetY() {
		return imageOffsetY;
	}

	public void setImageOffsetY(int imageOffsetY) {
		this.imageOffsetY = imageOffsetY;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(String imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getTokenName() {
		return tokenName;
	}

	public void setTokenName(String tokenName) {
		this.tokenName = tokenName;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getControlNumber() {
		return controlNumber;
	}

	public void setControlNumber(String controlNumber) {
		this.controlNumber = controlNumber;
	}

	public void setControlNo(String controlNo) {
		setControlNumber(controlNo);
	}

	public String getControlNumberClass() {
		return controlNumberClass;
	}

	public void setControlNumberClass(String controlNumberClass) {
		this.controlNumberClass = controlNumberClass;
	}

	public void setControlNoClass(String controlNoClass) {
		setControlNumberClass(controlNoClass);
	}

	public String getSelectedProfile() {
		return selectedProfile;
	}

	public void setSelectedProfile(String selectedProfile) {
		this.selectedProfile = selectedProfile;
	}

	public void setSigningMode(boolean signingMode) {
		this.signingMode = signingMode;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public void setCertificateChain(Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void setEmailFromAddress(String emailFromAddress) {
		this.emailFromAddress = emailFromAddress;
	}

	public void setEmailServerIp(String emailServerIp) {
		this.emailServerIp = emailServerIp;
	}

	public void setEmailServerPort(String emailServerPort) {
		this.emailServerPort = emailServerPort;
	}

	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}

	public void setEmailMailingListFile(String emailMailingListFile) {
		this.emailMailingListFile = emailMailingListFile;
	}

	public void setEmailMailingListType(String emailMailingListType) {
		this.emailMailingListType = emailMailingListType;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public void setExcelWorkbook(String excelWorkbook) {
		this.excelWorkbook = excelWorkbook;
	}

	public void setIncludeAttachment(boolean includeAttachment) {
		this.includeAttachment = includeAttachment;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}
}
