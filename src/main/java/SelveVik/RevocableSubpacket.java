package SelveVik;

/**
 * Signature subpacket 7, the revocable flag (a boolean).
 */
class RevocableSubpacket extends AttributeValue {

    public RevocableSubpacket() {
        setTypedValueFlag(7, 5, false);
        indent = 3;
    }
}
