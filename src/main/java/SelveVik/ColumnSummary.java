package SelveVik;

/**
 * One column as the data model panel lists it, every field as display text: name, type, size,
 * key, read-only flag and description.
 */
class ColumnSummary {
    private final String name;
    private final String type;
    private final String size;
    private final String key;
    private final String readOnly;
    private final String description;

    public ColumnSummary(String name, String type, String size, String key, String readOnly, String description) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.key = key;
        this.readOnly = readOnly;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getKey() {
        return key;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public String getDescription() {
        return description;
    }
}
