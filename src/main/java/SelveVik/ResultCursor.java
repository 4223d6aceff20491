package SelveVik;

/**
 * Indexed read access, where each value is converted to the given type code.
 */
public interface ResultCursor {
    public int size();

    public Object readAt(int idx, int typeCode) throws CodedException2;

    public void reset() throws CodedException2;
}
