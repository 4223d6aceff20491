package SelveVik;

/**
 * A connection property catalog: the flat 19-entry-per-property name array of NameList2.
 */
public interface PropertyInfoSource extends NameList2 {
}
