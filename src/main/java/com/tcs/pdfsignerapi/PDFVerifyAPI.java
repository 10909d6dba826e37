/*
 * Reads the signatures in a PDF through the iText PdfReader and AcroFields API and builds a
 * VerificationDetails for each signed field, in the order the fields are listed. Each entry
 * records whether the signature digest verifies and covers the whole document, the signer
 * certificate's serial, issuer and subject, the signing time, reason and location, and whether the
 * certificate was valid at signing time and is valid now. Each step writes a message into
 * errorMessage and logs it. After a null or zero result, getErrorMessage holds the reason; after
 * success it holds the last progress message. Both public methods register the BouncyCastle
 * provider before reading.
 */
package com.tcs.pdfsignerapi;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import unnamed.LogHelper;
import unnamed.PdfVerifyException;

/**
* <p>All APIs for verification of PDF file are present in
* this class</p>
* 
**/
public class PDFVerifyAPI
{

    private static Logger logger = Logger.getLogger(PDFVerifyAPI.class);

    /**
     * Overwritten at almost every step, not only on failure. It holds the last message written by
     * the most recent call.
     */
    private String errorMessage;


    /**
     * <p>Method for verifying whether the PDf document is signed or not</p>
     * 
     * @param String (filePath)
     * @return java.util.List
     */
    public List verifyPDFDocument(String filePath)
    {
        // Returns null for a null or empty path, an unreadable file, no signed fields, a blank
        // field name, or a SignatureException, PdfVerifyException or ParseException. A failed
        // digest or certificate check does not stop processing; it sets a -1 code in that
        // signature's details and the loop moves on.
        List objListDetails = null;
        VerificationDetails objDetails = null;
        LogHelper.log(logger, "verify", Level.INFO, 0);
        if (filePath == null || filePath.length() <= 0)
        {
            setErrorMessage("Null file path");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return null;
        }
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so repeated calls add no duplicates.
        Security.addProvider(new BouncyCastleProvider());
        AcroFields acroFields = null;
        try
        {
            // PdfReader parses the file when constructed. A missing or malformed file throws
            // IOException, which is caught below.
            PdfReader reader = new PdfReader(filePath);
            acroFields = reader.getAcroFields();
            if (acroFields == null)
            {
                setErrorMessage("File passed is not signed file");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return null;
            }
        } catch (IOException ioex)
        {
            setErrorMessage(ioex.getMessage());
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return null;
        }
        // getSignatureNames lists the signature fields that hold a signature; empty signature
        // fields are not included.
        ArrayList listSignatureNames = acroFields.getSignatureNames();
        int countSigner = listSignatureNames.size();
        if (countSigner <= 0)
        {
            setErrorMessage("There are no Signer fields on the file");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return null;
        } else
        {
            setErrorMessage("The number of signatures present on the PDF are : " + countSigner);
            LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
            objListDetails = new ArrayList();
            try
            {
                for (int i = 0; i < countSigner; i++)
                {
                	objDetails = new VerificationDetails();
                    String signatureName = (String) listSignatureNames.get(i);
                    if (signatureName == null || signatureName.equals(""))
                    {
                        setErrorMessage("Error in retrieving Signature field name");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                        return null;
                    }
                    objDetails.setSignatureFieldName(signatureName);
                    setErrorMessage("The signature field name is : " + signatureName);
                    LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    // verifySignature builds the PKCS#7 object for the field, and verify() checks
                    // it over the signed bytes. signatureCoversWholeDocument is false when later
                    // revisions were appended, so a correct signature followed by further edits
                    // still gets -1.
                    PdfPKCS7 pkcs7 = acroFields.verifySignature(signatureName);
                    if (!pkcs7.verify() || !acroFields.signatureCoversWholeDocument(signatureName))
                    {
                    	objDetails.setHashVerificationResult(-1);
                        setErrorMessage(objDetails.getHashResultMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } else
                    {
                    	objDetails.setHashVerificationResult(0);
                        setErrorMessage(objDetails.getHashResultMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    }
                    X509Certificate x509CertObj = pkcs7.getSigningCertificate();
                    if (x509CertObj == null)
                    {

                        setErrorMessage("No certificate found in the signature");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    }
                    // The serial is rendered in hexadecimal; a serial of 255 becomes "ff".
                    String serialNo = x509CertObj.getSerialNumber().toString(16);
                    if (serialNo == null)
                    {
                        setErrorMessage("Error in retrieving serial number of Signer Certificate");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } else
                    {
                        setErrorMessage("The serial number of Signer Certificate is : " + serialNo);
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                        objDetails.setSignerCertSerialNo(serialNo);
                    }
                    String issuerDN = x509CertObj.getIssuerDN().toString();
                    if (issuerDN == null)
                    {
                        setErrorMessage("Error in retrieving Issuer DN of Signer Certificate");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } else
                    {
                        setErrorMessage("The IssuerDN of Signer Certificate is : " + issuerDN);
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                        objDetails.setSignerCertIssuerDN(issuerDN);
                    }
                    String subjectDN = x509CertObj.getSubjectDN().toString();
                    if (subjectDN == null)
                    {
                        setErrorMessage("Error in retrieving Subject DN of Signer Certificate");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } else
                    {
                        setErrorMessage("The SubjectDN of Signer Certificate is : " + subjectDN);
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                        objDetails.setSignerCertSubjectDN(subjectDN);
                    }
                    // Date.toString always produces English day and month names in the form "EEE
                    // MMM dd HH:mm:ss zzz yyyy", which the Locale.ENGLISH pattern below parses
                    // back and formats again. A zone abbreviation the parser cannot read raises
                    // ParseException, and the whole method then returns null.
                    String signingTime = pkcs7.getSignDate().getTime().toString();
                    if (signingTime == null || signingTime == "")
                    {
                        setErrorMessage("Error in retrieving Signing Time");
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } else
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                        long longSignTime = sdf.parse(signingTime).getTime();
                        signingTime = sdf.format(new Date(longSignTime));
                        objDetails.setSignTime(signingTime);
                        setErrorMessage("The Signing time of the signature is : " + signingTime);
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    }
                    String signerComments = pkcs7.getReason();
                    objDetails.setSignerComments(signerComments);
                    setErrorMessage("The Signer Comments are : " + signerComments);
                    LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    String strLocation = pkcs7.getLocation();
                    objDetails.setSignerPlace(strLocation);
                    setErrorMessage("The Signer Location is : " + strLocation);
                    LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    boolean isCertValidAtSigningTime = false;
                    try
                    {
                        // Validity at signing time is tested against the reformatted string parsed
                        // again, so it is precise only to whole seconds. Only expiry and
                        // not-yet-valid are caught, and either one leaves the flag false.
                        SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                        x509CertObj.checkValidity(sdf.parse(signingTime));
                        isCertValidAtSigningTime = true;
                    } catch (CertificateExpiredException e)
                    {
                        setErrorMessage(e.getMessage());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } catch (CertificateNotYetValidException e)
                    {
                        setErrorMessage(e.getMessage());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    }
                    // Codes are 0 for success and -1 for failure; VerificationDetails turns them
                    // into the messages logged here.
                    if (isCertValidAtSigningTime)
                    {
                        objDetails.setSignerCertValidityAtSignTime(0);
                        setErrorMessage(objDetails.getSignerCertValidityAtSignTimeMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    } else
                    {
                    	objDetails.setSignerCertValidityAtSignTime(-1);
                        setErrorMessage(objDetails.getSignerCertValidityAtSignTimeMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    }
                    boolean isCertValidToDate = false;
                    try
                    {
                        // Without an argument, checkValidity uses the current time. A signature
                        // made with a certificate that has since expired therefore gets 0 for
                        // signing time and -1 here.
                        x509CertObj.checkValidity();
                        isCertValidToDate = true;
                    } catch (CertificateExpiredException e)
                    {
                        setErrorMessage(e.getMessage());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    } catch (CertificateNotYetValidException e)
                    {
                        setErrorMessage(e.getMessage());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    }
                    if (isCertValidToDate)
                    {
                        objDetails.setSignerCertValidity(0);
                        setErrorMessage(objDetails.getSignerCertValidityMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                    } else
                    {
                        objDetails.setSignerCertValidity(-1);
                        setErrorMessage(objDetails.getSignerCertValidityMsg());
                        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    }
                    // Index i always equals the list's current size, because every iteration adds
                    // exactly one entry, so list order matches the order of the signature names.
                    objListDetails.add(i,objDetails);
                }
            } catch (SignatureException signatureex)
            {
                // An exception on any signature discards the details already gathered for earlier
                // ones.
                setErrorMessage(signatureex.getMessage());
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return null;
            } catch (PdfVerifyException verifyex)
            {
                setErrorMessage(verifyex.getMessage());
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return null;
            } catch (ParseException parseex)
            {
                setErrorMessage("Unable to parse Signing Time");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return null;
            }
        }
        return objListDetails;
    }

    /**
     * <p>Method for retrieving count of signers on a PDF document</p>
     *
     * @param String (filePath)
     * @return int
     */
    public int getPDFSignerCount(String filePath)
    {
        // Runs the same opening checks as verifyPDFDocument but verifies nothing. A return of 0
        // means either no signatures or a failure, and only getErrorMessage tells them apart.
        LogHelper.log(logger, "verify", Level.INFO, 0);
        if (filePath == null || filePath.length() <= 0)
        {
            setErrorMessage("Null file path");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return 0;
        }
        Security.addProvider(new BouncyCastleProvider());
        AcroFields acroFields = null;
        try
        {
            PdfReader reader = new PdfReader(filePath);
            acroFields = reader.getAcroFields();
            if (acroFields == null)
            {
                setErrorMessage("File passed is not signed file");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return 0;
            }
        } catch (IOException ioex)
        {
            setErrorMessage(ioex.getMessage());
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return 0;
        }
        List listSignatureNames = acroFields.getSignatureNames();
        int countSigner = listSignatureNames.size();
        if (countSigner == 0)
        {
            setErrorMessage("There are no Signer fields on the file");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return 0;
        } else
        {
            setErrorMessage("Operation completed successfully");
            LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
            return countSigner;
        }
    }

    /**
     * <p>Method for retrieving error if APIs return null or integer zero</p>
     *
     * @param None
     * @return java.lang.String (error message)
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Public, so callers can also replace the message that getErrorMessage returns.
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

}
