package SelveVik;

/**
 * HTTP/3 PUSH_PROMISE frame (RFC 9114 section 7.2.5): a push id as a variable-length integer,
 * then the encoded field section of the promised request.
 */
class PushPromiseFrame extends Http3Frame
{
	private long pushId;
	private byte[] encoded;

	public PushPromiseFrame()
	{
		pushId = -1;
		encoded = CryptoConfigBase.EMPTY_BYTES;
		sequence = 5;
	}

	public long getPushId()
	{
		return pushId;
	}

	public byte[] getEncoded()
	{
		return encoded;
	}

	@Override
	protected void beforeWrite()
	{
		VarIntBuffer v_buffer = new VarIntBuffer();
		v_buffer.writeVarInt(pushId);
		v_buffer.writeBytes(encoded);
		this.storeData(v_buffer.toByteArray());
	}

	@Override
	protected void afterRead()
	{
		VarIntBuffer v_buffer = new VarIntBuffer(data);
		pushId = v_buffer.readVarInt();
		encoded = v_buffer.readRemaining();
	}

	@Override
	public String toString()
	{
		return "[Http3.PushPromise] Length(" + data.length + "), PushId(" + pushId + "), EncodedFieldSection(" + StringUtil.toHex(encoded) + ")";
	}
}
