package com.tcs.pdfsignerapi;

import com.tcs.pdfsigner.signer.PDFSigner;
import com.tcs.pdfsigner.signer.SignerConstants;
import com.tcs.pdfsigner.signer.TokenHandleChecker;
import com.tcs.pdfsigner.utils.CertificatePathUtils;
import com.tcs.pdfsigner.utils.SignerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

import unnamed.CertificateDetails;
import unnamed.Environment;
import unnamed.LogHelper;
import unnamed.RemoteSignHelper;

/**
 * Entry point for PDF signing. Callers set inputs through the boolean setters, which validate the
 * value and record a message readable with getErrorMessage. Then they call sign() for local
 * signing. For remote signing they call initSignRemote(), then getContentToSign() and
 * getInterimPDF(), then getSignedPDF(). Exactly one of setInputDirectory, setDataFile and setData
 * must be called before sign().
 */
public class PDFSigningAPI {

	private PDFSigner signer;
	/**
	 * This instance's settings. The constructor and both configuration methods write into it, and
	 * any value a later run of this instance does not overwrite stays in place.
	 */
	private SignerSettings signerConfig;
	private String inputDirectory;
	private String outputDirectory;
	private String dataFilePath;
	private String dataFileName;
	private byte[] dataBytes;
	private String pagePosition;
	private String signaturePosition;
	private String signatureOffsetXText;
	private String signatureOffsetYText;
	private String signatureWidth;
	private String signatureHeight;
	private String imageFile;
	private int signatureOffsetX;
	private int signatureOffsetY;
	private String controlNumberFileName = null;
	private String controlNumber = null;
	private String storePath;
	private String storePassword;
	private String reason;
	private String place;
	private String storeType;
	private String issuerDN;
	private String serialNumber;
	private String hashAlgorithm;
	boolean isPkcs11 = false;
	boolean isHsmSafeNet = false;
	private String pageNumbers;
	/**
	 * The has* flags are set as soon as the matching setter is called, even when it rejects the
	 * value. applyConfiguration uses them to count input kinds and to fail on an optional field
	 * that was requested but left blank.
	 */
	boolean hasInputDirectory = false;
	boolean hasDataFile = false;
	boolean hasData = false;	
	boolean hasImageFile = false;
	boolean hasReason = false;
	boolean hasPlace = false;
	boolean hasHashAlgorithm = false;
	/**
	 * Set only through setCertificateChain. applyRemoteConfiguration refuses to run while it is
	 * null or empty.
	 */
	Certificate[] certificateChain = null;
	byte[] unusedBytes = null;
	byte[] interimPdfRaw = null;
	byte[] toBeSignedRaw = null;
	byte[] contentToSignEncoded = null;
	byte[] interimPdfEncoded = null;
	
	private static Logger logger = Logger.getLogger(PDFSigningAPI.class);
	CertificateDetails signedCertificate = new CertificateDetails();
	TokenHandleChecker certificateStore = new TokenHandleChecker();

	
	{
		signerConfig = new SignerSettings();
	}
	
	/**
	 * Instantiates the PDFsigner
	 */
	public PDFSigningAPI(){
		// Sets the mode on this instance's settings, then creates a signer of this instance's
		// own.
		signerConfig.setSigningMode(true);
		signer = new PDFSigner(true);

		LogHelper.log(logger, "PDF Signer intialized...", Level.DEBUG, 0);
	}
	
	/**
	 * This method is used to sign the PDF(S) when
	 * data is provided either as file or directory
	 * @return true if the signing operation is successfully completed
	 * otherwise returns false
	 */
	public boolean sign(){

		try {
			// Establish the parameters sent to the signer
			if (!applyConfiguration(signerConfig)) {
				signer.setErrorMessage("Unable to read the inputs");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
			signer.setSettings(signerConfig);	
			// applyConfiguration empties the two input kinds that were not chosen. An empty input
			// directory therefore means a single file or raw bytes were given.
			if(signerConfig.getInputDirectory().equals("") || signerConfig.getInputDirectory() == null){
				if(!signerConfig.getDataFilePath().equals("") && signerConfig.getDataFilePath() != null){
					
				 	String filePath = getDataFilePath();
					if (filePath != null && filePath.length() > 0) {
						filePath = new File(filePath).getAbsolutePath();
									File dataFile = new File(filePath);
									if (dataFile.exists() && dataFile.isFile()) {
										/** getting bytes from the input file */
									   FileInputStream is = new FileInputStream(filePath);
									    /** taking the length of that length of bytes array */
										byte byteArray[] = new byte[is.available()];
									    /** reading that file contents into it */
										is.read(byteArray);
										is.close(); 
									   boolean result = signer.signData(byteArray, filePath);
										if (result){
											signer.setErrorMessage("Operation completed successfully");
											LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
											return true;
										}else {
											signer.setErrorMessage("Signing Failed");
											LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
											return false;
										}
									} else {
										signer.setErrorMessage("Invalid file : Either it does not exist or" +
												" refers to a directory not file");
										LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
										return false;
									}
							} else{
								signer.setErrorMessage("Null file path");
								LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
								return false;
							}
				} else if(!signerConfig.getDataContent().equals("") && signerConfig.getDataContent() != null){
					// Only the two-argument setData sets a name. A name without the extension gets
					// it appended, so "invoice" becomes "invoice.pdf". With the one-argument
					// setData the name is null, this call throws and the catch below returns
					// false.
					String pdfStreamName = getDataFileName();
					if (!pdfStreamName.endsWith(".pdf"))
					pdfStreamName = pdfStreamName + ".pdf";
					byte[] pdfStream = getDataBytes();
					if (pdfStream != null && pdfStream.length > 0) {
						boolean result = signer.signData(pdfStream, pdfStreamName);
						if (result) {
							signer.setErrorMessage("Operation completed successfully");
							LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
							return true;
						} else {
							signer.setErrorMessage("Signing Failed");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
					} else {
						signer.setErrorMessage("Null input stream");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
				} else {
					signer.setErrorMessage("Null input stream");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
			} else {
			   // Directory mode: the signer works from the input and output directories held in
			   // the settings.
			   if (signer.sign()) {
					signer.setErrorMessage("Operation completed successfully");
					LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);

					 return true;
				  } else {
					signer.setErrorMessage("Signing Failed");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				 }
			   }
			   
			   
			} catch (Exception e) {
			// Any exception from reading or signing becomes false, with the exception text
			// appended to the message.
			e.printStackTrace();
			signer.setErrorMessage("Signing Failed" + e.toString());
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
	            }		
    }
	
	/**
	 * This method will be used to get the error message
	 * when any method fails in the PDF signing process
	 * @return String error message
	 */
	public String getErrorMessage() {

		if (signer == null) {
			return "Failed to initiate PDFSigner. Contact support.";
		}
		return signer.getErrorMessage();
	}

	/**
	 * This method is used to set the Certificate store
	 * like PKCS11/PKCS12 based on which the PDF will be
	 * signed
	 * @param storetype value for certificate store
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setStoreType(String storetype) {
		// Any non-blank text is accepted here. applyConfiguration recognises PKCS12, PKCS11 and
		// HSMSafeNet without regard to case.
		if (storetype != null && storetype.trim().length() > 0) {
			this.storeType = storetype;
			return true;
		} else {
			signer.setErrorMessage("No storetype is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method will be used to get the Certificate store type
	 * @return String certificate store type
	 */
	String getStoreType() {
		// Null or blank becomes empty, so applyConfiguration can call equalsIgnoreCase without a
		// null check.
		if (storeType == null || storeType.trim().length() <= 0)
			storeType = "";
		return storeType;

	}

	/**
	 * This method will be used to get the signing place information
	 * @return String signing place
	 */
	private String getPlace() {
		if (place == null || place.trim().length() <= 0)
			place = "";
		return place;

	}

	/**
	 * This method is used to set the signing place information
	 * @param place signing place
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setPlace(String place) {
		// Set before validation, so a blank place still counts as requested. applyConfiguration
		// then fails with "Place is not provided" instead of signing without a place.
		this.hasPlace = true;
		if (place != null && place.trim().length() > 0) {
			this.place = place;
			return true;
		} else {
			signer.setErrorMessage("No place is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}

	/**
	 * This method will be used to get the Signing reason.
	 * @return reason signing reason
	 */
	private String getReason() {
		if (reason == null || reason.trim().length() <= 0)
			reason = "";
		return reason;

	}
	
	/**
	 * This method is used to set the signing reason.
	 * @param reason signing reason
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setReason(String reason) {
		// Set before validation, so a rejected blank reason makes applyConfiguration fail rather
		// than sign without a reason.
		this.hasReason = true;
		if (reason != null && reason.trim().length() > 0) {
			this.reason = reason;
			return true;

		} else {
			signer.setErrorMessage("No reason is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}

	
	/**
	 * This method will be used to get the Certificate issuer DN
	 * @return IssuerDn certificate issuer DN
	 */
	private String getIssuerDN() {
		return issuerDN;

	}
	
	/**
	 * This method is used to set the certificate issuer DN
	 * @param issuerDN certificate issuer DN
	 */
	private void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;

	}
	
	/**
	 * This method will be used to get the certificate serial number
	 * @return Serialnumber certificate serial number
	 */
	
	private String getSerialNumber() {
		return serialNumber;
	
	}
	
   /**
	 * This method is used to set the certificate serial number
	 * @param serialNumber certificate serial number
	 */
	private void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	
	}
	
	/**
	 * This method will be used to get the HashAlgorithm name
	 * @return hashAlgorithm name of the hash algorithm, SHA-256 by default
	 */
   	private String getHashAlgorithm() {
		// A null or blank value falls back to SHA-256, so this getter never returns empty.
		if (hashAlgorithm == null || hashAlgorithm.trim().length() <= 0)
			hashAlgorithm = "SHA-256";
		return hashAlgorithm;

	}

    /**
	 * This method is used to set the HashAlgorithm name
	 * @param hashAlgorithm name of the hash algorithm
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setHashAlgorithm(String hashAlgorithm) {
		this.hasHashAlgorithm = true;
		if (hashAlgorithm != null && hashAlgorithm.trim().length() > 0) {
			this.hashAlgorithm = hashAlgorithm;
			return true;

		} else {
			signer.setErrorMessage("No Hash Algorithm is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method will be used to get the certificate/pkcs11.cfg file's path
	 * @return storePath storepath
	 */
	private String getStorePath() {
		if (storePath == null || storePath.trim().length() <= 0)
			storePath = "";
		return storePath;
	}
	
	/**
	 * This method is used to set the certificate/pkcs11.cfg file's path
	 * when certificate store type is PKCS11 then it will be pkcs11.cfg
	 * @param storePath path of the certificate file
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setStorePath(String storePath) {
		if (storePath != null && storePath.trim().length() > 0) {
			// Existence is checked here and again, together with readability, in
			// applyConfiguration, since the file can change between the two calls.
			if (!new File(storePath).exists()) {
				signer.setErrorMessage("PFX file/pkcs11.cfg does not exists");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.storePath = storePath;
				return true;
			}
		} else {
			signer.setErrorMessage("No PFX/pkcs11.cfg file path is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method will be used to get password of the certificate /Keystore 
	 * @return storePassword signing certificate password
	 */
	private String getStorePassword() {
		if (storePassword == null || storePassword.trim().length() <= 0)
			storePassword = "";
		return storePassword;
	}
	
	/**
	 * This method is used to set password of the certificate/Keystore 
	 * @param storePassword signing certificate password
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setStorePassword(String storePassword) {
		if (storePassword != null && storePassword.trim().length() > 0) {
			this.storePassword = storePassword;
			return true;
		} else {
			signer.setErrorMessage("No PFX password is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}	
	}

	/**
	 * This method will be used to get the input PDF(S) Directory path
	 * @return inputDirectory input PDF(S) Directory path
	 */
	private String getInputDirectory() {
		// The path is made absolute only when it exists. A missing path is returned as given, and
		// null becomes empty.
		if (inputDirectory != null && new File(inputDirectory).exists())
			inputDirectory = new File(inputDirectory).getAbsolutePath();

		if (inputDirectory == null) {
			inputDirectory = "";
		}
		return inputDirectory;
	}
	
	/**
	 * This method is used to set the input PDF(S) directory path
	 * @param inputDirectory input PDF(S) Directory path
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setInputDirectory(String inputDirectory) {
		this.hasInputDirectory = true;
		if (inputDirectory != null && inputDirectory.trim().length() > 0) {

			if (!new File(inputDirectory).exists()) {
				signer.setErrorMessage("Input Directory does not exists");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.inputDirectory = inputDirectory;
				// A successful setter overwrites the previous message as well, so getErrorMessage
				// reports this call's outcome.
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		} else {
			signer.setErrorMessage("No Input Directory is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	

	/**
	 * This method is used to set the raw PDF bytes 
	 * which has to be signed.
	 * @param dataBytes PDF bytes
	 * @param dataFileName name of the PDF
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setData(byte[] dataBytes, String dataFileName) {
		// Both the bytes and the name must be non-empty. On rejection neither field changes.
		this.hasData = true;
		 if (dataBytes != null && dataBytes.length > 0) {
			if (dataFileName != null && dataFileName.trim().length() > 0) {

				this.dataBytes = dataBytes;
				this.dataFileName = dataFileName;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			} else {
				signer.setErrorMessage("No PDF Name is specified");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}

		} else {
			signer.setErrorMessage("No File stream is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method is used to set the raw PDF bytes which has to be signed
	 * @param dataBytes PDF bytes
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setData(byte[] dataBytes) {
		this.hasData = true;
		if (dataBytes != null && dataBytes.length > 0) {
			this.dataBytes = dataBytes;
			signer.setErrorMessage("Operation completed successfully");
			return true;

		} else {
			signer.setErrorMessage("No File stream is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method will get the PDF bytes as input to sign the PDF
	 * @return byte[] raw pdf bytes
	 */

	private byte[] getDataBytes() {
		return dataBytes;
	}

	/**
	 * This method is used to get the name of the PDF
	 * given together with the PDF bytes
	 * @return dataFileName name of the PDF
	 */
	private String getDataFileName() {
		return dataFileName;
	}
	
	
	/**
	 * This method is used to set the PDF file which needs to be signed
	 * @param dataFilePath path of the PDF file
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setDataFile(String dataFilePath) {
		this.hasDataFile = true;
		if (dataFilePath != null && dataFilePath.trim().length() > 0) {

			if (!new File(dataFilePath).exists()) {
				signer.setErrorMessage("Input PDF file does not exists");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.dataFilePath = dataFilePath;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		} else {
			signer.setErrorMessage("No PDF file is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}
	
	
	/**
	 * This method will be used to get the path of the PDF file which needs to be signed
	 * @return dataFilePath path of the PDF file
	 */
	private String getDataFilePath() {
		if (dataFilePath != null && new File(dataFilePath).exists())
			dataFilePath = new File(dataFilePath).getAbsolutePath();

		if (dataFilePath == null) {
			dataFilePath = "";
		}
		return dataFilePath;
	}

	/**
	 * This method will be used to get the output directory
	 * path where the signed PDF needs to be saved
	 * @return outputDirectory
	 */
	private String getOutputDirectory() {
		// Unlike the other path getters, this returns null when unset. applyConfiguration rejects
		// null and empty alike.
		if (outputDirectory != null && new File(outputDirectory).exists())
			outputDirectory = new File(outputDirectory).getAbsolutePath();

		return outputDirectory;
	}

	/**
	 * This method is used to set the output directory
	 *path where the signed PDF needs to be saved
	 * @param outputDirectory output directory path
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setOutputDirectory(String outputDirectory) {
		if (outputDirectory != null && outputDirectory.trim().length() > 0) {
			if (!new File(outputDirectory).exists()) {
				signer.setErrorMessage("Output Directory does not exists");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.outputDirectory = outputDirectory;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		}else {
				signer.setErrorMessage("No Output Directory is specified");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
	}
	
	
	/**
	 * This method will be used to get the 
	 * PDF(s) Pagenumbers where the signature needs to
	 * be applied, as comma-separated numbers like 1,3,5
	 * @return Page numbers
	 */
	private String getPageNumbers() {
		return pageNumbers;
	}
	
	
	/**
	 * This method is used to set the PDF(s) page numbers
	 * where the signature needs to applied
	 * @param pageNo e.g.:1,3,5
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setPageNo(String pageNo) {
		// Every token must be a distinct positive integer, and surrounding spaces are trimmed. "1,
		// 3,5" is accepted and "1,,3" fails on the empty token. "0" and "-2" fail as invalid, and
		// "3,3" fails as a duplicate. A trailing comma, as in "1,3,", passes because split drops
		// trailing empty strings. The string is stored as given, not rebuilt.
		String[] pageNumbers = null;
		List<Integer> uniquePages = null;

		try {
			if (pageNo != null && pageNo.trim().length() > 0) {
				uniquePages = new ArrayList<Integer>();
				pageNumbers = pageNo.split(",");
				if (pageNumbers != null && pageNumbers.length > 0) {
					for (String pageNumber : pageNumbers) {
						if (pageNumber != null && pageNumber.trim().length() > 0) {
							try {
								int pageNumberInt = Integer.parseInt(pageNumber.trim());
								if (uniquePages.contains(pageNumberInt)) {
									String message = "Same Page number (" + pageNumberInt
											+ ") cannot be specified mulitple times.";
									signer.setErrorMessage(message);
									LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
									return false;
								}
								if (pageNumberInt > 0) {
									uniquePages.add(pageNumberInt);
								} else {
									String message = "Invalid Page number (" + pageNumberInt + ") is specified.";
									signer.setErrorMessage(message);
									LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
									return false;
								}
							} catch (NumberFormatException nfe) {
								signer.setErrorMessage("Page number should be numeric value");
								LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
								return false;

							}

						} else {
							signer.setErrorMessage("Please specify the page number");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
					}
				} else {
					signer.setErrorMessage("Please specify the page number");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
			} else {
				signer.setErrorMessage("Please specify the page number");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		this.pageNumbers = pageNo;
		signer.setErrorMessage("Operation completed successfully");
		return true;
	}	
	
	/**
	 * This method will be used to get the 
	 * PDF(s) Page position where the signature needs to
	 * be applied. 
	 * @return Page position
	 */
	private String getPagePosition() {
		// Default when nothing was set. applyConfiguration maps it to a null page-number list.
		if (pagePosition == null || pagePosition.trim().length() <= 0) {
			pagePosition = "First Page";
		}
		return pagePosition;
	}

	/**
	 * This method is used to set the PDF Page position
	 * Like All, First, Last
	 * @param pagePosition PDF Page position
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setPagePosition(String pagePosition) {
		// Accepts any entry of SignerConstants.PAGE_POSITIONS regardless of case and keeps the
		// caller's spelling. applyConfiguration acts only on Others, All Pages, First Page and
		// Last Page. Any other accepted value leaves the page position in the settings unchanged.
		boolean validPosition = false;
		String[] pagePositions = null;
		if (pagePosition != null && pagePosition.trim().length() > 0) {
			pagePositions = SignerConstants.PAGE_POSITIONS;
			for (String position : pagePositions) {
				if (position.equalsIgnoreCase(pagePosition)) {
					validPosition = true;
					break;
				}
			}
			if (!validPosition) {
				signer.setErrorMessage("Page position is not valid");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.pagePosition = pagePosition;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		} else {
			signer.setErrorMessage("No Page position is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}

	
	/**
	 * This method will be used to get the image file name 
	 * @return imageFile image file name 
	 */
	private String getImageFile() {
		if (imageFile == null || imageFile.trim().length() <= 0)
			imageFile = "";
		return imageFile;

	}
	
	/**
	 * This method is used to set the image file
	 * that will be included as part of PDF digital signature.
	 * @param imageFile image file
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setImageFile(String imageFile) {
		this.hasImageFile = true;
		if (imageFile != null && imageFile.trim().length() > 0) {
			if (!new File(imageFile).exists()) {
				signer.setErrorMessage("Image file does not exists");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;

			} else {
				this.imageFile = imageFile;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		} else {
			signer.setErrorMessage("No image file path is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;

		}
	}
	
	
	/**
	 * This method will be used to get the 
	 * position where the signature needs to
	 * be applied in the PDF. 
	 * @return signature position
	 */
	private String getSignaturePosition() {
		if (signaturePosition == null || signaturePosition.trim().length() <= 0) {
			// The setter checks against SIGNATURE_POSITIONS, while applyConfiguration checks
			// against VALID_SIGNATURE_POSITIONS. A value must appear in both lists to reach the
			// settings.
			signaturePosition = "Bottom Right";
		}
		return signaturePosition;
	}

	
	/**
	 * This method is used to set the PDF 
	 * Signature positionin the PDF
	 * Like Top Left, Top Right, Bottom Right.
	 * @param signaturePosition PDF signature Page position
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setSignaturePosition(String signaturePosition) {
		boolean validPosition = false;
		String[] signaturePositions = null;
		if (signaturePosition != null && signaturePosition.trim().length() > 0) {
			signaturePositions = SignerConstants.SIGNATURE_POSITIONS;
			for (String position : signaturePositions) {
				if (position.equalsIgnoreCase(signaturePosition)) {
					validPosition = true;
					break;
				}
			}
			if (!validPosition) {
				signer.setErrorMessage("Signature position is not valid");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			} else {
				this.signaturePosition = signaturePosition;
				signer.setErrorMessage("Operation completed successfully");
				return true;
			}
		} else {
			signer.setErrorMessage("No Signature position is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
	}

	/**
	 * This method will be used to get the class name
	 * of the control number implementation.
	 * @return controlNumberFileName 
	 */

	private String getControlNumberFileName() {
			return controlNumberFileName;
		
	}
	
	/**
	 * This method will be used to get the 
	 * Control Number needs to
	 * be applied on the PDF. 
	 * @return controlNumber Control Number
	 */
	private String getControlNumber() {
		return controlNumber;
		}
	
	/**
	 * This method is used to set the Control Number
	 * to be applied on the PDF sent for signing.
	 * @param controlNumber Control Number
	 * @return true if successfully set otherwise returns false
	 */
	
	public boolean setControlNumberRequired(String controlNumber)
			 {
		// Only stores the number. The class that applies it comes from controlNumberFileName, or
		// from the default named in applyConfiguration.
		if (controlNumber != null && controlNumber.trim().length() > 0) {

			this.controlNumber = controlNumber;
			signer.setErrorMessage("Operation completed successfully");
		}else {
			signer.setErrorMessage("No Control Number is specified");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
		return true;
	}

	
	/**
	 * This method will be used to get the 
	 * signature offset on X axis position  
	 * @return signatureOffsetX Signature Offset X 
	 */
	private int getSignatureOffsetX() {
		// The text copy decides the value: unset or unparsable text yields 0, so an unset offset
		// means no offset.
		try {
		if (signatureOffsetXText == null) {
				signatureOffsetX = 0;
			} else {
				signatureOffsetX = Integer.parseInt(signatureOffsetXText);
			}
		} catch (NumberFormatException n) {
			signatureOffsetX = 0;
		}
		return signatureOffsetX;
	}
	
	/**
	 * This method is used to set the offset size
	 * based on which the signature will be distanced from
	 * from the left or right side of the PDF
	 * @param signatureOffsetX signature offset on X axis
	 * @return true if successfully set otherwise returns false
	 */
	
	public boolean setSignatureOffsetX(int signatureOffsetX) {
		// Zero is allowed and only negatives are rejected. Text and int are updated together so
		// the getter's parse gives back the same value.
		if (signatureOffsetX < 0) {
			signer.setErrorMessage(
					"Signature Off set X should not be negitive value");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		} else {
			this.signatureOffsetXText = String.valueOf(signatureOffsetX);
			this.signatureOffsetX = signatureOffsetX;
			signer.setErrorMessage("Operation completed successfully");
			return true;
		}
	}
	
	
	/**
	 * This method will be used to get the 
	 * signature offset on Y axis position 
	 * @return signatureOffsetY Signature Offset Y 
	 */
	private int getSignatureOffsetY() {
		try {
			if (signatureOffsetYText == null) {
				signatureOffsetY = 0;
			} else {
				signatureOffsetY = Integer.parseInt(signatureOffsetYText);
			}
		} catch (NumberFormatException n) {
			signatureOffsetY = 0;
		}
		return signatureOffsetY;

	}

	/**
	 * This method is used to set the offset size
	 * based on which the signature will be distanced from
	 * from the top or bottom side of the PDF
	 * @param signatureOffsetY signature offset on Y axis
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setSignatureOffsetY(int signatureOffsetY) {
		if (signatureOffsetY < 0) {
			signer.setErrorMessage(
					"Signature Off set Y should not be negitive value");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		} else {
			this.signatureOffsetYText = String.valueOf(signatureOffsetY);
			this.signatureOffsetY = signatureOffsetY;
			signer.setErrorMessage("Operation completed successfully");
			return true;
		}
	}
	
	
	/**
	 * This method will be used to get the Signature image height 
	 * @return SignatureHeight image height 
	 */	
	private String getSignatureHeight() {
		// Falls back to 65 when unset or not an integer. The parse result is discarded and serves
		// only as the check. Width falls back to 150 the same way.
		try{
		     if (signatureHeight == null || signatureHeight.trim().length() <= 0) {
		    	 signatureHeight = String.valueOf(65);
			}else
		    	Integer.parseInt(signatureHeight);
		}catch(Exception e){
			signatureHeight = String.valueOf(65);
		}
		return signatureHeight;
	}

	/**
	 * This method is used to set the Signature image height,
	 * which should not be a negative value
	 * @param signatureHeight Signature Image height
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setSignatureHeight(String signatureHeight) {
		// Accepts "0" and "40". Rejects "-5" as negative, and "abc" or " 40" as non-numeric, since
		// parseInt does not trim.
		try{
			if (signatureHeight == null || signatureHeight.trim().length() <= 0) {
				signer.setErrorMessage("No Signature Height is specified");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;

			}else
			{
				if (Integer.parseInt(signatureHeight) < 0 ) {
						signer.setErrorMessage("Signature Height should not be negative value");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
				}
			}
		}catch(NumberFormatException n){
			signer.setErrorMessage("Signature Height should be a numeric value");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
		catch(Exception e){
			return false;
		}
		this.signatureHeight = signatureHeight;
		signer.setErrorMessage("Operation completed successfully");
		return true;
		
	}


	/**
	 * This method will be used to get the signature image width 
	 * @return SignatureWidth image width 
	 */
		private String getSignatureWidth() {
			try{
			     if (signatureWidth == null || signatureWidth.trim().length() <= 0) {
			    	 signatureWidth = String.valueOf(150);
				}else
			    	Integer.parseInt(signatureWidth);
			}catch(Exception e){
				signatureWidth = String.valueOf(150);
			}
			return signatureWidth;
		}

	
	/**
	 * This method is used to set the Signature image width,
	 * which should not be a negative value
	 * @param signatureWidth Signature Image width
	 * @return true if successfully set otherwise returns false
	 */
		public boolean setSignatureWidth(String signatureWidth) {
			try{
				if (signatureWidth == null || signatureWidth.trim().length() <= 0) {
					signer.setErrorMessage("No Signature width is specified");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;

				}else
				{
					if (Integer.parseInt(signatureWidth) < 0 ) {
							signer.setErrorMessage("Signature width should not be negative value");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
					}
				}
			}catch(NumberFormatException n){
				signer.setErrorMessage("Signature width should be a numeric value");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
			catch(Exception e){
				return false;
			}
			this.signatureWidth = signatureWidth;
			signer.setErrorMessage("Operation completed successfully");
			return true;
			
		}

		
	/**
     * This method is private method which is called while
     * applying the input configuration from the user to the
     * settings
     * @param settings signer settings to fill
     * @return true if the configuration is valid and applied
     */	
	private boolean applyConfiguration(SignerSettings settings){
			
		// Steps run in a fixed order and stop at the first failure. The order is store type, input
		// kind, input, output directory, store file, certificate lookup, page and signature
		// placement, optional texts, image, control number, and finally settings.validate.
		try {
			String storetype = getStoreType();
			if (storetype != null && storetype.trim().length() > 0) {
				settings.setStoreType(storetype);

				LogHelper.log(logger, "The Store Type is: " + storetype, Level.INFO, 0);
				// A store type other than the three recognised here leaves both flags unchanged,
				// which is false on a fresh instance. Such a type therefore follows the PKCS12
				// path and loads the store file as a key store.
				if (getStoreType().equalsIgnoreCase("PKCS12")) {
					isPkcs11 = false;
					isHsmSafeNet=false;

				} else if (getStoreType().equalsIgnoreCase("PKCS11")) {
					isPkcs11 = true;
					isHsmSafeNet=false;
				}
				else if (getStoreType().equalsIgnoreCase("HSMSafeNet")) {
					isHsmSafeNet=true;
					// HSMSafeNet also sets isPkcs11, so it takes the PKCS11 path below: issuer DN
					// and serial number are passed on and no key store file is loaded.
					isPkcs11= true;
				}
				String inputdirectory = getInputDirectory();
				// An input setter counts once it has been called, even if it rejected its value.
				// Two or three such calls fail with the same message, and no call at all fails
				// too.
				if (hasDataFile== true && hasInputDirectory==true && hasData==true) {
					signer.setErrorMessage("Please provide only one input type from the below inputs "
							+ "1) setInputDirectory(), 2) setDataFile(), 3) setData()");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				} else if( (hasInputDirectory==true && hasDataFile==true) || 
						   (hasDataFile==true && hasData==true) || 
						   (hasData==true && hasInputDirectory==true)
						   ){
					signer.setErrorMessage("Please provide only one input type from the below inputs "
							+ "1) setInputDirectory(), 2) setDataFile(), 3) setData()");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;			
				
				} else if (hasInputDirectory==false && hasDataFile==false && hasData==false){
					signer.setErrorMessage("Please provide any One of input type from the below inputs "
							+ "1) setInputDirectory(), 2) setDataFile(), 3) setData()");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;	
				}
				
				if (hasInputDirectory==true) {
					if (inputdirectory.equals("") || inputdirectory == null) {
						signer.setErrorMessage("No Input Directory is specified");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					File inputDir = new File(inputdirectory);
					if (!inputDir.exists()) {
						String message = "Input Directory '" + inputdirectory + "' does not exists.";
						signer.setErrorMessage(message);
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					if (!inputDir.canRead()) {
						signer.setErrorMessage("Check the permissions of the input directory");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					// The two inputs that were not chosen are emptied in the settings.
					// sign() can then tell the input kind, and values from an earlier run do not
					// carry over.
					settings.setInputDirectory(inputdirectory);
					settings.setDataFilePath("");
					settings.setData("".getBytes());
				} else if(hasDataFile==true){
					if (getDataFilePath().equals("") || getDataFilePath() == null) {
						signer.setErrorMessage("File path is null,Please provide the path of PDF");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					if (!new File(getDataFilePath()).exists()) {
						String message = "The file '" + getDataFilePath() + "' does not exists.";
						signer.setErrorMessage(message);
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					settings.setDataFilePath(getDataFilePath());
					settings.setInputDirectory("");
					settings.setData("".getBytes());
				} else if(hasData==true){
					if (getDataBytes() != null && getDataBytes().length > 0) {
						
						settings.setData(getDataBytes());
						settings.setDataFilePath("");
						settings.setInputDirectory("");
					} else {
						signer.setErrorMessage("Null input passed, please provide PDF input stream");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
				}

				String outputDirectory = getOutputDirectory();
				// Required for every local run whatever the input kind; the directory must exist
				// and be writable.
				if (outputDirectory == null || outputDirectory.length() <= 0) {
				
					signer.setErrorMessage("Null output directory passed, please provide output directory");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
				File outputDir = new File(outputDirectory);
				if (!outputDir.exists()) {
					String message = "Output Directory '" + outputDirectory + "' does not exists.";
					signer.setErrorMessage(message);
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
				if (!outputDir.canWrite()) {
					signer.setErrorMessage("Check the permissions of the output directory");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
				settings.setOutputDirectory(outputDirectory);
				String storeFilePath = getStorePath();
				if (storeFilePath != null && storeFilePath.trim().length() > 0) {
					File storeFile = new File(storeFilePath);
					if (!storeFile.exists()) {
						signer.setErrorMessage("PFX file/pkcs11.cfg does not exists");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					} else if (!storeFile.canRead()) {
						signer.setErrorMessage("Check the permissions of the PFX file/pkcs11.cfg");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					} else {
						settings.setStorePath(storeFilePath);
					}
					// For PKCS11 a missing issuer DN or serial number is only recorded and logged
					// at INFO. Configuration continues, and readCertificateDetails then selects
					// the certificate.
					if (isPkcs11) {
						String issuerDn = getIssuerDN();
						String serialNumber = getSerialNumber();

						if (issuerDn != null && issuerDn.trim().length() > 0) {
							if (serialNumber != null && serialNumber.trim().length() > 0) {
								settings.setIssuerDN(issuerDn);

								settings.setSerialNumber(serialNumber);
							}else {
								String message = "No serial number specified for the signer certificate";
								signer.setErrorMessage(message);
								LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
							}
						}else {
							String message = "No issuer DN specified for the signer certificate.";
							signer.setErrorMessage(message);
							LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
						}
				}

					String password = getStorePassword();
					// The signer receives the password before the emptiness check below, even when
					// configuration then fails.
					signer.setStorePassword(password);
					if (password != null && password.trim().length() > 0) {
						settings.setStorePassword(password);
					} else {
						signer.setErrorMessage("Signer Certificate/Store password is not set");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}

					String subjectDN = null;
					// Only the PKCS12 path loads the file as a key store. For PKCS11 the store
					// path is the token configuration, read through the settings.
					if (!isPkcs11) {
						certificateStore.loadKeyStore(storeFilePath);
					}

					// The subject DN, serial number and alias read from the store replace what the
					// caller gave, and each must be non-blank. This serial number overwrites the
					// one set in the PKCS11 block above.
					if (certificateStore.readCertificateDetails(isPkcs11, settings, password, true, false, isHsmSafeNet)) {
						signedCertificate = certificateStore.getCertificateDetails();

						subjectDN = signedCertificate.getSubjectDN();

						if (subjectDN != null && subjectDN.trim().length() > 0) {
							settings.setSubjectDN(subjectDN);
						} else {
							signer.setErrorMessage("Signer Certificate Subject DN is not selected");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
						String serialNumber = signedCertificate.getSerialNumber();
						if (serialNumber != null && serialNumber.trim().length() > 0) {
							settings.setSerialNumber(serialNumber);
						} else {
							signer.setErrorMessage("Signer Certificate Serial number is not selected");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
						String alias = signedCertificate.getAlias();
						if (alias != null && alias.trim().length() > 0) {
							settings.setAlias(alias);
						} else {
							signer.setErrorMessage("Signer Certificate Alias is not selected");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
					} else {
						signer.setErrorMessage("Unable to retrive the certificate details");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return false;
					}
					
					String pagePositionValue = getPagePosition();
					// Others needs page numbers, checked again by the same rules as setPageNo
					// because the field can still be null. The string is copied into the settings
					// before the verdict and reset to null on failure. A non-numeric token keeps
					// the default message.
					if (pagePositionValue.equalsIgnoreCase("Others")) {
						settings.setPagePosition("Others");
						String pagenumbers = null;
						boolean validPageNumber = false; 
						String message="Only comma-separated page numbers are acceptable";
						try {
							pagenumbers = getPageNumbers();

							 String[] pageNumbers = null;
							 List<Integer> uniquePages = null;
							if (pagenumbers != null && pagenumbers.trim().length() > 0) {
								uniquePages = new ArrayList<Integer>();
									pageNumbers = pagenumbers.split(",");
									if (pageNumbers != null && pageNumbers.length > 0) {
										for (String pageNumber : pageNumbers) {
											if (pageNumber != null && pageNumber.trim().length() > 0) {
												try {
												int pageNumberInt = Integer.parseInt(pageNumber.trim());
													if (uniquePages.contains(pageNumberInt)) {
														message = "Same Page number (" + pageNumberInt
																+ ") cannot be specified mulitple times.";
														validPageNumber = false;
														break;
													} else if (pageNumberInt > 0) {
														uniquePages.add(pageNumberInt);
														validPageNumber = true;
													} else {
														message = "Invalid Page number (" + pageNumberInt
																+ ") is specified.";
														validPageNumber = false;
														break;
													}
												} catch (NumberFormatException nfe) {
													validPageNumber = false;
													break;
												}
											}else {
												validPageNumber = false;
												break;
											}
										}
										settings.setPageNumbers(pagenumbers);
									} else {
										validPageNumber = false;
										message = "Please specify the page number";
									}

							} else {
								validPageNumber = false;
								message = "Please specify the page number"; 
							}
						} catch (Exception e) {
							validPageNumber = false;
						}
						
						// This failure path only logs; sign() then sets its generic message.
						if (!validPageNumber) {
							settings.setPageNumbers(null);
							LogHelper.log(logger, message, Level.ERROR, 0);
							return false;
						}
					} else if (pagePositionValue.equalsIgnoreCase("All Pages")) {
						settings.setPagePosition("All Pages");
						settings.setPageNumbers(null);
					} else if (pagePositionValue.equalsIgnoreCase("First Page")) {
						settings.setPagePosition("First Page");
						settings.setPageNumbers(null);
					} else if (pagePositionValue.equalsIgnoreCase("Last Page")) {
						settings.setPagePosition("Last Page");
						settings.setPageNumbers(null);
					}
					
				
					
					String signaturePositionValue = getSignaturePosition();
					String[] signaturePositions = SignerConstants.VALID_SIGNATURE_POSITIONS;
					boolean validSignaturePosition = false;
					
					
					if (signaturePositionValue != null && signaturePositionValue.trim().length() > 0){
							
					for (String allowedPosition : signaturePositions) {
						if (allowedPosition.equalsIgnoreCase(signaturePositionValue)) {
							validSignaturePosition = true;
							break;
						}
					}
					if (!validSignaturePosition) {
						LogHelper.log(logger, "Signature position is not valid", Level.ERROR, 0);
						return false;
					} else {
						settings.setSignaturePosition(signaturePositionValue);
						// Checked again because the getter returns 0 for unset or bad text, and
						// the settings must get a non-negative value.
						int signatureOffset = getSignatureOffsetX();
						if (!validateNonNegative("Signature Offset X", signatureOffset)) {
							return false;
						}
						settings.setSignatureOffsetX(signatureOffset);

						signatureOffset = getSignatureOffsetY();
						if (!validateNonNegative("Signature Offset Y", signatureOffset)) {
							return false;
						}
						settings.setSignatureOffsetY(signatureOffset);
						String reasonValue = getReason();
						// Reason is optional: if it was never set the settings are left untouched,
						// but a blank passed to setReason fails.
						if (reasonValue != null && !reasonValue.equals(""))
							settings.setReason(reasonValue);
						else if(hasReason == true && reasonValue.equals("")){
							String message = "Reason is not provided";
							signer.setErrorMessage(message);
							LogHelper.log(logger, message, Level.INFO, 0);
							return false;
						}
						String hashAlgorithmValue = getHashAlgorithm();
						if (hashAlgorithmValue != null && !hashAlgorithmValue.equals(""))
							settings.setHashAlgorithm(hashAlgorithmValue);
						else if(hasHashAlgorithm == true && hashAlgorithmValue.equals("")){
							String message = "HashAlgorithm is not provided";
							signer.setErrorMessage(message);
							LogHelper.log(logger, message, Level.INFO, 0);
							return false;
						}
						
						String placeValue = getPlace();
						if (placeValue != null && !placeValue.equals(""))
							settings.setPlace(placeValue);		
						else if(hasPlace == true && placeValue.equals("")){
							String message = "Place is not provided";
							signer.setErrorMessage(message);
							LogHelper.log(logger, message, Level.INFO, 0);
							return false;
						}

						String signatureHeight = getSignatureHeight();
							settings.setSignatureHeight(signatureHeight);
							String signatureWidth = getSignatureWidth();
							settings.setSignatureWidth(signatureWidth);
												
								String imageFile = getImageFile();
							// An image set earlier must still exist and must end in .BMP, .GIF,
							// .JPG, .JPEG or .PNG in any case. For example, "sig.Png" passes and
							// "sig.tiff" fails.
							if (imageFile != null && imageFile.trim().length() > 0) {
								 if (!new File(imageFile).exists()) {
										String message = imageFile + " does not exist.";
										signer.setErrorMessage(message);
										LogHelper.log(logger, message, Level.ERROR, 0);
										return false;
									}
								String imageText = imageFile.toUpperCase();
								if (!imageText.endsWith(".BMP") && !imageText.endsWith(".GIF") && !imageText.endsWith(".JPG")
										&& !imageText.endsWith(".JPEG") && !imageText.endsWith(".PNG")) {
									String message = "Image file is not a valid. It should be a .BMP/.JPG/.JPEG/.GIF/.PNG file.";
									signer.setErrorMessage(message);
									LogHelper.log(logger, message, Level.DEBUG, 0);
									return false;
								}
								settings.setImageFile(imageFile);
							} else if(hasImageFile == true && imageFile.equals("")){
								String message = "Image file is null";
								signer.setErrorMessage(message);
								LogHelper.log(logger, message, Level.INFO, 0);
								return false;
							}
							else
								settings.setImageFile("");	
							
							String controlNumberText = getControlNumber();
							

							settings.setControlNumber(controlNumberText);	
							// No setter in this class assigns controlNumberFileName, so the
							// default class name below applies.
							String controlNumberClass = getControlNumberFileName();
							if (controlNumberClass != null && controlNumberClass.trim().length() > 0) {
								settings.setControlNumberClass(controlNumberClass);
							}
							else{
								settings.setControlNumberClass("com.tcs.formsignerpi.controlnumber.FileNameControlNo");
							}
							// The final verdict comes from the settings' own validation.
							return settings.validate(true);
						}
					} else {
						LogHelper.log(logger, "Signature position is not selected", Level.ERROR, 0);
						return false;
					}
				} else {
					signer.setErrorMessage("Signer Certificate/PKCS11.cfg path is not set");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
			}
			else
			{
				signer.setErrorMessage("The Store Type is null");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}

		} catch (Exception e) {
			LogHelper.log(logger, "Error reading configuration file", Level.ERROR, 0);
			LogHelper.log(logger, e.toString(), Level.ERROR, 0);

			return false;
		}
	}
	
	/**
     * This method is private method which is called while
     * checking that a numeric property is not negative
     * @param property name of the property used in the message
     * @param number value to check
     * @return true if the value is not negative
     */
	private boolean validateNonNegative(String property, int number) {
		String message = null;
		try {
			if (number < 0) {
				message = property + " cannot be a negative number.";
				signer.setErrorMessage(message);
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 1);
				return false;
			}
			return true;
		} catch (NumberFormatException nfe) {
			message = property + " should be a number.";
			signer.setErrorMessage(message);
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 1);
		}
		return false;

	}


	/**
     * This method is used to initiate remote signing by preparing
     * the content to be signed and the interim PDF
     * @return true if successfully prepared otherwise returns false
     */
	public boolean initSignRemote() {
		// Requires a successful setCertificateChain first, because without a chain
		// applyRemoteConfiguration returns false. Unlike sign(), this needs no store type,
		// password or output directory.
		if (!applyRemoteConfiguration(signerConfig)) {
			signer.setErrorMessage("Unable to read inputs from initSignRemote()");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}
		signer.setSettings(signerConfig);
		byte[][] toBeSignedData = signer.getToBeSignedData();
		if(toBeSignedData!=null){

			// getToBeSignedData packs two arrays: index 0 is the content to sign and index 1 is
			// the interim PDF. Both are kept raw and also Base64 encoded on this instance. For
			// example, 100 raw bytes encode to 4 * ceil(100 / 3) = 136 bytes.
			toBeSignedRaw = toBeSignedData[0];
			if(toBeSignedRaw!=null && toBeSignedRaw.length > 0){	
				contentToSignEncoded = Base64.encode(toBeSignedRaw);
			}else {
				signer.setErrorMessage("toBeSignedData is null");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
			
			interimPdfRaw = toBeSignedData[1];
			if(interimPdfRaw!=null && interimPdfRaw.length > 0){	
				interimPdfEncoded = Base64.encode(interimPdfRaw);
			}else {
				signer.setErrorMessage("interimediatePDF is null");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}
			
			
			signer.setErrorMessage("Operation completed successfully");
			LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
		} else {
			signer.setErrorMessage("getToBeSignedData() is null");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}		
		
		return true;
	}
	
	/**
     * This method is used to get the interim PDF 
     * to send it to server for signature creation in remote signing.
     * interim PDF is returned Base64 encoded.
     * @return Base64 encoded interim PDF
     */
	public byte[] getInterimPDF() {
		// Returns null until initSignRemote has succeeded on this instance.
		if(interimPdfEncoded!=null && interimPdfEncoded.length > 0){
			signer.setErrorMessage("Operation completed successfully");
			LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
			return	interimPdfEncoded ;
		}else {
			signer.setErrorMessage("getInterimPDF is null");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return null;
		}		
		
	}
	/**
	 * This method is used to get ToBeSigned content which has to be sent
	 * to the server for signature creation in remote signing
	 * ToBeSignedData is returned Base64 encoded.
	 * @return Base64 encoded to be signed content
	 */
	public byte[] getContentToSign() {
		
		if(contentToSignEncoded!=null && contentToSignEncoded.length > 0){
			signer.setErrorMessage("Operation completed successfully");
			LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
			return	contentToSignEncoded ;
		}else {
			signer.setErrorMessage("getContentToSign is null");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return null;
		}		
	}

	/**
	 * This method is used to retrieve and return signed PDF as byte[]
	 * @param interimPDF Base64 encoded interim PDF
	 * @param rawSignature Base64 encoded signature
	 * @return signed PDF as raw bytes
	 */
	public byte[] getSignedPDF(byte[] interimPDF, byte[] rawSignature) {
		
		// Both inputs arrive Base64 encoded, as getInterimPDF and the signing server hand them
		// back. This overload returns the signed PDF raw; the String overload returns it Base64
		// encoded.
		byte[] signedPdfContent = null;
		try {		
			if(interimPDF!=null && interimPDF.length > 0){
				byte[] interimPDFRaw = Base64.decode(interimPDF);
				if(interimPDFRaw!=null && interimPDFRaw.length > 0){	
					if(rawSignature!=null && rawSignature.length > 0){
						byte[] rawSignatureRaw = Base64.decode(rawSignature);
						if(rawSignatureRaw!=null && rawSignatureRaw.length > 0){	
				            String placeholderText = "CHANGE_ME_SIGNING_KEY_24";
				            // placeholder bytes padded with '0' up to 256 bytes
				            byte[] placeholderBytes = new byte[256];
				            for (int i = 0; i < placeholderBytes.length; i++) {
				              placeholderBytes[i] = 48;
				            }
				            // The text's bytes, in the platform default charset, overwrite the
				            // start of the buffer, and every byte after them stays 48. A text
				            // longer than 256 bytes would make arraycopy throw, and the catch
				            // below would turn that into a null result.
				            System.arraycopy(placeholderText.getBytes(), 0, placeholderBytes, 0, 
				            		placeholderText.getBytes().length);                       
				            // The interim PDF goes in raw, already Base64-decoded above. The
				            // placeholder and the signature go in as the bytes of their
				            // encodeToString form, not as raw bytes.
				            signedPdfContent = RemoteSignHelper.buildSignedPdf(interimPDFRaw, 
				            			 RemoteSignHelper.encodeToString(placeholderBytes).getBytes(), 
				            			 RemoteSignHelper.encodeToString(rawSignatureRaw).getBytes());
							if(signedPdfContent==null || signedPdfContent.length <= 0){
								signer.setErrorMessage("SignedPDFcontent is null");
								LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
								return null;
							}		
						}else {
							signer.setErrorMessage("rawSignature is null");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return null;
						}		
					}else {
						signer.setErrorMessage("rawSignature is null");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return null;
					}		
				}else {
					signer.setErrorMessage("interimediatePDF is null");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return null;
				}		
			}else {
				signer.setErrorMessage("interimediatePDF is null");
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return null;
			}		
			
		}catch (Exception e) {
			e.printStackTrace();
			signer.setErrorMessage("getSignedPDF is null"+e.toString());
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return null;
		}
		signer.setErrorMessage("Operation completed successfully");
		LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
		return signedPdfContent;
	}
	
	/**
	 * This method is used to retrieve and return signed PDF from String inputs
	 * @param interimPDF Base64 encoded interim PDF
	 * @param rawSignature Base64 encoded signature
	 * @return Base64 encoded signed PDF
	 */
	public byte[] getSignedPDF(String interimPDF, String rawSignature) {
		
		byte[] signedPdfContent = null;
		
			try {		
				if(interimPDF!=null && interimPDF.length() > 0){
					byte[] interimPDFRaw = Base64.decode(interimPDF);
					if(interimPDFRaw!=null && interimPDFRaw.length > 0){	
						if(rawSignature!=null && rawSignature.length() > 0){
							byte[] rawSignatureRaw = Base64.decode(rawSignature);
							if(rawSignatureRaw!=null && rawSignatureRaw.length > 0){
				                String placeholderText = "CHANGE_ME_SIGNING_KEY_24";
				                // placeholder bytes padded with '0' up to 256 bytes
				                byte[] placeholderBytes = new byte[256];
				                for (int i = 0; i < placeholderBytes.length; i++) {
				                  placeholderBytes[i] = 48;
				                }
				                System.arraycopy(placeholderText.getBytes(), 0, placeholderBytes, 0, 
				                		placeholderText.getBytes().length);                       
				                signedPdfContent = RemoteSignHelper.buildSignedPdf(interimPDFRaw, 
				                			 RemoteSignHelper.encodeToString(placeholderBytes).getBytes(), 
				                			 RemoteSignHelper.encodeToString(rawSignatureRaw).getBytes());
								if(signedPdfContent==null || signedPdfContent.length <= 0){
									signer.setErrorMessage("SignedPDFcontent is null");
									LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
									return null;
								}		
							}else {
								signer.setErrorMessage("rawSignature is null");
								LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
								return null;
							}		
						}else {
							signer.setErrorMessage("rawSignature is null");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return null;
						}		
					}else {
						signer.setErrorMessage("interimediatePDF is null");
						LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
						return null;
					}		
				}else {
					signer.setErrorMessage("interimediatePDF is null");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return null;
				}		
				
			}catch (Exception e) {
				e.printStackTrace();
				signer.setErrorMessage("getSignedPDF is null"+e.toString());
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return null;
			}
			signer.setErrorMessage("Operation completed successfully");
			LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
			// Unlike the byte[] overload, this result is Base64 encoded again, so callers of the
			// two overloads must decode the result differently.
			return Base64.encode(signedPdfContent);
		}
	
	
	
	/**
	 * This method is used to retrieve and validate client certificate
	 * @param chain certificate bytes as string
	 * @return true if successfully set otherwise returns false
	 */

	public boolean setCertificateChain(String chain){
		// Parses the certificate, then builds a validation chain according to
		// Environment.getMode(). Mode "T" or "D" loads trusted certificates; "I" and any other
		// mode validate with a null chain array. The validity dates and usage are checked before a
		// one-element chain is stored.
		Certificate[] certChainToValidate = null;
		X509Certificate[] x509CertChain = null;
		
		TokenHandleChecker certificateChecker = new TokenHandleChecker();
		X509Certificate certificate = null;
		if (chain != null && chain.length() > 0) {
			
			try{
				certificateChain = new Certificate[1];
				certificate = (X509Certificate) RemoteSignHelper.parseCertificate(chain.getBytes());
				if(certificate == null){
					signer.setErrorMessage("certificate is Null");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}
				if( ! (Environment.getMode().equals("I")) ){
					if(Environment.getMode().equals("T") || Environment.getMode().equals("D")){
						
						// Load the root and intermediate certificates
						// from the certs folder for path validation
						certChainToValidate = certificateChecker.loadTrustedCertificates();
						if( certChainToValidate ==  null || certChainToValidate.length <= 0){
							signer.setErrorMessage("Error while reading certificates from certs folder.");
							LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
							return false;
						}
						
						// Build the X509 certificate array used during path validation
						x509CertChain = CertificatePathUtils.buildValidationChain(certificate, certChainToValidate);
					} else {
						x509CertChain = null;
					}
				}

				// checkValidity throws when the current time is outside the certificate's validity
				// period. The catch turns that into false, with the exception's message.
				certificate.checkValidity();
				if (!TokenHandleChecker.validateCertificate(certificate, x509CertChain, "Signing", "PKCS11")) {
					signer.setErrorMessage("certificate Validation failed");
					LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
					return false;
				}

				// The stored chain holds the certificate converted by RemoteSignHelper from the
				// same input text, not the X509Certificate validated above.
				certificateChain[0] = RemoteSignHelper.toCertificate(chain.getBytes());
				// Goes through the array overload so its null and empty checks apply here too.
				if(!setCertificateChain(certificateChain)){
					return false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				signer.setErrorMessage(e.getMessage());
				LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
				return false;
			}			
		} else {
			signer.setErrorMessage("chain is null");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		}		
		signer.setErrorMessage("Operation completed successfully");
		LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
		return true;
	}
	
	
	/**
	 * This method is used to certificate chain to sign in remote signing
	 * @param certChain
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setCertificateChain(Certificate[] certChain) {
		if (certChain == null || certChain.length == 0) {
			signer.setErrorMessage("chain is null");
			LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
			return false;
		} else {
			// Stores the caller's array itself, so later changes the caller makes to its elements
			// are seen by initSignRemote.
			this.certificateChain = certChain;
			return true;
		}
	}
	
	
	/**
	 * This method is used to get the certificate chain
	 * to create signature in remote signing
	 * @return certificate chain
	 */
	Certificate[] getCertificateChain() {
		return certificateChain;
	}

	
	/**
     * This method is private method which is called while
     * applying the remote signing inputs to the settings
     * @param settings signer settings to fill
     * @return true if the inputs are valid and applied
     */
	private boolean applyRemoteConfiguration(SignerSettings settings){
			
		try {
			String pagenumbers = null;
			//**** Check for file path of PDF to be signed
			if(getDataFilePath()!= null && getDataFilePath().length() > 0){
				// A path that no longer exists fails the configuration, so data left in the
				// settings by an earlier call is not signed in its place.
				if (!new File(getDataFilePath()).exists()) {
					LogHelper.log(logger, "File not exists",Level.INFO, 0);
					return false;
				}else{
					String dataFile = getDataFilePath();
					FileInputStream is = new FileInputStream(dataFile);
				    /** taking the length of that length of bytes array */
					byte byteArray[] = new byte[is.available()];
				    /** reading that file contents into it */
					is.read(byteArray);
					is.close();
					// Writes into the settings. When both a data file and setData
					// bytes are present, the bytes written below replace the file's contents.
					signerConfig.setData(byteArray);
				}
			}else{
				LogHelper.log(logger, "File path is null,Please provide the path of PDF",Level.INFO, 0);
			}	
			
			//**** Check for PDF stream in case of byte level signing
			if(getDataBytes()!= null && getDataBytes().length > 0){
				
				signerConfig.setData(getDataBytes());
			}
			
			//**** Check for Certificate chain
			if( getCertificateChain() != null &&  getCertificateChain().length > 0){

				// The chain goes through the settings parameter while the other values go to the
				// field. initSignRemote passes that same object, so both end up in one place.
				settings.setCertificateChain(getCertificateChain());
				
				String pagePositionValue = getPagePosition();
				if (pagePositionValue.equalsIgnoreCase("Others")) {
					signerConfig.setPagePosition("Others");
					boolean validPageNumber = false; 
					String message="Only comma-separated page numbers are acceptable";
					try {
						pagenumbers = getPageNumbers();
 						 String[] pageNumbers = null;
						 List<Integer> uniquePages = null;
						if (pagenumbers != null && pagenumbers.trim().length() > 0) {
							uniquePages = new ArrayList<Integer>();
								pageNumbers = pagenumbers.split(",");
								if (pageNumbers != null && pageNumbers.length > 0) {
									for (String pageNumber : pageNumbers) {
										if (pageNumber != null && pageNumber.trim().length() > 0) {
											try {
											int pageNumberInt = Integer.parseInt(pageNumber.trim());
												if (uniquePages.contains(pageNumberInt)) {
													message = "Same Page number (" + pageNumberInt
															+ ") cannot be specified mulitple times.";
													validPageNumber = false;
													break;
												} else if (pageNumberInt > 0) {
													uniquePages.add(pageNumberInt);
													validPageNumber = true;
												} else {
													message = "Invalid Page number (" + pageNumberInt
															+ ") is specified.";
													validPageNumber = false;
													break;
												}
											} catch (NumberFormatException nfe) {
												validPageNumber = false;
												break;
											}
										}else {
											validPageNumber = false;
											break;
										}
									}
									signerConfig.setPageNumbers(pagenumbers);
								} else {
									validPageNumber = false;
									message = "Please specify the page number";
								}

						} else {
							validPageNumber = false;
							message = "Please specify the page number"; 
						}
					} catch (Exception e) {
						validPageNumber = false;
					}
					
					if (!validPageNumber) {
						signerConfig.setPageNumbers(null);
						LogHelper.log(logger, message, Level.ERROR, 0);
						return false;
					}
				} else if (pagePositionValue.equalsIgnoreCase("All Pages")) {
					signerConfig.setPagePosition("All Pages");
					signerConfig.setPageNumbers(null);
				} else if (pagePositionValue.equalsIgnoreCase("First Page")) {
					signerConfig.setPagePosition("First Page");
					signerConfig.setPageNumbers(null);
				} else if (pagePositionValue.equalsIgnoreCase("Last Page")) {
					signerConfig.setPagePosition("Last Page");
					signerConfig.setPageNumbers(null);
				}
				
				
				String signaturePositionValue = getSignaturePosition();
				String[] signaturePositions = SignerConstants.VALID_SIGNATURE_POSITIONS;
				boolean validSignaturePosition = false;
				
				
				if (signaturePositionValue != null && signaturePositionValue.trim().length() > 0){
						
				for (String allowedPosition : signaturePositions) {
					if (allowedPosition.equalsIgnoreCase(signaturePositionValue)) {
						validSignaturePosition = true;
						break;
					}
				}
				if (!validSignaturePosition) {
					LogHelper.log(logger, "Signature position is not valid", Level.ERROR, 0);
					return false;
				} else {
					signerConfig.setSignaturePosition(signaturePositionValue);
					int signatureOffset = getSignatureOffsetX();
					if (!validateNonNegative("Signature Offset X", signatureOffset)) {
						return false;
					}
					signerConfig.setSignatureOffsetX(signatureOffset);

					signatureOffset = getSignatureOffsetY();
					if (!validateNonNegative("Signature Offset Y", signatureOffset)) {
						return false;
					}
					signerConfig.setSignatureOffsetY(signatureOffset);
					String reasonValue = getReason();
					if (reasonValue != null && !reasonValue.equals(""))
						signerConfig.setReason(reasonValue);
					else if(hasReason == true && reasonValue.equals("")){
						String message = "Reason is not provided";
						signer.setErrorMessage(message);
						LogHelper.log(logger, message, Level.INFO, 0);
						return false;
					}
					String placeValue = getPlace();
					if (placeValue != null && !placeValue.equals(""))
						signerConfig.setPlace(placeValue);		
					else if(hasPlace == true && placeValue.equals("")){
						String message = "Place is not provided";
						signer.setErrorMessage(message);
						LogHelper.log(logger, message, Level.INFO, 0);
						return false;
					}
					
					String signatureHeight = getSignatureHeight();
					signerConfig.setSignatureHeight(signatureHeight);
						String signatureWidth = getSignatureWidth();
						signerConfig.setSignatureWidth(signatureWidth);
											
							String imageFile = getImageFile();
						if (imageFile != null && imageFile.trim().length() > 0) {
							 if (!new File(imageFile).exists()) {
									String message = imageFile + " does not exist.";
									signer.setErrorMessage(message);
									LogHelper.log(logger, message, Level.ERROR, 0);
									return false;
								}
							String imageText = imageFile.toUpperCase();
							if (!imageText.endsWith(".BMP") && !imageText.endsWith(".GIF") && !imageText.endsWith(".JPG")
									&& !imageText.endsWith(".JPEG") && !imageText.endsWith(".PNG")) {
								String message = "Image file is not a valid. It should be a .BMP/.JPG/.JPEG/.GIF/.PNG file.";
								signer.setErrorMessage(message);
								LogHelper.log(logger, message, Level.DEBUG, 0);
								return false;
							}
							signerConfig.setImageFile(imageFile);
						} else if(hasImageFile == true && imageFile.equals("")){
							String message = "Image file is null";
							signer.setErrorMessage(message);
							LogHelper.log(logger, message, Level.INFO, 0);
							return false;
						}
						else
							signerConfig.setImageFile("");			
						// Returns without calling settings.validate, unlike applyConfiguration.
						return true;			
					}
				} else {
					LogHelper.log(logger, "Signature position is not selected", Level.ERROR, 0);
					return false;
				}
	
							

			}else {
				LogHelper.log(logger, "chain is null",Level.ERROR, 0);
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.log(logger, "Error reading inputs from initSignRemote()", Level.ERROR, 0);
			LogHelper.log(logger, e.toString(), Level.ERROR, 0);
			return false;
		}
	}
	
	/**
	 * This method is used to Set Signing Certificate From Store
	 * @param subjectDN certificate issuer DN
	 * @param serialNumber certificate serial number
	 * @return true if successfully set otherwise returns false
	 */
	public boolean setSigningCertFromStore(String subjectDN, String serialNumber) {
		LogHelper.log(logger, "In PDFSigningAPI setSigningCertFromStore()", Level.DEBUG, 0);
		if (subjectDN != null && subjectDN.length() > 0) {
			// The subjectDN parameter is handled as an issuer DN: " E=" becomes " EMAILADDRESS="
			// and spacing is normalised. For example, "C = IN,O=Example CA" becomes "C=IN,
			// O=Example CA". applyConfiguration passes it on only for PKCS11 stores.
			String issuerDN = convertToValidFormat(subjectDN, 2);
			issuerDN=normalizeIssuerDN(issuerDN);
			if(issuerDN!=null && issuerDN.length() > 0){				
					setIssuerDN(issuerDN);
					if (serialNumber != null && serialNumber.length() > 0) {
						setSerialNumber(serialNumber);
					} else {
						String message = "No serial number specified for the signer certificate";
						LogHelper.log(logger, message, Level.ERROR, 0);
						return false;
				    }
				}else{
					String message = "Error while converting issuer DN specified for the signer certificate.";
					LogHelper.log(logger, message, Level.ERROR, 0);
					return false;
			}
			} else {
			String message = "No issuer DN specified for the signer certificate.";
			LogHelper.log(logger, message, Level.ERROR, 0);
			return false;
		}
		return true;
	}

	
	/**
	 * This method is used to Convert To Valid Format 
	 * @param subjectDN certificate DN
	 * @param conversionFlag 1 to use " E=", 2 to use " EMAILADDRESS="
	 * @return converted DN or null on invalid input
	 */
	public static String convertToValidFormat(String subjectDN, int conversionFlag) {
		if (conversionFlag < 1 || conversionFlag > 2) {
			LogHelper.log(logger, "Invalid conversion parameter", Level.DEBUG, 0);
			return null;
		}
		if (subjectDN == null) {
			LogHelper.log(logger, "Null input parameter", Level.DEBUG, 0);
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		// Splitting on commas and rejoining drops empty tokens, so "C=IN,,O=X" becomes "C=IN,O=X"
		// and a trailing comma is removed. Input with no token at all, such as "," alone, makes
		// the substring call below throw.
		StringTokenizer st = new StringTokenizer(subjectDN, ",");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		String joined = "";
		for (int i = 0; i < list.size(); i++) {
			joined = joined + list.get(i) + ",";
		}
		// Only leading whitespace of the whole DN is removed. The trim runs after the final comma
		// is appended, so "C=IN " comes out as "C=IN " with its trailing space.
		String trimmedString = joined.trim();
		String modifiedString = trimmedString
				.substring(0, trimmedString.length() - 1);
		modifiedString = modifiedString.equals(", ") ? modifiedString
				.substring(0, modifiedString.lastIndexOf(","))
				+ ", "
				+ modifiedString.substring(modifiedString.lastIndexOf(",") + 1, modifiedString.length())
				: modifiedString;
		
		// Both replacements need a space before the attribute name. An attribute at the very start
		// of the DN, as in "E=x, CN=y", is therefore left as it is.
		if (conversionFlag == 1) {
			modifiedString = modifiedString.replaceAll(" EMAILADDRESS=", " E=");
		} else if (conversionFlag == 2) {
			modifiedString = modifiedString.replaceAll(" E=", " EMAILADDRESS=");
		} else {
			return null;
		}
		return modifiedString;
	}
 
	/**
	 * This method is used to normalize And Trim IssuerDN
	 * expected format: "C = IN, O=Example CA, CN=Example CA1"
	 * modified format: "C=IN, O=Example CA, CN=Example CA1"
	 * @param issuerDN certificate issuer DN
	 * @return normalized issuer DN or null when the input is null
	 */
	private static String normalizeIssuerDN(String issuerDN) {
		String result = null;
		if (issuerDN == null) {
			LogHelper.log(logger, "Null IssuerDN", Level.DEBUG, 0);
			return null;
		}
		// Spaces around '=' and runs of '=' collapse to a single '=', so "CN == X" becomes "CN=X".
		result = issuerDN.replaceAll("( *=+ *)", "=");
		// Every comma ends up with no space before it and exactly one after, so "C=IN ,O=X"
		// becomes "C=IN, O=X". Commas inside values are changed the same way.
		result = result.replaceAll("( *, *)", ", ");
		return result;
	}

}
