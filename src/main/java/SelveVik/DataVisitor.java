/*
 * Declares callbacks that receive named values, one method per kind: strings, a boolean array,
 * byte ranges, any object, or a text keyed by name.
 */
package SelveVik;

public interface DataVisitor
{
    public void putString(String filenameBlockId, int type, String srName);
    public void putStringOptional(String filenameBlockId, int dialogId, String controlName);
    public void putStringAlt(String filenameBlockId, int blockType, String dataType);
    public void putBooleans(String filenameBlockId, int version, boolean selectedColumns[]);
    /**
     * The bytes passed are the range of data starting at the given offset and running for the
     * given length.
     */
    public void putBytes(String filenameBlockId, byte data[], int off_1, int len_1);
    public void putBytesAlt(String filenameBlockId, byte data[], int off2, int len2);
    public void putObject(Object object1, String configField);
    public void putText(String key, String text);
}
