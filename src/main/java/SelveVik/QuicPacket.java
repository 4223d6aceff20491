/*
 * Represents a QUIC packet and handles its header and payload protection. parse reads the first
 * byte and the version to pick a packet class, then calls that object's parseHeader. On the read
 * side, the protected routines remove header protection to recover the flags and packet number,
 * then decrypt the AEAD payload into frames. On the write side, frames are encoded, the packet
 * number is written with just enough bytes, the payload is encrypted with a nonce built from the
 * IV and packet number, and header protection is applied last. flags and packetNumber are shared
 * state that these steps read and update in this order.
 */
package SelveVik;

import java.util.Vector;

class QuicPacket {
    /**
     * A set top bit marks a long header, so a new packet is long-header until flags change; the
     * low two bits carry the packet number length minus one.
     */
    protected int flags = 0x80;
    protected long packetNumber = 0;
    protected Vector frames = null;
    protected int encodedLength = -1;

    public QuicPacket() {
    }

    public int getFlags() {
        return flags;
    }

    public long getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(long value) {
        packetNumber = value;
    }

    public int getFrameCount() {
        // A packet with no frames added yet reports 0.
        return (frames == null ? 0 : frames.size());
    }

    public int getEncodedLength() {
        return encodedLength;
    }

    public Vector getFrames() {
        return frames;
    }

    public boolean isLongHeader() {
        // check if this is Long Header packet
        return ((flags & 0x80) == 0x80);
    }

    public void addFrame(QuicFrame value) {
        // The list is created on the first added frame.
        if (frames == null)
            frames = new Vector();
        frames.add(value);
    }

    public int getDataLength() {
        return -1;
    }

    public boolean hasAckFrame() {
        // Returns true at the first frame whose isValid is true, and false when there are no
        // frames.
        for(int i = 0;frames != null && i < frames.size();i++) {
            QuicFrame frame = (QuicFrame) frames.get(i);
            if (frame.isValid())
                return true;
        }
        return false;
    }

    public boolean hasOtherFrames() {
        for(int i = 0;frames != null && i < frames.size();i++) {
            QuicFrame frame = (QuicFrame) frames.get(i);
            // True if any frame is neither an AckFrame nor a ConnectionCloseFrame, so a packet
            // holding only those two kinds returns false.
            if (!(frame instanceof AckFrame) && !(frame instanceof ConnectionCloseFrame))
                return true;
        }
        return false;
    }

    // Section : Parsing/Building
    public static int peekHeaderType(VarIntBuffer buffer) {
        // peek ahead to find packet type
        int offset = buffer.position();
        // Only the first byte and the four-byte version after it are inspected. The result is 0x40
        // for short headers and 0x80 for version 0. Other long headers give the type's high nibble
        // from 0xC0 to 0xF0, or -1 when that nibble is 0x80 to 0xB0.
        int type = (buffer.byteAt(offset) & 0xFF);
        if ((type & 0x80) == 0x80) {
            // handle long headers, usually handshake packets
            long version = buffer.readUnsignedIntAt(offset + 1);
            if (version == 0)
                return 0x80;
            else {
                if ((type & 0xF0) == 0xC0)
                    return 0xC0;
                else if ((type & 0xF0) == 0xD0)
                    return 0xD0;
                else if ((type & 0xF0) == 0xE0)
                    return 0xE0;
                else if ((type & 0xF0) == 0xF0)
                    return 0xF0;
            }
            return -1;
        }
        else {
            // handle short headers
            return 0x40;
        }
    }

    public static QuicPacket parse(VarIntBuffer buffer, TlsEngineSession tls) {
        // peek ahead to find packet type
        int offset = buffer.position();
        int type = (buffer.byteAt(offset) & 0xFF);

        // find out what packet it is
        if ((type & 0x80) == 0x80) {
            // handle long headers, usually handshake packets
            int version = buffer.readIntAt(offset + 1);
            if (version == 0) {
                // read/process Version Negotiation packet
                VersionNegPacket verNeg = new VersionNegPacket();
                verNeg.parseHeader(buffer, tls);
                return verNeg;
            }
            else {
                RoutingPacket xp = null;

                if (version == 1) {
                    // For version 1 the high nibble maps 0xC0 to Initial, 0xD0 to ZeroRtt, 0xE0 to
                    // Handshake and 0xF0 to Retry.
                    if ((type & 0xF0) == 0xC0)
                        xp = new InitialPacket(version);
                    else if ((type & 0xF0) == 0xD0)
                        xp = new ZeroRttPacket(version);
                    else if ((type & 0xF0) == 0xE0)
                        xp = new HandshakePacket(version);
                    else if ((type & 0xF0) == 0xF0)
                        xp = new RetryPacket(version);
                    // Nibbles outside 0xC0-0xF0 leave xp null and the packet is rejected.
                    if (xp == null)
                        throw new ProviderException("Unsupported QUIC packet type: " + type);
                    xp.parseHeader(buffer, tls);
                } else if (version == 0x6B3343CF) {
                    // For this version the mapping is rotated by one: 0xD0 is Initial, 0xE0
                    // ZeroRtt, 0xF0 Handshake and 0xC0 Retry.
                    if ((type & 0xF0) == 0xD0)
                        xp = new InitialPacket(version);
                    else if ((type & 0xF0) == 0xE0)
                        xp = new ZeroRttPacket(version);
                    else if ((type & 0xF0) == 0xF0)
                        xp = new HandshakePacket(version);
                    else if ((type & 0xF0) == 0xC0)
                        xp = new RetryPacket(version);
                    if (xp == null)
                        throw new ProviderException("Unsupported QUIC packet type: " + type);
                    xp.parseHeader(buffer, tls);
                } else {
                    throw new ProviderException(1001,
                             "Unsupported QUIC Version: " + version);
                }
                return xp;
            }
        }
        else {
            // handle short headers, usually post-handshake packets
            ShortHeaderPacket sp = new ShortHeaderPacket();
            sp.parseHeader(buffer, tls);
            return sp;
        }
    }

    /**
     * Empty here; parse calls parseHeader on the packet object it creates, so that object decides
     * what is read.
     */
    public void parseHeader(VarIntBuffer buffer, TlsEngineSession tls) {}
    public void parseTail(VarIntBuffer buffer, TlsEngineSession tls) {}

    // Section: Support routines
    protected void parsePayload(VarIntBuffer buffer, int dataOffset, QuicCryptoState cs) {
        // read packet length
        int payloadLength = (int) buffer.readVarInt();

        // read and decrypt packet payload
        try {
            // The varint length covers the packet number bytes, the ciphertext and the 16-byte
            // tag. decryptBody recovers the packet number before decrypting, and any failure is
            // rethrown as a ProviderException describing the cause.
            decryptBody(buffer, dataOffset, payloadLength, cs);
        }
        catch(Exception ex) {
            throw new ProviderException("Failed to parse payload: " +
                    ProviderException.describe(ex));
        }
    }

    protected void parseProtectedHeader(VarIntBuffer buffer, int dataOffset, QuicCryptoState cs) throws Exception {
        // unprotect packet number
        packetNumber = this.unprotectPacketNumber(buffer, dataOffset, cs);
    }

    protected void decryptPayload(VarIntBuffer buffer, int dataOffset, int payloadLength, QuicCryptoState cs) throws Exception {
        // decrypt AEAD
        int pnl = (flags & 3) + 1;
        // The AAD is every header byte from dataOffset up to the current position.
        byte[] tagAad = buffer.sliceBytes(dataOffset, buffer.position() - dataOffset);
        byte[] nonce = buildNonce(cs.iv, packetNumber);
        // The ciphertext is what remains after the packet number and the 16-byte tag: a length of
        // 50 with a 2-byte packet number leaves 32 bytes.
        byte[] cipherText = buffer.readBytes(payloadLength - pnl - 16);
        byte[] tag = buffer.readBytes(16);
        byte[] dp = cs.decrypt(cipherText, tagAad, nonce, tag);

        // parse packet frames
        frames = QuicFrame.parseAll(dp);
    }

    /**
     * The written length counts frame bytes, packet number bytes and the 16-byte tag, so 20 frame
     * bytes with a 2-byte number gives 38.
     */
    protected void writePayload(VarIntBuffer buffer, int dataOffset, QuicCryptoState cs) {
        // build packet payload
        byte[] framesBytes = this.encodeFrames();

        // write packet length
        buffer.writeVarInt((long) (framesBytes.length + packetNumberLength(packetNumber, cs) + 16));

        // encrypt and write packet payload
        try {
            this.encodePayload(buffer, dataOffset, framesBytes, cs);
        }
        catch(Exception ex) {
            throw new ProviderException(ex);
        }
    }

    /**
     * Encrypts and writes the frames the same way as writePayload but writes no length field
     * before them.
     */
    protected void writeSizedPayload(VarIntBuffer buffer, int dataOffset, QuicCryptoState cs) {
        // build packet payload
        byte[] framesBytes = this.encodeFrames();

        // compute packet length
        int payloadLength = framesBytes.length + varIntLength() + 16;

        // encrypt and write packet payload
        try {
            this.encodePayload(buffer, dataOffset, framesBytes, cs);
        }
        catch(Exception ex) {
            throw new ProviderException(ex);
        }
    }

    protected void appendFrames(StringBuilder sb) {
        // Each frame's toString is appended after a space; nothing is added when there are no
        // frames.
        if (frames != null && frames.size() > 0) {
            for (int i = 0; i < frames.size(); i++) {
                QuicFrame frame = (QuicFrame) frames.get(i);
                sb.append(" " + frame.toString());
            }
        }
    }

    /**
     * Does the work of parseProtectedHeader and decryptPayload in one step. packetNumber and flags
     * must be recovered first, because the nonce and the ciphertext length depend on them.
     */
    private void decryptBody(VarIntBuffer buffer, int dataOffset, int payloadLength,
            QuicCryptoState cs) throws Exception {
        // unprotect packet number
        packetNumber = this.unprotectPacketNumber(buffer, dataOffset, cs);

        // decrypt AEAD
        int pnl = (flags & 3) + 1;
        byte[] tagAad = buffer.sliceBytes(dataOffset, buffer.position() - dataOffset);
        byte[] nonce = buildNonce(cs.iv, packetNumber);
        byte[] cipherText = buffer.readBytes(payloadLength - pnl - 16);
        byte[] tag = buffer.readBytes(16);

        byte[] dp = cs.decrypt(cipherText, tagAad, nonce, tag);

        // parse packet frames
        this.frames = QuicFrame.parseAll(dp);
    }

    private void encodePayload(VarIntBuffer buffer, int dataOffset, byte[] framesBytes, QuicCryptoState cs) throws Exception {
        // encrypt payload frames
        int temp = buffer.position();

        int plnLength = this.packetNumberLength(packetNumber, cs);
        if (plnLength == 1) {
            buffer.writeUint8((int) (packetNumber & 0xffL));
        } else if (plnLength == 2) {
            buffer.writeUint16((int) (packetNumber & 0xffffL));
        } else if (plnLength == 3) {
            buffer.writeUint24((int) (packetNumber & 0xffffffL));
        } else if (plnLength == 4) {
            buffer.writeUint32(packetNumber);
        }
        // ORs the packet number length minus one into the first byte, so 0xC0 with a 2-byte number
        // becomes 0xC1; the flags field itself is unchanged.
        buffer.setByte(dataOffset, (byte) ((this.flags | (byte)(plnLength - 1)) & 0xFF));

        byte[] nonce = this.buildNonce(cs.iv, packetNumber);
        // The AAD is the header through the packet number, taken before the ciphertext is written.
        byte[] ciphertext = cs.encrypt(framesBytes,
                buffer.sliceBytes(dataOffset, buffer.position() - dataOffset), nonce);
        buffer.writeBytes(ciphertext);

        // add header protection
        removeHeaderProtection(buffer, dataOffset, temp, cs);
    }

    private long unprotectPacketNumber(VarIntBuffer buffer, int dataOffset, QuicCryptoState cs) throws Exception {
        // Takes a 16-byte sample starting four bytes after the current position, which is the
        // packet number start, so it can be taken before the real number length is known.
        byte[] sampleBytes = buffer.sliceBytes(buffer.position() + 4, 16);

        // unprotect first byte of Flags
        byte[] mask = cs.protectHeader(sampleBytes);
        if (this.isLongHeader())
            flags ^= (mask[0] & 0x0F); // get 4 least significant bits
        else
            flags ^= (mask[0] & 0x1F); // get 5 least significant bits

        // update flag in place
        buffer.setByte(dataOffset, (byte) (flags & 0xFF));

        // unprotect and read packet number
        int packetNumberLength = (flags & 3);
        int temp = buffer.position();
        // Unmasks the 1 to 4 packet number bytes in place with mask bytes 1 onward; mask[0]
        // already went to the flags.
        for(int i = 0; i <= packetNumberLength; i++) {
            buffer.setByte(temp + i, (byte) ((buffer.byteAt(temp + i) ^ mask[i + 1]) & 0xFF));
        }

        // read packet number
        long pn = 0;
        if (packetNumberLength == 0)
            pn = buffer.readUint8() & 0xff;
        else if (packetNumberLength == 1)
            pn = buffer.readUint16() & 0xffff;
        else if (packetNumberLength == 2)
            pn = buffer.readUint24();
        else if (packetNumberLength == 3)
            pn = buffer.readUint32();

        // The truncated number is widened to a full one near the expected next number.
        return expandPacketNumber(pn, packetNumberLength + 1, cs);
    }

    /**
     * Applies the same XOR mask as unprotectPacketNumber, so running it on a plain header protects
     * it; the length bits are read before the flags are masked.
     */
    private void removeHeaderProtection(VarIntBuffer buffer, int dataOffset, int temp, QuicCryptoState cs) throws Exception {
        byte flags = buffer.byteAt(dataOffset);
        int packetNumberLength = (flags & 0x03);
        byte[] sampleBytes = buffer.sliceBytes(temp + 4, 16);

        byte[] mask = cs.protectHeader(sampleBytes);
        if (this.isLongHeader())
            flags ^= (mask[0] & 0x0F); // get 4 least significant bits
        else
            flags ^= (mask[0] & 0x1F); // get 5 least significant bits

        buffer.setByte(dataOffset, (byte) (flags & 0xFF));
        for (int i = 0; i <= packetNumberLength; i++) {
            buffer.setByte(temp + i, (byte) ((buffer.byteAt(temp + i) ^ mask[i + 1]) & 0xFF));
        }
    }

    private int packetNumberLength(long packetNumber, QuicCryptoState cs) {
        // Counts the bits in the gap from keyPhase, or in packetNumber + 1 when keyPhase is
        // negative, adds one spare bit and rounds up to bytes. Number 300 with keyPhase 10 gives a
        // gap of 290, 10 bits and 2 bytes; with keyPhase -1, number 0 gives 1 byte.
        long difference = (cs.keyPhase >= 0 ? packetNumber - cs.keyPhase : packetNumber + 1);
        int numBits = 1;
        while (difference > 0) {
            difference >>= 1;
            numBits++;
        }
        return ((numBits + 7) / 8);
    }

    private long expandPacketNumber(long truncatedPn, int pnLength, QuicCryptoState cs) {
        int pnBits = pnLength * 8;
        // expectedPn is one past keyPhase. The candidate keeps the expected number's high bits and
        // takes the truncated low bits, then moves one window up or down if it lies more than half
        // a window away.
        long expectedPn = cs.keyPhase + 1, pnWin = 1L << pnBits, pnHwin = pnWin / 2, pnMask = pnWin - 1;
        long candidatePn = expectedPn & ~pnMask | truncatedPn;
        // Example: keyPhase 254 and a 1-byte value 2 give expected 255 and candidate 2, which is
        // at most 255 - 128, so 258 is returned; the 2^62 bound keeps the raised value below 2^62.
        if (candidatePn <= (expectedPn - pnHwin) && candidatePn < (4611686018427387904L - pnWin)) {
            return candidatePn + pnWin;
        }
        else if (candidatePn > (expectedPn + pnHwin)) {
            return candidatePn - pnWin;
        }
        return candidatePn;
    }

    private byte[] buildNonce(byte[] iv, long packetNumber) {
        // XOR the encoded pn with the iv
        byte[] nonce = new byte[iv.length];
        // The packet number goes big-endian into the last eight bytes, then the whole array is
        // XORed with the IV, so the IV must be at least eight bytes; with a 12-byte IV, bytes 0 to
        // 3 are the IV unchanged.
        StringUtil.writeLongBigEndian(packetNumber, nonce, nonce.length - 8, 8);
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] ^=iv[i];
        }
        return nonce;
    }

    private int varIntLength() {
        // Gives the byte count by magnitude: 255 needs 1 byte, 256 needs 2, and 0x1000000 needs 4.
        if (packetNumber <= 0xFF) {
            return 1;
        }
        else if (packetNumber <= 0xFFFF) {
            return 2;
        }
        else if (packetNumber <= 0xFFFFFF) {
            return 3;
        }
        else if (packetNumber <= 0xFFFFFFFFL) {
            return 4;
        }
        // Numbers above 32 bits give -1.
        return -1;
    }

    private byte[] encodeFrames() {
        VarIntBuffer xb = new VarIntBuffer();
        // frames must be non-null here; each frame writes itself into one buffer in list order.
        for(int i = 0;i < frames.size();i++) {
            QuicFrame frame = (QuicFrame) frames.get(i);
            frame.writeTo(xb);
        }
        return xb.toByteArray();
    }
}
