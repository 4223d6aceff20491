/*
 * Decodes a choice: tag 0xa1 is read as a raw value, and any other tag as a section; the field not
 * chosen stays null.
 */
package SelveVik;

class HolderChoice {
    public Section entityName = null;
    public RawValue objectDigest = null;

    
    public void decode(AsnParser reader) {
        if (reader.getTag() == 0xa1) {
            objectDigest = new RawValue();
            objectDigest.decode(reader, 0xa1);
        } else {
            entityName = new Section();
            entityName.readFrom(reader);
        }
    }
}
