/*
 * Pairs EncodedText's text fields with a byte array; the byte constructor reuses name as the value
 * text, and the other constructors leave bytes null.
 */
package SelveVik;

public class BinaryData extends EncodedText {
    
    protected byte[] bytes;

    public BinaryData() {
        this("", "", "");
    }

    public BinaryData(String name, String valueText, String qualifiedName) {
        super(name, valueText, qualifiedName);
    }

    public BinaryData(byte[] bytes, String name, String qualifiedName) {
        super(name, name, qualifiedName);
        this.bytes = bytes;
    }

    public String getValueText() {
        return getText();
    }
    
    public byte[] getBytes() {
        return bytes;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
