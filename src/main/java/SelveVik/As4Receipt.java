package SelveVik;

/**
 *  A pair of two string values.
 */
public class As4Receipt extends BaseObject
{
    /**
     *  First value of the pair.
     */
    private String first = "";

    /**
     *  Second value of the pair.
     */
    private String second = "";


    /**
     *  Sets the first value.
     */
    public void setFirst(String value)
    {
        this.first = value;
    }

    /**
     *  Sets the second value.
     */
    public void setSecond(String value)
    {
        this.second = value;
    }

    /**
     *  Set both values to empty string.
     */
    public void clear()
    {
        first = "";
        second = "";
    }

    /**
     *  Returns true if both values are specified.
     */
    public boolean isComplete()
    {
        // Both values must be non empty; a pair cleared by clear is not complete.
        return StringUtil.isNonEmpty(first) && StringUtil.isNonEmpty(second);
    }

}
