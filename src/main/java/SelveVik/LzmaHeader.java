package SelveVik;

/**
 * The defaults are codec name "LZMA", version 1.1, dictionary size 196865 and empty properties.
 */
class LzmaHeader {
	String codecName;
	int majorVersion;
	int minorVersion;
	long dictionarySize;
	byte[] properties;

	LzmaHeader() {
		codecName = "LZMA";
		majorVersion = 1;
		minorVersion = 1;
		dictionarySize = 196865L;
		properties = CryptoConfigBase.EMPTY_BYTES;
	}

	/**
	 * Both the dictionary size and the codec name come from aSize. The version and properties keep
	 * their defaults.
	 */
	public static LzmaHeader forDictionarySize(final long aSize) {
		LzmaHeader h = new LzmaHeader();

		h.dictionarySize = aSize;
		h.codecName = CoderNames.methodName(aSize);
		return h;
	}
}
