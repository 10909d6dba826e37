/*
 * Tests PDFSigningAPI's local PKCS#12 signing and PDFVerifyAPI's checks of the output. One key
 * store, whose certificate's issuer equals its subject, is made once for the class in a temporary
 * folder. Each test builds its own configured signer with api, then signs a folder, a single file
 * or a byte array into a fresh output folder. The results are read back with verifyOne, which
 * insists on exactly one signature with an intact hash. Further tests cover an unsigned PDF and
 * inputs the signer refuses.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Local signing with a PKCS#12 key store, and verification.
 */
public class PDFSigningAPITest {

	/**
	 * A ClassRule keeps one temporary folder for the whole class, so the key store made in
	 * makeKeyStore is shared by every test and removed after the last.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File store;
	private static X509Certificate certificate;

	@BeforeClass
	public static void makeKeyStore() throws Exception {
		store = TestFiles.keyStore(temp.getRoot(), "signer", "CN=Test Signer, O=Example, C=IN");
		// The store is loaded again with the shared test password to pull out the certificate
		// under alias signer. Tests compare its serial number with what verification reports.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), TestFiles.PASSWORD.toCharArray());
		certificate = (X509Certificate) keyStore.getCertificate("signer");
	}

	/**
	 * Every setter must return true. Store type, path, password and output folder form the common
	 * base; each test then adds its own input before calling sign.
	 */
	static PDFSigningAPI api(File store, File output) {
		PDFSigningAPI api = new PDFSigningAPI();
		assertTrue(api.setStoreType("PKCS12"));
		assertTrue(api.setStorePath(store.getPath()));
		assertTrue(api.setStorePassword(TestFiles.PASSWORD));
		assertTrue(api.setOutputDirectory(output.getPath()));
		return api;
	}

	/**
	 * Fails unless verification gives exactly one entry with hash result 0. When the list is null,
	 * the verifier's error message becomes the assertion text; on a hash mismatch, the hash
	 * sentence does.
	 */
	static VerificationDetails verifyOne(File signed) {
		PDFVerifyAPI verify = new PDFVerifyAPI();
		List<?> details = verify.verifyPDFDocument(signed.getPath());
		assertNotNull(verify.getErrorMessage(), details);
		assertEquals(1, details.size());
		VerificationDetails detail = (VerificationDetails) details.get(0);
		assertEquals(detail.getHashResultMsg(), 0, detail.getHashVerificationResult());
		return detail;
	}

	@Test
	public void signsEveryPdfOfAFolder() throws Exception {
		// Both inputs reach the output folder under their own names, a.pdf and b.pdf, and each
		// must verify on its own.
		File input = temp.newFolder();
		File output = temp.newFolder();
		TestFiles.pdf(input, "a.pdf", 1);
		TestFiles.pdf(input, "b.pdf", 2);
		PDFSigningAPI api = api(store, output);
		assertTrue(api.setInputDirectory(input.getPath()));
		assertTrue(api.getErrorMessage(), api.sign());
		// After a successful sign, getErrorMessage holds this success text rather than being
		// empty.
		assertEquals("Operation completed successfully", api.getErrorMessage());
		verifyOne(new File(output, "a.pdf"));
		verifyOne(new File(output, "b.pdf"));
	}

	@Test
	public void signsOneFileAndVerificationReportsTheSignature() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = api(store, output);
		assertTrue(api.setDataFile(TestFiles.pdf(temp.newFolder(), "contract.pdf", 1).getPath()));
		assertTrue(api.setReason("Approval"));
		assertTrue(api.setPlace("Mumbai"));
		assertTrue(api.getErrorMessage(), api.sign());

		File signed = new File(output, "contract.pdf");
		VerificationDetails detail = verifyOne(signed);
		// BigInteger.toString(16) gives the serial in lower-case hex without leading zeros, the
		// form this assertion demands of the verifier.
		assertEquals(certificate.getSerialNumber().toString(16), detail.getSignerCertSerialNo());
		// The DN is expected in reversed order, C first, joined by commas without spaces, although
		// the key store was made from CN=Test Signer, O=Example, C=IN.
		assertEquals("C=IN,O=Example,CN=Test Signer", detail.getSignerCertSubjectDN());
		assertEquals("C=IN,O=Example,CN=Test Signer", detail.getSignerCertIssuerDN());
		assertNotNull(detail.getSignTime());
		assertEquals("Approval", detail.getSignerComments());
		assertEquals("Mumbai", detail.getSignerPlace());
		assertEquals(0, detail.getSignerCertValidityAtSignTime());
		assertEquals(0, detail.getSignerCertValidity());
		assertEquals(1, new PDFVerifyAPI().getPDFSignerCount(signed.getPath()));

		// Verifying again under a German default locale must still return the reason unchanged.
		// The finally block restores the JVM-wide default so later tests see the original locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("Approval", verifyOne(signed).getSignerComments());
		} finally {
			Locale.setDefault(locale);
		}
		File changed = temp.newFile("changed.pdf");
		// A stamper opened in append mode (last argument true) adds an incremental update after
		// the signature and draws a rectangle on page 1. The verifier must then report -1 for the
		// hash.
		PdfStamper stamper = new PdfStamper(new PdfReader(signed.getPath()), new FileOutputStream(changed), '\0', true);
		stamper.getOverContent(1).rectangle(100, 100, 50, 50);
		stamper.close();
		List<?> details = new PDFVerifyAPI().verifyPDFDocument(changed.getPath());
		assertEquals(-1, ((VerificationDetails) details.get(0)).getHashVerificationResult());

		// A second signer set up without setReason must leave the reason empty, so Approval from
		// the first instance does not carry over to it.
		PDFSigningAPI other = api(store, output);
		assertTrue(other.setData(Files.readAllBytes(TestFiles.pdf(temp.newFolder(), "x.pdf", 1).toPath()), "other"));
		assertTrue(other.getErrorMessage(), other.sign());
		assertNull(verifyOne(new File(output, "other.pdf")).getSignerComments());
	}

	@Test
	public void signsBytesIntoANamedFile() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = api(store, output);
		byte[] pdf = Files.readAllBytes(TestFiles.pdf(temp.newFolder(), "x.pdf", 1).toPath());
		// setData takes raw bytes and a base name; the file written is that name with .pdf
		// appended.
		assertTrue(api.setData(pdf, "invoice"));
		assertTrue(api.getErrorMessage(), api.sign());
		verifyOne(new File(output, "invoice.pdf"));
	}

	@Test
	public void unsignedPdfHasNoSigners() throws Exception {
		File unsigned = TestFiles.pdf(temp.newFolder(), "plain.pdf", 1);
		PDFVerifyAPI verify = new PDFVerifyAPI();
		// An unsigned PDF gives null rather than an empty list. getPDFSignerCount then gives 0 and
		// sets the same message.
		assertNull(verify.verifyPDFDocument(unsigned.getPath()));
		assertEquals("There are no Signer fields on the file", verify.getErrorMessage());
		assertEquals(0, verify.getPDFSignerCount(unsigned.getPath()));
		assertEquals("There are no Signer fields on the file", verify.getErrorMessage());
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		File output = temp.newFolder();
		File pdf = TestFiles.pdf(temp.newFolder(), "doc.pdf", 1);

		// The setter accepts a wrong password; it only fails inside sign, with the generic input
		// message.
		PDFSigningAPI wrongPassword = api(store, output);
		assertTrue(wrongPassword.setStorePassword("wrong-password"));
		assertTrue(wrongPassword.setDataFile(pdf.getPath()));
		assertFalse(wrongPassword.sign());
		assertEquals("Unable to read the inputs", wrongPassword.getErrorMessage());

		// Setting both a data file and an input folder is also refused only at sign time, with the
		// same message.
		PDFSigningAPI twoInputs = api(store, output);
		assertTrue(twoInputs.setDataFile(pdf.getPath()));
		assertTrue(twoInputs.setInputDirectory(pdf.getParent()));
		assertFalse(twoInputs.sign());
		assertEquals("Unable to read the inputs", twoInputs.getErrorMessage());

		PDFSigningAPI noOutput = new PDFSigningAPI();
		// A missing output folder is refused by the setter itself. The later sign without output
		// folder or password must fail, and the empty output folder shows nothing was written.
		assertFalse(noOutput.setOutputDirectory(new File(output, "missing").getPath()));
		assertEquals("Output Directory does not exists", noOutput.getErrorMessage());
		noOutput.setStoreType("PKCS12");
		noOutput.setDataFile(pdf.getPath());
		assertFalse(noOutput.sign());
		assertEquals(0, output.list().length);
	}
}
