/*
 * Signs through a SoftHSM2 token holding two CA-issued keys, using PDFSigningAPI's PKCS11 and
 * HSMSafeNet store types configured with the token's pkcs11.cfg and PIN. With no certificate
 * chosen, the tests expect the a-first key to sign. The static helpers for the token, the serial
 * and the configured API are shared with TokenSelectionTest, and each class builds its own token
 * in its own temp folder. A last test checks convertToValidFormat on DN strings.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing with a PKCS#11 token and an HSM; SoftHSM2 stands in for both. Without a chosen
 * certificate the token's first key entry signs.
 */
public class TokenSigningTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File config;

	@BeforeClass
	public static void makeToken() throws Exception {
		tokenWithTwoKeys(temp.getRoot());
		config = new File(temp.getRoot(), "pkcs11.cfg");
	}

	/**
	 * A token with the keys "a-first", issued by Example CA1, and "b-second", issued by Example CA2.
	 * @return the token's slot; pkcs11.cfg in dir names it
	 */
	static String tokenWithTwoKeys(File dir) throws Exception {
		// Both CA certificates carry basic constraints as a CA, so they can issue the signers'
		// certificates.
		File ca1 = TestFiles.keyStore(dir, "ca1", "CN=Example CA1, O=Example CA, C=IN", "-ext", "bc:c");
		File ca2 = TestFiles.keyStore(dir, "ca2", "CN=Example CA2, O=Example CA, C=IN", "-ext", "bc:c");
		// Both signer keys go into one keys.p12, which serial() reads later; only the named key
		// entries are copied to the token.
		File keys = new File(dir, "keys.p12");
		TestFiles.issue(ca1, "ca1", keys, "a-first", "CN=First Signer, O=Example, C=IN");
		TestFiles.issue(ca2, "ca2", keys, "b-second", "CN=Second Signer, O=Example, C=IN");
		return TestFiles.token(dir, keys, "a-first", "b-second");
	}

	/** The serial number, in hex, of a key of the token. */
	static String serial(File dir, String alias) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(new File(dir, "keys.p12")), TestFiles.PASSWORD.toCharArray());
		// BigInteger.toString(16) gives lowercase hex without leading zeros, the form the
		// verifier's serial is compared against.
		return ((X509Certificate) keys.getCertificate(alias)).getSerialNumber().toString(16);
	}

	static PDFSigningAPI api(String storeType, File config, String pin, File output) {
		PDFSigningAPI api = new PDFSigningAPI();
		assertTrue(api.setStoreType(storeType));
		// For token types the store path is the SunPKCS11 config file, not a key store file.
		assertTrue(api.setStorePath(config.getPath()));
		assertTrue(api.setStorePassword(pin));
		assertTrue(api.setOutputDirectory(output.getPath()));
		return api;
	}

	@Test
	public void signsWithTheFirstKeyOfTheToken() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = api("PKCS11", config, TestFiles.PIN, output);
		assertTrue(api.setDataFile(TestFiles.pdf(temp.newFolder(), "token.pdf", 1).getPath()));
		assertTrue(api.getErrorMessage(), api.sign());
		VerificationDetails detail = PDFSigningAPITest.verifyOne(new File(output, "token.pdf"));
		assertEquals(serial(temp.getRoot(), "a-first"), detail.getSignerCertSerialNo());
		assertEquals("C=IN,O=Example CA,CN=Example CA1", detail.getSignerCertIssuerDN());
	}

	@Test
	public void hsmSafeNetSignsThroughPkcs11() throws Exception {
		File output = temp.newFolder();
		PDFSigningAPI api = api("HSMSafeNet", config, TestFiles.PIN, output);
		byte[] pdf = Files.readAllBytes(TestFiles.pdf(temp.newFolder(), "x.pdf", 1).toPath());
		// setData with a name makes the output file hsm.pdf in the output folder.
		assertTrue(api.setData(pdf, "hsm.pdf"));
		assertTrue(api.getErrorMessage(), api.sign());
		VerificationDetails detail = PDFSigningAPITest.verifyOne(new File(output, "hsm.pdf"));
		assertEquals(serial(temp.getRoot(), "a-first"), detail.getSignerCertSerialNo());
	}

	@Test
	public void convertToValidFormatSwapsTheEmailKeywordAndDropsEmptyParts() {
		// Mode 2 rewrites E= as EMAILADDRESS=, and mode 1 the reverse; the rest of the DN stays as
		// given.
		assertEquals("C=IN, EMAILADDRESS=ca@example.com", PDFSigningAPI.convertToValidFormat("C=IN, E=ca@example.com", 2));
		assertEquals("C=IN, E=ca@example.com", PDFSigningAPI.convertToValidFormat("C=IN, EMAILADDRESS=ca@example.com", 1));
		// Empty parts between or after commas are dropped, so "C=IN,,O=X," becomes "C=IN,O=X".
		assertEquals("C=IN,O=X", PDFSigningAPI.convertToValidFormat("C=IN,,O=X,", 2));
		// Mode 3 gives null.
		assertNull(PDFSigningAPI.convertToValidFormat("C=IN", 3));
	}
}
