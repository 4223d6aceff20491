package SelveVik;

/**
 * The defaults are codec name "LZMA", version 1.1, method id 196865 and empty properties.
 */
class LzmaHeader {
	String codecName;
	int majorVersion;
	int minorVersion;
	long methodId;
	byte[] properties;

	LzmaHeader() {
		codecName = "LZMA";
		majorVersion = 1;
		minorVersion = 1;
		methodId = 196865L;
		properties = CryptoConfigBase.EMPTY_BYTES;
	}

	/**
	 * Both the method id and the codec name come from methodId. The version and properties keep
	 * their defaults.
	 */
	public static LzmaHeader forMethodId(final long methodId) {
		LzmaHeader h = new LzmaHeader();

		h.methodId = methodId;
		h.codecName = CoderNames.methodName(methodId);
		return h;
	}
}
