package com.tcs.pdfsigner.signer;

import com.tcs.pdfsigner.utils.CertificatePathUtils;
import com.tcs.pdfsigner.utils.SignerSettings;
import com.tcs.pdfsignerapi.SignerPaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;

import unnamed.CertificateDetails;
import unnamed.LogHelper;

/**
 * Opens a key store (a PKCS#12 file, or a token or HSM through the JDK's SunPKCS11 provider) and
 * chooses the signing entry: the issuer DN and serial number that the settings hold for a token,
 * else the alias when the caller lets it choose, else the first key entry by alias.
 */
public class TokenHandleChecker {

	private static Logger logger = Logger.getLogger(TokenHandleChecker.class);

	private byte[] storeBytes;
	private KeyStore keyStore;
	private Provider tokenProvider;
	private CertificateDetails certificateDetails = new CertificateDetails();

	/**
	 * Reads a PKCS#12 file; readCertificateDetails opens it with the password.
	 * @param path the key store file
	 */
	public void loadKeyStore(String path) throws IOException {
		storeBytes = Files.readAllBytes(new File(path).toPath());
	}

	public CertificateDetails getCertificateDetails() {
		return certificateDetails;
	}

	/**
	 * Opens the store, chooses the signing entry and fills getCertificateDetails().
	 * @param isPkcs11 a token or HSM rather than a PKCS#12 file
	 * @param settings the store path (PKCS#12 file or pkcs11.cfg), token name, library and slot,
	 *            and the choice of certificate
	 * @param password the store password or token PIN
	 * @param keyEntryRequired only entries with a private key count
	 * @param aliasSelects the settings' alias chooses the entry
	 * @param isHsmSafeNet the token is an HSM
	 * @return false when the store does not open or no entry fits
	 */
	public boolean readCertificateDetails(boolean isPkcs11, SignerSettings settings, String password,
			boolean keyEntryRequired, boolean aliasSelects, boolean isHsmSafeNet) {
		try {
			return openEntry(isPkcs11, settings, password, keyEntryRequired, aliasSelects, isHsmSafeNet) != null;
		} finally {
			logout();
		}
	}

	/**
	 * The same as readCertificateDetails.
	 */
	public boolean check(boolean isPkcs11, SignerSettings settings, String password,
			boolean keyEntryRequired, boolean aliasSelects, boolean isHsmSafeNet) {
		return readCertificateDetails(isPkcs11, settings, password, keyEntryRequired, aliasSelects, isHsmSafeNet);
	}

	/**
	 * Opens the store and chooses the entry, leaving a token logged in for signing.
	 * @return the chosen alias, or null
	 */
	String openEntry(boolean isPkcs11, SignerSettings settings, String password,
			boolean keyEntryRequired, boolean aliasSelects, boolean isHsmSafeNet) {
		tokenProvider = null;
		try {
			keyStore = isPkcs11 ? openToken(settings, password, isHsmSafeNet) : openPkcs12(settings, password);
			String alias = chooseAlias(isPkcs11, settings, keyEntryRequired, aliasSelects);
			if (alias == null) {
				LogHelper.log(logger, "No certificate in the store fits the settings", Level.ERROR, 1);
				return null;
			}
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
			certificateDetails = new CertificateDetails();
			certificateDetails.setSubjectDN(certificate.getSubjectDN().toString());
			certificateDetails.setSerialNumber(certificate.getSerialNumber().toString(16));
			certificateDetails.setAlias(alias);
			return alias;
		} catch (Exception e) {
			LogHelper.log(logger, "Unable to open the key store : " + e, Level.ERROR, 1);
			return null;
		}
	}

	KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @return the SunPKCS11 provider of an open token, null for a PKCS#12 file
	 */
	Provider getProvider() {
		return tokenProvider;
	}

	/**
	 * Logs out of an open token, so that the next opening checks its PIN again.
	 */
	void logout() {
		if (tokenProvider instanceof AuthProvider) {
			try {
				((AuthProvider) tokenProvider).logout();
			} catch (LoginException e) {
				LogHelper.log(logger, "Token logout failed : " + e, Level.WARN, 1);
			}
		}
	}

	private KeyStore openPkcs12(SignerSettings settings, String password) throws Exception {
		byte[] bytes = storeBytes != null ? storeBytes : Files.readAllBytes(new File(settings.getStorePath()).toPath());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(bytes), password.toCharArray());
		return store;
	}

	private KeyStore openToken(SignerSettings settings, String password, boolean isHsmSafeNet) throws Exception {
		String config = settings.getStorePath();
		if (config == null || !new File(config).isFile()) {
			config = "--name=" + settings.getTokenName() + "\nlibrary=" + settings.getLibrary() + "\nslot=" + settings.getSlot();
		}
		LogHelper.log(logger, "Opening the " + (isHsmSafeNet ? "HSM" : "token") + " with " + config, Level.INFO, 1);
		tokenProvider = Security.getProvider("SunPKCS11").configure(config);
		KeyStore store = KeyStore.getInstance("PKCS11", tokenProvider);
		store.load(null, password.toCharArray());
		return store;
	}

	private String chooseAlias(boolean isPkcs11, SignerSettings settings, boolean keyEntryRequired, boolean aliasSelects)
			throws Exception {
		String issuerDN = settings.getIssuerDN();
		String serialNumber = settings.getSerialNumber();
		boolean byIssuer = isPkcs11 && notBlank(issuerDN) && notBlank(serialNumber);
		boolean byAlias = !byIssuer && aliasSelects && notBlank(settings.getAlias());
		List<String> aliases = Collections.list(keyStore.aliases());
		Collections.sort(aliases);
		for (String alias : aliases) {
			Certificate certificate = keyStore.getCertificate(alias);
			if ((keyEntryRequired && !keyStore.isKeyEntry(alias)) || !(certificate instanceof X509Certificate)) {
				continue;
			}
			X509Certificate x509 = (X509Certificate) certificate;
			if (byIssuer ? sameIssuer(x509, issuerDN) && sameSerial(x509, serialNumber)
					: !byAlias || alias.equalsIgnoreCase(settings.getAlias())) {
				return alias;
			}
		}
		return null;
	}

	/**
	 * @param issuerDN the DN as PDFVerifyAPI prints an issuer, in any order of its parts
	 */
	private static boolean sameIssuer(X509Certificate certificate, String issuerDN) {
		try {
			return PrincipalUtil.getIssuerX509Principal(certificate).equals(new X509Name(issuerDN));
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean sameSerial(X509Certificate certificate, String serialNumber) {
		try {
			return certificate.getSerialNumber().equals(new BigInteger(serialNumber.trim(), 16));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean notBlank(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * @return the certificates of the files in the certs folder under the base folder; empty when
	 *         there are none
	 */
	public Certificate[] loadTrustedCertificates() {
		List<Certificate> certificates = new ArrayList<Certificate>();
		File[] files = new File(SignerPaths.basePath, "certs").listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				try (InputStream in = new FileInputStream(file)) {
					certificates.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
				} catch (Exception e) {
					LogHelper.log(logger, "Not a certificate file : " + file + " : " + e, Level.WARN, 1);
				}
			}
		}
		return certificates.toArray(new Certificate[certificates.size()]);
	}

	/**
	 * @param certificate the certificate to check
	 * @param chain the certificate followed by its issuers up to a root, or null to check the
	 *            certificate alone
	 * @param usage "Signing" refuses a certificate whose key usage extension allows neither digital signature
	 *            nor non-repudiation; a certificate without the extension may sign
	 * @param storeType where the certificate is used, for the log
	 * @return true when the usage fits and the chain validates (PKIX, no revocation) up to its root
	 */
	public static boolean validateCertificate(X509Certificate certificate, X509Certificate[] chain, String usage,
			String storeType) {
		LogHelper.log(logger, "Validating the " + storeType + " certificate " + certificate.getSubjectDN(), Level.INFO, 1);
		boolean[] keyUsage = certificate.getKeyUsage();
		if ("Signing".equalsIgnoreCase(usage) && keyUsage != null && !(keyUsage[0] || keyUsage[1])) {
			LogHelper.log(logger, "The certificate has no key usage that allows signing", Level.ERROR, 1);
			return false;
		}
		if (chain == null) {
			return true;
		}
		X509Certificate root = chain[chain.length - 1];
		if (chain.length < 2 || !CertificatePathUtils.isSelfSigned(root)) {
			LogHelper.log(logger, "The certificate does not chain to a trusted root", Level.ERROR, 1);
			return false;
		}
		try {
			CertPath path = CertificateFactory.getInstance("X.509")
					.generateCertPath(Arrays.asList(chain).subList(0, chain.length - 1));
			PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
			parameters.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(path, parameters);
			return true;
		} catch (Exception e) {
			LogHelper.log(logger, "Certificate path validation failed : " + e, Level.ERROR, 1);
			return false;
		}
	}
}
