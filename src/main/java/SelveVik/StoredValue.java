package SelveVik;

class StoredValue {

    public String oid = "";
    public byte[] raw = AbstractStore.EMPTY_BYTES;

    /**
     * Reads a value from the specified stream
     * @param reader stream holding the encoded value.
     * @param tag type identifier.
     */
    public void read(AsnParser reader, int tag) {
        // The element is opened with the given tag and closed after the identifier and raw content
        // have been read.
        reader.beginElement(tag);
        oid = reader.readOid();
        raw = reader.readRawElement();
        reader.endElement();
    }
}
