package SelveVik;

/**
 * The SQL type of a value: java.sql.Types code, column size, precision and scale.
 */
public class Location {
    /**
     * The type of logical and comparison results.
     */
    public static final Location DEFAULT = new Location(java.sql.Types.BOOLEAN, 1, 1, 0);

    public final int dataType;
    public final int columnSize;
    public final int precision;
    public final int scale;

    public Location(int type, int columnSize, int precision, int scale) {
        this.dataType = type;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
    }
}
