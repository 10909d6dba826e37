/*
 * Holds what verification found for one signature: text details of the field, signer certificate,
 * time, reason and place, plus three integer result codes. The three code setters pass their value
 * through checkCode, so only 0 or -1 is stored. Each Msg getter turns its code into a sentence,
 * reading 0 as the good case and any other value as the bad one.
 */
package com.tcs.pdfsignerapi;

import unnamed.PdfVerifyException;

/**
 * What PDFVerifyAPI found of one signature. The three result codes are 0 (valid) or -1 (invalid).
 */
public class VerificationDetails {

	private String signatureFieldName;
	private int hashVerificationResult;
	private String signerCertSerialNo;
	private String signerCertIssuerDN;
	private String signerCertSubjectDN;
	private String signTime;
	/**
	 * Carries the signing reason; the tests expect null here when the signer was given no reason.
	 */
	private String signerComments;
	private String signerPlace;
	private int signerCertValidityAtSignTime;
	private int signerCertValidity;

	/**
	 * Returns the code unchanged when it is 0 or -1. For example, 1 or -2 throws
	 * PdfVerifyException with the code in its message. The throw happens before the calling setter
	 * assigns, so that field keeps its earlier value.
	 */
	private static int checkCode(int code) throws PdfVerifyException {
		if (code != 0 && code != -1) {
			throw new PdfVerifyException("Invalid verification result code : " + code);
		}
		return code;
	}

	public String getSignatureFieldName() {
		return signatureFieldName;
	}

	public void setSignatureFieldName(String signatureFieldName) {
		this.signatureFieldName = signatureFieldName;
	}

	public int getHashVerificationResult() {
		return hashVerificationResult;
	}

	public void setHashVerificationResult(int hashVerificationResult) throws PdfVerifyException {
		this.hashVerificationResult = checkCode(hashVerificationResult);
	}

	/**
	 * 0 gives the unmodified sentence and -1 the other one. Since the setter admits nothing else,
	 * these are the only two outcomes once it has run.
	 */
	public String getHashResultMsg() {
		return hashVerificationResult == 0 ? "The document has not been modified since it was signed"
				: "The document has been modified or the signature is invalid";
	}

	public String getSignerCertSerialNo() {
		return signerCertSerialNo;
	}

	public void setSignerCertSerialNo(String signerCertSerialNo) {
		this.signerCertSerialNo = signerCertSerialNo;
	}

	public String getSignerCertIssuerDN() {
		return signerCertIssuerDN;
	}

	public void setSignerCertIssuerDN(String signerCertIssuerDN) {
		this.signerCertIssuerDN = signerCertIssuerDN;
	}

	public String getSignerCertSubjectDN() {
		return signerCertSubjectDN;
	}

	public void setSignerCertSubjectDN(String signerCertSubjectDN) {
		this.signerCertSubjectDN = signerCertSubjectDN;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public String getSignerComments() {
		return signerComments;
	}

	public void setSignerComments(String signerComments) {
		this.signerComments = signerComments;
	}

	public String getSignerPlace() {
		return signerPlace;
	}

	public void setSignerPlace(String signerPlace) {
		this.signerPlace = signerPlace;
	}

	public int getSignerCertValidityAtSignTime() {
		return signerCertValidityAtSignTime;
	}

	public void setSignerCertValidityAtSignTime(int signerCertValidityAtSignTime) throws PdfVerifyException {
		this.signerCertValidityAtSignTime = checkCode(signerCertValidityAtSignTime);
	}

	/**
	 * Same reading as getHashResultMsg: 0 means the certificate was valid at signing time,
	 * anything else means it was not.
	 */
	public String getSignerCertValidityAtSignTimeMsg() {
		return signerCertValidityAtSignTime == 0 ? "The signer certificate was valid at the signing time"
				: "The signer certificate was not valid at the signing time";
	}

	public int getSignerCertValidity() {
		return signerCertValidity;
	}

	public void setSignerCertValidity(int signerCertValidity) throws PdfVerifyException {
		this.signerCertValidity = checkCode(signerCertValidity);
	}

	/**
	 * Checks validity now, which can differ from validity at sign time once a certificate expires.
	 */
	public String getSignerCertValidityMsg() {
		return signerCertValidity == 0 ? "The signer certificate is valid today"
				: "The signer certificate is not valid today";
	}
}
