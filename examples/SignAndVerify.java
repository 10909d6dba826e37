/*
 * Signs one PDF with a PKCS#12 key store, then verifies the signed file and prints one block of
 * details per signature. The signed path is built from the output folder and the input's file
 * name, so verification reads the file at that path.
 */
import com.tcs.pdfsignerapi.PDFSigningAPI;
import com.tcs.pdfsignerapi.PDFVerifyAPI;
import com.tcs.pdfsignerapi.VerificationDetails;

import java.io.File;
import java.util.List;

/**
 * Signs a PDF with a PKCS#12 key store, then prints what the verification reports.
 * Usage: SignAndVerify input.pdf store.p12 password output-folder
 */
public class SignAndVerify {

	/**
	 * Arguments are read by position; with fewer than four, an ArrayIndexOutOfBoundsException ends
	 * the run before any signing.
	 */
	public static void main(String[] args) {
		PDFSigningAPI api = new PDFSigningAPI();
		api.setDataFile(args[0]);
		api.setOutputDirectory(args[3]);
		api.setStoreType("PKCS12");
		api.setStorePath(args[1]);
		api.setStorePassword(args[2]);
		api.setReason("Approved");
		api.setPlace("Mumbai");
		if (!api.sign()) {
			System.out.println("Signing failed: " + api.getErrorMessage());
			System.exit(1);
		}
		String signed = new File(args[3], new File(args[0]).getName()).getPath();
		System.out.println("Signed: " + signed);
		PDFVerifyAPI verify = new PDFVerifyAPI();
		List<?> details = verify.verifyPDFDocument(signed);
		// A null list means verification failed, and the same verifier's error message then gives
		// the reason.
		if (details == null) {
			System.out.println("Verification failed: " + verify.getErrorMessage());
			System.exit(1);
		}
		for (Object item : details) {
			// The list is untyped, so each item is cast; an item of another type throws
			// ClassCastException.
			VerificationDetails detail = (VerificationDetails) item;
			System.out.println("Signature " + detail.getSignatureFieldName() + ": " + detail.getHashResultMsg());
			System.out.println("  Signer:  " + detail.getSignerCertSubjectDN());
			System.out.println("  Issuer:  " + detail.getSignerCertIssuerDN() + ", serial " + detail.getSignerCertSerialNo());
			System.out.println("  Signed:  " + detail.getSignTime() + ", reason " + detail.getSignerComments()
					+ ", place " + detail.getSignerPlace());
			System.out.println("  Certificate: " + detail.getSignerCertValidityAtSignTimeMsg() + "; "
					+ detail.getSignerCertValidityMsg());
		}
	}
}
