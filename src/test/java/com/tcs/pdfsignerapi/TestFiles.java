/*
 * Builds the inputs the signing tests need at run time: iText PDFs, PKCS#12 stores and CA-issued
 * certificates made by running keytool, and SoftHSM2 tokens reached through a SunPKCS11 config
 * file. External commands go through run, which fails the test on a nonzero exit and shows the
 * command and its output. Every store uses the one PASSWORD, and tokens use PIN. The helpers at
 * the end read a signed PDF back as text: page or appearance content followed by the content of
 * each form XObject it draws, recursively, with images marked only by their subtype.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inputs the tests make for themselves: PDFs (iText), key stores (keytool), SoftHSM2 tokens.
 */
public class TestFiles {

	/**
	 * Store password passed to every keytool call and used to open the stores in the tests.
	 */
	public static final String PASSWORD = "changeit";

	/**
	 * User PIN of every token made by token(); the token tests also pass it as the PKCS11 store
	 * password.
	 */
	public static final String PIN = "1234";

	/**
	 * Path of the SoftHSM2 PKCS#11 library written into pkcs11.cfg; the token tests need the
	 * library installed there.
	 */
	public static final String SOFTHSM_LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	/** A PDF of the given number of pages, each saying its number. */
	public static File pdf(File dir, String name, int pages) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		// Each page gets a "Page n" paragraph, so a file of 3 pages has pages 1 to 3.
		for (int page = 1; page <= pages; page++) {
			document.newPage();
			document.add(new Paragraph("Page " + page));
		}
		document.close();
		return file;
	}

	/** Runs a command and returns what it printed; fails the test when it fails. */
	public static String run(Map<String, String> environment, String... command) throws Exception {
		// stderr is merged into stdout so one read drains both; reading everything before waitFor
		// keeps a chatty command from blocking on a full pipe.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// A null map leaves the inherited environment unchanged.
		if (environment != null) {
			builder.environment().putAll(environment);
		}
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(Arrays.toString(command) + "\n" + output, 0, process.waitFor());
		return output;
	}

	public static void keytool(String... arguments) throws Exception {
		// -storepass comes first, so every keytool call opens or creates its store with PASSWORD.
		List<String> command = new ArrayList<String>(Arrays.asList("keytool", "-storepass", PASSWORD));
		command.addAll(Arrays.asList(arguments));
		run(null, command.toArray(new String[0]));
	}

	/** A PKCS#12 store with one RSA-2048 key and self-signed certificate, plus the given keytool options. */
	public static File keyStore(File dir, String alias, String dname, String... options) throws Exception {
		// The store is named after the alias, so alias "ca1" gives ca1.p12 in dir.
		File store = new File(dir, alias + ".p12");
		List<String> arguments = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", alias, "-keyalg", "RSA",
				"-keysize", "2048", "-dname", dname, "-storetype", "PKCS12", "-keystore", store.getPath()));
		arguments.addAll(Arrays.asList(options));
		keytool(arguments.toArray(new String[0]));
		return store;
	}

	/** Adds to the store a key whose certificate the CA of caStore issues. */
	public static void issue(File caStore, String caAlias, File store, String alias, String dname, String... gencertOptions)
			throws Exception {
		// Step one makes a key with a self-signed certificate; the next steps turn it into a CSR
		// and have the CA sign it into alias.pem beside the store.
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-keystore",
				store.getPath());
		File request = new File(store.getParentFile(), alias + ".csr");
		File certificate = new File(store.getParentFile(), alias + ".pem");
		keytool("-certreq", "-alias", alias, "-keystore", store.getPath(), "-file", request.getPath());
		List<String> arguments = new ArrayList<String>(Arrays.asList("-gencert", "-rfc", "-alias", caAlias,
				"-keystore", caStore.getPath(), "-infile", request.getPath(), "-outfile", certificate.getPath()));
		arguments.addAll(Arrays.asList(gencertOptions));
		keytool(arguments.toArray(new String[0]));
		// The CA certificate must be in the store before the reply is imported, since keytool
		// builds the key's chain from it; swapping the last two steps makes the import fail.
		keytool("-importcert", "-noprompt", "-alias", caAlias, "-keystore", store.getPath(), "-file",
				exportCertificate(caStore, caAlias).getPath());
		// Replaces the key's self-signed certificate with the CA-issued one under the same alias.
		keytool("-importcert", "-alias", alias, "-keystore", store.getPath(), "-file", certificate.getPath());
	}

	/** The certificate of an entry, PEM, in a file beside the store. */
	public static File exportCertificate(File store, String alias) throws Exception {
		// The "-cert.pem" suffix keeps this file apart from the alias.pem that issue writes for
		// the signed reply.
		File file = new File(store.getParentFile(), alias + "-cert.pem");
		keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", store.getPath(), "-file", file.getPath());
		return file;
	}

	/**
	 * A SoftHSM2 token, in a folder of its own, holding the named key entries of a PKCS#12 store.
	 * @return its slot
	 */
	public static String token(File dir, File keys, String... aliases) throws Exception {
		File tokens = new File(dir, "tokens");
		assertTrue(tokens.mkdirs());
		// Rewrites the SoftHSM2 config named by the SOFTHSM2_CONF variable, which must be set, so
		// the token lives under this dir; the file is shared, so each call points later token use
		// at its own folder.
		Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")), ("directories.tokendir = " + tokens
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
		// --free initialises the first free slot; SoftHSM2 then gives the token a new slot number,
		// which its output reports.
		String output = run(null, "softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin", "5678",
				"--pin", PIN);
		Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(output);
		assertTrue(output, slot.find());
		// The config is written before the import because keytool's SunPKCS11 provider reads the
		// slot from it.
		File config = pkcs11Config(dir, slot.group(1));
		for (String alias : aliases) {
			// Copies each named key entry with its chain into the token; a PKCS11 store has no
			// file, hence "-destkeystore NONE".
			run(null, "keytool", "-importkeystore", "-noprompt", "-srckeystore", keys.getPath(), "-srcstoretype", "PKCS12",
					"-srcstorepass", PASSWORD, "-srcalias", alias, "-destkeystore", "NONE", "-deststoretype", "PKCS11",
					"-addprovider", "SunPKCS11", "-providerArg", config.getPath(), "-deststorepass", PIN);
		}
		return slot.group(1);
	}

	/** The pkcs11.cfg of a SoftHSM2 slot. */
	public static File pkcs11Config(File dir, String slot) throws IOException {
		File config = new File(dir, "pkcs11.cfg");
		Files.write(config.toPath(), ("name = SoftHSM\nlibrary = " + SOFTHSM_LIBRARY + "\nslot = " + slot + "\n")
				.getBytes(StandardCharsets.UTF_8));
		return config;
	}

	/** The page's content and every form and image it draws, decoded, as text. */
	public static String pageContent(PdfReader reader, int page) throws IOException {
		// ISO-8859-1 maps each byte to one char, so content operators and text survive unchanged
		// for contains checks.
		return new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1)
				+ resources(reader.getPageN(page).getAsDict(PdfName.RESOURCES));
	}

	/** The signature widget's normal appearance and every form and image it draws, decoded, as text. */
	public static String signatureAppearance(PdfReader reader) throws IOException {
		AcroFields fields = reader.getAcroFields();
		PdfDictionary widget = fields.getFieldItem((String) fields.getSignatureNames().get(0)).getWidget(0);
		// /AP /N may be an indirect reference, so it is resolved before the cast to a stream.
		PRStream normal = (PRStream) PdfReader.getPdfObject(widget.getAsDict(PdfName.AP).get(PdfName.N));
		return new String(PdfReader.getStreamBytes(normal), StandardCharsets.ISO_8859_1)
				+ resources(normal.getAsDict(PdfName.RESOURCES));
	}

	private static String resources(PdfDictionary resources) throws IOException {
		StringBuilder text = new StringBuilder();
		// A missing /Resources or /XObject dictionary gives empty text.
		PdfDictionary objects = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
		if (objects != null) {
			for (Object key : objects.getKeys()) {
				PdfObject object = PdfReader.getPdfObject(objects.get((PdfName) key));
				if (object instanceof PRStream) {
					PRStream stream = (PRStream) object;
					// PdfName prints with its slash, so an image adds " XObject /Image".
					text.append(" XObject ").append(stream.get(PdfName.SUBTYPE)).append('\n');
					// Only forms are read and searched further; image data is left out.
					if (PdfName.FORM.equals(stream.get(PdfName.SUBTYPE))) {
						text.append(new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1))
								.append(resources(stream.getAsDict(PdfName.RESOURCES)));
					}
				}
			}
		}
		return text.toString();
	}
}
