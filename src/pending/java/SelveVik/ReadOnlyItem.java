package SelveVik;

import java.util.HashMap;
import java.util.Vector;

/**
 * An item whose attribute operations are not supported: reads and writes
 * either fail with an error or are ignored.
 */
class ReadOnlyItem extends Attribute {

    public String itemName = "_dyntemp";

    public ReadOnlyItem() {
    }

    @Override
    public String getAttrAt(String attName, boolean modifiable, int index)
            throws FunctionException {
        if (index == 1) {
            return getAttr(attName, modifiable);
        } else {
            throw new FunctionException(
                    "rsb:item",
                    "Invalid index, there is only a single value for the attribute "
                            + attName + " in item " + this.itemName);
        }
    }

    @Override
    public int getAttrCount(String attr, boolean modifiable)
            throws FunctionException {

        return (getAttr(attr, modifiable) == null ? 0 : 1);
    }

    @Override
    public String getAttr(String attr, boolean modifiable)
            throws FunctionException {
        throw new FunctionException("rsb:item",
                "getAttr operation is not supported by " + this.itemName);
    }

    @Override
    public Vector getAttrValues(String attr, boolean modifiable) {
        Vector attrValue = new Vector();
        String value = null;
        try {
            value = getAttr(attr, modifiable);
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
    public void setAttrValues(String attr, Vector values) {

        if ((values != null) && (values.size() > 0)) {
            try {
                setAttr(attr, (String) values.elementAt(0));
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    @Override
    public void setAttrQuietly(String attr, String value) {
        try {
            setAttr(attr, value);
        } catch (Exception ex) {
            // do nothing
        }
    }
    
    @Override
    public Vector listAttrs(String attr, boolean modifiable) {
        return new Vector();

    }
    
    @Override
    public void insertAttr(String attr, String value) {

    }

    @Override
    public void removeAttr(String attr, String value) {

    }

    @Override
    public boolean trySetAttr(String attr, String value) {

        try {
            setAttr(attr, value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setAttr(String attr, String value)
            throws FunctionException {
        throw new FunctionException("rsb:item",
                "setAttr operation is not supported by " + this.itemName);
    }

    @Override
    public void appendAttr(String attr, String value)
            throws FunctionException {
        throw new FunctionException("rsb:item",
                "AppendAttr operation is not supported by " + this.itemName);
    }
    
    @Override
    public String resolve(String url){
        return null;
       
    }

    @Override
    public void clearAttr(String attr) throws FunctionException {
        throw new FunctionException("rsb:item",
                "ClearAttr operation is not supported by " + this.itemName);
    }

    @Override
    public HashMap getAttrs() {
        return new HashMap();
    }
}
