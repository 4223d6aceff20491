/*
 * Subpacket of type 20 holding a 4-byte flags value plus a name string and a value string. The
 * getters decode the raw body on first use through decodeIfNeeded, and encodeBody and parseBody
 * share one layout.
 */
package SelveVik;

class NotationDataSubpacket extends BasePacket {
    private int flags;
    private PacketBuffer name = new PacketBuffer();
    private PacketBuffer value = new PacketBuffer();

    public NotationDataSubpacket() {
        initSubpacket(20, false);
        flags = 0;
    }

    public int getFlags() {
        decodeIfNeeded();
        return flags;
    }

    public String getName() {
        decodeIfNeeded();
        return name.getText();
    }

    public String getValue() {
        decodeIfNeeded();
        return value.getText();
    }

    @Override
    protected void encodeBody(PacketBuffer stream2) throws ProtocolException {
        PacketBuffer buf1 = new PacketBuffer();
        PacketBuffer buf2 = new PacketBuffer();
        // Each string is encoded into its own buffer first so its length can be written ahead of
        // it.
        writeString(buf1, name.getText());
        writeString(buf2, value.getText());
        // Layout: flags in 4 bytes, name length and value length in 2 bytes each, then the name
        // bytes, then the value bytes.
        writeUnsigned(stream2, flags, 4);
        writeUnsigned(stream2, buf1.getLength(), 2);
        writeUnsigned(stream2, buf2.getLength(), 2);
        stream2.append(buf1.getBytes(), buf1.getLength());
        stream2.append(buf2.getBytes(), buf2.getLength());
    }

    @Override
    protected void parseBody() throws ProtocolException {
        flags = readUnsigned(4);
        int len1 = readUnsigned(2);
        int len2 = readUnsigned(2);
        name.clear();
        copyBytes(name, len1);
        value.clear();
        copyBytes(value, len2);
    }

    @Override
    public String toString() {
        // The parent call is made for its effect on text, which these lines extend.
        super.toString();
        text.append("\r\n\t\t\tFlags: ");
        text.append(getFlags());
        text.append("\r\n\t\t\tName: ");
        text.append(getName());
        text.append("\r\n\t\t\tValue: ");
        text.append(getValue());
        return text.getText();
    }
}
