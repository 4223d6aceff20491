package SelveVik;

/**
 * Holds a pair of references.
 */
class RefPair {

    /**
     * Both references start as null.
     */
    public CertInfo mainRef = null;

    public CertBuilder auxRef = null;

}
// EOF
