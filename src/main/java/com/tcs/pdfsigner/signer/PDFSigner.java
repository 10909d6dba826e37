package com.tcs.pdfsigner.signer;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.tcs.pdfsigner.utils.SignerSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.LogHelper;

/**
 * Signs PDF documents as the settings say: one detached PKCS#7 signature (adbe.pkcs7.detached)
 * per document, made with the key store entry that TokenHandleChecker chooses, shown in a box on
 * the chosen pages. For remote signing it prepares the document and leaves a placeholder where
 * the signature value goes.
 */
public class PDFSigner {

	private static Logger logger = Logger.getLogger(PDFSigner.class);

	/** Bytes kept for the PKCS#7 in the signature dictionary's /Contents. */
	private static final int CONTENTS_SIZE = 16384;

	/** The remote signing server signs SHA256withRSA, so a remote signature digests with SHA-256. */
	private static final String REMOTE_HASH_ALGORITHM = "SHA-256";

	private final boolean overwrite;

	private SignerSettings settings;

	private String message;

	private String password;

	/**
	 * @param overwrite whether a signed file replaces a file of the same name in the output folder
	 */
	public PDFSigner(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return getMessage();
	}

	public void setErrorMessage(String message) {
		setMessage(message);
	}

	public void configure(SignerSettings settings) {
		this.settings = settings;
	}

	public void setSettings(SignerSettings settings) {
		configure(settings);
	}

	/**
	 * @param password the token PIN or key store password; when not set, the settings' store
	 *            password opens the store
	 */
	public void setTokenPassword(String password) {
		this.password = password;
	}

	public void setStorePassword(String password) {
		setTokenPassword(password);
	}

	/**
	 * Signs every PDF of the settings' input directory into the output directory, same names.
	 */
	public boolean sign() {
		File[] files = settings.getInputDirectory() == null ? null : new File(settings.getInputDirectory()).listFiles(
				(dir, name) -> name.toLowerCase().endsWith(".pdf"));
		if (files == null || files.length == 0) {
			return fail("No PDF file in the input directory " + settings.getInputDirectory());
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!sign(file.getPath())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Signs one file into the output directory, same name.
	 */
	public boolean sign(String path) {
		try {
			return signData(Files.readAllBytes(new File(path).toPath()), path);
		} catch (IOException e) {
			return fail("Unable to read " + path + " : " + e);
		}
	}

	/**
	 * Signs PDF bytes and writes them to the output directory.
	 * @param pdf the document
	 * @param name a path or a name; the signed file takes its file name
	 */
	public boolean signData(byte[] pdf, String name) {
		TokenHandleChecker store = new TokenHandleChecker();
		String fileName = new File(name).getName();
		try {
			File output = new File(settings.getOutputDirectory(), fileName);
			if (output.exists() && !overwrite) {
				return fail(output + " exists already");
			}
			String alias = store.openEntry(settings.isPkcs11(), settings, storePassword(), true, true,
					"HSMSafeNet".equalsIgnoreCase(settings.getStoreType()));
			if (alias == null) {
				return fail("Unable to get the signing key from the " + settings.getStoreType() + " store");
			}
			PrivateKey key = (PrivateKey) store.getKeyStore().getKey(alias, storePassword().toCharArray());
			Certificate[] chain = store.getKeyStore().getCertificateChain(alias);
			String hashAlgorithm = settings.getHashAlgorithm();
			if (hashAlgorithm == null || hashAlgorithm.trim().length() == 0) {
				hashAlgorithm = "SHA-256";
			}
			byte[][] signed = prepare(pdf, fileName, chain, hashAlgorithm, key, store.getProvider());
			Files.write(output.toPath(), signed[1]);
			LogHelper.log(logger, "Signed " + output, Level.INFO, 1);
			return true;
		} catch (Exception e) {
			return fail("Signing " + fileName + " failed : " + e);
		} finally {
			store.logout();
		}
	}

	/**
	 * Remote signing, step one: prepares the signature over the settings' data with the
	 * settings' certificate chain.
	 * @return the authenticated attributes that the server signs, and the interim PDF whose
	 *         PKCS#7 holds the placeholder in place of the signature value; null on failure
	 */
	public byte[][] getToBeSignedData() {
		try {
			return prepare(settings.getData(), null, settings.getCertificateChain(), REMOTE_HASH_ALGORITHM, null, null);
		} catch (Exception e) {
			fail("Unable to prepare the data to be signed : " + e);
			return null;
		}
	}

	/**
	 * @return the placeholder that an interim PDF holds for an RSA-2048 signature value:
	 *         "CHANGE_ME_SIGNING_KEY_24" followed by '0' bytes, 256 bytes in all
	 */
	private static byte[] placeholder() {
		byte[] placeholder = new byte[256];
		Arrays.fill(placeholder, (byte) '0');
		byte[] text = "CHANGE_ME_SIGNING_KEY_24".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, placeholder, 0, text.length);
		return placeholder;
	}

	/**
	 * Stamps the signature box and signs the document.
	 * @param fileName the document's name for the control number; null for none
	 * @param key the signing key; null leaves the placeholder in place of the signature value
	 * @param provider the provider of a token's key, or null
	 * @return the authenticated attributes and the signed PDF
	 */
	private byte[][] prepare(byte[] pdf, String fileName, Certificate[] chain, String hashAlgorithm,
			PrivateKey key, Provider provider) throws Exception {
		PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, null, hashAlgorithm, null, false);
		PdfReader reader = new PdfReader(pdf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0');
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		Calendar signTime = Calendar.getInstance();
		appearance.setSignDate(signTime);
		appearance.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
		appearance.setAcro6Layers(true);
		PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
		dictionary.setDate(new PdfDate(signTime));
		if (notBlank(settings.getReason())) {
			appearance.setReason(settings.getReason());
			dictionary.setReason(settings.getReason());
		}
		if (notBlank(settings.getPlace())) {
			appearance.setLocation(settings.getPlace());
			dictionary.setLocation(settings.getPlace());
		}
		appearance.setLayer2Text(boxText((X509Certificate) chain[0], signTime, fileName));
		place(stamper, appearance, reader);
		appearance.setCryptoDictionary(dictionary);
		HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
		exclusions.put(PdfName.CONTENTS, CONTENTS_SIZE * 2 + 2);
		appearance.preClose(exclusions);

		MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
		InputStream range = appearance.getRangeStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = range.read(buffer)) > 0;) {
			digest.update(buffer, 0, n);
		}
		byte[] hash = digest.digest();
		byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, signTime, null);
		byte[] signatureValue = placeholder();
		if (key != null) {
			String algorithm = pkcs7.getHashAlgorithm() + "with" + key.getAlgorithm();
			Signature signature = provider == null ? Signature.getInstance(algorithm)
					: Signature.getInstance(algorithm, provider);
			signature.initSign(key);
			signature.update(attributes);
			signatureValue = signature.sign();
		}
		pkcs7.setExternalDigest(signatureValue, null, chain[0].getPublicKey().getAlgorithm());
		byte[] encoded = pkcs7.getEncodedPKCS7(hash, signTime, null, null);
		byte[] contents = new byte[CONTENTS_SIZE];
		System.arraycopy(encoded, 0, contents, 0, encoded.length);
		PdfDictionary update = new PdfDictionary();
		update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
		appearance.close(update);
		return new byte[][] { attributes, out.toByteArray() };
	}

	/**
	 * The box text: signer, date, reason, place, and the control number when one is set.
	 */
	private String boxText(X509Certificate certificate, Calendar signTime, String fileName) throws Exception {
		StringBuilder text = new StringBuilder("Digitally signed by ")
				.append(PdfPKCS7.getSubjectFields(certificate).getField("CN"))
				.append("\nDate: ").append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(signTime.getTime()));
		if (notBlank(settings.getReason())) {
			text.append("\nReason: ").append(settings.getReason());
		}
		if (notBlank(settings.getPlace())) {
			text.append("\nLocation: ").append(settings.getPlace());
		}
		if (notBlank(settings.getControlNumber()) && fileName != null) {
			Object generator = Class.forName(settings.getControlNumberClass()).getDeclaredConstructor().newInstance();
			text.append("\nControl No: ").append(generator.getClass().getMethod("getControlNumber", String.class,
					String.class).invoke(generator, settings.getControlNumber(), fileName));
		}
		return text.toString();
	}

	/**
	 * Puts the signature box on the chosen pages, the field's widget on the first of them, and
	 * the image in the box or, with an image position, in a box of its own.
	 */
	private void place(PdfStamper stamper, PdfSignatureAppearance appearance, PdfReader reader) throws Exception {
		List<Integer> pages = pages(reader.getNumberOfPages());
		float width = size(settings.getSignatureWidth(), 150);
		float height = size(settings.getSignatureHeight(), 65);
		Image image = notBlank(settings.getImageFile()) ? Image.getInstance(settings.getImageFile()) : null;
		boolean imageInBox = image != null && !notBlank(settings.getImagePosition());
		if (imageInBox) {
			appearance.setImage(image);
		}
		int first = pages.get(0);
		appearance.setVisibleSignature(box(reader.getPageSize(first), settings.getSignaturePosition(),
				settings.getSignatureOffsetX(), settings.getSignatureOffsetY(), width, height), first, null);
		PdfTemplate shown = appearance.getAppearance();
		for (int page : pages) {
			PdfContentByte content = stamper.getOverContent(page);
			if (page != first) {
				Rectangle at = box(reader.getPageSize(page), settings.getSignaturePosition(),
						settings.getSignatureOffsetX(), settings.getSignatureOffsetY(), width, height);
				content.addTemplate(shown, at.getLeft(), at.getBottom());
			}
			if (image != null && !imageInBox) {
				float imageWidth = size(settings.getImageWidth(), image.getPlainWidth());
				float imageHeight = size(settings.getImageHeight(), image.getPlainHeight());
				Rectangle at = box(reader.getPageSize(page), settings.getImagePosition(), settings.getImageOffsetX(),
						settings.getImageOffsetY(), imageWidth, imageHeight);
				content.addImage(image, imageWidth, 0, 0, imageHeight, at.getLeft(), at.getBottom());
			}
		}
	}

	/**
	 * @return the pages that the page position chooses, in order
	 */
	private List<Integer> pages(int count) {
		String position = settings.getPagePosition();
		List<Integer> pages = new ArrayList<Integer>();
		if ("Last Page".equalsIgnoreCase(position)) {
			pages.add(count);
		} else if ("All Pages".equalsIgnoreCase(position)) {
			for (int page = 1; page <= count; page++) {
				pages.add(page);
			}
		} else if ("Others".equalsIgnoreCase(position)) {
			for (String number : settings.getPageNumbers().split(",")) {
				int page = Integer.parseInt(number.trim());
				if (page > count) {
					throw new IllegalArgumentException("Page " + page + " is beyond the last page " + count);
				}
				pages.add(page);
			}
			Collections.sort(pages);
		} else {
			pages.add(1);
		}
		return pages;
	}

	/**
	 * @param position "Top Left", "Top Right", "Bottom Left" or "Bottom Right" (the default)
	 * @return a box of that size at that corner of the page, moved in by the offsets
	 */
	private static Rectangle box(Rectangle page, String position, int offsetX, int offsetY, float width, float height) {
		String corner = position == null ? "" : position.trim().toLowerCase();
		float x = corner.endsWith("left") ? page.getLeft() + offsetX : page.getRight() - offsetX - width;
		float y = corner.startsWith("top") ? page.getTop() - offsetY - height : page.getBottom() + offsetY;
		return new Rectangle(x, y, x + width, y + height);
	}

	private static float size(String text, float fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private String storePassword() {
		return notBlank(password) ? password : settings.getStorePassword();
	}

	private static boolean notBlank(String value) {
		return value != null && value.trim().length() > 0;
	}

	private boolean fail(String text) {
		setMessage(text);
		LogHelper.log(logger, text, Level.ERROR, 1);
		return false;
	}
}
