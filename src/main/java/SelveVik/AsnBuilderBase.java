package SelveVik;

/**
 * The DER writer's primitives (implemented by DerWriter) and the other names its callers
 * use for them.
 */
abstract class AsnBuilderBase {

	/** Writes the tag and opens an element whose length is filled in when it is closed. */
	public abstract void beginTagged(int tag);

	public abstract void closeTagged();

	public abstract void beginSequence();

	public abstract void writeTlv(int tag, byte[] bytes);

	public abstract void writeRaw(byte[] bytes);

	public abstract void writeInteger(byte[] bytes);

	public abstract void writeIntegerValue(int value);

	public abstract void writeOctetString(byte[] bytes);

	public abstract void writeUtf8String(String text);

	public abstract void writeT61String(String text);

	public abstract byte[] getEncoded();

	public void beginElement(int tag) {
		beginTagged(tag);
	}

	public void endElement() {
		closeTagged();
	}

	public void beginTag(int tag) {
		beginTagged(tag);
	}

	public void endTag() {
		closeTagged();
	}

	public void startSequence() {
		beginSequence();
	}

	public void writeInteger(int value) {
		writeIntegerValue(value);
	}

	public void writeInt(int value) {
		writeIntegerValue(value);
	}

	/** An element with the given tag around the given content. */
	public void writeValue(int tag, byte[] content) {
		writeTlv(tag, content);
	}

	public void writeBytes(int tag, byte[] content) {
		writeTlv(tag, content);
	}

	public void writeOctets(byte[] content) {
		writeOctetString(content);
	}

	public void writeContentBytes(byte[] content) {
		writeOctetString(content);
	}

	/** An INTEGER whose content is the given big-endian bytes. */
	public void writeRawBytes(byte[] content) {
		writeInteger(content);
	}

	/** Already encoded bytes, written as they are. */
	public void writeRawElement(byte[] encoded) {
		writeRaw(encoded);
	}

	public void write(byte[] encoded) {
		writeRaw(encoded);
	}

	public void writeString(String text) {
		writeUtf8String(text);
	}

	public void writeTeletexString(String text) {
		writeT61String(text);
	}

	public byte[] toByteArray() {
		return getEncoded();
	}

	public byte[] toBytes() {
		return getEncoded();
	}

	public byte[] getBytes() {
		return getEncoded();
	}
}
