/*
 * Adapts the inherited data context to one database. It creates a fixed driver class and marks key
 * columns in the column metadata with a SHOW KEYS query. It renders CREATE TABLE commands with its
 * own renderer, lists the native data types, and builds upsert SQL of the form INSERT ... SELECT
 * ... ON DUPLICATE KEY UPDATE. Column lookups take the parent's result first and then patch it.
 * Merges quote each column through quoteIdentifier and run the statement through execute.
 */
package SelveVik;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class SingleStoreDialect extends MySQLDataContext
{
    public SingleStoreDialect(ConnectionView qname) {
        super(qname);
    }

    /**
     * Sets enabled to true on the capabilities object the parent returns, so callers of
     * getSettings see the flag on whatever the parent's value was.
     */
    @Override
    public DataAccessCapabilities getSettings() {
        DataAccessCapabilities settings = super.getSettings();
        settings.enabled = true;
        return settings;
    }

    @Override
    public void rollback() throws Exception {
        super.rollback();
    }

    /**
     * Builds the column list in two passes: the parent supplies the descriptors, then one SHOW
     * KEYS query on the same table flags the columns it names. The returned array is the parent's
     * array, with matching slots replaced; descriptors the query does not name come back
     * unchanged.
     */
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {

        ColumnDescriptor[] columns = super.getColumns(catalog, schema, table, column);
        // The table reference is built from the same catalog, schema and table arguments, so the
        // key query reads the table whose columns were just loaded.
        String query = "SHOW KEYS FROM "+getFullTableName(TableSource.builderOf(catalog, schema, table).build());
        ResultSetReader reader = executeSimpleQuery(query, null);

        // mark every column listed by SHOW KEYS as a key column
        while(reader.next()){
            // Each result row names one column: a key over a and b yields two rows, so both a and
            // b are flagged.
            String colName = reader.getString("COLUMN_NAME");
            // The scan does not stop at the first match, so every descriptor whose name equals
            // COLUMN_NAME, ignoring case, is replaced.
            for (int j = 0; j < columns.length; j++)
            {
                ColumnDescriptor col = columns[j];
                if(StringUtil.equalsIgnoreCase(colName,col.getColumnName())){
                    // derive copies every attribute from col except one, which is the literal true
                    // passed between isReadonly and isAutoIncrement.
                    columns[j] =  ColumnDescriptor.derive(col, col.getOrdinal(),
                            col.getCatalog(), col.getSchema(), col.getTable(), col.getTableAlias(), col.getColumnName(), col.getColumnLabel(), col.getDataType(), col.getSize(), col.getColumnSize(), col.getPrecision(),
                            col.getScale(), col.isDbGenerated(), col.isOwnedByDb(), col.isHidden(), col.isNullable(), col.isReadonly(),
                            true, col.isAutoIncrement(), col.getRemarks(), col.getDefaultValue());
                }
            }

        }

        return columns;
    }

    @Override
    public String getDbName()
    {
        return "SingleStore";
    }

    /**
     * Ignores driverClass, connectionString and parameters. The driver is always created from one
     * fixed class name, the same name isSingleStoreDriver tests for.
     */
    @Override
    protected SqlValue createDriver(String driverClass, String connectionString, HashMap<String, String> parameters)
            throws Exception
    {

        SqlValue connection = SqlValue.createForName("cdata.jdbc.singlestore.SingleStoreDriver");

        return connection;
    }

    /**
     * Only CREATE TABLE commands are rendered here; every other command type goes to the parent's
     * buildSqlText unchanged.
     */
    @Override
    public String buildSqlText(ResultNode command) throws Exception
    {
        if (command instanceof CreateTableStatement)
        {
            SqlStatement statement = new SqlStatement(command);
            // The query rewriter sees the statement before the SQL text is produced, and is
            // skipped when none is set.
            if (queryProcessor != null)
            {
                queryProcessor.rewrite(statement);
            }
            // A new DatabaseDriver is built on each call over a SqlRenderer holding
            // identifierCaseRules, and the same rules are then set as its options, so identifier
            // case follows this context's rules.
            DatabaseDriver dialect = DatabaseDriver.create(new SqlRenderer(identifierCaseRules));
            dialect.setOptions(identifierCaseRules);
            return dialect.getSqlFromCommand(command);
        }
        return super.buildSqlText(command);
    }

    /**
     * Always throws, so any caller asking this dialect for a connection string gets a
     * CodedException2 instead of a string.
     */
    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception
    {
        throw new CodedException2("SingleStore", "The SingleStore could not invoked this method.");
    }


    /**
     * Returns 22 native type entries in a fixed order. Two names occur twice: LONGTEXT under the
     * VARCHAR and CHAR codes, and LONGBLOB under the BINARY and VARBINARY codes. typeName alone
     * therefore does not identify an entry, and typeCode tells each pair apart.
     */
    @Override
    protected Vector createDataTypes()
    {
        Vector dataTypes = new Vector();

        // VARCHAR has columnSize 255 and the format VARCHAR({0}); createParams names the one
        // placeholder, length.
        NativeDataType dt1 = new NativeDataType();
        dt1.typeName = "VARCHAR";
        dt1.typeCode = Types.VARCHAR;
        dt1.columnSize = 255;
        dt1.createFormat = "VARCHAR({0})";
        dt1.createParams = "length";
        dt1.jdbcTypeName = "VARCHAR";
        dt1.useSsl = false;
        dt1.autoCommit = true;
        dt1.maxScale = null;
        dt1.minScale = null;
        dataTypes.add(dt1);
        // LONGTEXT under the VARCHAR code has columnSize Integer.MAX_VALUE and takes no create
        // parameters.
        NativeDataType dt13 = new NativeDataType();
        dt13.typeName = "LONGTEXT";
        dt13.typeCode = Types.VARCHAR;
        dt13.columnSize = 2147483647;
        dt13.createFormat = "LONGTEXT";
        dt13.createParams = null;
        dt13.jdbcTypeName = "VARCHAR";
        dt13.useSsl = true;
        dt13.autoCommit = true;
        dt13.maxScale = null;
        dt13.minScale = null;
        dataTypes.add(dt13);
        // CHAR mirrors VARCHAR, with size 255 and one length parameter. Its useSsl is false, which
        // only VARCHAR, CHAR and the VARCHAR(36) entry set.
        NativeDataType dt12 = new NativeDataType();
        dt12.typeName = "CHAR";
        dt12.typeCode = Types.CHAR;
        dt12.columnSize = 255;
        dt12.createFormat = "CHAR({0})";
        dt12.createParams = "length";
        dt12.jdbcTypeName = "CHAR";
        dt12.useSsl = false;
        dt12.autoCommit = true;
        dt12.maxScale = null;
        dt12.minScale = null;
        dataTypes.add(dt12);
        // The second LONGTEXT keeps typeCode CHAR but sets reportedTypeCode to VARCHAR. It is the
        // first of the seven entries that set reportedTypeCode.
        NativeDataType dt15 = new NativeDataType();
        dt15.typeName = "LONGTEXT";
        dt15.reportedTypeCode = Types.VARCHAR;
        dt15.typeCode = Types.CHAR;
        dt15.columnSize = 2147483647;
        dt15.createFormat = "LONGTEXT";
        dt15.createParams = null;
        dt15.jdbcTypeName = "CHAR";
        dt15.useSsl = true;
        dt15.autoCommit = true;
        dt15.maxScale = null;
        dt15.minScale = null;
        dataTypes.add(dt15);
        NativeDataType dt11 = new NativeDataType();
        dt11.typeName = "BIT";
        dt11.typeCode = Types.BOOLEAN;
        dt11.columnSize = 5;
        dt11.createFormat = "BIT";
        dt11.createParams = null;
        dt11.jdbcTypeName = "BIT";
        dt11.useSsl = true;
        dt11.autoCommit = true;
        dt11.maxScale = null;
        dt11.minScale = null;
        dataTypes.add(dt11);
        // Both binary codes map to LONGBLOB at maximum size with no create parameters.
        NativeDataType dt18 = new NativeDataType();
        dt18.typeName = "LONGBLOB";
        dt18.typeCode = Types.BINARY;
        dt18.columnSize = 2147483647;
        dt18.createFormat = "LONGBLOB";
        dt18.createParams = null;
        dt18.jdbcTypeName = "BINARY";
        dt18.useSsl = true;
        dt18.autoCommit = true;
        dt18.maxScale = null;
        dt18.minScale = null;
        dataTypes.add(dt18);
        NativeDataType dt16 = new NativeDataType();
        dt16.typeName = "LONGBLOB";
        dt16.typeCode = Types.VARBINARY;
        dt16.columnSize = 2147483647;
        dt16.createFormat = "LONGBLOB";
        dt16.createParams = null;
        dt16.jdbcTypeName = "VARBINARY";
        dt16.useSsl = true;
        dt16.autoCommit = true;
        dt16.maxScale = null;
        dt16.minScale = null;
        dataTypes.add(dt16);
        NativeDataType dt14 = new NativeDataType();
        dt14.typeName = "BIGINT";
        dt14.typeCode = Types.BIGINT;
        dt14.columnSize = 19;
        dt14.createFormat = "BIGINT";
        dt14.createParams = null;
        dt14.jdbcTypeName = "BIGINT";
        dt14.useSsl = true;
        dt14.autoCommit = true;
        dt14.maxScale = null;
        dt14.minScale = null;
        dataTypes.add(dt14);
        NativeDataType dt9 = new NativeDataType();
        dt9.typeName = "INT";
        dt9.typeCode = Types.INTEGER;
        dt9.columnSize = 10;
        dt9.createFormat = "INT";
        dt9.createParams = null;
        dt9.jdbcTypeName = "INTEGER";
        dt9.useSsl = true;
        dt9.autoCommit = true;
        dt9.maxScale = null;
        dt9.minScale = null;
        dataTypes.add(dt9);
        NativeDataType dt8 = new NativeDataType();
        dt8.typeName = "SMALLINT";
        dt8.typeCode = Types.SMALLINT;
        dt8.columnSize = 5;
        dt8.createFormat = "SMALLINT";
        dt8.createParams = null;
        dt8.jdbcTypeName = "SMALLINT";
        dt8.useSsl = true;
        dt8.autoCommit = true;
        dt8.maxScale = null;
        dt8.minScale = null;
        dataTypes.add(dt8);
        NativeDataType dt10 = new NativeDataType();
        dt10.typeName = "FLOAT";
        dt10.typeCode = Types.FLOAT;
        dt10.columnSize = 24;
        dt10.createFormat = "FLOAT";
        dt10.createParams = null;
        dt10.jdbcTypeName = "FLOAT";
        dt10.useSsl = true;
        dt10.autoCommit = true;
        dt10.maxScale = null;
        dt10.minScale = null;
        dataTypes.add(dt10);
        NativeDataType dt5 = new NativeDataType();
        dt5.typeName = "DOUBLE";
        dt5.typeCode = Types.DOUBLE;
        dt5.columnSize = 53;
        dt5.createFormat = "DOUBLE";
        dt5.createParams = null;
        dt5.jdbcTypeName = "DOUBLE";
        dt5.useSsl = true;
        dt5.autoCommit = true;
        dt5.maxScale = null;
        dt5.minScale = null;
        dataTypes.add(dt5);
        // DECIMAL is the only entry with two create parameters, listed in the same order as the
        // {0} and {1} placeholders. It is also the only entry with scale bounds, given as the
        // strings "0" and "30". It and the VARCHAR(36) entry are the only ones with autoCommit
        // false.
        NativeDataType dt3 = new NativeDataType();
        dt3.typeName = "DECIMAL";
        dt3.typeCode = Types.DECIMAL;
        dt3.columnSize = 65;
        dt3.createFormat = "DECIMAL({0}, {1})";
        dt3.createParams = "precision, scale";
        dt3.jdbcTypeName = "DECIMAL";
        dt3.useSsl = true;
        dt3.autoCommit = false;
        dt3.maxScale = "30";
        dt3.minScale = "0";
        dataTypes.add(dt3);
        NativeDataType dt4 = new NativeDataType();
        dt4.typeName = "DATE";
        dt4.typeCode = Types.DATE;
        dt4.columnSize = 3;
        dt4.createFormat = "DATE";
        dt4.createParams = null;
        dt4.jdbcTypeName = "DATE";
        dt4.useSsl = true;
        dt4.autoCommit = true;
        dt4.maxScale = null;
        dt4.minScale = null;
        dataTypes.add(dt4);
        NativeDataType dt22 = new NativeDataType();
        dt22.typeName = "TIME";
        dt22.typeCode = Types.TIME;
        dt22.columnSize = 5;
        dt22.createFormat = "TIME";
        dt22.createParams = null;
        dt22.jdbcTypeName = "TIME";
        dt22.useSsl = true;
        dt22.autoCommit = true;
        dt22.maxScale = null;
        dt22.minScale = null;
        dataTypes.add(dt22);
        // DATETIME takes one precision parameter, has columnSize 6, and uses the standard
        // TIMESTAMP code as its typeCode.
        NativeDataType dt7 = new NativeDataType();
        dt7.typeName = "DATETIME";
        dt7.typeCode = Types.TIMESTAMP;
        dt7.columnSize = 6;
        dt7.createFormat = "DATETIME({0})";
        dt7.createParams = "precision";
        dt7.jdbcTypeName = "TIMESTAMP";
        dt7.useSsl = true;
        dt7.autoCommit = true;
        dt7.maxScale = null;
        dt7.minScale = null;
        // This entry alone sets nativeTypeNames, to a single name.
        dt7.nativeTypeNames = new String[]{"DATETIME"};
        dataTypes.add(dt7);
        // Each of the four unsigned entries carries its own numeric typeCode and gives the
        // matching signed standard code as reportedTypeCode; for example, UNSIGNED TINYINT reports
        // TINYINT.
        NativeDataType dt17 = new NativeDataType();
        dt17.typeName = "UNSIGNED TINYINT";
        dt17.typeCode = 994;
        dt17.reportedTypeCode = Types.TINYINT;
        dt17.columnSize = 3;
        dt17.createFormat = "UNSIGNED TINYINT";
        dt17.createParams = null;
        dt17.jdbcTypeName = "UNSIGNED TINYINT";
        dt17.useSsl = true;
        dt17.autoCommit = true;
        dt17.maxScale = null;
        dt17.minScale = null;
        dataTypes.add(dt17);
        NativeDataType dt20 = new NativeDataType();
        dt20.typeName = "UNSIGNED SMALLINT";
        dt20.typeCode = 1005;
        dt20.reportedTypeCode = Types.SMALLINT;
        dt20.columnSize = 5;
        dt20.createFormat = "UNSIGNED SMALLINT";
        dt20.createParams = null;
        dt20.jdbcTypeName = "UNSIGNED SMALLINT";
        dt20.useSsl = true;
        dt20.autoCommit = true;
        dt20.maxScale = null;
        dt20.minScale = null;
        dataTypes.add(dt20);
        NativeDataType dt21 = new NativeDataType();
        dt21.typeName = "UNSIGNED INT";
        dt21.typeCode = 1004;
        dt21.reportedTypeCode = Types.INTEGER;
        dt21.columnSize = 10;
        dt21.createFormat = "UNSIGNED INT";
        dt21.createParams = null;
        dt21.jdbcTypeName = "UNSIGNED INTEGER";
        dt21.useSsl = true;
        dt21.autoCommit = true;
        dt21.maxScale = null;
        dt21.minScale = null;
        dataTypes.add(dt21);
        NativeDataType dt19 = new NativeDataType();
        dt19.typeName = "UNSIGNED BIGINT";
        dt19.typeCode = 995;
        dt19.reportedTypeCode = Types.BIGINT;
        dt19.columnSize = 19;
        dt19.createFormat = "UNSIGNED BIGINT";
        dt19.createParams = null;
        dt19.jdbcTypeName = "UNSIGNED BIGINT";
        dt19.useSsl = true;
        dt19.autoCommit = true;
        dt19.maxScale = null;
        dt19.minScale = null;
        dataTypes.add(dt19);
        // The typeName VARCHAR(36) already contains its length, the jdbcTypeName is UUID, and the
        // reported standard code is VARCHAR.
        NativeDataType dt6 = new NativeDataType();
        dt6.typeName = "VARCHAR(36)";
        dt6.typeCode = 66647;
        dt6.reportedTypeCode = Types.VARCHAR;
        dt6.columnSize = 36;
        dt6.createFormat = "VARCHAR({0})";
        dt6.createParams = null;
        dt6.jdbcTypeName = "UUID";
        dt6.useSsl = false;
        dt6.autoCommit = false;
        dt6.maxScale = null;
        dt6.minScale = null;
        dataTypes.add(dt6);
        // TIMESTAMP shares the reported TIMESTAMP code with DATETIME but has its own typeCode and
        // the jdbcTypeName TIMESTAMP_TZ. It takes one precision parameter.
        NativeDataType dt2 = new NativeDataType();
        dt2.typeName = "TIMESTAMP";
        dt2.typeCode = 132184;
        dt2.reportedTypeCode = Types.TIMESTAMP;
        dt2.columnSize = 6;
        dt2.createFormat = "TIMESTAMP({0})";
        dt2.createParams = "precision";
        dt2.jdbcTypeName = "TIMESTAMP_TZ";
        dt2.useSsl = true;
        dt2.autoCommit = true;
        dt2.maxScale = null;
        dt2.minScale = null;
        dataTypes.add(dt2);

        return dataTypes;
    }

    /**
     * Builds upsert SQL in which every column in keyColumns goes into the insert and select lists
     * and into an update pair col=VALUES(col). For keys id and name the text is INSERT INTO
     * t(id,name) SELECT id,name FROM tmp AS B ON DUPLICATE KEY UPDATE
     * id=VALUES(id),name=VALUES(name), with each column written as quoteIdentifier returns it.
     */
    @Override
    protected String buildMergeSql(String targetTableName, String tmpTableName, List<String> keyColumns, int[] valueColumns) throws Exception
    {
        StringBuilder key = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < keyColumns.size(); ++i) {
            String column = keyColumns.get(i);
            // sb is empty only before the first column, so both lists get a comma before every
            // later column. With an empty keyColumns, both lists stay empty.
            if (sb.length() > 0) {
                key.append(",");
                sb.append(",");
            }
            key.append(quoteIdentifier(column));
            sb.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");
        }

        // The two table names are inserted as passed; only column names go through
        // quoteIdentifier.
        return  "INSERT INTO "+ targetTableName +"("+key+") SELECT "+key.toString()+" FROM "+tmpTableName+" AS B ON DUPLICATE KEY UPDATE "+sb.toString();



    }

    /**
     * Merges source rows into target using the same statement shape as buildMergeSql, built over
     * every entry in columns, and runs it at once through execute.
     */
    @Override
    public void mergeTableWithColumns(TableSource source, TableSource target,
                                      ColumnDescriptor [] columns,
                                      ColumnDescriptor [] matchColumns,
                                      CacheWriteOptions settings) throws Exception {

        // Both names are cut to the target's length limit before being quoted as full table names.
        String sourceTable = getFullTableName(truncateTable(source, maxNameLength));
        String targetTable = getFullTableName(truncateTable(target, maxNameLength));

        StringBuilder key = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < columns.length; ++i) {
            String column = columns[i].getColumnName();
            if (sb.length() > 0) {
                key.append(",");
                sb.append(",");
            }
            key.append(quoteIdentifier(column));
            sb.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");
        }

        // Every listed column, key or not, is set from VALUES(...) on a duplicate key, so a
        // matching target row takes all the source values.
        String q = "INSERT INTO "+ targetTable +"("+key+") SELECT "+key.toString()+" FROM "+sourceTable+" AS B ON DUPLICATE KEY UPDATE "+sb.toString();
        NamedHandle qc = new NamedHandle(new SqlStatement(q,null, OpType.UNKNOWN), 1);
        execute(qc, null, 0);
    }

    /**
     * True only for a non-empty name that matches the fixed driver class through
     * equalsIgnoreCaseDefault; null and empty names return false before the comparison runs.
     */
    public static boolean isSingleStoreDriver(String driverClass) {
        return !StringUtil.isEmpty(driverClass) && StringUtil.equalsIgnoreCaseDefault(driverClass, "cdata.jdbc.singlestore.SingleStoreDriver");
    }
}
