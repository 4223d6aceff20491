/*
 * Builds, serializes and incrementally parses WebSocket frames in two framings. Mode 0 is a legacy
 * framing, either a 0x00 byte, the payload and a 0xFF terminator, or a base-128 length prefix. Any
 * other mode uses the standard header of flags, opcode, mask bit, 7, 16 or 64-bit length and an
 * optional 4-byte masking key. A frame owns a list of continuation frames: the sending constructor
 * splits a long payload into them, and parse fills them while fragments follow a non-final data
 * frame. Parsing is a state machine in m_state that returns the offset consumed so far, so the
 * caller can call again with more bytes.
 */
package SelveVik;

import java.util.Vector;

/**
 * For internal use only. Represents a websocket frame.
 */
class WsFrame extends BaseObject
{
    public WsFrame()
    {
        m_mode = 13;
    }

    public WsFrame(int mode, int opcode, boolean usemask, byte[] payload, int offset, int length, int maxlength)
    {
        m_mode   = mode;
        m_opcode = opcode;

        if (m_mode == 0)
        {
            // legacy framing: the payload is kept whole
            m_payload = StringUtil.copyBytes(payload, offset, length);
        }
        else
        {
            // A maxlength of zero or less means no limit; example: length 10 with maxlength 4
            // keeps 4 bytes here and leaves 6 for fragments.
            int first = (maxlength > 0) ? Math.min(length, maxlength) : length;
            m_payload = StringUtil.copyBytes(payload, offset, first);
            m_plen    = first;

            offset += first;
            length -= first;

            m_useMask = usemask;

            // Each frame, fragments included, gets its own random 4-byte key.
            if (m_useMask)
                m_maskingKey = CipherEngine.randomBytes(4);

            // split long payload into fragmented frames	
            if (m_opcode != 0)
            {
                // This frame is final only if the whole payload fit into it.
                m_fin = length <= 0;

                WsFrame next = null;

                while (length > 0)
                {
                    int flen = (maxlength > 0) ? Math.min(length, maxlength) : length;

                    // Fragments use opcode 0, so they never split further; with the example above
                    // they carry 4 and then 2 bytes.
                    next = new WsFrame(m_mode, 0, m_useMask, payload, offset, flen, maxlength);
                    m_frames.add(next);

                    offset += flen;
                    length -= flen;
                }

                // Only the last fragment is marked final.
                if (next != null)
                    next.m_fin = true;
            }
        }
    }

    /**
     * Returns the frame to state 0 for reuse; m_mode is kept.
     */
    public void reset()
    {
        m_state      = 0;
        m_fin        = false;
        m_rsv1       = false;
        m_rsv2       = false;
        m_rsv3       = false;
        m_opcode     = 0;
        m_useMask    = false;
        m_plen       = 0;
        m_maskingKey = emptyBytes;
        m_payload    = emptyBytes;
        m_frames.clear();
    }

    /**
     * Clears this payload and, recursively, that of the last fragment only.
     */
    public void clearPayload()
    {
        m_payload = emptyBytes;

        if (getFrameCount() > 0)
            getFrame(getFrameCount() - 1).clearPayload();
    }

    /**
     * Applies to the last fragment when there is one, since only it ends the message.
     */
    public void setFin(boolean fin)
    {
        if (m_frames.size() > 0)
            ((WsFrame)m_frames.elementAt(m_frames.size() - 1)).m_fin = fin;
        else
            m_fin = fin;
    }

    /**
     * True once done; while fragments are still being read, true if this payload is non-empty or
     * the last fragment has pending payload.
     */
    public boolean hasPendingPayload()
    {
        if (isDone())
            return true;

        if (m_state == 5)
        {
            if ((m_payload != null) && (m_payload.length > 0))
                return true;

            if (getFrameCount() > 0)
                return getFrame(getFrameCount() - 1).hasPendingPayload();
        }

        return false;
    }

    public boolean isDone()
    {
        return ((m_state == 6));
    }

    public boolean isRsv1()
    {
        return m_rsv1;
    }

    public void setRsv1(boolean rsv1)
    {
        m_rsv1 = rsv1;
    }

    public int getOpcode()
    {
        return m_opcode;
    }

    public int getFrameCount()
    {
        return m_frames.size();
    }

    public WsFrame getFrame(int n)
    {
        return (WsFrame)m_frames.get(n);
    }

    /**
     * Depth-first concatenation of this payload and every fragment's payload.
     */
    public byte[] getAllPayloadBytes()
    {
        ByteBuilder bb = new ByteBuilder();
        bb.append(m_payload);

        for (int i = 0; i < m_frames.size(); i++)
            bb.append(((WsFrame)m_frames.get(i)).getAllPayloadBytes());

        return bb.toBytes();
    }

    /**
     * This payload followed by the whole payload of the last fragment only; earlier fragments are
     * skipped.
     */
    public byte[] getLastPayloadBytes()
    {
        ByteBuilder bb = new ByteBuilder();
        bb.append(m_payload);

        if (getFrameCount() > 0)
            bb.append(getFrame(getFrameCount() - 1).getAllPayloadBytes());

        return bb.toBytes();
    }

    /**
     * Legacy output: opcode 8 gives the two-byte 0xFF 0x00 closing sequence, anything else gives
     * 0x00, the payload, then 0xFF.
     */
    private byte[] emptyCloseBytes()
    {
        if (m_opcode == 8)
            return new byte[]{ (byte)0xFF, 0 };

        ByteBuilder bb = new ByteBuilder();
        bb.appendByte((byte)0x00);
        bb.append(m_payload);
        bb.appendByte((byte)0xFF);

        return bb.toBytes();
    }

    public byte[] toBytes()
    {
        if (m_mode == 0)
            return emptyCloseBytes();

        ByteBuilder bb = new ByteBuilder();

        byte b = 0;
        // First header byte: FIN and RSV bits from the top, opcode in the low four bits.
        if (m_fin)
            b |= 0x80;
        if (m_rsv1)
            b |= 0x40;
        if (m_rsv2)
            b |= 0x20;
        if (m_rsv3)
            b |= 0x10;
        b |= (byte)(m_opcode & 0x0F);

        bb.appendByte(b);

        b = 0;
        byte[] llen = null;

        if (m_useMask)
            b |= 0x80;

        // m_plen holds only this frame's chunk; example: 300 writes marker 126 and a 2-byte
        // length, 70000 writes marker 127 and an 8-byte length, 100 fits in the 7 bits.
        if (m_plen > 65535)
        {
            b |= 0x7f;
            llen = new byte[8];
            writeLong(m_plen, llen, 0, llen.length);
        }
        else if (m_plen >= 126)
        {
            b |= 0x7e;
            llen = new byte[2];
            writeLong(m_plen, llen, 0, llen.length);
        }
        else
        {
            b |= (byte)(m_plen & 0x7f);
        }

        bb.appendByte(b);

        if (llen != null)
            bb.append(llen);

        if (m_useMask)
        {
            bb.append(m_maskingKey);

            // The XOR is applied to m_payload itself, so after this call the stored payload holds
            // the masked bytes.
            for (int i = 0; i < m_payload.length; i++)
                m_payload[i] ^= m_maskingKey[i % 4];
        }

        bb.append(m_payload);

        return bb.toBytes();
    }

    private int readHeader(byte[] buffer, int offset)
    {
        if (m_state == 0) // code
        {
            if (buffer.length - offset < 1)
                return offset;

            byte b = buffer[offset++];

            // In legacy framing a clear high bit marks the terminator form, which must start with
            // 0x00; a set high bit marks the length form, which must start with 0xFF.
            m_fin = !bitSet(b, 7);

            if ((m_fin && (b != 0)) || (!m_fin && ((b & 0xff) != 0xFF)))
                throw new ProviderException(4003, "Invalid data packet.");

            // Legacy frames are always reported as text.
            m_opcode = 1;

            m_useMask = false;
            m_state = m_fin ? 4 : 2;
        }

        if (m_state == 2) // size
        {
            if (buffer.length - offset < 1)
                return offset;

            byte b = buffer[offset++];

            m_plen = 0;

            if (b != 0)
            {
                int pos = offset;

                while (true)
                {
                    // Length is big-endian base 128 and continues while the high bit of the byte
                    // just read is set; offset only moves once the whole length has been read.
                    m_plen = (m_plen * 128) + (b & 0x7f);

                    // m_plen is a long, so an oversized length is caught here before any cast to
                    // int.
                    if (m_plen > Integer.MAX_VALUE)
                        throw new ProviderException(4003, "Invalid data packet.");

                    if (!bitSet(b, 7))
                    {
                        offset = pos;
                        break;
                    }

                    // Out of bytes mid-length: offset - 1 points back at the first length byte and
                    // m_state stays 2, so the next call rereads the whole length; example: bytes
                    // 0x81 0x00 give 1*128+0 = 128.
                    if (pos >= buffer.length)
                        return offset - 1;

                    b = buffer[pos++];
                }
            }

            m_state = 4;
        }

        if (m_state == 4) // payload
        {
            if (!m_fin)
            {
                // Waits until the whole length-prefixed payload is present.
                if (buffer.length - offset < m_plen)
                    return offset;

                m_payload = StringUtil.copyBytes(buffer, offset, (int)m_plen);
                offset += m_plen;
                m_state = 6;
            }
            else
            {
                ByteBuilder bb = new ByteBuilder();

                bb.append(m_payload);

                // Copies bytes up to the 0xFF terminator; if the buffer ends first, m_state stays
                // 4 and the bytes gathered so far stay in m_payload for the next call.
                while ((offset < buffer.length) && (m_state == 4))
                {
                    if ((buffer[offset] & 0xff) != 0xff)
                        bb.appendByte(buffer[offset]);
                    else
                        m_state = 6;

                    offset++;
                }

                m_payload = bb.toBytes();
                m_plen = bb.length();
            }
        }

        return offset;
    }

    public int parse(byte[] buffer, int offset)
    {
        int length = 0;

        // A null or empty buffer returns 0, not the offset passed in.
        if ((buffer != null) && (buffer.length > 0))
        {
            if (m_mode == 0) // legacy framing
                return readHeader(buffer, offset);

            if (m_state == 0) // flags and opcode
            {
                if (buffer.length - offset < 1)
                    return offset;

                byte b = buffer[offset++];

                // bitSet counts bits from the least significant one, so bit 7 is 0x80.
                m_fin    = bitSet(b, 7);
                m_rsv1   = bitSet(b, 6);
                m_rsv2   = bitSet(b, 5);
                m_rsv3   = bitSet(b, 4);
                m_opcode = (b & 0x0F);

                m_state  = 1;
            }

            if (m_state == 1) // mask flag and payload length
            {
                if (buffer.length - offset < 1)
                    return offset;

                byte b = buffer[offset++];

                m_useMask = bitSet(b, 7);
                m_plen    = (b & 0x7F);
                m_state   = 2;
            }

            if (m_state == 2) // payload length
            {
                if (m_plen >= 126)
                {
                    // Length marker 126 means a 2-byte extended length follows, 127 an 8-byte one.
                    length = (m_plen >= 127) ? 8 : 2;

                    if (buffer.length - offset < length)
                        return offset;

                    m_plen = readLong(buffer, offset, length);

                    // Negative or over-int lengths are rejected because the payload is later
                    // copied with an int length.
                    if ((m_plen < 0) || (m_plen > Integer.MAX_VALUE))
                        throw new ProviderException(4003, "Invalid data packet.");

                    offset += length;
                }

                m_state = (m_useMask) ? 3 : 4;
            }

            if (m_state == 3) // masking key
            {
                if (buffer.length - offset < 4)
                    return offset;

                m_maskingKey = StringUtil.copyBytes(buffer, offset, 4);
                offset += 4;
                m_state = 4;
            }

            if (m_state == 4) // payload
            {
                // Nothing is consumed until the whole payload is present.
                if (buffer.length - offset < m_plen)
                    return offset;

                m_payload = StringUtil.copyBytes(buffer, offset, (int)m_plen);
                offset += m_plen;

                if (m_useMask)
                {
                    for (int i = 0; i < m_payload.length; i++)
                        m_payload[i] ^= m_maskingKey[i % 4];
                }

                // A non-final frame with a non-zero opcode goes on to read fragments; a
                // continuation frame itself always ends here.
                if (!m_fin && (m_opcode != 0))
                    m_state = 5;
                else
                    m_state = 6;
            }

            if (m_state == 5) // fragmentation
            {
                WsFrame next = null;

                // A new fragment is started when there is none yet or the last one is done;
                // otherwise the unfinished one is resumed.
                if (m_frames.size() <= 0)
                {
                    next = new WsFrame();
                    m_frames.add(next);
                }
                else
                {
                    next = (WsFrame)m_frames.get(m_frames.size() - 1);

                    if (next.isDone())
                    {
                        next = new WsFrame();
                        m_frames.add(next);
                    }
                }

                // At most one fragment advances per call, so the caller must keep calling while
                // the frame is not done.
                offset = next.parse(buffer, offset);

                if (next.isDone() && next.m_fin)
                    m_state = 6;
            }

            return offset;
        }

        return 0;
    }

    /**
     * Returns the description of a close status code, or an empty string.
     */
    public static String closeReason(int status_code)
    {
        switch (status_code)
        {
            case 1000:
                return "Normal Closure";
            case 1001:
                return "Going Away";
            case 1002:
                return "Protocol Error";
            case 1003:
                return "Unsupported Data";
            case 1005:
                return "No Status Received";
            case 1006:
                return "Abnormal Closure";
            case 1007:
                return "Invalid Frame Payload Data";
            case 1008:
                return "Policy Violation";
            case 1009:
                return "Message Too Big";
            case 1010:
                return "Mandatory Extension Missing";
            case 1011:
                return "Internal Server Error";
            case 1015:
                return "TLS Handshake Error";
        }

        return "";
    }

    /**
     * Creates a close frame carrying a two byte status code and a status text.
     */
    public static WsFrame createClose(int mode, int status_code, String status_text, boolean useMask)
    {
        ByteBuilder bb = new ByteBuilder();

        byte[] buff = new byte[2];
        // The status code fills the first two bytes of the close payload, and the status text
        // follows it.
        writeLong(status_code, buff, 0, buff.length);

        bb.append(buff);
        bb.append(StringUtil.getBytes(status_text));

        // A maxlength of -1 keeps the close frame unsplit.
        return new WsFrame(mode, 8, useMask, bb.toBytes(), 0, bb.length(), -1);
    }

    public static void writeLong(long n, byte[] buff, int offset, int size)
    {
        StringUtil.putLong(n, buff, offset, size);
    }

    public static long readLong(byte[] buff, int offset, int size)
    {
        return StringUtil.encodeString(buff, offset, size);
    }

    private boolean m_fin = false;

    private boolean m_rsv1 = false;

    private boolean m_rsv2 = false;

    private boolean m_rsv3 = false;

    private int m_opcode = 0;

    private boolean m_useMask = false;

    /**
     * Kept as a long so 8-byte lengths can be range-checked before narrowing.
     */
    private long m_plen = 0;

    private byte[] m_maskingKey = emptyBytes;

    private byte[] m_payload = emptyBytes;

    /**
     * Continuation frames, in arrival or sending order; the last one carries the final flag.
     */
    private Vector m_frames = new Vector();

    /**
     * Parse state: 0 flags, 1 mask and length byte, 2 extended length, 3 masking key, 4 payload, 5
     * fragments, 6 done.
     */
    private int m_state = 0;

    private int m_mode = 13;

    private static boolean bitSet(byte b, int bit)
    {
        bit = 1 << bit;
        return ((b & bit) != 0);
    }

    /**
     * Decodes the region to a string and re-encodes it; the region counts as valid only when the
     * first size re-encoded bytes match the original.
     */
    public static boolean isValidUtf8(byte[] buff, int offset, int size)
    {
        String s = StringUtil.getString(buff, offset, size);
        byte[] b = StringUtil.getBytes(s);
        return ByteBuilder.regionMatches(buff, offset, b, 0, size);
    }

}
