/*
 * Signs generated PDFs through PDFSigningAPI and reads them back with iText to check the visible
 * signature. The checks cover which pages carry it, where the widget rectangle lands, whether an
 * image is drawn, which digest the signature uses and what text the control number adds. Each case
 * builds a fresh API and output folder, signs, passes the result to PDFSigningAPITest.verifyOne,
 * then inspects the widget position or the appearance text through TestFiles. One key store, made
 * once before all tests, is shared by every case; refusals are checked both as false returns and
 * as an empty output folder.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where and how the signature shows: pages, corner, size, image, hash algorithm, control number.
 */
public class PlacementTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * PKCS#12 store of a self-signed "Test Signer" key, made once and used by every test; its CN
	 * is the name the box text is expected to show.
	 */
	private static File store;

	@BeforeClass
	public static void makeKeyStore() throws Exception {
		store = TestFiles.keyStore(temp.getRoot(), "signer", "CN=Test Signer, O=Example, C=IN");
	}

	/**
	 * Signs one file and reopens the copy the API writes into output under the input's own name;
	 * verifyOne runs first, so a broken signature fails here rather than in the layout checks.
	 * setDataFile must come before sign.
	 */
	private PdfReader signed(PDFSigningAPI api, File output, File pdf) throws Exception {
		assertTrue(api.setDataFile(pdf.getPath()));
		assertTrue(api.getErrorMessage(), api.sign());
		File signed = new File(output, pdf.getName());
		PDFSigningAPITest.verifyOne(signed);
		return new PdfReader(signed.getPath());
	}

	/** [page, llx, lly, urx, ury] of the signature widget. */
	private static float[] widget(PdfReader reader) {
		// getFieldPositions gives five floats per widget, the page and then the lower-left and
		// upper-right corners; only the first signature field and its first widget are read, since
		// each test signs once.
		AcroFields fields = reader.getAcroFields();
		return fields.getFieldPositions((String) fields.getSignatureNames().get(0));
	}

	@Test
	public void pagePositionChoosesThePagesOfTheBox() throws Exception {
		File pdf = TestFiles.pdf(temp.newFolder(), "three.pdf", 3);
		String[][] cases = { { "First Page", null, "[1]" }, { "Last Page", null, "[3]" }, { "All Pages", null, "[1, 2, 3]" },
				{ "Others", "3,1", "[1, 3]" } };
		for (String[] position : cases) {
			File output = temp.newFolder();
			PDFSigningAPI api = PDFSigningAPITest.api(store, output);
			assertTrue(api.setPagePosition(position[0]));
			if (position[1] != null) {
				assertTrue(api.setPageNo(position[1]));
			}
			PdfReader reader = signed(api, output, pdf);
			int widgetPage = (int) widget(reader)[0];
			// The widget sits on one page while the box text may be drawn on several, so a page
			// counts when it holds the widget or when its content, nested forms included, contains
			// the signer line.
			List<Integer> boxPages = new ArrayList<Integer>();
			for (int page = 1; page <= 3; page++) {
				if (page == widgetPage || TestFiles.pageContent(reader, page).contains("Digitally signed by Test Signer")) {
					boxPages.add(page);
				}
			}
			// For example "Others" with "3,1" must give [1, 3]: the order of the page list does
			// not matter, and the next check then requires the widget on page 1, the lowest listed
			// page.
			assertEquals(position[0], position[2], boxPages.toString());
			assertEquals(position[0], boxPages.get(0).intValue(), widgetPage);
		}
	}

	@Test
	public void signaturePositionOffsetsAndSizePlaceTheBox() throws Exception {
		File pdf = TestFiles.pdf(temp.newFolder(), "a4.pdf", 1);
		File output = temp.newFolder();
		PDFSigningAPI defaults = PDFSigningAPITest.api(store, output);
		// With no placement set, the widget is on page 1, 150 wide and 65 high, flush with the
		// bottom right corner of the 595-point-wide page, hence llx = 595 - 150 = 445.
		assertArrayEquals(new float[] { 1, 595 - 150, 0, 595, 65 }, widget(signed(defaults, output, pdf)), 0.01f);

		// A4 is 595 x 842: a 200 x 80 box, 20 in from the side edge and 30 from the top or bottom.
		float[][] boxes = { { 20, 732, 220, 812 }, { 375, 732, 575, 812 }, { 20, 30, 220, 110 }, { 375, 30, 575, 110 } };
		String[] positions = { "Top Left", "Top Right", "Bottom Left", "Bottom Right" };
		for (int i = 0; i < positions.length; i++) {
			output = temp.newFolder();
			PDFSigningAPI api = PDFSigningAPITest.api(store, output);
			assertTrue(api.setSignaturePosition(positions[i]));
			assertTrue(api.setSignatureOffsetX(20));
			assertTrue(api.setSignatureOffsetY(30));
			assertTrue(api.setSignatureWidth("200"));
			assertTrue(api.setSignatureHeight("80"));
			// Tracing Top Right: llx = 595 - 20 - 200 = 375 and urx = 575; ury = 842 - 30 = 812
			// and lly = 812 - 80 = 732. The bottom rows use lly = 30 and ury = 30 + 80 = 110.
			float[] expected = { 1, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3] };
			assertArrayEquals(positions[i], expected, widget(signed(api, output, pdf)), 0.01f);
		}
	}

	@Test
	public void imageIsDrawnInTheBox() throws Exception {
		File image = new File(temp.getRoot(), "stamp.png");
		// A blank 40 x 20 PNG; its pixels do not matter, only that an image XObject appears in the
		// appearance.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
		File output = temp.newFolder();
		PDFSigningAPI api = PDFSigningAPITest.api(store, output);
		assertTrue(api.setImageFile(image.getPath()));
		String appearance = TestFiles.signatureAppearance(signed(api, output, TestFiles.pdf(temp.newFolder(), "i.pdf", 1)));
		// resources() writes each XObject as " XObject " plus its subtype, so an image drawn
		// anywhere in the appearance shows as "XObject /Image".
		assertTrue(appearance, appearance.contains("XObject /Image"));
		assertTrue(appearance, appearance.contains("Digitally signed by Test Signer"));
	}

	@Test
	public void hashAlgorithmIsTheSignatureDigest() throws Exception {
		for (String algorithm : Arrays.asList("SHA-1", "SHA-256", "SHA-512")) {
			File output = temp.newFolder();
			PDFSigningAPI api = PDFSigningAPITest.api(store, output);
			assertTrue(api.setHashAlgorithm(algorithm));
			PdfReader reader = signed(api, output, TestFiles.pdf(temp.newFolder(), "h.pdf", 1));
			AcroFields fields = reader.getAcroFields();
			String digest = fields.verifySignature((String) fields.getSignatureNames().get(0)).getHashAlgorithm();
			// iText reports the digest name without the hyphen, so SHA-256 is expected as SHA256.
			assertEquals(algorithm.replace("-", ""), digest);
		}
	}

	@Test
	public void controlNumberOfEachFileIsWrittenInTheBox() throws Exception {
		File input = temp.newFolder();
		File output = temp.newFolder();
		TestFiles.pdf(input, "first.pdf", 1);
		TestFiles.pdf(input, "second.pdf", 1);
		PDFSigningAPI api = PDFSigningAPITest.api(store, output);
		assertTrue(api.setInputDirectory(input.getPath()));
		// With an input directory, each file is signed into output under its own name, and the box
		// text is expected to join the control number and the file's base name with an underscore,
		// as in "CN-7_first".
		assertTrue(api.setControlNumberRequired("CN-7"));
		assertTrue(api.getErrorMessage(), api.sign());
		for (String name : Arrays.asList("first", "second")) {
			PdfReader reader = new PdfReader(new File(output, name + ".pdf").getPath());
			String appearance = TestFiles.signatureAppearance(reader);
			assertTrue(appearance, appearance.contains("Control No: CN-7_" + name));
		}
	}

	@Test
	public void invalidPlacementIsRefused() throws Exception {
		File output = temp.newFolder();
		File pdf = TestFiles.pdf(temp.newFolder(), "r.pdf", 2);

		// All three cases share one output folder, so the final empty check covers every refusal.
		PDFSigningAPI othersWithoutPages = PDFSigningAPITest.api(store, output);
		assertTrue(othersWithoutPages.setPagePosition("Others"));
		assertTrue(othersWithoutPages.setDataFile(pdf.getPath()));
		// The setter accepts "Others" alone; the missing page numbers are refused only when sign
		// runs.
		assertFalse(othersWithoutPages.sign());

		PDFSigningAPI pageTwice = PDFSigningAPITest.api(store, output);
		// A duplicate page is refused by setPageNo itself, before any signing.
		assertFalse(pageTwice.setPageNo("1, 1"));
		assertEquals("Same Page number (1) cannot be specified mulitple times.", pageTwice.getErrorMessage());

		File tiff = new File(temp.getRoot(), "stamp.tiff");
		// An empty file with a .tiff name: setImageFile accepts the path, and the failure shows
		// only at sign time.
		assertTrue(tiff.createNewFile());
		PDFSigningAPI wrongImage = PDFSigningAPITest.api(store, output);
		assertTrue(wrongImage.setImageFile(tiff.getPath()));
		assertTrue(wrongImage.setDataFile(pdf.getPath()));
		assertFalse(wrongImage.sign());
		assertEquals(0, output.list().length);
	}
}
