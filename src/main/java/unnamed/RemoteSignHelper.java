package unnamed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Helpers of the remote signing flow: Base64 text, certificates from text, and the signed PDF
 * made from the interim PDF and the signature that the signing server returned.
 */
public class RemoteSignHelper {

	private static final String PEM_HEADER = "-----BEGIN CERTIFICATE-----";
	private static final String PEM_FOOTER = "-----END CERTIFICATE-----";

	public static String encodeToString(byte[] data) {
		return new String(Base64.encode(data), StandardCharsets.US_ASCII);
	}

	/**
	 * @param certificateText a PEM certificate, or its Base64 body without the PEM lines
	 * @return the certificate parsed by the JDK
	 */
	public static Certificate parseCertificate(byte[] certificateText) throws CertificateException {
		return CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(toDer(certificateText)));
	}

	/**
	 * @param certificateText the same text as parseCertificate takes
	 * @return the certificate parsed by the BouncyCastle provider
	 */
	public static Certificate toCertificate(byte[] certificateText) throws CertificateException {
		return CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
				.generateCertificate(new ByteArrayInputStream(toDer(certificateText)));
	}

	private static byte[] toDer(byte[] certificateText) {
		String text = new String(certificateText, StandardCharsets.US_ASCII);
		int start = text.indexOf(PEM_HEADER);
		if (start >= 0) {
			int end = text.indexOf(PEM_FOOTER, start);
			text = text.substring(start + PEM_HEADER.length(), end < 0 ? text.length() : end);
		}
		return Base64.decode(text.replaceAll("\\s", ""));
	}

	/**
	 * Puts the signature where the placeholder stands in the interim PDF's PKCS#7. The PKCS#7 sits
	 * hex encoded in the signature dictionary's /Contents, outside the signed byte ranges.
	 * @param interimPdf the interim PDF, raw
	 * @param placeholderText the placeholder, Base64 text
	 * @param signatureText the signature, Base64 text
	 * @return the signed PDF, or null when the placeholder is not found or the lengths differ
	 */
	public static byte[] buildSignedPdf(byte[] interimPdf, byte[] placeholderText, byte[] signatureText) {
		byte[] placeholder = Base64.decode(placeholderText);
		byte[] signature = Base64.decode(signatureText);
		if (placeholder.length != signature.length) {
			return null;
		}
		String pdf = new String(interimPdf, StandardCharsets.ISO_8859_1);
		String placeholderHex = new String(Hex.encode(placeholder), StandardCharsets.US_ASCII);
		int at = pdf.indexOf(placeholderHex);
		if (at < 0) {
			placeholderHex = placeholderHex.toUpperCase();
			at = pdf.indexOf(placeholderHex);
		}
		if (at < 0) {
			return null;
		}
		byte[] signed = interimPdf.clone();
		byte[] signatureHex = Hex.encode(signature);
		System.arraycopy(signatureHex, 0, signed, at, signatureHex.length);
		return signed;
	}
}
