package SelveVik;

/**
 * Supplies a flat table of 19 fields per connection property.
 */
public interface NameList2 {
    public String[] getPropertyTable();
}
