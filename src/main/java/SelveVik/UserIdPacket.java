/*
 * Attribute value built with typed value (13, 1), describing itself by its string value.
 */
package SelveVik;

class UserIdPacket extends AttributeValue {
    public UserIdPacket() {
        setTypedValue(13, 1);
    }

    public String getDescription() {
        return getString();
    }
}
