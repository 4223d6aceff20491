package SelveVik;

/**
 * Signature subpacket 24, the preferred key server (a string).
 */
class PreferredKeyServerSubpacket extends AttributeValue {

    public PreferredKeyServerSubpacket() {
        setTypedValueFlag(24, 1, false);
        indent = 3;
    }
}
