/*
 * Drives the two-step remote flow of PDFSigningAPI: the chain and the document go in,
 * initSignRemote prepares an interim PDF and the Base64 content to sign, serverSignature signs
 * that content, and getSignedPDF joins interim PDF and signature. The result is written to a file
 * and checked with PDFVerifyAPI, where a hash result of 0 means valid and -1 invalid. Certificates
 * come from a CA made once in makeCertificates. The signer.mode system property, set only inside
 * one test and cleared after it, changes which certificates setCertificateChain accepts.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Remote signing. The test plays the signing server: it signs the content with the certificate's
 * private key (SHA256withRSA).
 */
public class RemoteSigningTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Temp root holding every store, exported PEM and the FSPI folder.
	 */
	private static File dir;
	/**
	 * PEM text of the CA-issued "Remote Signer" certificate, the chain given to every initialised
	 * API.
	 */
	private static String certificate;
	/**
	 * The matching private key, used only by serverSignature.
	 */
	private static PrivateKey key;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		dir = temp.getRoot();
		File certs = new File(dir, "FSPI/certs");
		assertTrue(certs.mkdirs());
		// fspi.home names the FSPI folder, and the CA's PEM goes into its certs subfolder; the
		// mode test expects a certificate issued by this CA to pass in modes T and D while a
		// self-signed one fails.
		System.setProperty("fspi.home", certs.getParent());
		// "-ext bc:c" marks the certificate as a CA so it can issue the signer's certificate.
		File ca = TestFiles.keyStore(dir, "ca", "CN=Remote CA, C=IN", "-ext", "bc:c");
		Files.copy(TestFiles.exportCertificate(ca, "ca").toPath(), new File(certs, "ca.pem").toPath());
		File keys = new File(dir, "keys.p12");
		// keys.p12 ends up holding the signer key with its CA-issued chain and the CA as a trusted
		// entry.
		TestFiles.issue(ca, "ca", keys, "remote", "CN=Remote Signer, C=IN", "-ext", "KeyUsage=digitalSignature");
		certificate = pem("keys", "remote");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), TestFiles.PASSWORD.toCharArray());
		key = (PrivateKey) store.getKey("remote", TestFiles.PASSWORD.toCharArray());
	}

	private static String pem(String store, String alias) throws Exception {
		File file = TestFiles.exportCertificate(new File(dir, store + ".p12"), alias);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
	}

	/** The server's answer: the Base64 signature of the Base64 content. */
	private static byte[] serverSignature(byte[] content) throws Exception {
		// The content arrives as Base64 text, so it is decoded before signing, and the raw
		// signature is Base64 encoded again, the form getSignedPDF takes.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(Base64.getDecoder().decode(content));
		return Base64.getEncoder().encode(signature.sign());
	}

	private static PDFSigningAPI initialised(boolean fromFile) throws Exception {
		PDFSigningAPI api = new PDFSigningAPI();
		assertTrue(api.getErrorMessage(), api.setCertificateChain(certificate));
		File pdf = TestFiles.pdf(temp.newFolder(), "remote.pdf", 1);
		// fromFile picks between giving a path and giving the bytes; both must leave
		// initSignRemote able to succeed.
		assertTrue(fromFile ? api.setDataFile(pdf.getPath()) : api.setData(Files.readAllBytes(pdf.toPath())));
		assertTrue(api.setReason("Remote approval"));
		assertTrue(api.getErrorMessage(), api.initSignRemote());
		return api;
	}

	private static VerificationDetails verify(byte[] pdf, int hashResult) throws Exception {
		File signed = temp.newFile();
		// verifyPDFDocument takes a path, so the bytes go through a temp file; exactly one
		// signature is expected.
		Files.write(signed.toPath(), pdf);
		List<?> details = new PDFVerifyAPI().verifyPDFDocument(signed.getPath());
		assertEquals(1, details.size());
		VerificationDetails detail = (VerificationDetails) details.get(0);
		assertEquals(hashResult, detail.getHashVerificationResult());
		return detail;
	}

	@Test
	public void roundTripWithBytes() throws Exception {
		PDFSigningAPI api = initialised(true);
		byte[] signed = api.getSignedPDF(api.getInterimPDF(), serverSignature(api.getContentToSign()));
		assertNotNull(api.getErrorMessage(), signed);
		VerificationDetails detail = verify(signed, 0);
		// The DN comes back with its parts reversed from the "CN=Remote Signer, C=IN" given to
		// keytool, and without spaces.
		assertEquals("C=IN,CN=Remote Signer", detail.getSignerCertSubjectDN());
		assertEquals("Remote approval", detail.getSignerComments());
	}

	@Test
	public void roundTripWithStringsGivesBase64() throws Exception {
		PDFSigningAPI api = initialised(false);
		String interim = new String(api.getInterimPDF(), StandardCharsets.US_ASCII);
		String signature = new String(serverSignature(api.getContentToSign()), StandardCharsets.US_ASCII);
		byte[] signed = api.getSignedPDF(interim, signature);
		assertNotNull(api.getErrorMessage(), signed);
		// The String overload returns the signed PDF as Base64, hence the decode before verifying.
		verify(Base64.getDecoder().decode(signed), 0);
	}

	@Test
	public void signatureOverOtherContentFailsTheHash() throws Exception {
		PDFSigningAPI api = initialised(true);
		byte[] other = Base64.getEncoder().encode("other content".getBytes(StandardCharsets.US_ASCII));
		// An RSA signature by the same key has the same length whatever it signs, so it still fits
		// the placeholder and a PDF is built; only the hash check fails, giving -1.
		verify(api.getSignedPDF(api.getInterimPDF(), serverSignature(other)), -1);
	}

	@Test
	public void modeDecidesHowTheCertificateIsChecked() throws Exception {
		TestFiles.keyStore(dir, "outsider", "CN=Outsider, C=IN", "-ext", "KeyUsage=digitalSignature");
		String outsider = pem("outsider", "outsider");
		TestFiles.keyStore(dir, "nousage", "CN=No Usage, C=IN", "-ext", "KeyUsage=keyEncipherment");
		TestFiles.keyStore(dir, "anyusage", "CN=Any Usage, C=IN");
		// "-startdate -2y" with 30 days of validity gives a certificate that expired long before
		// the test runs.
		TestFiles.keyStore(dir, "expired", "CN=Expired, C=IN", "-ext", "KeyUsage=digitalSignature", "-startdate", "-2y",
				"-validity", "30");
		try {
			for (String mode : new String[] { "T", "D" }) {
				System.setProperty("signer.mode", mode);
				assertTrue(mode, new PDFSigningAPI().setCertificateChain(certificate));
				PDFSigningAPI api = new PDFSigningAPI();
				assertFalse(mode, api.setCertificateChain(outsider));
				assertEquals("certificate Validation failed", api.getErrorMessage());
			}
			System.setProperty("signer.mode", "I");
			assertTrue(new PDFSigningAPI().setCertificateChain(outsider));
			assertFalse(new PDFSigningAPI().setCertificateChain(pem("nousage", "nousage")));
			assertTrue(new PDFSigningAPI().setCertificateChain(pem("anyusage", "anyusage")));
			PDFSigningAPI expired = new PDFSigningAPI();
			assertFalse(expired.setCertificateChain(pem("expired", "expired")));
			assertTrue(expired.getErrorMessage(), expired.getErrorMessage().startsWith("NotAfter"));
		} finally {
			// Clearing in finally keeps a failed assertion from leaving the mode set for tests
			// that run later in the same JVM.
			System.clearProperty("signer.mode");
		}
	}

	@Test
	public void missingInputsGiveNull() throws Exception {
		PDFSigningAPI api = new PDFSigningAPI();
		// Before initSignRemote there is nothing to sign, so the result is null with a message
		// rather than an exception.
		assertNull(api.getContentToSign());
		assertEquals("getContentToSign is null", api.getErrorMessage());
		assertFalse(api.initSignRemote());
		assertEquals("Unable to read inputs from initSignRemote()", api.getErrorMessage());

		PDFSigningAPI ready = initialised(true);
		byte[] signature = serverSignature(ready.getContentToSign());
		assertNull(ready.getSignedPDF(null, signature));
		assertEquals("interimediatePDF is null", ready.getErrorMessage());
		// An empty signature array is reported like a null one.
		assertNull(ready.getSignedPDF(ready.getInterimPDF(), new byte[0]));
		assertEquals("rawSignature is null", ready.getErrorMessage());
		// An empty interim string is reported as a null interim PDF.
		assertNull(ready.getSignedPDF("", new String(signature, StandardCharsets.US_ASCII)));
		assertEquals("interimediatePDF is null", ready.getErrorMessage());

		File moved = new File(temp.newFolder(), "moved.pdf");
		assertTrue(ready.setDataFile(TestFiles.pdf(moved.getParentFile(), moved.getName(), 1).getPath()));
		assertTrue(ready.initSignRemote());
		assertTrue(moved.delete());
		// initSignRemote reads the data file again on each call: it succeeds while moved.pdf
		// exists and fails once it is deleted.
		assertFalse(ready.initSignRemote());
	}
}
