package SelveVik;

/**
 *  An AS4 receipt: the receipt XML and the id of the message it refers to.
 */
public class As4Receipt extends BaseObject
{
    /**
     *  The receipt XML.
     */
    private String receiptXml = "";

    /**
     *  The id of the message the receipt refers to.
     */
    private String refToMessageId = "";


    /**
     *  Sets the receipt XML.
     */
    public void setReceiptXml(String value)
    {
        this.receiptXml = value;
    }

    /**
     *  Sets the id of the message the receipt refers to.
     */
    public void setRefToMessageId(String value)
    {
        this.refToMessageId = value;
    }

    /**
     *  Set both values to empty string.
     */
    public void clear()
    {
        receiptXml = "";
        refToMessageId = "";
    }

    /**
     *  Returns true if both values are specified.
     */
    public boolean isComplete()
    {
        // Both values must be non empty; a pair cleared by clear is not complete.
        return StringUtil.isNonEmpty(receiptXml) && StringUtil.isNonEmpty(refToMessageId);
    }

}
