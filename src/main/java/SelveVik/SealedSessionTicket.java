/*
 * Packs session resumption data into an encrypted, authenticated ticket and reads it back. The
 * 32-byte key is random and created once per class load; its first half keys AES and its second
 * HMAC-SHA256, so tickets sealed under an earlier key fail the MAC check. The layout is a 16-byte
 * label, a 16-byte IV, a 2-byte ciphertext length, the ciphertext and a 32-byte MAC.
 */
package SelveVik;

class SealedSessionTicket {

    private static byte[] ticketKeys = CipherEngine.randomBytes(32);

    /**
     * 0x0304 is the TLS 1.3 version code.
     */
    public int protocolVersion = 0x0304;
    public int cipherSuite;
    public byte[] masterSecret;
    /**
     * Seconds at creation time; decrypt overwrites it with the value from the ticket.
     */
    public int timestamp = (int) StringUtil.nowSeconds();
    public int ageAdd = 0;

    public SealedSessionTicket() {
    }

    public SealedSessionTicket(int protocolVersion, int cs, byte[] ms) {
        this();
        this.protocolVersion = protocolVersion;
        cipherSuite = cs;
        masterSecret = ms;
    }

    public byte[] encrypt() throws Exception {
        byte[] encKey = StringUtil.copyRange(ticketKeys, 0, 16);
        byte[] macKey = StringUtil.copyRange(ticketKeys, 16, 16);
        byte[] iv = CipherEngine.randomBytes(16);
        BinaryPacketBuffer plain = new BinaryPacketBuffer();
        plain.writeShort(protocolVersion);
        plain.writeShort(cipherSuite);
        plain.writeShort(masterSecret.length);
        plain.writeBytes(masterSecret);
        plain.writeInt(timestamp);
        plain.writeInt(ageAdd);
        CipherEngine cipher = new CipherEngine();
        cipher.initSymmetric("AES", encKey, iv, true, 6, 1);
        byte[] encrypted = cipher.symEncrypt(plain.toByteArray(), 0, plain.length(), true);
        BinaryPacketBuffer out = new BinaryPacketBuffer();
        // The label is 16 bytes, the amount decrypt skips.
        out.writeBytes(StringUtil.getBytes("TLS13 Ticket Key"));
        out.writeBytes(iv);
        out.writeShort(encrypted.length);
        out.writeBytes(encrypted);
        CipherEngine mac = new CipherEngine();
        mac.initHmac("HMACSHA256", macKey);
        // The MAC covers label, IV, length and ciphertext, all bytes written so far.
        mac.updateHmac(out.toByteArray(), true);
        out.writeBytes(mac.getMacValue());
        return out.toByteArray();
    }

    public void decrypt(byte[] ticket) throws Exception {
        byte[] encKey = StringUtil.copyRange(ticketKeys, 0, 16);
        byte[] macKey = StringUtil.copyRange(ticketKeys, 16, 16);
        BinaryPacketBuffer in = new BinaryPacketBuffer(ticket, 0, ticket.length);
        in.readBytes(16);
        byte[] iv = in.readBytes(16);
        byte[] encrypted = in.readBytes(in.readShort());
        byte[] expectedMac = in.readBytes(32);
        // 34 is label 16 plus IV 16 plus length 2; a 48-byte ciphertext gives an 82-byte signed
        // span and a 114-byte ticket.
        byte[] signed = StringUtil.copyRange(ticket, 0, 34 + encrypted.length);
        CipherEngine mac = new CipherEngine();
        mac.initHmac("HMACSHA256", macKey);
        mac.updateHmac(signed, true);
        // The tag is checked before decryption, so a bad ticket throws and leaves every field
        // unchanged.
        if (!StringUtil.constantTimeEquals(mac.getMacValue(), expectedMac)) {
            throw new ProtocolException("Invalid ticket mac");
        }
        CipherEngine cipher = new CipherEngine();
        cipher.initSymmetric("AES", encKey, iv, false, 6, 1);
        byte[] plainBytes = cipher.symDecrypt(encrypted, 0, encrypted.length, true);
        BinaryPacketBuffer plain = new BinaryPacketBuffer(plainBytes);
        protocolVersion = plain.readShort();
        cipherSuite = plain.readShort();
        masterSecret = plain.readBytes(plain.readShort());
        timestamp = plain.readInt();
        ageAdd = plain.readInt();
    }
}
