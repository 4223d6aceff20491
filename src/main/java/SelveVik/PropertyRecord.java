/*
 * AMQP described list with three used slots. setTitle, setComment and unescapeJson fill slots 6, 7
 * and 0, storing null for a null or empty argument. encodeHeader, encodeScalar and getTypeName
 * read those same slots back.
 */
package SelveVik;

class PropertyRecord extends AmqpValue
{
    public PropertyRecord() {
        setDescriptor(ofULong(115L));
        setTypeCode(0xc0);
        
    }

    /**
     * Text of the value at index 0; strings and symbols are returned
     * as is, other values as json.
     **/
    public String getTypeName(boolean json) {
        AmqpValue value = getChild(0);

        // A missing child or one with type code 0x40 yields "". Codes 0xa1 and 0xb1 return the raw
        // string, and any other value is rendered by toJson with the given flag.
        if (value == null || value.getTypeCode() == 0x40)
            return ("");
        else if (value.getTypeCode() == 0xa1 || value.getTypeCode() == 0xb1)
            return (value.getString());
        
        return (value.toJson(json));
    }

    public String encodeHeader() {
        return (orSymbol(getChild(6), ""));
    }

    public String encodeScalar() {
        AmqpValue value = getChild(7);

        return (orSymbol(value, ""));
    }

    public void unescapeJson(String json) {
        AmqpValue value = StringUtil.isNullOrEmpty(json) ? null : ofString(json);
        
        setChild(value, 0);
    }

    public void setTitle(String title) {
        AmqpValue value = StringUtil.isNullOrEmpty(title) ? null : ofSymbol(title);

        setChild(value, 6);
    }

    public void setComment(String comment) {
        AmqpValue value = StringUtil.isNullOrEmpty(comment) ? null : ofSymbol(comment);
        
        setChild(value, 7);
    }

}
