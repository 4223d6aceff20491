package SelveVik;

/**
 * Supplies a list of names.
 */
public interface NameList2 {
    public String[] getNames();
}
