/*
 * Checks choosing a token key by issuer DN and hex serial number with setSigningCertFromStore, on
 * the two-key token that TokenSigningTest builds once for this class. The b-second key of Example
 * CA2 is chosen over the token's default first key, and the signed file's serial and issuer are
 * compared with it. A serial that matches no certificate and a wrong PIN both make sign fail with
 * "Unable to read the inputs" and leave the output folder empty.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Choosing the token's certificate by issuer DN and serial number, and the token's refusals.
 */
public class TokenSelectionTest {

	/**
	 * Issuer DN in the order the verifier reports it, with spaces after the commas; the keytool
	 * dname listed CN first.
	 */
	private static final String CA2 = "C=IN, O=Example CA, CN=Example CA2";

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File config;

	@BeforeClass
	public static void makeToken() throws Exception {
		TokenSigningTest.tokenWithTwoKeys(temp.getRoot());
		// tokenWithTwoKeys writes pkcs11.cfg at this fixed name in the root folder.
		config = new File(temp.getRoot(), "pkcs11.cfg");
	}

	private File pdf() throws Exception {
		return TestFiles.pdf(temp.newFolder(), "choice.pdf", 1);
	}

	@Test
	public void issuerAndSerialChooseTheCertificate() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = TokenSigningTest.api("PKCS11", config, TestFiles.PIN, output);
		String serial = TokenSigningTest.serial(temp.getRoot(), "b-second");
		assertTrue(api.setSigningCertFromStore(CA2, serial));
		assertTrue(api.setDataFile(pdf().getPath()));
		assertTrue(api.getErrorMessage(), api.sign());
		VerificationDetails detail = PDFSigningAPITest.verifyOne(new File(output, "choice.pdf"));
		assertEquals(serial, detail.getSignerCertSerialNo());
		assertEquals("C=IN,O=Example CA,CN=Example CA2", detail.getSignerCertIssuerDN());
	}

	@Test
	public void serialThatNoCertificateHasIsRefused() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = TokenSigningTest.api("PKCS11", config, TestFiles.PIN, output);
		// setSigningCertFromStore accepts a serial no certificate has; the mismatch shows only
		// when sign opens the token.
		assertTrue(api.setSigningCertFromStore(CA2, "abcdef"));
		assertTrue(api.setDataFile(pdf().getPath()));
		assertFalse(api.sign());
		assertEquals("Unable to read the inputs", api.getErrorMessage());
		assertEquals(0, output.list().length);
	}

	@Test
	public void wrongPinIsRefusedAfterASuccessfulSign() throws Exception {
		String serial = TokenSigningTest.serial(temp.getRoot(), "b-second");
		File output = temp.newFolder();
		PDFSigningAPI right = TokenSigningTest.api("PKCS11", config, TestFiles.PIN, output);
		assertTrue(right.setSigningCertFromStore(CA2, serial));
		assertTrue(right.setDataFile(pdf().getPath()));
		assertTrue(right.getErrorMessage(), right.sign());

		// The right PIN has already signed once on this token; a new API given a wrong PIN must
		// still be refused.
		output = temp.newFolder();
		PDFSigningAPI wrong = TokenSigningTest.api("PKCS11", config, "9999", output);
		assertTrue(wrong.setSigningCertFromStore(CA2, serial));
		assertTrue(wrong.setDataFile(pdf().getPath()));
		assertFalse(wrong.sign());
		assertEquals("Unable to read the inputs", wrong.getErrorMessage());
		assertEquals(0, output.list().length);
	}
}
