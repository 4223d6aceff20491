package SelveVik;

/**
 * The other name the sources use for ByteBuilder (growable byte buffer and byte[] helpers), with
 * the helpers that ByteBuilder names otherwise.
 */
class ArrayUtil extends ByteBuilder {

	ArrayUtil() {
		super();
	}

	/** Whether both arrays hold the same bytes; false when either is null. */
	public static boolean bytesEqual(byte[] lvalue, byte[] rvalue) {
		return ByteBuilder.contentEquals(lvalue, rvalue);
	}

	public static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}
}
