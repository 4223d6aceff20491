/*
 * Wraps a JDBC ResultSetMetaData and forwards each call to it unchanged. Every forwarded call runs
 * inside an InterruptScope opened with try-with-resources, so the scope closes whether the
 * delegate returns or throws SQLException. The two ProxyWrapper methods skip the scope and inspect
 * the wrapped object itself. unwrap and isWrapperFor go to the delegate like the rest.
 */
package SelveVik;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMetaDataProxy implements ProxyWrapper, ResultSetMetaData {

    /**
     * Set once in the constructor and never replaced.
     */
    private final ResultSetMetaData delegate;

    public ResultSetMetaDataProxy(ResultSetMetaData delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T> T getImpl() {
        // Unchecked cast: T is not verified here, so a wrong T surfaces as ClassCastException
        // where the caller assigns the result.
        return (T) delegate;
    }

    @Override
    public boolean isProxyFor(Class<?> iface) {
        // Looks only at the directly wrapped object, unlike isWrapperFor, which lets the delegate
        // answer for anything it wraps in turn.
        return iface.isInstance(delegate);
    }

    @Override
    public int getColumnCount() throws SQLException {
        // The scope is entered before the delegate call and closed on return or exception; each
        // forwarding method below repeats this shape.
        try (var scope = InterruptScope.enter()) {
            return delegate.getColumnCount();
        }
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // Column numbers pass through untouched; JDBC counts columns from 1, and range checks are
        // left to the delegate.
        try (var scope = InterruptScope.enter()) {
            return delegate.isAutoIncrement(column);
        }
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isCaseSensitive(column);
        }
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isSearchable(column);
        }
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isCurrency(column);
        }
    }

    @Override
    public int isNullable(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            // Gives the delegate's JDBC nullability constant, one of columnNoNulls, columnNullable
            // or columnNullableUnknown.
            return delegate.isNullable(column);
        }
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isSigned(column);
        }
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getColumnDisplaySize(column);
        }
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            // Label and name can differ when the query aliases a column; each is read separately
            // from the delegate.
            return delegate.getColumnLabel(column);
        }
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getColumnName(column);
        }
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getSchemaName(column);
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getPrecision(column);
        }
    }

    @Override
    public int getScale(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getScale(column);
        }
    }

    @Override
    public String getTableName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getTableName(column);
        }
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getCatalogName(column);
        }
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            // Returns the java.sql.Types code as the delegate reports it, with no mapping.
            return delegate.getColumnType(column);
        }
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getColumnTypeName(column);
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isReadOnly(column);
        }
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isWritable(column);
        }
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isDefinitelyWritable(column);
        }
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.getColumnClassName(column);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            // Resolved by the delegate, so asking for ResultSetMetaData itself yields the
            // delegate's answer, not this proxy.
            return delegate.unwrap(iface);
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try (var scope = InterruptScope.enter()) {
            return delegate.isWrapperFor(iface);
        }
    }

}
