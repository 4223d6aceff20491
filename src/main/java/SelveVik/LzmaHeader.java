package SelveVik;

/**
 * The defaults are codec name "LZMA", one input and one output stream, method id 196865 and empty properties.
 */
class LzmaHeader {
	String codecName;
	int numInStreams;
	int numOutStreams;
	long methodId;
	byte[] properties;

	LzmaHeader() {
		codecName = "LZMA";
		numInStreams = 1;
		numOutStreams = 1;
		methodId = 196865L;
		properties = CryptoConfigBase.EMPTY_BYTES;
	}

	/**
	 * Both the method id and the codec name come from methodId. The stream counts and properties keep
	 * their defaults.
	 */
	public static LzmaHeader forMethodId(final long methodId) {
		LzmaHeader h = new LzmaHeader();

		h.methodId = methodId;
		h.codecName = CoderNames.methodName(methodId);
		return h;
	}
}
