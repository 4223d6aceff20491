/*
 * Described value whose encode uses type code 0xC1 for bodies up to 255 bytes, else 0xD1.
 */
package SelveVik;

class ReplyPacket extends AmqpValue {

    public ReplyPacket() {
        super();
        setDescriptor(ofULong(116L));
        setTypeCode(0xC1);
    }

    @Override
    public byte[] encode() {
        setTypeCode(encodeBody().length <= 255 ? 0xC1 : 0xD1);
        return super.encode();
    }
}
