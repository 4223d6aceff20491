package SelveVik;

/**
 * Where the columns of a table are read from.
 */
public enum ColumnSource {
    /** The table's own schema script. */
    FROM_SCRIPTINFO,
    /** The sys_tablecolumns script. */
    FROM_COLUMNS,
    /** The sys_data script or the table's data. */
    FROM_DATA
}
