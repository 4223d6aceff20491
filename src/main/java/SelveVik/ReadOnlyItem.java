/*
 * Gives an attribute item on which the basic operations are unsupported: getValue, setAttr, add
 * and remove throw FunctionException naming itemName. The other methods are built on getValue and
 * setAttr, so overriding those two makes them work. Most of the other methods catch those errors
 * and give back null, an empty result or false.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Vector;

/**
 * An item whose attribute operations are not supported: reads and writes
 * either fail with an error or are ignored.
 */
class ReadOnlyItem extends Attribute {

    /**
     * Used in every error message to name the item.
     */
    public String itemName = "_dyntemp";

    public ReadOnlyItem() {
    }

    @Override
    public String getValueAt(String attName, boolean modifiable, int index)
            throws CodedException2 {
        // Only index 1 is accepted, so indexing is 1-based with exactly one value; any other
        // index, including 0, raises a separate error.
        if (index == 1) {
            return getValue(attName, modifiable);
        } else {
            throw new FunctionException(
                    "rsb:item",
                    "Invalid index, there is only a single value for the attribute "
                            + attName + " in item " + this.itemName);
        }
    }

    @Override
    public int getCount(String attr, boolean modifiable)
            throws CodedException2 {

        // getValue's error is not caught here, so with this class's getValue the call throws
        // instead of returning 0.
        return (getValue(attr, modifiable) == null ? 0 : 1);
    }

    @Override
    public String getValue(String attr, boolean modifiable)
            throws CodedException2 {
        throw new FunctionException("rsb:item",
                "getAttr operation is not supported by " + this.itemName);
    }

    @Override
    public Vector getValues(String attr, boolean modifiable) {
        Vector attrValue = new Vector();
        String value = null;
        try {
            // Errors are swallowed, so an unsupported read and a missing value both give null
            // rather than an empty Vector.
            value = getValue(attr, modifiable);
        } catch (Exception ex) {
            // do nothing
        }
        if (value != null) {
            attrValue.add(value);
        } else {
            attrValue = null;
        }
        return attrValue;

    }

    @Override
    public void setValues(String attr, Vector values) {

        // Only the first element is written, and null or empty input writes nothing.
        if ((values != null) && (values.size() > 0)) {
            try {
                setAttr(attr, (String) values.elementAt(0));
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    @Override
    public void setValue(String attr, String value) {
        try {
            setAttr(attr, value);
        } catch (Exception ex) {
            // do nothing
        }
    }
    
    @Override
    public Vector getNames(String attr, boolean modifiable) {
        return new Vector();

    }
    
    public void insertAttr(String attr, String value) {

    }

    public void removeAttr(String attr, String value) {

    }

    public boolean trySetAttr(String attr, String value) {

        // Returns true only when setAttr returns normally.
        try {
            setAttr(attr, value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The setter subclasses override; setValue passes to it and ignores its error. */
    public void setAttr(String attr, String value)
            throws CodedException2 {
        throw new FunctionException("rsb:item",
                "setAttr operation is not supported by " + this.itemName);
    }

    @Override
    public void add(String attr, String value)
            throws CodedException2 {
        throw new FunctionException("rsb:item",
                "AppendAttr operation is not supported by " + this.itemName);
    }
    
    @Override
    public String resolvePrefix(String url){
        return null;
       
    }

    @Override
    public void remove(String attr) throws CodedException2 {
        throw new FunctionException("rsb:item",
                "ClearAttr operation is not supported by " + this.itemName);
    }

    @Override
    public HashMap getMap() {
        // A new empty map on each call, so changes to it are not kept.
        return new HashMap();
    }
}
