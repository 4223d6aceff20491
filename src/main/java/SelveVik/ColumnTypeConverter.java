/*
 * Contract for listing columns, naming one, testing a column against an ordinal, and converting a
 * value for it.
 */
package SelveVik;

public interface ColumnTypeConverter
{
    public ColumnDescriptor[] getColumns();
    public String columnName(ColumnDescriptor c);
    public boolean matches(ColumnDescriptor col, int colOrdinal);
    public Object convert(Object value, ColumnDescriptor col, int colOrdinal);
}
