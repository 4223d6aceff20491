/*
 * Holds one attribute as an integer type and a byte array value. Its length is the length of that
 * array. nameOf maps a type code to a fixed display name, which getTypeName and toString use.
 * setValue and setValueRange both store the result of StringUtil.copyRange. clone builds a new
 * instance around the same array.
 */
package SelveVik;

/**
 * STUN attribute definition.
 */
public class StunAttribute extends BaseObject {
    /** Attribute type. */
    private int type;
    /** Attribute value. */
    private byte[] value;

    /**
     * Default constructor.
     */
    public StunAttribute() {
        // The default instance has type 0 and an empty array, so getLength returns 0 and
        // getTypeName returns "Reserved".
        this.type = 0;
        this.value = new byte[]{};
    }

    /**
     * Create a plain STUN attribute message specifying the type and
     * the data.
     */
    public StunAttribute(int type, byte[] value) {
        this.type = type;
        // The array is stored as given; getLength needs it non-null.
        this.value = value;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        // The length comes from the value array, not from a stored field, so it always matches the
        // current value.
        return this.value.length;
    }

    public byte[] getValue() {
        return this.value;
    }

    public void setValue(byte[] vals) {
        // Takes the whole array from offset 0; a null array throws NullPointerException when
        // vals.length is read.
        setValueRange(vals, 0, vals.length);
    }

    public void setValueRange(byte[] vals, int offs, int numb) {
        // numb is the number of bytes taken starting at offs. For example, offs 2 and numb 3 take
        // indexes 2 to 4.
        this.value = StringUtil.copyRange(vals, offs, numb);
    }

    public String getTypeName() {
        // Names come only from the type code, so two attributes with the same type print the same
        // text.
        return nameOf(this.type);
    }

    public boolean isComprehensionRequired() {
        // Tests only bit 0x8000 of the type. For example, 0x0006 gives true and 0x8022 gives
        // false.
        return ((this.type & 0x8000) == 0);
    }

    /** Return a copy of this object that shares the value array.
     */
    @Override
    public Object clone() {
        return new StunAttribute(this.type, this.value);
    }

    /**
     * Several codes map to the same text: "Reserved" appears more than once, and both 0x0020 and
     * 0x8020 give "XOR Mapped Address". Any code not listed, such as 0x001c, returns "Unassigned",
     * so the result is never null.
     */
    public static String nameOf(int type) {
        switch (type) {
        case 0x00:
            return "Reserved";
        case 0x0001:
            return "Mapped Address";
        case 0x0002:
            return "Response Address";
        case 0x0003:
            return "Change Address";
        case 0x0004:
            return "Source Address";
        case 0x0005:
            return "Changed Address";
        case 0x0006:
            return "Username";
        case 0x0007:
            return "Password";
        case 0x0008:
            return "Message Integrity";
        case 0x0009:
            return "Error Code";
        case 0x000a:
            return "Unknown Attributes";
        case 0x000b:
            return "Reflected From";
        case 0x000c:
            return "Channel Number";
        case 0x000d:
            return "Lifetime";
        case 0x000e:
            return "Reserved";
        case 0x000f:
            return "Magic Cookie";
        case 0x0010:
            return "Bandwidth";
        case 0x0011:
            return "Reserved";
        case 0x0012:
            return "XOR Peer Address";
        case 0x0013:
            return "Data";
        case 0x0014:
            return "Realm";
        case 0x0015:
            return "Nonce";
        case 0x0016:
            return "XOR Relayed Address";
        case 0x0017:
            return "Request Address Type";
        case 0x0018:
            return "Even Port";
        case 0x0019:
            return "Request Transport";
        case 0x001a:
            return "Do Not Fragment";
        case 0x001b:
            return "OAuth Access Token";
        case 0x0020:
            return "XOR Mapped Address";
        case 0x0021:
            return "Timer Val";
        case 0x0022:
            return "Reservation-Token";
        case 0x0023:
            return "XOR Reflected From";
        case 0x0024:
            return "Priority";
        case 0x0025:
            return "Use Candidate";
        case 0x0026:
            return "Padding";
        case 0x0027:
            return "Response Port";
        case 0x0028:
            return "Reserved";
        case 0x0029:
            return "Reserved";
        case 0x002a:
            return "Connection ID";
        case 0x0030:
            return "ICMP";
        case 0x8020:
            return "XOR Mapped Address";
        case 0x8022:
            return "Software";
        case 0x8023:
            return "Alternate Server";
        case 0x8024:
            return "Refresh Interval";
        case 0x8026:
            return "Reserved";
        case 0x8027:
            return "Cache Timeout";
        case 0x8028:
            return "Fingerprint";
        case 0x8029:
            return "ICE Controlled";
        case 0x802a:
            return "ICE Controlling";
        case 0x802b:
            return "Response Origin";
        case 0x802c:
            return "Other Address";
        case 0x802d:
            return "ECN-CHECK STUN";
        case 0x802e:
            return "Third Party Authorization";
        case 0xC000:
            return "CISCO-STUN-FLOWDATA";
        default:
            return "Unassigned";
        }
    }

    @Override
    public String toString() {
        // nameOf never returns null, so the concatenation yields just the type name.
        return "" + this.getTypeName();
    }
}
