package SelveVik;

/**
 * One row of the connection-property table (DriverRegistry.lookup), as listed by
 * CacheConnectionBase.listDrivers.
 */
public class DriverInfo {
    public final String name;
    public final String category;
    public final String displayName;
    public final String type;
    public final String defaultValue;
    public final String description;
    /** Comma-separated choices. */
    public final String values;
    public final String propertyName;
    /** "RequiredBasic" marks a property the connection dialog stars. */
    public final String display;
    /** Column 17 of the table, empty in the tables of this tree. */
    public final String reserved;
    public final boolean required;
    public final Integer categoryOrdinal;
    public final Integer ordinal;

    public DriverInfo(String name, String category, String displayName, String type, String defaultValue, String description, String values, String propertyName, String display, String reserved, boolean required, Integer categoryOrdinal, Integer ordinal) {
        this.name = name;
        this.category = category;
        this.displayName = displayName;
        this.type = type;
        this.defaultValue = defaultValue;
        this.description = description;
        this.values = values;
        this.propertyName = propertyName;
        this.display = display;
        this.reserved = reserved;
        this.required = required;
        this.categoryOrdinal = categoryOrdinal;
        this.ordinal = ordinal;
    }
}
