package SelveVik;

/**
 * A connection property catalog: the flat 19-entry-per-property string array of NameList2.
 */
public interface PropertyInfoSource extends NameList2 {
}
