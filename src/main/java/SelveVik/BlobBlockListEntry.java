/*
 * Holds a text buffer, a position and a block list type; reset, which the constructor also runs,
 * sets them to an emptied buffer, -1 and 0.
 */
package SelveVik;

public class BlobBlockListEntry implements Cloneable {

    private TextBuffer buffer = new TextBuffer();
    private int position;
    private int blockListType;

    public BlobBlockListEntry() {
        reset();
    }

    public void reset() {
        position = -1;
        blockListType = 0;
        buffer.clear();
    }

    public void append(String txt) {
        buffer.setText(txt);
    }

    public void setBlockListType(int newType) {
        blockListType = newType;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares this entry's TextBuffer.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
