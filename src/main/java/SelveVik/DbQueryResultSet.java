/*
 * Adapts a JDBC ResultSet and the Statement that produced it to the ResultRowCursor interface,
 * turning each zero-based column request into a one-based JDBC read and then converting the value
 * toward a requested SQL type. Values flow from fetchRawObject into convertValue, with
 * getConvertedValue first deriving a scale from the cached column descriptors. Descriptors come
 * from the mapper's describeColumns when a mapper is set, otherwise from buildColumns over JDBC
 * metadata. poll moves the statement to its next result and clears the cached descriptors and
 * counters, so later reads and getColumns work against the new result set. Conversion errors for
 * chosen types can be turned into null values through the ignoretypeerrors connection property.
 */
package SelveVik;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.sql.Types;

/**
 * Wraps a JDBC result set (and the statement that produced it) as a ResultRowCursor; column metadata is
 * built lazily and dropped when poll moves to the next result.
 */
public class DbQueryResultSet implements Pollable, ResultRowCursor {
    private ResultSet resultSet            = null;
    /**
     * Value handed in by the caller and returned by getRowCount; reset sets it to -1 when poll
     * moves to another result.
     */
    private int       index                = -1;
    /**
     * Tracks cursor moves made through this class: -1 before any move, raised by the forward move,
     * lowered by the backward move and set outright by moveToPosition, each only when the JDBC
     * move succeeds.
     */
    private int       rowPosition          = -1;
    private boolean   open                 = true;
    private ColumnDescriptor[]      columns              = null;
    private AbstractDbDataAccess   resultMapper = null;
    private DatabaseValueConverter stringConverter = null;
    private DatabaseValueConverter valueConverter = null;
    /**
     * null means no conversion error is ignored, an empty array means every one is, and otherwise
     * it lists the SQL type codes whose conversion errors become null; it is only ever set when a
     * mapper is present.
     */
    private int[]     ignoredErrorCodes   = null;
    private ResultNode schemaInfo    = null;
    /**
     * Kept so poll can ask for further results and close can close it after the result set.
     */
    private Statement statement = null;

    public DbQueryResultSet(Statement statement, ResultSet resultSet, int index, AbstractDbDataAccess resultMapper) throws Exception {
        this(statement, resultSet, (ResultNode)null, index, resultMapper);
    }

    /**
     * Converters come from the connection when it is a ResultSetContext; otherwise both are copies
     * made from DatabaseValueConverter.instance, and the same happens when there is no mapper at
     * all.
     */
    public DbQueryResultSet(Statement statement, ResultSet resultSet, ResultNode schemaInfo, int index, AbstractDbDataAccess resultMapper) throws Exception {
        this.resultSet = resultSet;
        this.index = index;
        this.rowPosition = -1;
        this.resultMapper = resultMapper;
        this.ignoredErrorCodes = null;
        this.schemaInfo = schemaInfo;
        this.columns = null;
        this.statement = statement;
        if (this.resultMapper != null) {
            if (this.resultMapper.dataConnection instanceof ResultSetContext) {
                this.stringConverter = ((ResultSetContext)this.resultMapper.dataConnection).getStringConverter();
                this.valueConverter = ((ResultSetContext)this.resultMapper.dataConnection).getValueConverter();
            } else {
                this.stringConverter = DatabaseValueConverter.instance.copy();
                this.valueConverter = DatabaseValueConverter.instance.copy();
            }

            String ignoreSetting = this.resultMapper.dataConnection.getProperty("ignoretypeerrors");
            if (!StringUtil.isEmpty(ignoreSetting)) {
                // Each comma-separated entry becomes one code through SchemaTypeUtils.typeCodeFor,
                // and array positions match entry positions.
                String[] codes = StringUtil.split(ignoreSetting, ',');
                this.ignoredErrorCodes = new int[codes.length];

                for(int i = 0; i < codes.length; ++i) {
                    String code = codes[i];
                    // "*" ignores type errors for every column type
                    if (code.equals("*")) {
                        // The empty array is the match-everything signal read by isIgnoredError,
                        // and a "*" anywhere in the list discards codes already parsed before it.
                        this.ignoredErrorCodes = new int[0];
                        break;
                    }

                    this.ignoredErrorCodes[i] = SchemaTypeUtils.typeCodeFor(code);
                }
            }
        } else {
            this.stringConverter = DatabaseValueConverter.instance.copy();
            this.valueConverter = DatabaseValueConverter.instance.copy();
        }

    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Returns false with no move when there is no result set; JDBC errors are rethrown as
     * CodedException2 carrying only the message.
     */
    @Override
    public boolean moveToPrevious() throws Exception {
        try {
            boolean moved;
            if (moved = this.resultSet != null && this.resultSet.previous()) {
                --this.rowPosition;
            }

            return moved;
        } catch (Exception e) {
            throw new CodedException2("RealDbQueryResultSet", CodedException.messageOf(e));
        }
    }

    /**
     * Moves forward with next() and raises rowPosition when a row exists; false means there is no
     * further row or no result set.
     */
    @Override
    public boolean isAfterLast() throws Exception {
        try {
            boolean moved;
            if (moved = this.resultSet != null && this.resultSet.next()) {
                ++this.rowPosition;
            }

            return moved;
        } catch (Exception e) {
            throw new CodedException2("RealDbQueryResultSet", CodedException.messageOf(e), e);
        }
    }

    /**
     * The row number goes straight to ResultSet.absolute, so it follows JDBC numbering (1 is the
     * first row, negatives count from the end), and rowPosition copies it only on success.
     */
    @Override
    public boolean moveToPosition(int row) throws Exception {
        try {
            boolean moved;
            if (moved = this.resultSet != null && this.resultSet.absolute(row)) {
                this.rowPosition = row;
            }

            return moved;
        } catch (Exception e) {
            throw new CodedException2("RealDbQueryResultSet", CodedException.messageOf(e), e);
        }
    }

    /**
     * If closing the result set throws, the field is still cleared but the exception leaves the
     * method before the statement is closed; errors while closing the statement are swallowed.
     */
    @Override
    public void close() throws Exception {
        try {
            if (this.resultSet != null) {
                this.resultSet.close();
            }
        } finally {
            this.resultSet = null;
        }

        try {
            if (this.statement != null) {
                this.statement.close();
            }
        } catch (Exception e) {
        }

        this.statement = null;
    }

    /**
     * Builds descriptors once per result and caches them, giving an empty array when there is no
     * result set. The list is copied into a ResultColumnInfo array, so every element the builders
     * return must be a ResultColumnInfo.
     */
    @Override
    public ColumnDescriptor[] getColumns() throws Exception {
        if (this.columns == null) {
            List list;
            if (this.resultSet == null) {
                list = new ArrayList();
            } else if (this.resultMapper == null) {
                list = buildColumns(this.resultSet, this.schemaInfo);
            } else {
                list = this.resultMapper.describeColumns(this.resultSet, this.schemaInfo);
            }

            this.columns = (ColumnDescriptor[])list.toArray(new ResultColumnInfo[list.size()]);
        }

        return this.columns;
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        return this.getRawValue(columnIndex);
    }

    /**
     * Type code 132183 skips conversion and asks the driver for a LocalDateTime directly; every
     * other code goes through the scale lookup and the conversion chain.
     */
    @Override
    public Object getValueAt(int columnIndex, int sqlType) throws Exception {
        if (sqlType == 132183) {
            return this.resultSet.getObject(columnIndex + 1, LocalDateTime.class);
        } else {
            return this.getConvertedValue(columnIndex, sqlType);
        }
    }

    /**
     * Metadata errors are swallowed here and reported as 0 columns.
     */
    @Override
    public int getColumnCount() {
        int count = 0;

        try {
            count = this.getColumns().length;
        } catch (Exception e) {
        }

        return count;
    }

    @Override
    public int getRowCount() throws Exception {
        return this.index;
    }

    @Override
    public void setListener(RowCursorListener options) {
    }

    /**
     * -99 makes convertValue return the fetched value as it is after the Time-to-TimeValue step,
     * with no text conversion.
     */
    private Object getRawValue(int columnIndex) throws Exception {
        return this.convertValue(columnIndex, -99, 0);
    }

    /**
     * For codes 2 and 3 a non-decimal column gets scale -1; codes 2, 3, 6 and 8 otherwise take
     * getScale() as the scale, and out-of-range indexes keep 0.
     */
    private Object getConvertedValue(int columnIndex, int sqlType) throws Exception {
        int scale = 0;
        ColumnDescriptor[] columns = this.getColumns();
        if (columnIndex > -1 && columns != null && columnIndex < columns.length) {
            switch(sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Example: DECIMAL requested for a column described as INTEGER gives scale -1,
                // while DECIMAL requested for a NUMERIC column of scale 2 gives 2.
                if (columns[columnIndex].getDataType() != Types.DECIMAL && columns[columnIndex].getDataType() != Types.NUMERIC) {
                    scale = -1;
                } else {
                    scale = columns[columnIndex].getScale();
                }
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.REAL:
            default:
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                scale = columns[columnIndex].getScale();
            }
        }

        return this.convertValue(columnIndex, sqlType, scale);
    }

    /**
     * Checks run in order and the first match wins. Text types go through stringConverter; binary
     * types, the raw marker, matching date and time objects, UUID requests, BigDecimal decimals,
     * LOBs, streams and byte arrays are returned unchanged or only lightly converted; anything
     * else is rendered to text by valueConverter and parsed back as sqlType with the given scale.
     */
    private Object convertValue(int columnIndex, int sqlType, int scale) throws Exception {
        Object value = this.fetchRawObject(columnIndex, sqlType);
        // A java.sql.Time is replaced by a TimeValue built from its hour, minute and second with 0
        // milliseconds before the type checks, which is why a TIME request is satisfied by the
        // TimeValue check further down.
        if (value instanceof Time) {
            Time time = (Time)value;
            value = TimeValue.fromHmsMillis(time.getHours(), time.getMinutes(), time.getSeconds(), 0);
        }

        try {
            if (sqlType == Types.VARCHAR || sqlType == Types.CHAR) {
                return this.stringConverter.toText(value);
            }

            if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY) {
                return value;
            }

            if (sqlType == -99) {
                return value;
            }

            if ((sqlType == Types.TIME || sqlType == Types.DATE || sqlType == Types.TIMESTAMP) && (value instanceof DateTime || value instanceof Date || value instanceof Timestamp || value instanceof DateValue)) {
                return value;
            }

            if (sqlType == Types.TIME && value instanceof TimeValue) {
                return value;
            }

            // UUID conversion applies only when the column index is below the descriptor count;
            // toUuid accepts 16 raw bytes, a string or a UUID and yields null for other types.
            if (sqlType == 66647) {
                ColumnDescriptor[] columns = this.getColumns();
                if (columns != null && columnIndex < columns.length) {
                    return this.toUuid(value);
                }

                return value;
            }

            if (sqlType == Types.DECIMAL && value instanceof BigDecimal) {
                return value;
            }

            if (!(value instanceof Clob) && !(value instanceof InputStream) && !(value instanceof Blob) && !(value instanceof Reader) && !(value instanceof NClob)) {
                if (value instanceof byte[]) {
                    return value;
                } else {
                    // Non-text targets are converted through an intermediate string, so
                    // valueConverter's parsing decides the result, and any failure here falls into
                    // the catch below.
                    String text = this.valueConverter.toText(value);
                    return this.valueConverter.convert((Object)text, sqlType, scale);
                }
            } else {
                return value;
            }
        } catch (Exception e) {
            // A failure for an ignored type becomes a null value and is logged when the connection
            // has a logger. Because ignoredErrorCodes is only non-null when a mapper exists,
            // resultMapper is always set when this branch runs. A bad UUID string from toUuid also
            // lands here.
            if (this.isIgnoredError(sqlType)) {
                if (this.resultMapper.dataConnection != null) {
                    ConnectionLogger logger = this.resultMapper.dataConnection.getConnectionLogger();
                    if (logger != null) {
                        logger.logMessage(0, Messages.SQL_RESSET, CodedException.messageOf(e));
                    }
                }

                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Without a mapper, the requested SQL type picks the JDBC getter (NClob, binary stream, Clob,
     * date, time, timestamp, or plain getObject); with a mapper, the mapper reads the value.
     * Column indexes are zero-based here and shifted by one for JDBC.
     */
    private Object fetchRawObject(int columnIndex, int sqlType) throws Exception {
        try {
            Object value;
            if (this.resultMapper == null) {
                switch(sqlType) {
                case Types.LONGNVARCHAR:
                case Types.NCLOB:
                    value = this.resultSet.getNClob(columnIndex + 1);
                    break;
                case Types.LONGVARBINARY:
                    value = this.resultSet.getBinaryStream(columnIndex + 1);
                    break;
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    value = this.resultSet.getClob(columnIndex + 1);
                    break;
                case Types.DATE:
                    value = this.resultSet.getDate(columnIndex + 1);
                    break;
                case Types.TIME:
                    value = this.resultSet.getTime(columnIndex + 1);
                    break;
                case Types.TIMESTAMP:
                    value = this.resultSet.getTimestamp(columnIndex + 1);
                    break;
                default:
                    value = this.resultSet.getObject(columnIndex + 1);
                }
            } else {
                value = this.resultMapper.readValue(this.resultSet, columnIndex, sqlType);
            }

            // Boolean markers written as strings are turned back into booleans
            String text = value instanceof String ? (String)value : null;
            if (text != null) {
                if (text.equals("__0_false__")) {
                    return false;
                }

                if (text.equals("__1_true__")) {
                    return true;
                }
            }

            return value;
        } catch (Exception e) {
            // Failures are logged through the mapper with message and stack trace, then rethrown
            // with the zero-based column index appended.
            if (this.resultMapper != null) {
                this.resultMapper.log(1, "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}", new Object[]{CodedException.messageOf(e), StringUtil.getStackTraceString(e)});
            }

            throw new CodedException2("RealDbQueryResultSet", CodedException.messageOf(e) + " ColumnList: " + columnIndex + ".", e);
        }
    }

    /**
     * With codes [4, 12], a sqlType of 12 returns true and 5 returns false; an empty array matches
     * every type and null matches none.
     */
    private boolean isIgnoredError(int sqlType) {
        if (this.ignoredErrorCodes == null) {
            return false;
        } else if (this.ignoredErrorCodes.length == 0) {
            return true;
        } else {
            for(int code : this.ignoredErrorCodes) {
                if (code == sqlType) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Builds one descriptor per metadata column at a zero-based position. The column label fills
     * both the name and label slots, and the type name is carried in a list headed by
     * SystemDataType.
     */
    static List<ResultColumnInfo> buildColumns(ResultSet resultSet, ResultNode schemaInfo) throws Exception {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = resultSet.getMetaData().getColumnCount();
        ArrayList columns = new ArrayList();

        for(int i = 0; i < columnCount; ++i) {
            int column = i + 1;
            String catalogName = null;

            // A catalog lookup that throws anything is ignored and leaves the catalog null.
            try {
                catalogName = metaData.getCatalogName(column);
            } catch (Throwable e) {
            }

            String schemaName = metaData.getSchemaName(column);
            String tableName = null;
            String tableAlias = null;
            // Table name and alias come from schemaInfo only when its entry count equals the
            // column count, so entry i lines up with column i. Otherwise metadata supplies the
            // name, with null turned into an empty string, and the alias repeats it.
            if (schemaInfo != null && schemaInfo.createEntries() != null && schemaInfo.createEntries().size() == columnCount) {
                TableSource table = AbstractDbDataAccess.getTableAt(schemaInfo, i);
                if (table != null) {
                    tableName = table.getName();
                    tableAlias = table.getAlias();
                }
            }

            if (tableName == null) {
                tableName = metaData.getTableName(column) == null ? "" : metaData.getTableName(column);
                tableAlias = tableName;
            }

            String columnLabel = metaData.getColumnLabel(column);
            boolean generated = false;
            int columnType = metaData.getColumnType(column);
            String columnTypeName = metaData.getColumnTypeName(column);
            ArrayList typeInfo = new ArrayList();
            typeInfo.add("SystemDataType");
            typeInfo.add(columnTypeName);
            // isNullable() != 0 counts both nullable columns and columns of unknown nullability as
            // nullable, since 0 is ResultSetMetaData.columnNoNulls.
            columns.add(new ResultColumnInfo(column - 1, catalogName, schemaName, tableName, tableAlias, columnLabel, columnLabel, columnType, 0, metaData.getColumnDisplaySize(column), metaData.getPrecision(column), metaData.getScale(column), false, false, false, metaData.isNullable(column) != 0, metaData.isReadOnly(column), generated, metaData.isAutoIncrement(column), null, null, typeInfo));
        }

        return columns;
    }

    /**
     * Returns false without touching the statement once the result set is gone. When
     * getMoreResults() reports another result, reset clears the cached columns and counters before
     * the new result set is installed; on false, the field keeps its previous result set.
     */
    @Override
    public boolean poll() throws Exception {
        if (this.resultSet == null) {
            return false;
        } else {
            boolean moreResults;
            if (moreResults = this.statement.getMoreResults()) {
                this.reset();
                this.resultSet = this.statement.getResultSet();
            }

            return moreResults;
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * Sixteen bytes are read big-endian, with bytes 0-7 forming the most significant half and 8-15
     * the least. Each mask keeps only that byte's eight bits in its slot, which drops the sign
     * extension of negative bytes. Strings go through UUID.fromString, which throws on malformed
     * text.
     */
    private UUID toUuid(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[] && (((byte[])value)).length == 16) {
            byte[] bytes = (byte[])value;
            long mostSigBits = (long)bytes[0] << 56 & -72057594037927936L | (long)bytes[1] << 48 & 71776119061217280L | (long)bytes[2] << 40 & 280375465082880L | (long)bytes[3] << 32 & 1095216660480L | (long)bytes[4] << 24 & 4278190080L | (long)bytes[5] << 16 & 16711680L | (long)bytes[6] << 8 & 65280L | (long)bytes[7] & 255L;
            long leastSigBits = (long)bytes[8] << 56 & -72057594037927936L | (long)bytes[9] << 48 & 71776119061217280L | (long)bytes[10] << 40 & 280375465082880L | (long)bytes[11] << 32 & 1095216660480L | (long)bytes[12] << 24 & 4278190080L | (long)bytes[13] << 16 & 16711680L | (long)bytes[14] << 8 & 65280L | (long)bytes[15] & 255L;
            return new UUID(mostSigBits, leastSigBits);
        } else if (value instanceof String) {
            return UUID.fromString((String)value);
        } else {
            return value instanceof UUID ? (UUID)value : null;
        }
    }

    /**
     * Leaves the statement untouched so poll can keep asking it for results.
     */
    private void reset() {
        this.columns = null;
        this.resultSet = null;
        this.rowPosition = -1;
        this.index = -1;
    }
}
