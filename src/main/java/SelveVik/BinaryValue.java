package SelveVik;

/**
 * One certificate extension as a certificate keeps it: the extension OID, its value (the
 * content of extnValue) and whether it is critical.
 */
class BinaryValue {
	private String name;
	private byte[] data;
	private boolean critical;

	public BinaryValue(String name, byte[] data, boolean critical) {
		this.name = name;
		this.data = data;
		this.critical = critical;
	}

	/** The extension OID. */
	public String getName() {
		return name;
	}

	public String getOid() {
		return name;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getValue() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isCritical() {
		return critical;
	}
}
