# The profile that PDFSigning uses when none is chosen. Relative paths start at the working directory.
Input_Directory=FSPI/Input
Output_Directory=FSPI/Output
# PKCS12, or PKCS11 with the token's name, library and slot below
Storetype=PKCS12
PFX_Path=FSPI/signer.p12
PFX_Password=changeit
# First Page, Last Page, All Pages, or Others with Page_No such as 1,3
Signature_Field_Page=First Page
Page_No=
# Top Left, Top Right, Bottom Left or Bottom Right
Signature_Field_Position=Bottom Right
Signature_Offset_X=10
Signature_Offset_Y=10
Signature\ Width=150
Signature\ Height=65
Reason=Approved
Place=Mumbai
HashAlgorithm=SHA-256
# An image drawn in the signature box, or in a box of its own at Image_Position
Image_File=
Image_Position=
Image_Offset_X=0
Image_Offset_Y=0
Image_Type=
Image\ Width=
Image\ Height=
name=
library=
slot=
Control_No=
Control_No_Class=com.tcs.formsignerpi.controlnumber.FileNameControlNo
