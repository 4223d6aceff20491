package SelveVik;

/**
 * Holds an index with a name and a value.
 */
class FieldSpec {
    /**
     * Defaults are index 0 and both strings null.
     */
    public int index = 0;
    public String name = null;
    public String value = null;
}
