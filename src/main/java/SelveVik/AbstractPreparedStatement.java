/*
 * Implements the prepared-statement part of a JDBC driver on top of AbstractStatement. The
 * constructor parses the SQL into the inherited statement, reads two session settings and gives
 * the parameter list one null slot per labelled filter. Every supported setter ends in
 * setParameterWithLength, which converts the value, tags date values by SQL type, wraps the value
 * in an SqlParameter and stores it at index minus one in the statement's parameter list. The
 * execute methods turn every failure into an SQLException. The batch methods queue the current
 * parameters and notify the batch executor around each batch, and several stream, LOB and pooling
 * methods only throw.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class AbstractPreparedStatement extends AbstractStatement {

    /**
     * Read once at construction from the SourceDatetimeStringFormat setting, with null passed as
     * the default when it is unset.
     */
    private String datetimeFormat;
    /**
     * Built lazily by getParameterMetaData on its first call and then returned on every later
     * call; nothing in this class resets it.
     */
    private ParameterMetaData parameterMetaData=null;
    /**
     * When false, setParameterWithLength converts LocalDateTime values through
     * DatabaseValueConverter; arrayToString passes the same flag to each element's conversion.
     */
    private boolean supportsLocalDateTime;

    public AbstractPreparedStatement(
            final String sql,
            final AbstractConnection connection,
            final int resultSetType,
            final int resultSetConcurrency,
            final int resultSetHoldability,
            final int extendedStorageMask) throws SQLException {
        super(connection,
                resultSetType,
                resultSetConcurrency,
                resultSetHoldability,
                extendedStorageMask);
        // The superclass constructor must run first because it supplies the session that the next
        // two lines read; the parsed statement must exist before buildGeneratedKeysCursor, which
        // initialises it and sizes its parameter list.
        statement=prepareStatement(sql);
        datetimeFormat=session.getString(DriverProperty.SourceDatetimeStringFormat,null);
        supportsLocalDateTime=session.getBoolean(DriverProperty.SupportLocalDateTime, false);
        buildGeneratedKeysCursor();
    }

    /**
     * The finally block replaces the parameter list even when queueing fails, so a failed addBatch
     * never leaves old values bound. The new list gets one null per filter of the query body,
     * labelled or not, so that later setters address existing slots.
     */
    public void addBatch() throws SQLException {
        try {
            super.queueBatchParameters();
        } finally {
            statement.setParams(new SqlParameterList());
            if (statement.getQuery()!=null
                    && statement.getQuery().getBody()!=null) {
                final int n=statement.getQuery().getBody().getFilters().size();
                final SqlParameterList pl=statement.getParams();
                pl.ensureCapacity(n);
                for (int i=0;i<n;i++) {
                    pl.add(null);
                }
            }
        }
    }

    /**
     * Always throws, because a prepared statement only batches its own SQL with different
     * parameters.
     */
    @Override
    public void addBatch(final String sql) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("The method addBatch(String sql) is not supported in PreparedStatement or CallableStatement."));
    }

    @Override
    public void clearParameters() throws SQLException {
        super.clearParameters();
    }

    /**
     * A CodedException2 is converted by toSqlException, while any other exception becomes a new
     * SQLException carrying only its message; executeQuery and executeUpdate use the same two-step
     * mapping.
     */
    public boolean execute() throws SQLException {
        try {
            return executeStatement();
        } catch (CodedException2 e) {
            throw SqlExceptions.toSqlException(e);
        } catch (Exception e) {
            throw SqlExceptions.fromMessage(CodedException.messageOf(e));
        }
    }

    public ResultSet executeQuery() throws SQLException {
        try {
            return executeQueryResult();
        } catch (CodedException2 e) {
            throw SqlExceptions.toSqlException(e);
        } catch (Exception e) {
            throw SqlExceptions.fromMessage(CodedException.messageOf(e));
        }
    }

    public int executeUpdate() throws SQLException {
        try {
            // The check runs before anything is executed, so a disallowed update fails without
            // touching the database.
            checkUpdateAllowed();
            return this.executeUpdateCount(2);
        } catch (CodedException2 e) {
            throw SqlExceptions.toSqlException(e);
        } catch (Exception e) {
            throw SqlExceptions.fromMessage(CodedException.messageOf(e));
        }
    }

    /**
     * Tries three sources in turn: the metadata of a result set that is already open, then an
     * empty result set built from the statement's column descriptions, and finally, for a SELECT
     * only, a run of a copy of the query that can match no row. Any other statement kind yields
     * null.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        ResultSet rs=getResultSet();
        if (rs!=null) {
            return rs.getMetaData();
        }
        if (statement != null
                && statement.getSession() != null) {
            final ColumnAndParameterSet cps=statement.getColumnParams();
            if (cps!=null) {
                try {
                    // An empty row vector gives a result set with the described columns and no
                    // rows, so building it needs no query run.
                    rs=wrapResultSet(new ResultSetBuilder(session, null)
                            .fetchRows(cps.getColumns(), new Vector<Vector>())
                            .getResultSet());
                } catch (Exception ex) {
                    throw SqlExceptions.toSqlException(ex);
                }
                // If wrapping produced no result set, control falls through to the SELECT-based
                // path below.
                if (rs!=null) {
                    return rs.getMetaData();
                }
            }
        }
        BaseStatement pp=null;
        final SqlStatement query=statement.getQuery();
        if (query.asSelect()!=null) {
            // The condition is added to a clone, not to the statement's own query.
            final SqlStatement prepare=(SqlStatement)query.clone();
            final ComparisonCondition nullCondition=new ComparisonCondition(
                    new NamedValueRef(
                            new TypedValue(ValueType.NUMBER, "1")),
                    CompareOp.EQUAL,
                    new NamedValueRef(
                            new TypedValue(ValueType.NUMBER, "0")));
            // An always-false condition, so only the columns are described.
            prepare.asSelect().addCondition(nullCondition);
            try {
                pp=new StatementBuilder().resolveRef(session, prepare);
                pp.setFlags(2);
                rs=wrapResultSet(pp.execute((SqlParameterList)null));
                return rs.getMetaData();
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            } finally {
                // Both the statement and the result set are closed whatever the outcome, and a
                // failure while closing is ignored so that it cannot hide the result or the
                // original exception.
                if (pp!=null) {
                    try {
                        pp.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                if (rs!=null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        } else {
            // Non-SELECT statements have no result columns to describe.
            return null;
        }
    }

    /**
     * Walks the query body with a QueryResolver and collects two parallel lists, in which
     * parameter i of v belongs to column i of aliases. Simple column references reported to the
     * visitor are added with their column descriptor, and each condition that has a literal on one
     * side adds the column on the other side. With no query or body both lists stay empty, which
     * still gives a cached metadata object.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        if (parameterMetaData==null) {
            final ColumnList aliases=new ColumnList();
            final ArrayList<SqlParameter> v=new ArrayList<SqlParameter>();
            if (statement.getQuery()!=null
                    && statement.getQuery().getBody()!=null) {
                final QueryResolver r1=new QueryResolver(session, statement.getQuery().getBody());
                final ColumnResolutionListener v1=new ColumnResolutionListener() {
                    @Override
                    public void generate(
                            final MetadataReader dr,
                            final TableSource table,
                            final NamedTypeBase ref,
                            final ColumnDescriptor column) {
                        if (ref.isSimple()) {
                            aliases.add(column);
                            v.add(new SqlParameter(ref.getLocalName(),null));
                        }
                    }
                    @Override
                    public void generateWithFlags(
                            MetadataReader pr,
                            TableSource tbl,
                            NamedTypeBase field,
                            CodedException2 err,
                            boolean[] os) {
                        os[0]=false;
                    }
                };
                r1.setVisitor(v1);
                r1.setListener((dr, condition) -> {
                    // The literal is looked for on the right side first, so a condition with
                    // literals on both sides adds only its left column; a condition with no
                    // literal adds nothing.
                    if (SqlTypes.findFirstLiteral(condition.getRight())!=null) {
                        aliases.add(dr.readOne((NamedColumn)condition.getLeft()));
                        v.add(new SqlParameter(
                                ((NamedColumn)condition.getLeft()).getLocalName(),null));
                    } else if (SqlTypes.findFirstLiteral(condition.getLeft())!=null) {
                        aliases.add(dr.readOne((NamedColumn)condition.getRight()));
                        v.add(new SqlParameter(
                                ((NamedColumn)condition.getRight()).getLocalName(),null));
                    }
                });
                try {
                    // Resolution drives both callbacks, so the two lists are filled only during
                    // this call; a failure, including a failed NamedColumn cast in the listener,
                    // surfaces as an SQLException.
                    r1.resolveColumns();
                } catch (Exception ex) {
                    throw SqlExceptions.toSqlException(ex);
                }
            }
            parameterMetaData=connection.getFactory().createPreparedParameterMetaData(
                    v, aliases);
        }
        return parameterMetaData;
    }

    /**
     * The statement reports the open state of its connection's session rather than a state of its
     * own, and counts as closed when there is no connection or no session.
     */
    @Override
    public boolean isClosed() throws SQLException {
        final DatabaseMetaDataImpl session
            =connection==null
                ? null
                : connection.session;
        if (session!=null) {
            return !session.isOpen();
        } else {
            return true;
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Uses isInstance, which agrees with unwrap's isAssignableFrom test, so unwrap succeeds
        // exactly when this returns true.
        return iface.isInstance(this);
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        setParameter(parameterIndex, x, Types.ARRAY);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("ASCII stream parameters are not currently supported"));
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        setParameter(parameterIndex, x, Types.DECIMAL);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        // A length of -1 means no length was given; it reaches the SqlParameter unchanged.
        setBinaryStream(parameterIndex, x, -1);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        // The (int) cast keeps only the low 32 bits, so a length of 4294967301 (2^32 + 5) arrives
        // as 5.
        setBinaryStream(parameterIndex, x, (int)length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        // Stream values keep the type passed here; mapSqlType is applied only to non-stream
        // values, so this stays LONGVARBINARY.
        setParameterWithLength(parameterIndex, x, Types.LONGVARBINARY, length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        setParameterWithLength(parameterIndex, inputStream, Types.BLOB, (int)length);
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setParameter(parameterIndex, x, Types.BLOB);
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        // Goes through setParameter, so the stream is stored with a length of -1.
        setParameter(parameterIndex, x, Types.BLOB);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setParameter(parameterIndex, x, Types.BOOLEAN);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setParameter(parameterIndex, x, Types.TINYINT);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // setParameterWithLength turns the array into a ByteArrayInputStream, so bytes are bound
        // as a stream parameter, not as a plain value.
        setParameter(parameterIndex, x, Types.VARBINARY);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setCharacterStream(int parameterIndex, Reader x, int length)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Character stream parameters are not currently supported"));
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Clob type parameters are not currently supported"));
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException {
        // With a null calendar or a null date, truncation is skipped and the value is passed on as
        // given.
        if (cal!=null && x!=null) {
            x=DateTime.truncateToDate(x, cal);
        }
        setDate(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        // The DateTime wrapper is tagged 1 later because the type is DATE; null is stored as a
        // null value of type DATE.
        setParameter(parameterIndex, x==null ? x : new DateTime(x), Types.DATE);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, x, Types.DOUBLE);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, x, Types.FLOAT);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, x, Types.INTEGER);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, x, Types.BIGINT);
    }

    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setNClob(final int parameterIndex, final NClob value)throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setNString(int parameterIndex, String value)
            throws SQLException {
        // National strings get no separate handling and are bound as VARCHAR.
        setString(parameterIndex, value);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // The type name is ignored; only the JDBC type code is kept.
        setNull(parameterIndex, sqlType);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The given type code still passes through mapSqlType, so setNull(i, Types.CHAR) stores
        // VARCHAR.
        setParameter(parameterIndex, null, sqlType);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
            throws SQLException {
        // The target type and the scale or length are ignored; the type is derived again from the
        // value's runtime class.
        this.setObject(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        // A null value gets type 0, which is Types.NULL; otherwise the type comes from the value's
        // class.
        setParameter(parameterIndex, x,
                x==null ? 0 : SqlTypes.toJdbcType(ConnectionStringParser.typeOf(x.getClass())));
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        setObject(parameterIndex, x);
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Ref type parameters are not currently supported."));
    }

    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        setParameter(parameterIndex, x, Types.ROWID);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, x, Types.SMALLINT);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Feature is not supported."));
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x, Types.VARCHAR);
    }

    /**
     * With useRsbTime set, the hour, minute and second come from the deprecated Time getters and
     * the milliseconds from the epoch value. Otherwise the fields are read through a
     * GregorianCalendar in the default zone and placed on day 1 of month 1 of year 1, so only the
     * time of day is kept. A null time is stored as a null of type TIME.
     */
    public void setTime(int parameterIndex, Time x) throws SQLException {
        if (x!=null) {
            if (useRsbTime) {
                // Example: a time 1 ms before the epoch has getTime() -1, whose remainder is -1;
                // the line below turns it into 999.
                int millisCorrect=(int)(x.getTime()%1000);
                if (millisCorrect<0) {
                    // Wrap a negative remainder into the range 0..999.
                    millisCorrect=1000+millisCorrect;
                }
                setParameter(parameterIndex,
                        TimeValue.fromHmsMillis(x.getHours(),
                                x.getMinutes(),
                                x.getSeconds(),
                                millisCorrect),
                        Types.TIME);
            } else {
                final GregorianCalendar cal=new GregorianCalendar();
                cal.setTime(x);
                setParameter(parameterIndex,
                        new DateTime(1, 1, 1,
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                cal.get(Calendar.SECOND),
                                cal.get(Calendar.MILLISECOND)),
                        Types.TIME);
            }
        } else {
            setParameter(parameterIndex, null, Types.TIME);
        }
    }

    /**
     * The time of day of x is read in the calendar's zone and passed on as a new Time; the caller's
     * object is not changed. A null x or cal is passed to setTime(int, Time) as is.
     */
    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException {
        if (x!=null && cal!=null) {
            x=new Time(DateTime.normalizeTimestamp(new Timestamp(x.getTime()), cal).getTime());
        }
        setTime(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, final Calendar cal)
            throws SQLException {
        // A null timestamp or calendar skips normalisation, and the value is bound as given.
        if (x!=null && cal!=null) {
            x=DateTime.normalizeTimestamp(x, cal);
        }
        setTimestamp(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        // The DateTime wrapper is tagged 0 later because the type is TIMESTAMP.
        setParameter(parameterIndex, x==null ? x : new DateTime(x), Types.TIMESTAMP);
    }

    @SuppressWarnings("deprecation")
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw SqlExceptions.fromMessage(
                JdbcMessages.localize("Unicode stream parameters are not currently supported"));
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        // The URL object itself is stored, only typed as VARCHAR.
        setParameter(parameterIndex, x, Types.VARCHAR);
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass())) {
            return iface.cast(this);
        } else {
            throw new SQLException("Cannot unwrap to "+iface.getName());
        }
    }

    /**
     * Despite its name, it initialises the parsed statement and then adds one null parameter slot
     * for each filter that has a label; unlabelled filters get no slot. A null statement raises an
     * "Invalid query" error with empty query text. Every failure, including that one, is rewrapped
     * by the outer catch through toSqlException.
     */
    protected void buildGeneratedKeysCursor()
        throws SQLException {
        try {
            if (statement==null) {
                throw JdbcMessages.createException(
                        "ExecutionException",
                        "Invalid query [{0}].",
                        new Object[]{""});
            }
            try {
                statement.init();
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
            if (statement.getQuery().getBody()!=null) {
                final CloneableList<NamedValueRef> cvf=statement.getQuery().getBody().getFilters();
                final SqlParameterList pl=statement.getParams();
                pl.ensureCapacity(cvf.size());
                for (NamedValueRef nvf : cvf) {
                    if (!nvf.hasLabel()) {
                        continue;
                    }
                    pl.add(null);
                }
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

    @Override
    protected void beginBatch()
            throws SQLException {
        // The executor is handed the query before the superclass starts the batch, and is told
        // through setActive whether batchRows exists.
        if (batchExecutor instanceof Listener) {
            try {
                ((Listener)batchExecutor).handle(statement.getQuery());
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
        }
        if (batchExecutor instanceof ResultProvider) {
            try {
                ((ResultProvider)batchExecutor).setActive(batchRows!=null);
            } catch (Exception ex) {
                throw SqlExceptions.toSqlException(ex);
            }
        }
        super.beginBatch();
    }

    @Override
    protected void finishBatch()
            throws SQLException {
        // The finally block resets the batch queue even when the executor's finish fails;
        // super.finishBatch then runs only when finish succeeded.
        try {
            if (batchExecutor instanceof Listener) {
                ((Listener)batchExecutor).finish();
            }
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        } finally {
            batchQueue.reset();
        }
        super.finishBatch();
    }

    protected void setParameter(
            final int parameterIndex, final Object x, final int sqlType)
            throws SQLException {
        // Passes -1 as the length, the same value setBinaryStream uses when no length is given.
        setParameterWithLength(parameterIndex, x, sqlType, -1);
    }

    /**
     * First normalises the value: java.util.Date and its subclasses become DateTime, byte[]
     * becomes a stream, LocalDateTime is converted only when unsupported, and Array becomes
     * VARCHAR text when ArrayValueFormat is set. It then tags DateTime values by type and builds
     * the SqlParameter, named by the index as a string. Finally it pads the list with nulls up to
     * the index and stores the parameter in its 1-based slot.
     */
    @SuppressWarnings("deprecation")
    protected void setParameterWithLength(
            final int parameterIndex, Object x, int sqlType, final int length)
            throws SQLException {
        if (x instanceof java.util.Date) {
            x=new DateTime((java.util.Date)x);
        } else if (x instanceof byte[]) {
            x=new ByteArrayInputStream(
                    (byte[])x);
        } else if (x instanceof LocalDateTime) {
            if (!supportsLocalDateTime) {
                x=DatabaseValueConverter.fromLocalDateTime((LocalDateTime) x);
            }
        } else if (x instanceof Array
                && !StringUtil.isEmpty(
                        session.getStringSetting(DriverProperty.ArrayValueFormat))) {
            x=arrayToString((Array)x);
            sqlType=Types.VARCHAR;
        }
        if (x instanceof DateTime) {
            // The tag records the JDBC type: TIMESTAMP gives 0, DATE 1 and TIME 2; a DateTime
            // bound under any other type keeps its existing tag.
            if (Types.TIMESTAMP==sqlType) {
                ((DateTime)x).setTag(0);
            } else if (Types.DATE==sqlType) {
                ((DateTime)x).setTag(1);
            } else if (Types.TIME==sqlType) {
                ((DateTime)x).setTag(2);
            }
        }
        final SqlParameter sp;
        // Stream parameters carry the raw type and the length but no date format; other values get
        // the session's date format spec and a type narrowed by mapSqlType.
        if (x instanceof java.io.InputStream) {
            sp=new SqlParameter(
                    ""+parameterIndex,
                    sqlType,
                    0,
                    (java.io.InputStream)x,
                    length);
        } else {
            sp=new SqlParameter(""+parameterIndex, x);
            sp.setFormat(connection.session.getDateFormatSpec());
            sp.setSqlType(mapSqlType(sqlType));
        }
        final SqlParameterList pl=statement.getParams();
        // Example: with one entry in the list and parameterIndex 3, two nulls are added to reach
        // size 3, and the set below replaces element 2.
        while (pl.size()<parameterIndex) {
            pl.add(null);
        }
        // Parameter indexes are 1-based.
        pl.set(parameterIndex-1, sp);
    }

    /**
     * Collapses JDBC types onto fewer types: CHAR, LONGVARCHAR, LONGNVARCHAR, NCHAR and NVARCHAR
     * become VARCHAR, REAL becomes DOUBLE, NUMERIC becomes DECIMAL and LONGVARBINARY becomes
     * VARBINARY. Any other code is returned unchanged.
     */
    private int mapSqlType(final int value) {
        int result=value;
        if (value==Types.CHAR
                || value==Types.LONGVARCHAR
                || value==Types.LONGNVARCHAR
                || value==Types.NCHAR
                || value==Types.NVARCHAR) {
            result=Types.VARCHAR;
        } else if (value==Types.REAL) {
            result=Types.DOUBLE;
        } else if (value==Types.NUMERIC) {
            result=Types.DECIMAL;
        } else if (value==Types.LONGVARBINARY) {
            result=Types.VARBINARY;
        }
        return result;
    }

    /**
     * Each element is converted according to the array's base type, then formatted by an
     * ArrayDescriptor built for a column of type ARRAY whose ArrayValueType property holds the
     * base type code as text. getArray() must return an Object[]; a primitive array such as int[]
     * fails the cast, and the catch reports that failure as an SQLException.
     */
    private String arrayToString(final Array array)
        throws SQLException {
        try {
            final List<Object> values=new ArrayList<Object>();
            final Object[] objects=(Object[]) array.getArray();
            for (int i=0; i<objects.length; i++) {
                Object x=objects[i];
                values.add(SqlValueConverter.wrapValue(
                        array.getBaseType(), x, supportsLocalDateTime));
            }
            final Hashtable<String,Object> arrayProperties=new Hashtable<String,Object>();
            arrayProperties.put("ArrayValueType", ""+array.getBaseType());
            final ColumnDescriptor dd=new ColumnDescriptor(
                    0, "", "",
                    "", "",
                    Types.ARRAY,
                    0, 0, 0, false,
                    false, false, false,
                    false, false,
                    false,
                    null, null, arrayProperties);
            return ArrayDescriptor.create(session, dd).formatArray(values);
        } catch (Exception ex) {
            throw SqlExceptions.toSqlException(ex);
        }
    }

}
