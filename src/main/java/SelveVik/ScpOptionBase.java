/*
 * Holds one typed value in a packet body and exposes typed getters and setters for it. The type
 * code set by setTypedValue or setTypedValueFlag must match the accessor, otherwise
 * ProtocolException 111 is thrown. The codes are 1 string, 2 time, 3 key id, 4 bytes, 5 boolean
 * and 6 time in seconds, and toString prints the value by its code.
 */
package SelveVik;

public class ScpOptionBase extends BasePacket {
	private int valueType;
	private PacketBuffer buffer = new PacketBuffer();

	protected int indent; // number of tabs written before the value in toString

	public ScpOptionBase() {
		valueType = 0;
		indent = 1;
	}

	public void setTypedValue(int code, int type) {
		setTag(code);
		this.valueType = type;
	}

	public void setTypedValueFlag(int code, int type, boolean mustIgnore) {
		initSubpacket(code, mustIgnore);
		this.valueType = type;
	}

	public String getString() {
		checkType(1);
		// The shared buffer is reset first so text from an earlier call does not remain.
		buffer.reset();
		PgpUtils.appendBytesRange(buffer, getBodyBytes(), 0, getBodyLength());
		return buffer.asString();
	}

	public long getTime() {
		checkType(2);
		resetOffset();
		// An empty body reads as the current time.
		return hasMoreData() ? readTimestamp() : PgpUtils.getCurrentTime();
	}

	public void setTime(long time) {
		PacketBuffer buffer = new PacketBuffer();
		checkType(2);
		writeTime(buffer, time);
		setBody(buffer.getBytes(), buffer.length());
		markIdle();
	}

	public int getSeconds() {
		checkType(6);
		resetOffset();
		return readUnsigned(4);
	}

	public byte[] getKeyId() {
		checkType(3);
		return getBodyBytes();
	}

	public void setKeyId(byte[] value, int vLen) {
		checkType(3);
		setBody(value, vLen);
		markIdle();
	}

	public byte[] getBytes() {
		checkType(4);
		return getBodyBytes();
	}

	public int getBytesLength() {
		checkType(4);
		return getBodyLength();
	}

	public void setBytes(byte[] value, int valueLength) {
		checkType(4);
		setBody(value, valueLength);
		markIdle();
	}

	public byte[] getValues() {
		return getBytes();
	}

	public int getValuesLength() {
		return getBytesLength();
	}

	public void setValues(byte[] value, int valueLength) {
		setBytes(value, valueLength);
	}

	public boolean getBool() {
		checkType(5);
		// True only when the body has a first byte that is positive when read as signed.
		return getBodyLength() > 0 && getBodyBytes()[0] > 0;
	}

	private void checkType(int requiredType) throws ProtocolException {
		if (requiredType != valueType)
			throw new ProtocolException(111, "The value type is not match.");
	}

	@Override
	public String toString() {
		super.toString();
		text.append("\r\n");
		// An indent of 1, the default, writes one tab.
		for (int i = indent; i-- > 0;)
			text.append('\t');
		switch (valueType) {
		case 1:// String
			text.append("String: ");
			text.append(getString());
			break;
		case 2:// Time
			text.append("Time: ");
			PgpUtils.appendFormattedTime(getTime(), "dd-MMM-yyyy HH:mm:ss", text);
			break;
		case 3:// KeyId
			text.append("KeyId: ");
			// The key id is printed with a fixed length of 8, not the body length.
			PgpUtils.appendFingerprintHex(getKeyId(), 8, text);
			break;
		case 4:// Bytes
			text.append("Bytes: ");
			PgpUtils.appendFingerprintHex(getBytes(), getBytesLength(), text);
			break;
		case 5:// Bool
			text.append("Bool: ");
			text.append(getBool() ? "True" : "False");
			break;
		case 6:// Time in seconds
			text.append("Time(seconds): ");
			// The mask shows the four bytes as unsigned, so an int of -1 prints as 4294967295.
			text.append(getSeconds() & 0xffffffffL);
			break;
		default:
			text.append("Unknown value type");
			break;
		}
		return text.asString();
	}
}
