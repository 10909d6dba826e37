/*
 * Tests PDFSigning, which signs with settings read from *.profile files instead of setters.
 * makeBaseFolder points fspi.home at a temporary FSPI folder and makes a PKCS#12 key store and a
 * token slot from it. profile writes property files into Profiles, each with fresh input and
 * output folders; input and verify put PDFs into those folders and read the results back. The
 * tests cover profile listing, named and default profiles, image placement, PKCS#11 passwords, and
 * the profile dialog, which a helper thread drives.
 */
package com.tcs.pdfsignerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.tcs.pdfsigner.ui.ProfileSelector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing with the profiles of the base folder, which fspi.home points at a temporary folder.
 */
public class PDFSigningTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File profiles;
	private static File store;
	private static String slot;

	@BeforeClass
	public static void makeBaseFolder() throws Exception {
		profiles = new File(temp.getRoot(), "FSPI/Profiles");
		assertTrue(profiles.mkdirs());
		// SignerPaths reads fspi.home only once, into static final fields. This property therefore
		// has to be set before that class is first used in this JVM, so profiles written here land
		// where the signer looks.
		System.setProperty("fspi.home", profiles.getParent());
		store = TestFiles.keyStore(temp.getRoot(), "signer", "CN=Profile Signer, C=IN");
		// The slot value returned here is what the PKCS#11 profile later puts under its slot key.
		slot = TestFiles.token(temp.getRoot(), store, "signer");
	}

	/** Writes Profiles/name.profile: a PKCS#12 profile with new input and output folders, changed by pairs of key and value. */
	private static Properties profile(String name, String... changes) throws Exception {
		Properties profile = new Properties();
		// Each of these keys is written with an empty value so every profile file has it; keys
		// such as Image_File and library stay empty unless a test's changes set them.
		for (String key : Arrays.asList("Page_No", "Image_File", "Image_Position", "Image_Type", "Image Width", "Image Height",
				"name", "library", "slot", "Control_No", "Control_No_Class")) {
			profile.setProperty(key, "");
		}
		// Each call gets new input and output folders, so profiles written by different tests
		// never share files.
		profile.setProperty("Input_Directory", temp.newFolder().getPath());
		profile.setProperty("Output_Directory", temp.newFolder().getPath());
		profile.setProperty("Storetype", "PKCS12");
		profile.setProperty("PFX_Path", store.getPath());
		profile.setProperty("PFX_Password", TestFiles.PASSWORD);
		profile.setProperty("Signature_Field_Page", "First Page");
		profile.setProperty("Signature_Field_Position", "Bottom Left");
		for (String key : Arrays.asList("Signature_Offset_X", "Signature_Offset_Y", "Image_Offset_X", "Image_Offset_Y")) {
			profile.setProperty(key, "0");
		}
		profile.setProperty("Signature Width", "150");
		profile.setProperty("Signature Height", "65");
		profile.setProperty("Reason", "Profile " + name);
		profile.setProperty("Place", "Pune");
		profile.setProperty("HashAlgorithm", "SHA-256");
		// changes holds key and value pairs applied after the defaults, so a later pair overrides
		// them, as Storetype PKCS11 does. An odd count would throw ArrayIndexOutOfBoundsException
		// at changes[i + 1].
		for (int i = 0; i < changes.length; i += 2) {
			profile.setProperty(changes[i], changes[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(profiles, name + ".profile"))) {
			// Properties.store escapes spaces inside keys, so Image Width is written as Image\
			// Width and read back under its spaced name.
			profile.store(out, null);
		}
		return profile;
	}

	private static File input(Properties profile, String name) throws Exception {
		return TestFiles.pdf(new File(profile.getProperty("Input_Directory")), name, 1);
	}

	private static VerificationDetails verify(Properties profile, String name) {
		return PDFSigningAPITest.verifyOne(new File(profile.getProperty("Output_Directory"), name));
	}

	@Test
	public void getAllProfilesListsTheProfileNames() throws Exception {
		// Deleting every file first makes the empty case independent of profiles written by
		// earlier tests. With none present, getAllProfiles returns null and sets an error message.
		for (File file : profiles.listFiles()) {
			assertTrue(file.delete());
		}
		PDFSigning signing = new PDFSigning();
		assertNull(signing.getAllProfiles());
		assertEquals("Unable to find profiles in FSPI/Profiles folder", signing.getErrorMessage());
		profile("Default");
		profile("branch");
		// The names come back without the .profile suffix.
		assertEquals(Arrays.asList("Default", "branch"), signing.getAllProfiles());
	}

	@Test
	public void namedProfileSignsItsFolderOrOneFile() throws Exception {
		// Cert_Alias is set to signer, the alias the key store was made with.
		Properties branch = profile("branch", "Cert_Alias", "signer");
		input(branch, "one.pdf");
		input(branch, "two.pdf");
		PDFSigning signing = new PDFSigning();
		assertTrue(signing.setProfile("branch"));
		assertTrue(signing.getErrorMessage(), signing.sign());
		assertEquals("Profile branch", verify(branch, "one.pdf").getSignerComments());
		assertEquals("Pune", verify(branch, "two.pdf").getSignerPlace());

		File single = TestFiles.pdf(temp.newFolder(), "single.pdf", 1);
		// sign(path) takes one file outside the input folder, yet the result still goes to the
		// profile's output folder.
		assertTrue(signing.getErrorMessage(), signing.sign(single.getPath()));
		verify(branch, "single.pdf");

		// Switching the same PDFSigning to a profile with another key store must pick up the new
		// certificate, so settings loaded for branch are not reused.
		Properties other = profile("other", "PFX_Path", TestFiles.keyStore(temp.getRoot(), "other", "CN=Other Signer, C=IN").getPath());
		input(other, "other.pdf");
		assertTrue(signing.setProfile("other"));
		assertTrue(signing.getErrorMessage(), signing.sign());
		assertEquals("C=IN,CN=Other Signer", verify(other, "other.pdf").getSignerCertSubjectDN());

		PDFSigning unknown = new PDFSigning();
		// setProfile accepts an unknown name; the missing file only surfaces when sign runs.
		assertTrue(unknown.setProfile("no-such-profile"));
		assertFalse(unknown.sign());
		assertEquals("Unable to get profile path", unknown.getErrorMessage());
	}

	@Test
	public void withoutAProfileTheDefaultProfileSigns() throws Exception {
		Properties defaults = profile("Default");
		File single = TestFiles.pdf(temp.newFolder(), "default.pdf", 1);
		// No setProfile call is made, so sign falls back to Default.profile, recognisable by its
		// reason text.
		PDFSigning signing = new PDFSigning();
		assertTrue(signing.getErrorMessage(), signing.sign(single.getPath()));
		assertEquals("Profile Default", verify(defaults, "default.pdf").getSignerComments());
	}

	@Test
	public void imagePositionPlacesTheImageInABoxOfItsOwn() throws Exception {
		File image = new File(temp.getRoot(), "logo.png");
		// A blank 8 by 8 PNG is enough to stand as the image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
		Properties logo = profile("logo", "Image_File", image.getPath(), "Image_Position", "Top Left", "Image_Offset_X", "10",
				"Image_Offset_Y", "20", "Image Width", "40", "Image Height", "30");
		input(logo, "logo.pdf");
		PDFSigning signing = new PDFSigning();
		assertTrue(signing.setProfile("logo"));
		assertTrue(signing.getErrorMessage(), signing.sign());
		verify(logo, "logo.pdf");
		PdfReader reader = new PdfReader(new File(logo.getProperty("Output_Directory"), "logo.pdf").getPath());
		String page = TestFiles.pageContent(reader, 1);
		// The page content must hold a cm operator that scales the image to 40 by 30 at x 10,
		// placing it on the page itself. The signature appearance must not draw an image.
		assertTrue(page, page.contains("40 0 0 30 10 792 cm"));
		assertFalse(TestFiles.signatureAppearance(reader).contains("/Image"));
	}

	@Test
	public void pkcs11ProfileSignsWithTheTokenPassword() throws Exception {
		// An empty PFX_Path and Storetype PKCS11 make the profile use the SoftHSM library and the
		// slot made in makeBaseFolder instead of a key store file.
		Properties token = profile("token", "Storetype", "PKCS11", "PFX_Path", "", "name", "SoftHSM", "library",
				TestFiles.SOFTHSM_LIBRARY, "slot", slot);
		input(token, "token.pdf");
		PDFSigning withoutPassword = new PDFSigning();
		assertTrue(withoutPassword.setProfile("token"));
		// Without setPassword, the PKCS#11 profile is refused with a message asking for the token
		// password.
		assertFalse(withoutPassword.sign());
		assertEquals("Null password,Please enter the token password", withoutPassword.getErrorMessage());

		PDFSigning signing = new PDFSigning();
		assertTrue(signing.setProfile("token"));
		// For the token, the password passed through setPassword is its PIN.
		assertTrue(signing.setPassword(TestFiles.PIN));
		assertTrue(signing.getErrorMessage(), signing.sign());
		assertEquals("C=IN,CN=Profile Signer", verify(token, "token.pdf").getSignerCertSubjectDN());

		profile("branch");
		PDFSigning pkcs12WithPassword = new PDFSigning();
		assertTrue(pkcs12WithPassword.setProfile("branch"));
		assertTrue(pkcs12WithPassword.setPassword(TestFiles.PIN));
		// setPassword itself returns true, but sign then refuses it for a PKCS#12 profile.
		assertFalse(pkcs12WithPassword.sign());
		assertEquals("setPassword() method is not supported for PKCS12 store", pkcs12WithPassword.getErrorMessage());
	}

	/** Presses a button of the profile dialog, once it shows, after choosing a profile. */
	private static Thread press(String button, String profile) {
		// The thread is started before setProfileUI, which the test expects to return only once a
		// button has closed the dialog. It polls every 50 ms until a showing ProfileSelector
		// exists.
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					for (Window window : Window.getWindows()) {
						if (window instanceof ProfileSelector && window.isShowing()) {
							// Selection and click run on the event dispatch thread, as Swing
							// components require. The profile is selected first so the button acts
							// on it.
							SwingUtilities.invokeAndWait(() -> {
								find(window, JList.class).setSelectedValue(profile, false);
								// Each top-level child is searched for a button with the given
								// label, so OK and Cancel are found however deeply they are
								// nested.
								for (Component component : ((Container) window).getComponents()) {
									AbstractButton target = find(component, AbstractButton.class, button);
									if (target != null) {
										target.doClick();
									}
								}
							});
							// Returns after handling one dialog, so each helper thread acts only
							// once.
							return;
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// An exception here ends only the helper thread; the default handler prints it,
				// and join still returns normally.
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Component component, Class<T> type, String... text) {
		// When text is given, a match also needs the button's label to equal text[0]. The cast to
		// AbstractButton is only reached in that case, so callers passing text must ask for a
		// button type.
		if (type.isInstance(component) && (text.length == 0 || text[0].equals(((AbstractButton) component).getText()))) {
			return (T) component;
		}
		// Depth-first search: the first matching component found among the children wins, and null
		// means none matched anywhere below.
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void profileDialogChoosesTheProfileOrIsCancelled() throws Exception {
		profile("Default");
		Properties chosen = profile("chosen");
		input(chosen, "chosen.pdf");
		PDFSigning signing = new PDFSigning();
		Thread ok = press("OK", "chosen");
		// setProfileUI must return true after OK; join then makes sure the helper thread has
		// finished before sign runs with the chosen profile.
		assertTrue(signing.getErrorMessage(), signing.setProfileUI());
		ok.join();
		assertTrue(signing.getErrorMessage(), signing.sign());
		assertEquals("Profile chosen", verify(chosen, "chosen.pdf").getSignerComments());

		PDFSigning cancelled = new PDFSigning();
		Thread cancel = press("Cancel", "chosen");
		// Cancel makes setProfileUI return false and sets the cancellation message.
		assertFalse(cancelled.setProfileUI());
		cancel.join();
		assertEquals("Operation cancelled by user", cancelled.getErrorMessage());
	}
}
