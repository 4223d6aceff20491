/*
 * Encodes and decodes the body of an HTTP/2 DATA frame on top of Http2Frame, which holds the
 * flags, length and raw data. Flag bit 0x01 marks end of stream and bit 0x08 marks padding. When
 * the frame is padded, the body starts with one pad-length byte and ends with that many zero
 * bytes.
 */
package SelveVik;

class DataFrame extends Http2Frame
{
    private int padLength = 0;
    private byte[] payload = null;

    public void copyPayload(byte[] bytes, int offset, int length)
    {
        payload = new byte[length];

        if (length > 0)
            System.arraycopy(bytes, offset, payload, 0, length);
    }

    public int getPadLength()
    {
        return padLength;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public boolean isEndStream()
    {
        return (getFlags() & 0x01) == 0x01;
    }

    public void setEndStream()
    {
        setFlags(getFlags() | 0x01);
    }

    @Override
    public byte[] encode()
    {
        BinaryPacketBuffer buffer = new BinaryPacketBuffer();

        // Padding is signalled only when padLength is positive, so a zero padLength writes neither
        // the length byte nor the 0x08 flag.
        if (padLength > 0)
        {
            buffer.writeByte((byte) padLength);
            setFlags(getFlags() | 0x08);
        }

        buffer.writeBytes(payload);

        if (padLength > 0)
            buffer.writeBytes(new byte[padLength]);

        setLength(0);
        setData(buffer.toByteArray());

        return super.encode();
    }

    @Override
    public void decode(byte[] data)
    {
        super.decode(data);

        BinaryPacketBuffer buffer = new BinaryPacketBuffer(getData());
        int payloadLen = getLength();

        if ((getFlags() & 0x08) == 0x08)
        {
            padLength = buffer.readByte() & 0xff;
            // The pad-length byte and the padding are taken off the payload size: with a length of
            // 20 and a pad of 5, 14 payload bytes remain.
            payloadLen -= (padLength + 1);

            // Rejects a pad length that is not below the whole frame length, because that leaves
            // no room for the pad-length byte and the data.
            if (getPadLength() >= getLength())
            {
                throw new ProviderException(1,
                        "PROTOCOL_ERROR: Receive Data Frame with PadLength " + getPadLength() + " more than dataLen " +  payloadLen+ ".");
            }
        }

        payload = buffer.readBytes(payloadLen);
    }
}
