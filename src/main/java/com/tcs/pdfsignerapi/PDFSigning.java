/*
 * Wraps a PDFSigner behind methods that return booleans: callers pick a profile with setProfile or
 * setProfileUI, or fall back to the default profile path, then may set a token password, then call
 * sign() or sign(filePath). Each sign call first runs validateSignParams. That method chooses the
 * profile file from the profileByName and profileFromUI flags, loads its properties into the
 * shared static SignerSettings, configures the signer and, for PKCS11 stores, checks the token
 * password. Every public method writes its outcome into the signer's message, which
 * getErrorMessage returns after a false or null result. The static initializer stops the class
 * from loading when the base or profiles directory is missing.
 */
package com.tcs.pdfsignerapi;

import com.tcs.pdfsigner.signer.PDFSigner;
import com.tcs.pdfsigner.signer.ProfileFilter;
import com.tcs.pdfsigner.signer.TokenHandleChecker;
import com.tcs.pdfsigner.ui.ProfileSelector;
import com.tcs.pdfsigner.utils.SignerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.LogHelper;

/**
* <p> All APIs for signing a PDF file are
* present in this class</p>
* 
**/
public class PDFSigning
{
    /**
     * Token password from setPassword or promptPassword. It is required when the loaded profile's
     * store type is PKCS11 and refused for PKCS12. It stays set across sign calls until it is
     * replaced.
     */
    private String password;

    /**
     * Besides signing, the signer carries the status message. Each public method overwrites it, so
     * only the most recent call's outcome can be read.
     */
    private PDFSigner signer;

    /**
     * Static, so one object serves every PDFSigning instance. Each validateSignParams call
     * overwrites its fields from the chosen profile file, and setProfileUI stores the selected
     * profile in it.
     */
    private static SignerSettings settings;

    /**
     * Set by setProfile and checked first in validateSignParams, ahead of profileFromUI. Nothing
     * in this class clears it.
     */
    private boolean profileByName = false;

    /**
     * Set by setProfileUI after a successful selection. It is consulted only when profileByName is
     * false, and then profileName is used directly as the configuration file path.
     */
    private boolean profileFromUI = false;

    /**
     * Holds a name passed to setProfile or the selection read back in setProfileUI.
     */
    private String profileName = null;

    private static Logger logger = Logger.getLogger(PDFSigning.class);

    /**
     * Runs once when the class loads. A thrown exception here makes the class unusable for the
     * rest of the JVM's life, and later uses fail with NoClassDefFoundError.
     */
    static
    {
        try
        {
            File file = new File(SignerPaths.basePath);
            if (!file.exists())
                throw new RuntimeException(file.getAbsolutePath() + " : does not exist. ");
            File profilesDir = new File(SignerPaths.profilesPath);
            if (!profilesDir.exists())
                throw new RuntimeException(profilesDir.getAbsolutePath() + " : does not exist. ");
            settings = new SignerSettings();
        } catch (Exception e)
        {
            // The two directory checks throw RuntimeException and pass through unchanged. Any
            // other exception from building SignerSettings is logged and replaced by a generic
            // message.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            LogHelper.log(logger, "Error Occured while initializing FileSignerPi", Level.ERROR, 0);
            LogHelper.log(logger, e.toString(), Level.ERROR, 0);
            throw new RuntimeException("Error Occurred while initializing. Check log for details.");
        }
    }

    /**
     * Only the signer is created here; profile choice and password are supplied afterwards through
     * the setters.
     */
    public PDFSigning()
    {
        signer = new PDFSigner(true);
        LogHelper.log(logger, "PDF Signer intialized...", Level.DEBUG, 0);
    }

    /**
     * <p>Method for getting all profiles from the profiles folder</p>
     *
     * @return java.util.List
     */
    public List getAllProfiles()
    {
        LogHelper.log(logger, "getAllProfiles() method", Level.INFO, 0);
        // ProfileFilter decides which files in the profiles directory count as profiles. An empty
        // result returns null rather than an empty list, and the reason is left in the signer
        // message.
        List<String> listProfiles = new ProfileFilter().filter(new File(SignerPaths.profilesPath));
        if (listProfiles.size() <= 0)
        {
            signer.setMessage("Unable to find profiles in FSPI/Profiles folder");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return null;
        }
        signer.setMessage("Operation completed successfully");
        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
        return listProfiles;
    }


    /**
     * <p>Method for setting password</p>
     *
     * @param String (password)
     * @return boolean (true - success, false - failed)
     */
    public boolean setPassword(String password)
    {
        LogHelper.log(logger, "setPassword method", Level.INFO, 0);
        // Null and empty are both rejected, and the previously stored password is left unchanged.
        if (password == null || password.length() <= 0)
        {
            signer.setMessage("Input parameter is NULL");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        this.password = password;
        signer.setMessage("Operation completed successfully");
        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
        return true;
    }

    /**
     * Stores whatever the dialog returns before checking it. A blank entry therefore replaces any
     * earlier password with null or empty before the method returns false.
     */
    private boolean promptPassword()
    {
        PasswordDialog dialog = new PasswordDialog();
        dialog.show();
        password = dialog.getPassword();
        if (password == null || password.length() <= 0)
        {
            signer.setMessage("Password entered is NULL");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        signer.setMessage("Operation completed successfully");
        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
        return true;
    }

    /**
     * <p>Signing all files,present in the Input Folder of
     * the profile><p>
     * 
     * @param None
     * @return boolean (true - success, false - failed)
     */
    public boolean sign()
    {
        LogHelper.log(logger, "sign method", Level.INFO, 0);
        // Validation has to run first because it loads the profile into settings and configures
        // the signer that signer.sign() then uses. If validation fails, the method returns false
        // with validation's own message, not "Signing Failed".
        if (validateSignParams())
            if (signer.sign())
            {
                signer.setMessage("Operation completed successfully");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return true;
            } else
            {
                signer.setMessage("Signing Failed");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            }
        return false;
    }

    /**
     * <p>Signing a particular file with filepath specified</p>
     * 
     * @param String (filePath)
     * @return boolean (true - success, false - failed)
     */
    public boolean sign(String filePath)
    {
        LogHelper.log(logger, "sign", Level.INFO, 0);
        // The path is checked before validation, so a bad path fails without loading a profile.
        // Only existing regular files pass, and a directory is rejected.
        if (filePath == null || filePath.length() <= 0)
        {
            signer.setMessage("Null file path");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile())
        {
            signer.setMessage("Invalid file : Either it does not exist or refers to a directory not file");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        if (validateSignParams())
            if (signer.sign(file.getAbsolutePath()))
            {
                signer.setMessage("Operation completed successfully");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return true;
            } else
            {
                signer.setMessage("Signing Failed");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            }
        return false;
    }

    /**
     * Picks the configuration file in priority order: named profile, UI-selected profile, then
     * SignerPaths.defaultProfilePath. For example, after setProfile("finance") it loads
     * profilesPath/finance.profile. Any failure sets the signer message and returns false.
     */
    private boolean validateSignParams()
    {
        LogHelper.log(logger, "signParamValidation method", Level.INFO, 0);
        String configfile = null;
        if (profileByName)
        {
            String resolvedName = resolveProfileName();
            if (resolvedName == null || resolvedName.length() <= 0)
            {
                signer.setMessage("Unable to get profile path");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return false;
            }
            // resolveProfileName has already confirmed that this exact file exists as a regular
            // file.
            configfile = SignerPaths.profilesPath + File.separator + resolveProfileName() + ".profile";
        } else
            if (profileFromUI)
            {
                configfile = getProfileName();
                if (configfile == null || configfile.length() <= 0)
                {
                    signer.setMessage("Unable to get profile path");
                    LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    return false;
                }
            } else
            {
                configfile = SignerPaths.defaultProfilePath;
                if (configfile == null || configfile.length() <= 0)
                {
                    signer.setMessage("Unable to get profile path");
                    LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                    return false;
                }
            }
        // The profile has to be loaded into the shared settings before configure, so the signer
        // sees this profile's values and not those left by an earlier call.
        if (!loadConfiguration(configfile, settings))
        {
            signer.setMessage("Error reading configuration file : " + configfile + ". Set the configuration settings first.");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        signer.configure(settings);
        String storeType = settings.getStoreType();
        // The comparison ignores case. For a PKCS11 token, a password must already be stored and
        // is tested against the token before any signing; other store types skip this block.
        if (storeType.equalsIgnoreCase("PKCS11"))
        {
            if (password == null || password.length() <= 0)
            {
                signer.setMessage("Null password,Please enter the token password");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return false;
            }
            signer.setTokenPassword(password);
            TokenHandleChecker tokenHandleChecker = new TokenHandleChecker();
            // A false result covers any failure to obtain the certificate handle, a wrong password
            // being one possible cause.
            if (!tokenHandleChecker.check(true, settings, password, true, true, false))
            {
                signer.setMessage("Failed to get certificate handle. Invalid password could be one of the possible reasons.");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return false;
            }
        }
        // A stored password is refused for PKCS12 stores, which get their password from the
        // profile's PFX_Password entry loaded into settings.
        if (password != null && password.length() > 0 && settings.getStoreType().equalsIgnoreCase("PKCS12"))
        {
            signer.setMessage("setPassword() method is not supported for PKCS12 store");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        return true;
    }

    /**
     * <p>Method for retrieving error if APIs return boolean false</p>
     *
     * @param None
 	 * @return java.lang.String (error message)
     */
    public String getErrorMessage()
    {
        // Returns the message from the latest call on this instance, success messages included.
        if (signer == null) {
            return "Failed to initiate PDFSigner. Contact support.";
        } else {
            return signer.getMessage();
        }
    }

    /**
     * Copies profile properties into settings. Returns false when the file is missing, reading or
     * parsing fails, or settings.validate(true) rejects the result. The keys Signature_Offset_X,
     * Signature_Offset_Y, Image_Offset_X and Image_Offset_Y are mandatory, because
     * Integer.parseInt throws NumberFormatException on a missing or non-numeric value and the
     * catch turns that into false. Fields set before such a failure keep their new values.
     */
    private static boolean loadConfiguration(String filepath, SignerSettings settings)
    {
        try
        {
            Properties props = new Properties();
            File conf = new File(filepath);
            if (!conf.exists() || !conf.isFile())
            {
                LogHelper.log(logger, "Invalid config file : Either it does not exist or refers to a directory not file", Level.ERROR, 0);
                return false;
            }
            String val = null;
            // try-with-resources closes the stream even when load throws.
            try (FileInputStream fis = new FileInputStream(filepath))
            {
                props.load(fis);
            }
            String strInputDirectory = props.getProperty("Input_Directory");
            String strOutputDirectory = props.getProperty("Output_Directory");
            settings.setInputDirectory(strInputDirectory);
            settings.setOutputDirectory(strOutputDirectory);
            settings.setStoreType(props.getProperty("Storetype"));
            String strPfxPath = props.getProperty("PFX_Path");
            String strPfxPassword = props.getProperty("PFX_Password");
            settings.setPfxPath(strPfxPath);
            settings.setPfxPassword(strPfxPassword);
            String strCertAlias = props.getProperty("Cert_Alias");
            // Subject and serial are taken only when the alias is non-blank. Otherwise all three
            // are cleared, so an earlier profile's certificate choice does not carry over.
            if (strCertAlias != null && strCertAlias.trim().length() > 0)
            {
                String strCertSerial = props.getProperty("Cert_Serial");
                String strCertSubjectDN = props.getProperty("Cert_Subject");
                settings.setCertAlias(strCertAlias.trim());
                settings.setCertSubject(strCertSubjectDN);
                settings.setCertSerial(strCertSerial);
            } else
            {
                settings.setCertAlias(null);
                settings.setCertSubject(null);
                settings.setCertSerial(null);
            }
            String strSignaturePage = props.getProperty("Signature_Field_Page");
            String strSignaturePosition = props.getProperty("Signature_Field_Position");
            settings.setSignatureFieldPage(strSignaturePage);
            settings.setSignatureFieldPosition(strSignaturePosition);
            // An absent Page_No clears any page number set by an earlier profile.
            if (props.containsKey("Page_No"))
            {
                settings.setPageNo(props.getProperty("Page_No"));
            } else
            {
                settings.setPageNo(null);
            }
            int x = Integer.parseInt(props.getProperty("Signature_Offset_X"));
            settings.setSignatureOffsetX(x);
            int y = Integer.parseInt(props.getProperty("Signature_Offset_Y"));
            settings.setSignatureOffsetY(y);
            String strReason = props.getProperty("Reason");
            String strLocation = props.getProperty("Place");
            settings.setReason(strReason);
            settings.setPlace(strLocation);
            // These keys contain a space, as do Image Width, Image Height and Excel Workbook. In a
            // properties file the space must be escaped, as in Signature\ Width, or it ends the
            // key and the value reads as null.
            String strSignWidth = props.getProperty("Signature Width");
            String strSignHeight = props.getProperty("Signature Height");
            settings.setSignatureWidth(strSignWidth);
            settings.setSignatureHeight(strSignHeight);
            String strHashAlgorithm = props.getProperty("HashAlgorithm");
            settings.setHashAlgorithm(strHashAlgorithm);
            String strImagePath = props.getProperty("Image_File");
            settings.setImageFile(strImagePath);
            settings.setImagePosition(props.getProperty("Image_Position"));
            int imgOffsetX = Integer.parseInt(props.getProperty("Image_Offset_X"));
            settings.setImageOffsetX(imgOffsetX);
            int imgOffsetY = Integer.parseInt(props.getProperty("Image_Offset_Y"));
            settings.setImageOffsetY(imgOffsetY);
            settings.setImageType(props.getProperty("Image_Type"));
            settings.setImageWidth(props.getProperty("Image Width"));
            settings.setImageHeight(props.getProperty("Image Height"));
            // The lower-case keys name, library and slot feed the token settings.
            settings.setTokenName(props.getProperty("name"));
            settings.setLibrary(props.getProperty("library"));
            settings.setSlot(props.getProperty("slot"));
            // Email and Excel keys are read only when settings report a version above 3.0;
            // otherwise their earlier values stay. Boolean.valueOf yields true only for "true" in
            // any case, so an absent key means false.
            if (settings.getVersion() > 3.0F)
            {
                settings.setEmailFromAddress(props.getProperty("Email_From_Address"));
                settings.setEmailServerIp(props.getProperty("Email_Server_IP"));
                settings.setEmailServerPort(props.getProperty("Email_Server_Port"));
                settings.setEmailMessage(props.getProperty("Email_Message"));
                settings.setEmailMailingListFile(props.getProperty("Email_MailingList_File"));
                settings.setEmailMailingListType(props.getProperty("Email_MailingList_Type"));
                settings.setEmailSubject(props.getProperty("Email_Subject"));
                settings.setExcelWorkbook(props.getProperty("Excel Workbook"));
                settings.setIncludeAttachment(Boolean.valueOf(props.getProperty("Include_Attachment")).booleanValue());
                settings.setSendMail(Boolean.valueOf(props.getProperty("Send_Mail")).booleanValue());
            }
            settings.setControlNo(props.getProperty("Control_No"));
            val = props.getProperty("Control_No_Class");
            // A blank or missing Control_No_Class falls back to a fixed default class name.
            if (val != null && val.trim().length() > 0)
                settings.setControlNoClass(val);
            else
                settings.setControlNoClass("com.tcs.formsignerpi.controlnumber.FileNameControlNo");
            // The final result comes from settings.validate(true); its checks belong to
            // SignerSettings.
            return settings.validate(true);
        } catch (Exception e)
        {
            LogHelper.log(logger, "Error reading configuration file", Level.ERROR, 0);
            LogHelper.log(logger, e.toString(), Level.ERROR, 0);
            return false;
        }
    }

    /**
     * Returns profileName only when profilesPath/<name>.profile exists as a regular file;
     * otherwise it sets the signer message and returns null. A whitespace-only name such as "  "
     * passes setProfile but fails the trim check here.
     */
    private String resolveProfileName()
    {
        if (profileName != null && profileName.trim().length() > 0)
        {
            String configfile = SignerPaths.profilesPath + File.separator + profileName + ".profile";
            File profileFile = new File(configfile);
            if (!profileFile.exists() || !profileFile.isFile())
            {
                signer.setMessage("Profile not found, Please specify the existed profile name");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                return null;
            } else
            {
                return profileName;
            }
        }
        LogHelper.log(logger, "getProfile() method", Level.INFO, 0);
        signer.setMessage("Null Profile Name, Please specify the name of the profile to sign");
        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
        return null;
    }

    /**
     * <p>Setting profile to sign by profile name</p>
     *
     * @param String (profileName)
     * @return boolean (true - success, false - failed)
     */
    public boolean setProfile(String profileName)
    {
        LogHelper.log(logger, "setProfile() method", Level.INFO, 0);
        // Only null and empty are rejected. Whitespace-only names are accepted and fail later in
        // resolveProfileName, and the profile file is not checked until signing.
        if (profileName == null || profileName.length() <= 0)
        {
            signer.setMessage("Input parameter is NULL");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        this.profileName = profileName;
        profileByName = true;
        signer.setMessage("Operation completed successfully");
        LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
        return true;
    }

    /**
     * <p>Prompts user to select profile from UI
     * only if more than one user specific profiles exist</p>
     * 
     * @param None
     * @return boolean (true - success, false - failed)
     */
    public boolean setProfileUI()
    {
        LogHelper.log(logger, "setProfileUI() method", Level.INFO, 0);
        // The selector appears only when there are at least two profiles. With exactly one or with
        // none, the method returns false with "No user specific profiles existed", so a single
        // profile has to be chosen with setProfile.
        List<String> listProfiles = new ProfileFilter().filter(new File(SignerPaths.profilesPath));
        JFrame jFrame = null;
        if (listProfiles.size() > 1)
        {
            jFrame = new JFrame();
            // The selector receives settings, and the chosen profile is read back from
            // settings.getSelectedProfile below.
            ProfileSelector selector = new ProfileSelector(jFrame, "Profile Selector", true, listProfiles, settings, false);
            selector.setVisible(true);
            if (selector.isCancelled())
            {
                // Clearing the selection on cancel keeps a stale choice out of the shared
                // settings.
                settings.setSelectedProfile("");
                jFrame.dispose();
                signer.setMessage("Operation cancelled by user");
                LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
                return false;
            }
            profileName = settings.getSelectedProfile();
            if (profileName == null || profileName.trim().length() <= 0)
            {
                signer.setMessage("Null Profile Name, Please select any one of profile from UI");
                LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
                jFrame.dispose();
                return false;
            }
            // Set only after a non-blank selection, so validateSignParams never reaches the UI
            // branch with an empty name.
            profileFromUI = true;
            jFrame.dispose();
        } else
        {
            signer.setMessage("No user specific profiles existed");
            LogHelper.log(logger, getErrorMessage(), Level.ERROR, 0);
            return false;
        }
        signer.setMessage("Operation completed successfully");
        LogHelper.log(logger, getErrorMessage(), Level.INFO, 0);
        return true;
    }

    /**
     * Returns the raw value, which validateSignParams uses as the configuration file path in the
     * UI branch.
     */
    private String getProfileName()
    {
        return profileName;
    }
}
