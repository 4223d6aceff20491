package SelveVik;

/**
 * Converts column values. matches chooses the columns that convert applies to.
 */
public interface ColumnTypeConverter
{
    public ColumnInfo2[] getColumns();
    public String columnName(ColumnInfo2 c);
    public boolean matches(ColumnInfo2 col, int colOrdinal);
    public Object convert(Object value, ColumnInfo2 col, int colOrdinal);
}
