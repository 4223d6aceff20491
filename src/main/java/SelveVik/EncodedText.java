/*
 * Holds a label, a suffix and a text stored as UTF-8 bytes in an ArrayUtil buffer, so the text can
 * be read back whole or as byte ranges.
 */
package SelveVik;

public class EncodedText extends StateBase
{
    private String label;
    private ArrayUtil buffer = new ArrayUtil();
    private String suffix;

    public EncodedText()
    {
        // All three parts start as empty strings.
        this("", "", "");
    }

    public EncodedText(String label, String text, String suffix)
    {
        this.label = label;
        // The encoding is set before assignString so that the text is stored as UTF-8.
        this.buffer.setEncoding("UTF8");
        this.buffer.assignString(text);
        this.suffix = suffix;
    }

    public String getLabel()
    {
        return this.label;
    }

    public String getText()
    {
        return this.buffer.toText();
    }

    /**
     * start and length count bytes of the UTF-8 text, not characters; the copy runs from start up
     * to start + length.
     */
    public byte[] getBytes(int start, int length)
    {
        return this.buffer.copyRange(start, start + length);
    }

    /**
     * Length in UTF-8 bytes, so "é" counts as 2.
     */
    public int getLength()
    {
        return this.buffer.length();
    }

    public String getSuffix()
    {
        return this.suffix;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }
}
