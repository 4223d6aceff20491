package SelveVik;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata read from the column descriptors alone, for cursors that have no connection
 * behind them. Columns are numbered from 1.
 */
public class ResultSetMetadataImpl implements ResultSetMetaData {

    private final ColumnDescriptor[] columns;

    public ResultSetMetadataImpl(ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    private ColumnDescriptor column(int column) throws SQLException {
        if (columns == null || column < 1 || column > columns.length) {
            throw SqlExceptionUtils.fromMessage(JdbcMessages.format("Invalid column index: {0}.", column));
        }
        return columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns == null ? 0 : columns.length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return column(column).isAutoIncrement();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return column(column).isCaseSensitive();
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return column(column).isSearchable();
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return column(column).getScale();
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return column(column).isSigned();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).getSize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return column(column).getDisplayName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).getColumnName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return column(column).getSchema();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).getSize();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return Math.max(0, column(column).getColumnSize());
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return column(column).getTable();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return column(column).getCatalog();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).getDataType();
    }

    /**
     * The source's own type name when the descriptor carries one, else the JDBC name of the type.
     */
    @Override
    public String getColumnTypeName(int column) throws SQLException {
        ColumnDescriptor col = column(column);
        String name = col.getSystemDataType();
        if (!StringUtil.isEmpty(name)) {
            return name;
        }
        try {
            return JDBCType.valueOf(col.getDataType()).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return column(column).isReadonly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return !column(column).isReadonly();
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return SchemaTypeUtils.javaClassName(getColumnType(column));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SqlExceptionUtils.fromMessage(JdbcMessages.format("Cannot unwrap to {0}.", iface.getName()));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
