package unnamed;

/**
 * The certificate that a key store lookup chose: subject DN, serial number in hex, and alias.
 */
public class CertificateDetails {

	private String subjectDN;
	private String serialNumber;
	private String alias;

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
