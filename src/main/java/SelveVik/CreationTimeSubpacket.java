package SelveVik;

/**
 * Signature subpacket 2, the signature creation time (a time value).
 */
class CreationTimeSubpacket extends AttributeValue {

    public CreationTimeSubpacket() {
        setTypedValueFlag(2, 2, false);
        indent = 3;
    }
}
