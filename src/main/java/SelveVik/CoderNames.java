package SelveVik;

/**
 * Names of the 7z coder method ids (the ids of the 7z format's method list).
 */
final class CoderNames
{
	private CoderNames()
	{
	}

	/**
	 * The method name for a method id, or null when the id is not one of the known methods.
	 */
	static String methodName(long methodId)
	{
		if (methodId == 0x00L)
			return "Copy";
		if (methodId == 0x03L)
			return "Delta";
		if (methodId == 0x21L)
			return "LZMA2";
		if (methodId == 0x030101L)
			return "LZMA";
		if (methodId == 0x030401L)
			return "PPMD";
		if (methodId == 0x03030103L)
			return "BCJ";
		if (methodId == 0x0303011BL)
			return "BCJ2";
		if (methodId == 0x040108L)
			return "Deflate";
		if (methodId == 0x040109L)
			return "Deflate64";
		if (methodId == 0x040202L)
			return "BZip2";
		if (methodId == 0x06F10701L)
			return "7zAES";
		return null;
	}
}
