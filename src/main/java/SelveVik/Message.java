/*
 * Reads an ASN.1 sequence into public fields: content bytes, then an optional generalized-time
 * string, then an optional nested header, each read only if the previous one was present.
 */
package SelveVik;

class Message {
    public byte[] data = CryptoConfigBase.EMPTY_BYTES;
    public String name = null;
    public CmsOtherKeyAttribute header = null;

    public void readFrom(AsnParser asnObt) {
        asnObt.beginSequence();
        data = asnObt.readContentBytes();
        if (asnObt.hasMoreChildren()) {
            name = asnObt.readGeneralizedTime();
            if (asnObt.hasMoreChildren()) {
                header = new CmsOtherKeyAttribute();
                header.readFrom(asnObt);
            }
        }
        asnObt.endSequence();
    }
}
