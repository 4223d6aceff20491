package SelveVik;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Dialect that reuses the MySQL data context, adding key detection from SHOW KEYS, a fixed driver
 * class, its own type table and upsert-style merge SQL.
 */
public class SingleStoreDialect extends MySQLDataContext
{
    public SingleStoreDialect(ConnectionView qname) {
        super(qname);
    }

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

    @Override
    public ColumnInfo2[] getColumns(String catalog, String schema, String table, String column) throws Exception {

        // Columns come from the base lookup first; this method only rewrites entries in that array
        // and never adds or removes any.
        ColumnInfo2[] columns = super.getColumns(catalog, schema, table, column);
        // The table name is built from catalog, schema and table only; the column filter does not
        // narrow which keys are read.
        String query = "SHOW KEYS FROM "+getFullTableName(TableSource.builderOf(catalog, schema, table).build());
        ResultSetReader reader = executeSimpleQuery(query, null);

        // mark every column listed by SHOW KEYS as a key column
        while(reader.next()){
            String colName = reader.getString("COLUMN_NAME");
            // Column names are compared without regard to case, so a key named "Id" marks a column
            // reported as "ID". A column listed under several keys is just rewritten again with
            // the same result.
            for (int j = 0; j < columns.length; j++)
            {
                ColumnInfo2 col = columns[j];
                if(StringUtil.equalsIgnoreCase(colName,col.getColumnName())){
                    // The descriptor is rebuilt with every field copied unchanged except the key
                    // flag, which is forced to true.
                    columns[j] =  ColumnInfo2.derive(col, col.getOrdinal(),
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

    @Override
    protected SqlValue createDriver(String driverClass, String connectionString, HashMap<String, String> parameters)
            throws Exception
    {

        // The driver class and connection string arguments are ignored; the same fixed driver
        // class is always loaded.
        SqlValue connection = SqlValue.createForName("cdata.jdbc.singlestore.SingleStoreDriver");

        return connection;
    }

    @Override
    public String buildSqlText(ResultNode command) throws Exception
    {
        // Only CREATE TABLE is rendered by a fresh generic dialect; every other command goes
        // through the MySQL path.
        if (command instanceof CreateTableStatement)
        {
            SqlStatement statement = new SqlStatement(command);
            // The query rewriter sees the statement before the SQL text is produced, and is
            // skipped when none is set.
            if (queryProcessor != null)
            {
                queryProcessor.rewrite(statement);
            }
            DatabaseDriver dialect = DatabaseDriver.create(new SqlRenderer(identifierCaseRules));
            dialect.setOptions(identifierCaseRules);
            return dialect.getSqlFromCommand(command);
        }
        return super.buildSqlText(command);
    }

    @Override
    protected String buildConnectionString(HashMap<String, String> props) throws Exception
    {
        // Connection strings are not built here, so any call to this method always fails.
        throw new CodedException2("SingleStore", "The SingleStore could not invoked this method.");
    }


    /**
     * Each entry maps a type name to its DDL template; "{0}" and "{1}" in the template are filled
     * from the parameter names listed beside it, e.g. DECIMAL with precision 10 and scale 2 gives
     * "DECIMAL(10, 2)".
     */
    @Override
    protected Vector createDataTypes()
    {
        Vector dataTypes = new Vector();

        NativeDataType dt1 = new NativeDataType();
        dt1.server = "VARCHAR";
        dt1.defaultPort = 12;
        dt1.timeout = 255;
        dt1.database = "VARCHAR({0})";
        dt1.schema = "length";
        dt1.user = "VARCHAR";
        dt1.useSsl = false;
        dt1.autoCommit = true;
        dt1.logFile = null;
        dt1.proxy = null;
        dataTypes.add(dt1);
        NativeDataType dt13 = new NativeDataType();
        dt13.server = "LONGTEXT";
        dt13.defaultPort = 12;
        dt13.timeout = 2147483647;
        dt13.database = "LONGTEXT";
        dt13.schema = null;
        dt13.user = "VARCHAR";
        dt13.useSsl = true;
        dt13.autoCommit = true;
        dt13.logFile = null;
        dt13.proxy = null;
        dataTypes.add(dt13);
        NativeDataType dt12 = new NativeDataType();
        dt12.server = "CHAR";
        dt12.defaultPort = 1;
        dt12.timeout = 255;
        dt12.database = "CHAR({0})";
        dt12.schema = "length";
        dt12.user = "CHAR";
        dt12.useSsl = false;
        dt12.autoCommit = true;
        dt12.logFile = null;
        dt12.proxy = null;
        dataTypes.add(dt12);
        // A second LONGTEXT entry, differing from the earlier one only in the values set on it.
        NativeDataType dt15 = new NativeDataType();
        dt15.server = "LONGTEXT";
        dt15.port = 12;
        dt15.defaultPort = 1;
        dt15.timeout = 2147483647;
        dt15.database = "LONGTEXT";
        dt15.schema = null;
        dt15.user = "CHAR";
        dt15.useSsl = true;
        dt15.autoCommit = true;
        dt15.logFile = null;
        dt15.proxy = null;
        dataTypes.add(dt15);
        NativeDataType dt11 = new NativeDataType();
        dt11.server = "BIT";
        dt11.defaultPort = 16;
        dt11.timeout = 5;
        dt11.database = "BIT";
        dt11.schema = null;
        dt11.user = "BIT";
        dt11.useSsl = true;
        dt11.autoCommit = true;
        dt11.logFile = null;
        dt11.proxy = null;
        dataTypes.add(dt11);
        NativeDataType dt18 = new NativeDataType();
        dt18.server = "LONGBLOB";
        dt18.defaultPort = -2;
        dt18.timeout = 2147483647;
        dt18.database = "LONGBLOB";
        dt18.schema = null;
        dt18.user = "BINARY";
        dt18.useSsl = true;
        dt18.autoCommit = true;
        dt18.logFile = null;
        dt18.proxy = null;
        dataTypes.add(dt18);
        NativeDataType dt16 = new NativeDataType();
        dt16.server = "LONGBLOB";
        dt16.defaultPort = -3;
        dt16.timeout = 2147483647;
        dt16.database = "LONGBLOB";
        dt16.schema = null;
        dt16.user = "VARBINARY";
        dt16.useSsl = true;
        dt16.autoCommit = true;
        dt16.logFile = null;
        dt16.proxy = null;
        dataTypes.add(dt16);
        NativeDataType dt14 = new NativeDataType();
        dt14.server = "BIGINT";
        dt14.defaultPort = -5;
        dt14.timeout = 19;
        dt14.database = "BIGINT";
        dt14.schema = null;
        dt14.user = "BIGINT";
        dt14.useSsl = true;
        dt14.autoCommit = true;
        dt14.logFile = null;
        dt14.proxy = null;
        dataTypes.add(dt14);
        NativeDataType dt9 = new NativeDataType();
        dt9.server = "INT";
        dt9.defaultPort = 4;
        dt9.timeout = 10;
        dt9.database = "INT";
        dt9.schema = null;
        dt9.user = "INTEGER";
        dt9.useSsl = true;
        dt9.autoCommit = true;
        dt9.logFile = null;
        dt9.proxy = null;
        dataTypes.add(dt9);
        NativeDataType dt8 = new NativeDataType();
        dt8.server = "SMALLINT";
        dt8.defaultPort = 5;
        dt8.timeout = 5;
        dt8.database = "SMALLINT";
        dt8.schema = null;
        dt8.user = "SMALLINT";
        dt8.useSsl = true;
        dt8.autoCommit = true;
        dt8.logFile = null;
        dt8.proxy = null;
        dataTypes.add(dt8);
        NativeDataType dt10 = new NativeDataType();
        dt10.server = "FLOAT";
        dt10.defaultPort = 6;
        dt10.timeout = 24;
        dt10.database = "FLOAT";
        dt10.schema = null;
        dt10.user = "FLOAT";
        dt10.useSsl = true;
        dt10.autoCommit = true;
        dt10.logFile = null;
        dt10.proxy = null;
        dataTypes.add(dt10);
        NativeDataType dt5 = new NativeDataType();
        dt5.server = "DOUBLE";
        dt5.defaultPort = 8;
        dt5.timeout = 53;
        dt5.database = "DOUBLE";
        dt5.schema = null;
        dt5.user = "DOUBLE";
        dt5.useSsl = true;
        dt5.autoCommit = true;
        dt5.logFile = null;
        dt5.proxy = null;
        dataTypes.add(dt5);
        NativeDataType dt3 = new NativeDataType();
        dt3.server = "DECIMAL";
        dt3.defaultPort = 3;
        dt3.timeout = 65;
        dt3.database = "DECIMAL({0}, {1})";
        dt3.schema = "precision, scale";
        dt3.user = "DECIMAL";
        dt3.useSsl = true;
        dt3.autoCommit = false;
        dt3.logFile = "30";
        dt3.proxy = "0";
        dataTypes.add(dt3);
        NativeDataType dt4 = new NativeDataType();
        dt4.server = "DATE";
        dt4.defaultPort = 91;
        dt4.timeout = 3;
        dt4.database = "DATE";
        dt4.schema = null;
        dt4.user = "DATE";
        dt4.useSsl = true;
        dt4.autoCommit = true;
        dt4.logFile = null;
        dt4.proxy = null;
        dataTypes.add(dt4);
        NativeDataType dt22 = new NativeDataType();
        dt22.server = "TIME";
        dt22.defaultPort = 92;
        dt22.timeout = 5;
        dt22.database = "TIME";
        dt22.schema = null;
        dt22.user = "TIME";
        dt22.useSsl = true;
        dt22.autoCommit = true;
        dt22.logFile = null;
        dt22.proxy = null;
        dataTypes.add(dt22);
        NativeDataType dt7 = new NativeDataType();
        dt7.server = "DATETIME";
        dt7.defaultPort = 93;
        dt7.timeout = 6;
        dt7.database = "DATETIME({0})";
        dt7.schema = "precision";
        dt7.user = "TIMESTAMP";
        dt7.useSsl = true;
        dt7.autoCommit = true;
        dt7.logFile = null;
        dt7.proxy = null;
        // This entry alone sets hosts, to a single name.
        dt7.hosts = new String[]{"DATETIME"};
        dataTypes.add(dt7);
        NativeDataType dt17 = new NativeDataType();
        dt17.server = "UNSIGNED TINYINT";
        dt17.defaultPort = 994;
        dt17.port = -6;
        dt17.timeout = 3;
        dt17.database = "UNSIGNED TINYINT";
        dt17.schema = null;
        dt17.user = "UNSIGNED TINYINT";
        dt17.useSsl = true;
        dt17.autoCommit = true;
        dt17.logFile = null;
        dt17.proxy = null;
        dataTypes.add(dt17);
        NativeDataType dt20 = new NativeDataType();
        dt20.server = "UNSIGNED SMALLINT";
        dt20.defaultPort = 1005;
        dt20.port = 5;
        dt20.timeout = 5;
        dt20.database = "UNSIGNED SMALLINT";
        dt20.schema = null;
        dt20.user = "UNSIGNED SMALLINT";
        dt20.useSsl = true;
        dt20.autoCommit = true;
        dt20.logFile = null;
        dt20.proxy = null;
        dataTypes.add(dt20);
        NativeDataType dt21 = new NativeDataType();
        dt21.server = "UNSIGNED INT";
        dt21.defaultPort = 1004;
        dt21.port = 4;
        dt21.timeout = 10;
        dt21.database = "UNSIGNED INT";
        dt21.schema = null;
        dt21.user = "UNSIGNED INTEGER";
        dt21.useSsl = true;
        dt21.autoCommit = true;
        dt21.logFile = null;
        dt21.proxy = null;
        dataTypes.add(dt21);
        NativeDataType dt19 = new NativeDataType();
        dt19.server = "UNSIGNED BIGINT";
        dt19.defaultPort = 995;
        dt19.port = -5;
        dt19.timeout = 19;
        dt19.database = "UNSIGNED BIGINT";
        dt19.schema = null;
        dt19.user = "UNSIGNED BIGINT";
        dt19.useSsl = true;
        dt19.autoCommit = true;
        dt19.logFile = null;
        dt19.proxy = null;
        dataTypes.add(dt19);
        NativeDataType dt6 = new NativeDataType();
        // Fixed-length text entry whose last field names UUID; its template keeps a "{0}" while no
        // parameter name is listed.
        dt6.server = "VARCHAR(36)";
        dt6.defaultPort = 66647;
        dt6.port = 12;
        dt6.timeout = 36;
        dt6.database = "VARCHAR({0})";
        dt6.schema = null;
        dt6.user = "UUID";
        dt6.useSsl = false;
        dt6.autoCommit = false;
        dt6.logFile = null;
        dt6.proxy = null;
        dataTypes.add(dt6);
        NativeDataType dt2 = new NativeDataType();
        dt2.server = "TIMESTAMP";
        dt2.defaultPort = 132184;
        dt2.port = 93;
        dt2.timeout = 6;
        dt2.database = "TIMESTAMP({0})";
        dt2.schema = "precision";
        dt2.user = "TIMESTAMP_TZ";
        dt2.useSsl = true;
        dt2.autoCommit = true;
        dt2.logFile = null;
        dt2.proxy = null;
        dataTypes.add(dt2);

        return dataTypes;
    }

    /**
     * Builds an upsert: rows are copied from the temp table, and on a duplicate key each listed
     * column takes the incoming row's value.
     */
    @Override
    protected String buildMergeSql(String targetTableName, String tmpTableName, List<String> keyColumns, int[] valueColumns) throws Exception
    {
        StringBuilder key = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        // Only keyColumns go into both the column list and the update list; valueColumns is not
        // read.
        for (int i = 0; i < keyColumns.size(); ++i) {
            String column = keyColumns.get(i);
            // The separator check uses sb, which grows in step with key, so no comma comes before
            // the first column.
            if (sb.length() > 0) {
                key.append(",");
                sb.append(",");
            }
            key.append(quoteIdentifier(column));
            sb.append(quoteIdentifier(column)).append("=").append("VALUES(").append(quoteIdentifier(column)).append(")");
        }

        // An empty keyColumns list yields "()" and an empty update list, which is not valid SQL.
        return  "INSERT INTO "+ targetTableName +"("+key+") SELECT "+key.toString()+" FROM "+tmpTableName+" AS B ON DUPLICATE KEY UPDATE "+sb.toString();



    }

    @Override
    public void mergeTableWithColumns(TableSource source, TableSource target,
                                      ColumnInfo2 [] columns,
                                      ColumnInfo2 [] matchColumns,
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

        // Every column is both inserted and overwritten on a duplicate key; matchColumns and
        // settings are not read, so which row counts as a duplicate is left to the target table's
        // own keys.
        String q = "INSERT INTO "+ targetTable +"("+key+") SELECT "+key.toString()+" FROM "+sourceTable+" AS B ON DUPLICATE KEY UPDATE "+sb.toString();
        NamedHandle qc = new NamedHandle(new SqlStatement(q,null, OpType.UNKNOWN), 1);
        execute(qc, null, 0);
    }

    /**
     * Matches only the one driver class name, ignoring case; a null or empty name always returns
     * false.
     */
    public static boolean isSingleStoreDriver(String driverClass) {
        return !StringUtil.isEmpty(driverClass) && StringUtil.equalsIgnoreCaseDefault(driverClass, "cdata.jdbc.singlestore.SingleStoreDriver");
    }
}
