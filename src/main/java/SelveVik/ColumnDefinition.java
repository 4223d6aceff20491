package SelveVik;

/**
 * One column of a MySQL result set as a column definition packet carries it: the name that rows
 * are keyed by, the table and original table, the display name sent to the client and the
 * original column name, then the collation id, display length, type code, flags and decimals.
 */
final class ColumnDefinition {

    private final String name;
    private final String table;
    private final String originalTable;
    private final String displayName;
    private final String originalName;
    private final int charsetIndex;
    private final int length;
    private final int type;
    private final int flags;
    private final int decimals;

    public ColumnDefinition(String name, String table, String originalTable, String displayName, String originalName,
                            int charsetIndex, int length, int type, int flags, int decimals) {
        this.name = name;
        this.table = table;
        this.originalTable = originalTable;
        this.displayName = displayName;
        this.originalName = originalName;
        this.charsetIndex = charsetIndex;
        this.length = length;
        this.type = type;
        this.flags = flags;
        this.decimals = decimals;
    }

    public String getName() {
        return this.name;
    }

    public String getTable() {
        return this.table;
    }

    public String getOriginalTable() {
        return this.originalTable;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getOriginalName() {
        return this.originalName;
    }

    public int getCharsetIndex() {
        return this.charsetIndex;
    }

    public int getLength() {
        return this.length;
    }

    public int getType() {
        return this.type;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getDecimals() {
        return this.decimals;
    }
}
