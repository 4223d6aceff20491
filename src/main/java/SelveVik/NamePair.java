package SelveVik;

/**
 * Holds a pair of text values.
 */
public class NamePair implements Cloneable {
    private TextBuffer first = new TextBuffer();
    private TextBuffer second = new TextBuffer();

    /**
     * Returns first string.
     *
     * @return gets first string.
     */

    public String getFirst() {
        return first.getText();
    }

    /**
     * Returns second string.
     *
     * @return gets second string.
     */

    public String getSecond() {
        return second.getText();
    }

    /**
     * The clone is shallow, so the copy shares both TextBuffer objects with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
