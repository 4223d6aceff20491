/*
 * Wraps a JDBC CallableStatement so that each call on its OUT-parameter and named-parameter API
 * runs inside a CloseableScope and is then passed straight to the wrapped statement. The same
 * delegate goes to the TracingPreparedStatement superclass and into a field typed as
 * CallableStatement. Methods of PreparedStatement and Statement that this class does not override
 * are therefore served by the superclass, while the callable-only methods here reach the delegate
 * without a cast. Every CallableStatement override opens the scope with CloseableScope.enter() in
 * a try-with-resources, makes exactly one delegate call, and closes the scope when that call
 * returns or throws. No argument or result is altered on the way through, and SQLExceptions from
 * the delegate reach the caller as thrown. Callers follow the usual JDBC order: register OUT
 * parameters, execute through the inherited methods, then read values and check wasNull.
 */
package SelveVik;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementProxy
extends TracingPreparedStatement
implements ProxyWrapper, CallableStatement {
    /**
     * Holds the same object that the constructor hands to super, kept under the CallableStatement
     * type so the methods below can call callable-only operations directly. It is final and set
     * once, so getImpl, isProxyFor and every forwarding method see the statement given at
     * construction.
     */
    private final CallableStatement statement;

    /**
     * Accepts any CallableStatement, including another CallableStatementProxy. In that case each
     * call passes through both layers and enters two scopes, the outer one first. This constructor
     * adds no null check of its own.
     */
    public CallableStatementProxy(CallableStatement delegate) {
        super(delegate);
        this.statement = delegate;
    }

    /**
     * Returns the wrapped statement under whatever type the caller asks for. Because of erasure
     * the cast is unchecked and nothing is tested here, so a wrong T surfaces later as a
     * ClassCastException at the caller's assignment, for example when the result is stored in a
     * String variable.
     */
    @Override
    public <T> T getImpl() {
        return (T)this.statement;
    }

    /**
     * Tests the wrapped statement, not this proxy. A type that only the proxy implements, such as
     * ProxyWrapper, answers false unless the statement implements it too.
     */
    @Override
    public boolean isProxyFor(Class<?> type) {
        // For example, isProxyFor(CallableStatement.class) is true for any delegate, while the
        // answer for a driver-specific class depends only on the delegate's concrete type.
        return type.isInstance(this.statement);
    }

    /**
     * Registers an OUT parameter before the statement runs through the inherited execute methods.
     * sqlType is a java.sql.Types code, and parameterIndex counts from 1, as in every JDBC
     * parameter method. The scope is entered before the driver call and closed right after it,
     * including when the driver throws.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // The variable is never read; it exists so that try-with-resources closes the scope when
        // this block exits. The same shape, with a single delegate call inside, repeats in each
        // method below.
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterIndex, sqlType);
        }
    }

    /**
     * scale is the number of digits after the decimal point and is meant for NUMERIC and DECIMAL
     * OUT parameters. It is passed on unchanged, so any range checking happens in the driver.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterIndex, sqlType, scale);
        }
    }

    /**
     * Reports on the OUT parameter read most recently, so it has meaning only after one of the
     * getters below. The primitive getters return 0 or false for SQL NULL, so a getInt that
     * returns 0 followed by a wasNull that returns true is how a NULL is told apart from a real
     * zero.
     */
    @Override
    public boolean wasNull() throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            // The delegate call finishes inside the block, and the scope closes only after the
            // return value has been taken.
            boolean bl = this.statement.wasNull();
            return bl;
        }
    }

    /**
     * Reads an OUT value by its 1-based index after execution. SQL NULL comes back as a null
     * String, so reference-typed getters do not need wasNull, although it still works after them.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            String string = this.statement.getString(parameterIndex);
            return string;
        }
    }

    /**
     * Primitive getter: SQL NULL maps to false, so pair this call with wasNull to tell NULL apart
     * from a stored false.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            boolean bl = this.statement.getBoolean(parameterIndex);
            return bl;
        }
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            byte by = this.statement.getByte(parameterIndex);
            return by;
        }
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            short s = this.statement.getShort(parameterIndex);
            return s;
        }
    }

    /**
     * As with the other numeric primitives, a NULL OUT value yields 0. If the stored value is too
     * large for the Java type, such as 3000000000 in a BIGINT read through getInt, the driver
     * decides whether to convert it or throw; this method does neither.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            int n = this.statement.getInt(parameterIndex);
            return n;
        }
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            long l = this.statement.getLong(parameterIndex);
            return l;
        }
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            float f = this.statement.getFloat(parameterIndex);
            return f;
        }
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            double d = this.statement.getDouble(parameterIndex);
            return d;
        }
    }

    /**
     * In the JDBC API this is the older, deprecated overload. The delegate applies the requested
     * scale, and this proxy neither checks nor rounds the value. The one-argument overload further
     * down keeps whatever scale the driver reports.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            BigDecimal bigDecimal = this.statement.getBigDecimal(parameterIndex, scale);
            return bigDecimal;
        }
    }

    /**
     * Returns the array exactly as the driver returns it. This method makes no copy of its own.
     */
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            byte[] byArray = this.statement.getBytes(parameterIndex);
            return byArray;
        }
    }

    /**
     * Without a Calendar argument, the driver builds the Date using the JVM's default time zone;
     * the overloads that take a Calendar let the caller choose the zone.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Date date = this.statement.getDate(parameterIndex);
            return date;
        }
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Time time = this.statement.getTime(parameterIndex);
            return time;
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Timestamp timestamp = this.statement.getTimestamp(parameterIndex);
            return timestamp;
        }
    }

    /**
     * Returns the driver's default Java mapping for the OUT parameter's SQL type, or null for SQL
     * NULL.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Object object = this.statement.getObject(parameterIndex);
            return object;
        }
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            BigDecimal bigDecimal = this.statement.getBigDecimal(parameterIndex);
            return bigDecimal;
        }
    }

    /**
     * The map supplies custom mappings from SQL user-defined type names to Java classes for this
     * one call, instead of the connection's type map.
     */
    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Object object = this.statement.getObject(parameterIndex, map);
            return object;
        }
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Ref ref = this.statement.getRef(parameterIndex);
            return ref;
        }
    }

    /**
     * The returned Blob is used after this method's scope has already closed, so reads from it run
     * outside any CloseableScope entered here. The same holds for the Ref, Clob and Array getters
     * beside it.
     */
    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Blob blob = this.statement.getBlob(parameterIndex);
            return blob;
        }
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Clob clob = this.statement.getClob(parameterIndex);
            return clob;
        }
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Array array = this.statement.getArray(parameterIndex);
            return array;
        }
    }

    /**
     * The Calendar supplies the time zone the driver uses to build the value when the database
     * stores none. It is passed through as given, and the same applies to the Time and Timestamp
     * overloads below.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar calendar) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Date date = this.statement.getDate(parameterIndex, calendar);
            return date;
        }
    }

    @Override
    public Time getTime(int parameterIndex, Calendar calendar) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Time time = this.statement.getTime(parameterIndex, calendar);
            return time;
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar calendar) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Timestamp timestamp = this.statement.getTimestamp(parameterIndex, calendar);
            return timestamp;
        }
    }

    /**
     * typeName is the fully qualified SQL name of a user-defined or REF type and is used together
     * with codes such as Types.STRUCT or Types.REF.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterIndex, sqlType, typeName);
        }
    }

    /**
     * The named overloads identify a parameter by its declared name in the stored procedure rather
     * than by position. Apart from that they forward in exactly the same way as the index-based
     * ones.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterName, sqlType);
        }
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterName, sqlType, scale);
        }
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.registerOutParameter(parameterName, sqlType, typeName);
        }
    }

    /**
     * If the driver does not support this value type, its exception, for example
     * SQLFeatureNotSupportedException, reaches the caller unchanged after the scope closes.
     */
    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            URL uRL = this.statement.getURL(parameterIndex);
            return uRL;
        }
    }

    /**
     * The setters from here on set IN parameters by name only. Positional setters are not declared
     * in this class, so they come from the superclass.
     */
    @Override
    public void setURL(String parameterName, URL value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setURL(parameterName, value);
        }
    }

    /**
     * sqlType should be the parameter's SQL type code; for example, setNull(name, Types.INTEGER)
     * sends a NULL, which the primitive setters such as setInt cannot express.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNull(parameterName, sqlType);
        }
    }

    @Override
    public void setBoolean(String parameterName, boolean value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBoolean(parameterName, value);
        }
    }

    @Override
    public void setByte(String parameterName, byte value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setByte(parameterName, value);
        }
    }

    @Override
    public void setShort(String parameterName, short value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setShort(parameterName, value);
        }
    }

    @Override
    public void setInt(String parameterName, int value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setInt(parameterName, value);
        }
    }

    @Override
    public void setLong(String parameterName, long value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setLong(parameterName, value);
        }
    }

    @Override
    public void setFloat(String parameterName, float value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setFloat(parameterName, value);
        }
    }

    @Override
    public void setDouble(String parameterName, double value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setDouble(parameterName, value);
        }
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBigDecimal(parameterName, value);
        }
    }

    @Override
    public void setString(String parameterName, String value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setString(parameterName, value);
        }
    }

    @Override
    public void setBytes(String parameterName, byte[] value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBytes(parameterName, value);
        }
    }

    @Override
    public void setDate(String parameterName, Date value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setDate(parameterName, value);
        }
    }

    @Override
    public void setTime(String parameterName, Time value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setTime(parameterName, value);
        }
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setTimestamp(parameterName, value);
        }
    }

    /**
     * The stream is handed to the driver without being read here, so the caller must not consume
     * or close it first. The int-length overloads here and the long-length ones further down
     * differ only in how large a length they can express.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream value, int length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setAsciiStream(parameterName, value, length);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream value, int length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBinaryStream(parameterName, value, length);
        }
    }

    /**
     * targetSqlType names the SQL type the driver converts value to, and scale applies to DECIMAL
     * and NUMERIC targets, for example 1.5 sent as Types.DECIMAL with scale 2. The conversion
     * itself is done by the delegate.
     */
    @Override
    public void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setObject(parameterName, value, targetSqlType, scale);
        }
    }

    @Override
    public void setObject(String parameterName, Object value, int targetSqlType) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setObject(parameterName, value, targetSqlType);
        }
    }

    @Override
    public void setObject(String parameterName, Object value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setObject(parameterName, value);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader value, int length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setCharacterStream(parameterName, value, length);
        }
    }

    /**
     * As with the Calendar getters, the Calendar only tells the driver which time zone to apply
     * when writing the value; this proxy does not adjust the value.
     */
    @Override
    public void setDate(String parameterName, Date value, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setDate(parameterName, value, cal);
        }
    }

    @Override
    public void setTime(String parameterName, Time value, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setTime(parameterName, value, cal);
        }
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp value, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setTimestamp(parameterName, value, cal);
        }
    }

    /**
     * typeName is meant for user-defined and REF parameters, where a type code alone does not
     * identify the SQL type.
     */
    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNull(parameterName, sqlType, typeName);
        }
    }

    /**
     * Each getter from here down to getURL(String) mirrors its positional twin above but looks the
     * OUT parameter up by name. NULL handling and the need for wasNull after primitive reads are
     * the same.
     */
    @Override
    public String getString(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            String string = this.statement.getString(parameterName);
            return string;
        }
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            boolean bl = this.statement.getBoolean(parameterName);
            return bl;
        }
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            byte by = this.statement.getByte(parameterName);
            return by;
        }
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            short s = this.statement.getShort(parameterName);
            return s;
        }
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            int n = this.statement.getInt(parameterName);
            return n;
        }
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            long l = this.statement.getLong(parameterName);
            return l;
        }
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            float f = this.statement.getFloat(parameterName);
            return f;
        }
    }

    /**
     * Like getDouble(int), this returns 0.0 for SQL NULL; check wasNull to tell NULL apart from a
     * real zero.
     */
    @Override
    public double getDouble(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            double d = this.statement.getDouble(parameterName);
            return d;
        }
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            byte[] byArray = this.statement.getBytes(parameterName);
            return byArray;
        }
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Date date = this.statement.getDate(parameterName);
            return date;
        }
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Time time = this.statement.getTime(parameterName);
            return time;
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Timestamp timestamp = this.statement.getTimestamp(parameterName);
            return timestamp;
        }
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Object object = this.statement.getObject(parameterName);
            return object;
        }
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            BigDecimal bigDecimal = this.statement.getBigDecimal(parameterName);
            return bigDecimal;
        }
    }

    /**
     * The map replaces the connection's type map for this lookup only, exactly as in the
     * index-based overload.
     */
    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Object object = this.statement.getObject(parameterName, map);
            return object;
        }
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Ref ref = this.statement.getRef(parameterName);
            return ref;
        }
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Blob blob = this.statement.getBlob(parameterName);
            return blob;
        }
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Clob clob = this.statement.getClob(parameterName);
            return clob;
        }
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Array array = this.statement.getArray(parameterName);
            return array;
        }
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Date date = this.statement.getDate(parameterName, cal);
            return date;
        }
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Time time = this.statement.getTime(parameterName, cal);
            return time;
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Timestamp timestamp = this.statement.getTimestamp(parameterName, cal);
            return timestamp;
        }
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            URL uRL = this.statement.getURL(parameterName);
            return uRL;
        }
    }

    /**
     * The RowId is driver-specific and is returned as the driver made it, with no conversion here.
     */
    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            RowId rowId = this.statement.getRowId(parameterIndex);
            return rowId;
        }
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            RowId rowId = this.statement.getRowId(parameterName);
            return rowId;
        }
    }

    @Override
    public void setRowId(String parameterName, RowId value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setRowId(parameterName, value);
        }
    }

    /**
     * The national-character variants, namely setNString, the NCharacterStream setters and the
     * NClob setters, send their data as NCHAR, NVARCHAR or NCLOB values rather than as the plain
     * character types.
     */
    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNString(parameterName, value);
        }
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNCharacterStream(parameterName, value, length);
        }
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNClob(parameterName, value);
        }
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setClob(parameterName, reader, length);
        }
    }

    /**
     * length is the number of bytes the driver should take from inputStream. If it does not match
     * the data, the driver reports the mismatch, not this proxy.
     */
    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBlob(parameterName, inputStream, length);
        }
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNClob(parameterName, reader, length);
        }
    }

    /**
     * i is the 1-based parameter index, as in the other positional getters.
     */
    @Override
    public NClob getNClob(int i) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            NClob nClob = this.statement.getNClob(i);
            return nClob;
        }
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            NClob nClob = this.statement.getNClob(parameterName);
            return nClob;
        }
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setSQLXML(parameterName, value);
        }
    }

    /**
     * The SQLXML object is still tied to the delegate, and reading from it happens after this
     * method's scope has closed.
     */
    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            SQLXML sQLXML = this.statement.getSQLXML(parameterIndex);
            return sQLXML;
        }
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            SQLXML sQLXML = this.statement.getSQLXML(parameterName);
            return sQLXML;
        }
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            String string = this.statement.getNString(parameterIndex);
            return string;
        }
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            String string = this.statement.getNString(parameterName);
            return string;
        }
    }

    /**
     * The returned Reader is consumed after this method's scope has closed, so reads through it
     * are not bracketed by a scope here. The same holds for the plain getCharacterStream overloads
     * below.
     */
    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Reader reader = this.statement.getNCharacterStream(parameterIndex);
            return reader;
        }
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Reader reader = this.statement.getNCharacterStream(parameterName);
            return reader;
        }
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Reader reader = this.statement.getCharacterStream(parameterIndex);
            return reader;
        }
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            Reader reader = this.statement.getCharacterStream(parameterName);
            return reader;
        }
    }

    @Override
    public void setBlob(String parameterName, Blob value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBlob(parameterName, value);
        }
    }

    @Override
    public void setClob(String parameterName, Clob value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setClob(parameterName, value);
        }
    }

    /**
     * These long-length overloads accept sizes beyond Integer.MAX_VALUE, such as 3000000000 bytes,
     * which the int-length overloads above cannot express.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream value, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setAsciiStream(parameterName, value, length);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream value, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBinaryStream(parameterName, value, length);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setCharacterStream(parameterName, value, length);
        }
    }

    /**
     * The no-length overloads leave it to the driver to read until the end of the stream, which
     * can mean the driver buffers the data before sending it.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setAsciiStream(parameterName, value);
        }
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBinaryStream(parameterName, value);
        }
    }

    @Override
    public void setCharacterStream(String parameterName, Reader value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setCharacterStream(parameterName, value);
        }
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNCharacterStream(parameterName, value);
        }
    }

    @Override
    public void setClob(String parameterName, Reader value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setClob(parameterName, value);
        }
    }

    @Override
    public void setBlob(String parameterName, InputStream value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setBlob(parameterName, value);
        }
    }

    @Override
    public void setNClob(String parameterName, Reader value) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            this.statement.setNClob(parameterName, value);
        }
    }

    /**
     * Converts the OUT value to the requested class. For example, getObject(1, Long.class) returns
     * a Long, or null for SQL NULL, which avoids the 0-then-wasNull check that getLong needs.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            T t = this.statement.getObject(parameterIndex, type);
            return t;
        }
    }

    /**
     * Name-based form of the typed getObject above, with the same null and conversion behaviour
     * and one scope around the single delegate call.
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        try (CloseableScope closeableScope = CloseableScope.enter();){
            T t = this.statement.getObject(parameterName, type);
            return t;
        }
    }
}
