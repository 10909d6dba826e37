package com.tcs.pdfsigner.utils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds certificate chains from a set of trusted certificates.
 */
public class CertificatePathUtils {

	/**
	 * @param certificate the certificate to chain
	 * @param trusted the trusted certificates, roots and intermediates
	 * @return the certificate followed by its issuers found among the trusted ones, up to the
	 *         root or to the first issuer that is not there
	 */
	public static X509Certificate[] buildValidationChain(X509Certificate certificate, Certificate[] trusted) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(certificate);
		X509Certificate current = certificate;
		while (!isSelfSigned(current) && chain.size() <= trusted.length) {
			X509Certificate issuer = findIssuer(current, trusted);
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		return chain.toArray(new X509Certificate[chain.size()]);
	}

	private static X509Certificate findIssuer(X509Certificate certificate, Certificate[] trusted) {
		for (Certificate candidate : trusted) {
			if (candidate instanceof X509Certificate && ((X509Certificate) candidate).getSubjectX500Principal()
					.equals(certificate.getIssuerX500Principal()) && isSignedBy(certificate, (X509Certificate) candidate)) {
				return (X509Certificate) candidate;
			}
		}
		return null;
	}

	public static boolean isSelfSigned(X509Certificate certificate) {
		return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())
				&& isSignedBy(certificate, certificate);
	}

	private static boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
