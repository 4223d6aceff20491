package SelveVik;

/**
 * Holds a pair of references.
 */
class RefPair {

    /**
     * Both references start as null.
     */
    public EncodedKey mainRef = null;

    public KeyMaterial auxRef = null;

}
// EOF
