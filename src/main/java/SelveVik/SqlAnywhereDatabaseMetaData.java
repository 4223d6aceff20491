/*
 * Adapts the StandardDriver metadata layer to a SQL Anywhere server. The schema, column, table and
 * procedure entry points clear the catalog to null. Schemas and primary and foreign keys come from
 * hand-written queries over the sys catalog tables, while columns, tables and procedures are read
 * through the connection's JDBC DatabaseMetaData and handed to base-class readers. The class also
 * supplies the native type list, partly chosen by server version, maps some JDBC type codes and
 * turns Boolean values into integers. getColumns calls getPrimaryKeys first to learn which columns
 * are keys.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

public class SqlAnywhereDatabaseMetaData extends StandardDriver
{
    public SqlAnywhereDatabaseMetaData(ConnectionView connectionInfo)
    {
        super(connectionInfo);
    }

    /**
     * One shared SqlAnywhereDriverInfo. createDriver returns this same object whatever name,
     * version or properties it gets, so all instances of this class use one converter.
     */
    public static final SqlValue defaultConverter = new SqlAnywhereDriverInfo();

    @Override
    public DataAccessCapabilities getSettings()
    {
        DataAccessCapabilities settings = super.getSettings();
        // Batch support is switched on in the object the base class returns, and that object is
        // passed on as is; the other settings keep the base values.
        settings.supportsBatch = true;
        return settings;
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception
    {
        // The caller's catalog is ignored and null goes on to readSchemaInfo, which matches the
        // NULL TABLE_CAT column the query returns.
        catalog = null;

        ensureConnected();
        // Every row of sys.sysuser becomes a schema; the query has no filter and binds no
        // parameters.
        ResultSetReader r = executeSimpleQuery("SELECT user_name as TABLE_SCHEM, NULL as TABLE_CAT FROM sys.sysuser", null);
        return readSchemaInfo(r, catalog);
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws Exception
    {
        // The catalog is cleared before anything else, so the log line, the primary-key lookup and
        // the JDBC column call all receive null.
        catalog = null;
        // The schema and table patterns go through sanitizeName once, and the cleaned values are
        // used for both the key lookup and the column query.
        schemaPattern = sanitizeName(schemaPattern);
        namePattern = sanitizeName(namePattern);

        ensureConnected();

        // Logged at level 2, while the other entry points in this class log their calls at level
        // 5.
        logMessage(StringUtil.formatMessage("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schemaPattern, namePattern}), 2);

        // Keys are looked up first so readColumns can flag key columns. Only bare column names are
        // kept, without their table, so readColumns has names alone to match against.
        PrimaryKeyInfo[] pks = getPrimaryKeys(catalog, schemaPattern, namePattern);
        List<String> keyNames = new ArrayList<String>();
        // A null array from getPrimaryKeys leaves keyNames empty instead of failing the column
        // listing.
        if (pks != null)
        {
            for (PrimaryKeyInfo pk : pks)
            {
                keyNames.add(pk.getColumn());
            }
        }

        // The driver is asked with a null column pattern, so all columns of the matching tables
        // come back; columnNamePattern is passed neither to the driver nor to readColumns.
        return readColumns(new ResultSetReader(connection.getMetaData().getColumns(catalog, schemaPattern, namePattern, null)), keyNames, catalog, schemaPattern, namePattern);
    }

    @Override
    public Table[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws Exception
    {
        // Only the catalog changes here; the schema, table pattern and types reach the base class
        // as given.
        catalog = null;
        return super.getTables(catalog, schemaPattern, tablePattern, types);
    }

    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
    {
        catalog = null;

        ensureConnected();

        logMessage(StringUtil.formatMessage("Invoking getProcedures({0}, {1}, {2})", new String[]{catalog, schemaPattern, procedureNamePattern}), 5);

        // The driver is queried with a null name pattern, so every procedure in the schema comes
        // back. procedureNamePattern is passed on to readProcedureInfo only.
        return readProcedureInfo(new ResultSetReader(connection.getMetaData().getProcedures(catalog, schemaPattern, null)), catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
    {
        catalog = null;

        ensureConnected();

        logMessage(StringUtil.formatMessage("Invoking getProcedureParameters({0}, {1}, {2})", new String[]{catalog, schemaPattern, procedureNamePattern}), 5);

        // Unlike getProcedures, the procedure name pattern does reach the driver here. The
        // parameter-name pattern is null, so every parameter of each matched procedure is
        // returned.
        return readProcedureParameters(new ResultSetReader(connection.getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern, null)), catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schemaPattern, String tablePattern) throws Exception
    {
        // Functions are never listed: this method and getFunctionParameters return new empty
        // arrays without connecting to or querying the server.
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(String catalog, String schemaPattern, String procedure) throws Exception
    {
        return new ProcedureColumn[0];
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schemaPattern, String tablePattern) throws Exception
    {
        // The catalog is not cleared here, but getPrimaryKeyInfos leaves it out of the query, so
        // every result row carries a NULL catalog name.
        ensureConnected();

        logMessage(StringUtil.formatMessage("Invoking getPrimaryKeys({0}, {1}, {2})", new String[]{catalog, schemaPattern, tablePattern}), 5);
        return getPrimaryKeyInfos(catalog, schemaPattern, tablePattern);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, String tablePattern, int directionColumn) throws Exception
    {
        ensureConnected();

        // directionColumn is turned into a string by concatenation because formatMessage takes a
        // String array.
        logMessage(StringUtil.formatMessage("Invoking getForeignKeys({0}, {1}, {2}, {3})", new String[]{catalog, schemaPattern, tablePattern, directionColumn + ""}), 5);

        // directionColumn decides whether the schema and table filters test the referencing table
        // or the referenced one; getForeignKeyInfos builds the query.
        return getForeignKeyInfos(catalog, schemaPattern, tablePattern, directionColumn);
    }

    @Override
    protected Table[] getTables(String catalog, String schemaPattern, String tableExpression, boolean findTableOnly) throws Exception
    {
        // findTableOnly true requests only TABLE rows and false requests only VIEW rows, never
        // both. Unlike the public overload, this one passes the catalog through unchanged.
        ResultSetReader reader = new ResultSetReader(connection.getMetaData().getTables(catalog, schemaPattern, tableExpression, new String[]{findTableOnly ? "TABLE" : "VIEW"}));
        return readTables(reader, catalog, schemaPattern, findTableOnly);
    }

    @Override
    protected SchemaQualifyingRewriter createQueryProcessor()
    {
        return new SchemaQualifyingRewriter(this, false, true);
    }

    @Override
    protected SqlValue createDriver(String name, String version, HashMap<String, String> properties) throws Exception
    {
        return defaultConverter;
    }

    @Override
    protected int mapDataType(int jdbcType)
    {
        // BIT is reported as BOOLEAN and REAL is widened to FLOAT, while BLOB is returned before
        // the base mapping can change it; every other code is left to the base class. Example:
        // Types.REAL in gives Types.FLOAT out.
        switch (jdbcType)
        {
            case Types.BLOB:
                return Types.BLOB;
            case Types.BIT:
                return Types.BOOLEAN;
            case Types.REAL:
                return Types.FLOAT;
            default:
                return super.mapDataType(jdbcType);
        }
    }

    @Override
    protected int normalizeInt(int sqlType)
    {
        // Only BOOLEAN is rewritten, to INTEGER; every other code is returned as it came. This
        // fits convertValue below, which sends Boolean values as the integers 1 and 0.
        switch (sqlType)
        {
            case Types.BOOLEAN:
                return Types.INTEGER;
            default:
                return sqlType;
        }
    }

    @Override
    public Object convertValue(Object value, int targetSQL, int arg2) throws Exception
    {
        // Booleans become integers before the base conversion, whatever targetSQL asks for: true
        // gives 1 and false gives 0. A null value fails the instanceof test and goes to the base
        // class.
        if (value instanceof Boolean)
        {
            return (Boolean) value ? 1 : 0;
        }
        return super.convertValue(value, targetSQL, arg2);
    }
    
    @Override
    protected Vector createDataTypes()
    {
        // Stays 0 if the version lookup throws, and 0 selects the datetime entries in the else
        // branch below.
        int productVersion = 0;

        Vector dataTypes = new Vector();

        try
        {
            //Retrieving server version
            Pair serverVersion = getServerVersion();
            // Only the first element of the returned pair is kept; below it is compared with 8 to
            // choose the date and time entries.
            productVersion = serverVersion.first;
        }
        catch (Exception ex)
        {
            // A failed lookup is logged at level 2 and the list is still built, using the fallback
            // types.
            log(2, "[Sql Server] Retrieveing server version is failed. Error:{0}", new Object[]{StringUtil.getMessage(ex)});
        }

        // Each block below creates a fresh NativeDataType, fills it field by field and appends it.
        // The Vector keeps insertion order, and typeName alone is not unique: ntext and float each
        // appear twice, and datetime up to three times, with different type codes.
        NativeDataType dataTypeInfo = null;

        // nvarchar
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "nvarchar";
        dataTypeInfo.typeCode = Types.VARCHAR;
        dataTypeInfo.columnSize = 32767;
        // The {0} placeholder stands for the single parameter named in createParams, the length,
        // and 32767 is the largest column size.
        dataTypeInfo.createFormat = "nvarchar({0})";
        dataTypeInfo.createParams = "length";
        dataTypeInfo.jdbcTypeName = "VARCHAR";
        dataTypeInfo.useSsl = false;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypes.add(dataTypeInfo);

        // ntext
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "ntext";
        dataTypeInfo.typeCode = Types.VARCHAR;
        // There is no length parameter here, so createParams is null and columnSize is
        // Integer.MAX_VALUE.
        dataTypeInfo.columnSize = Integer.MAX_VALUE;
        dataTypeInfo.createFormat = "ntext";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "VARCHAR";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypes.add(dataTypeInfo);

        // nchar
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "nchar";
        dataTypeInfo.typeCode = Types.CHAR;
        dataTypeInfo.columnSize = 32767;
        dataTypeInfo.createFormat = "nchar({0})";
        dataTypeInfo.createParams = "length";
        dataTypeInfo.jdbcTypeName = "CHAR";
        dataTypeInfo.useSsl = false;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypes.add(dataTypeInfo);

        // ntext
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "ntext";
        // This second ntext entry is keyed by CHAR and records VARCHAR as its reportedTypeCode;
        // the first ntext entry is keyed by VARCHAR and sets no reportedTypeCode.
        dataTypeInfo.reportedTypeCode = Types.VARCHAR;
        dataTypeInfo.typeCode = Types.CHAR;
        dataTypeInfo.columnSize = Integer.MAX_VALUE;
        dataTypeInfo.createFormat = "ntext";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "CHAR";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypes.add(dataTypeInfo);

        // bit
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "bit";
        dataTypeInfo.typeCode = Types.BOOLEAN;
        dataTypeInfo.columnSize = 1;
        dataTypeInfo.createFormat = "bit";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "BIT";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        // nativeTypeNames lists the server type names this entry covers; the four string entries
        // above leave it unset.
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "bit"
        };
        dataTypes.add(dataTypeInfo);

        // binary
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "binary";
        dataTypeInfo.typeCode = Types.BINARY;
        dataTypeInfo.columnSize = 32767;
        dataTypeInfo.createFormat = "binary({0})";
        dataTypeInfo.createParams = "length";
        dataTypeInfo.jdbcTypeName = "BINARY";
        dataTypeInfo.useSsl = false;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        // image is listed under both binary and varbinary, so it appears in two entries.
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "image", "binary"
        };
        dataTypes.add(dataTypeInfo);

        // varbinary
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "varbinary";
        dataTypeInfo.typeCode = Types.VARBINARY;
        dataTypeInfo.columnSize = 32767;
        dataTypeInfo.createFormat = "varbinary({0})";
        dataTypeInfo.createParams = "length";
        dataTypeInfo.jdbcTypeName = "VARBINARY";
        dataTypeInfo.useSsl = false;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "image", "varbinary"
        };
        dataTypes.add(dataTypeInfo);

        // bigint
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "bigint";
        dataTypeInfo.typeCode = Types.BIGINT;
        dataTypeInfo.columnSize = 19;
        dataTypeInfo.createFormat = "bigint";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "BIGINT";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "bigint"
        };
        dataTypes.add(dataTypeInfo);

        // int
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "int";
        dataTypeInfo.typeCode = Types.INTEGER;
        dataTypeInfo.columnSize = 10;
        dataTypeInfo.createFormat = "int";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "INTEGER";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "int"
        };
        dataTypes.add(dataTypeInfo);

        // smallint
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "smallint";
        dataTypeInfo.typeCode = Types.SMALLINT;
        dataTypeInfo.columnSize = 5;
        dataTypeInfo.createFormat = "smallint";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "SMALLINT";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "smallint"
        };
        dataTypes.add(dataTypeInfo);

        // float
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "float";
        dataTypeInfo.typeCode = Types.FLOAT;
        dataTypeInfo.columnSize = 24;
        dataTypeInfo.createFormat = "float({0})";
        dataTypeInfo.createParams = "precision";
        dataTypeInfo.jdbcTypeName = "FLOAT";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "float"
        };
        dataTypes.add(dataTypeInfo);

        // double
        dataTypeInfo = new NativeDataType();
        // The double entry also uses typeName float and the float({0}) format, with precision 53
        // instead of 24; its typeCode, jdbcTypeName and nativeTypeNames set it apart from the
        // float entry.
        dataTypeInfo.typeName = "float";
        dataTypeInfo.typeCode = Types.DOUBLE;
        dataTypeInfo.columnSize = 53;
        dataTypeInfo.createFormat = "float({0})";
        dataTypeInfo.createParams = "precision";
        dataTypeInfo.jdbcTypeName = "DOUBLE";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "double"
        };
        dataTypes.add(dataTypeInfo);

        // decimal
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "decimal";
        dataTypeInfo.typeCode = Types.DECIMAL;
        dataTypeInfo.columnSize = 38;
        // Two placeholders take precision and then scale, in the order createParams names them;
        // for example, precision 10 and scale 2 give decimal(10,2). The scale bounds are kept as
        // the strings 0 and 38.
        dataTypeInfo.createFormat = "decimal({0},{1})";
        dataTypeInfo.createParams = "precision, scale";
        dataTypeInfo.jdbcTypeName = "DECIMAL";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = false;
        dataTypeInfo.maxScale = "38";
        dataTypeInfo.minScale = "0";
        // The money and numeric server types are listed under this decimal entry as well.
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "decimal", "money", "numeric"
        };
        dataTypes.add(dataTypeInfo);

        // A first version number above 8 adds separate date and time types. A number of 8 or
        // lower, including the 0 left by a failed lookup, registers datetime for both.
        if (productVersion > 8)
        {
            // date
            dataTypeInfo = new NativeDataType();
            dataTypeInfo.typeName = "date";
            dataTypeInfo.typeCode = Types.DATE;
            dataTypeInfo.columnSize = 3;
            dataTypeInfo.createFormat = "date";
            dataTypeInfo.createParams = null;
            dataTypeInfo.jdbcTypeName = "DATE";
            dataTypeInfo.useSsl = true;
            dataTypeInfo.autoCommit = true;
            dataTypeInfo.maxScale = null;
            dataTypeInfo.minScale = null;
            dataTypeInfo.nativeTypeNames = new String[]
            {
                "date"
            };
            dataTypes.add(dataTypeInfo);

            // time
            dataTypeInfo = new NativeDataType();
            dataTypeInfo.typeName = "time";
            dataTypeInfo.typeCode = Types.TIME;
            dataTypeInfo.columnSize = 5;
            dataTypeInfo.createFormat = "time";
            dataTypeInfo.createParams = null;
            dataTypeInfo.jdbcTypeName = "TIME";
            dataTypeInfo.useSsl = true;
            dataTypeInfo.autoCommit = true;
            dataTypeInfo.maxScale = null;
            dataTypeInfo.minScale = null;
            dataTypeInfo.nativeTypeNames = new String[]
            {
                "time"
            };
            dataTypes.add(dataTypeInfo);
        }
        else
        {
            // datetime
            dataTypeInfo = new NativeDataType();
            dataTypeInfo.typeName = "datetime";
            // In this branch datetime is registered twice, once under DATE here and once under
            // TIME below, while nativeTypeNames still name date and time.
            dataTypeInfo.typeCode = Types.DATE;
            dataTypeInfo.columnSize = 3;
            dataTypeInfo.createFormat = "datetime";
            dataTypeInfo.createParams = null;
            dataTypeInfo.jdbcTypeName = "DATE";
            dataTypeInfo.useSsl = true;
            dataTypeInfo.autoCommit = true;
            dataTypeInfo.maxScale = null;
            dataTypeInfo.minScale = null;
            dataTypeInfo.nativeTypeNames = new String[]
            {
                "date"
            };
            dataTypes.add(dataTypeInfo);

            // datetime
            dataTypeInfo = new NativeDataType();
            dataTypeInfo.typeName = "datetime";
            dataTypeInfo.typeCode = Types.TIME;
            dataTypeInfo.columnSize = 5;
            dataTypeInfo.createFormat = "datetime";
            dataTypeInfo.createParams = null;
            dataTypeInfo.jdbcTypeName = "TIME";
            dataTypeInfo.useSsl = true;
            dataTypeInfo.autoCommit = true;
            dataTypeInfo.maxScale = null;
            dataTypeInfo.minScale = null;
            dataTypeInfo.nativeTypeNames = new String[]
            {
                "time"
            };
            dataTypes.add(dataTypeInfo);
        }

        // datetime
        dataTypeInfo = new NativeDataType();
        // Added for every server version, this is the datetime entry keyed by TIMESTAMP, with
        // column size 8.
        dataTypeInfo.typeName = "datetime";
        dataTypeInfo.typeCode = Types.TIMESTAMP;
        dataTypeInfo.columnSize = 8;
        dataTypeInfo.createFormat = "datetime";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "TIMESTAMP";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "datetime"
        };
        dataTypes.add(dataTypeInfo);

        // timestamp with time zone
        dataTypeInfo = new NativeDataType();
        dataTypeInfo.typeName = "timestamp with time zone";
        dataTypeInfo.typeCode = 132184;
        // Like the second ntext entry, this one carries its own typeCode alongside a
        // reportedTypeCode, here TIMESTAMP.
        dataTypeInfo.reportedTypeCode = Types.TIMESTAMP;
        dataTypeInfo.columnSize = 8;
        dataTypeInfo.createFormat = "timestamp with time zone";
        dataTypeInfo.createParams = null;
        dataTypeInfo.jdbcTypeName = "TIMESTAMP_TZ";
        dataTypeInfo.useSsl = true;
        dataTypeInfo.autoCommit = true;
        dataTypeInfo.maxScale = null;
        dataTypeInfo.minScale = null;
        dataTypeInfo.nativeTypeNames = new String[]
        {
            "timestamp with time zone"
        };
        dataTypes.add(dataTypeInfo);

        return dataTypes;
    }

    /**
     * Lists primary-key columns by joining index columns to their columns, tables, indexes and
     * owners, and keeps rows whose index has index_category 1. Owner and table filter the rows
     * when not null; catalog is never used, and CatalogName is always NULL.
     */
    protected PrimaryKeyInfo[] getPrimaryKeyInfos(String catalog, String owner, String tableName) throws Exception
    {
        List<PrimaryKeyInfo> primaryKeys = new ArrayList<PrimaryKeyInfo>();
        try
        {
            StringBuilder sb = new StringBuilder();
            SqlParameterList dbParam = new SqlParameterList();

            // The filters go into the builder first, each led by AND, and the fixed SELECT is
            // inserted in front afterwards, so the filters extend the where clause that ends it.
            // Example: owner DBA with table null gives ...index_category = 1 AND  u.user_name = ?
            // with one bound parameter.
            if (owner != null)
            {
                sb.append(" AND ").append(" u.user_name = ?");
                dbParam.add(new SqlParameter("schema", owner));
            }

            if (tableName != null)
            {
                sb.append(" AND ").append(" t.table_name = ?");
                dbParam.add(new SqlParameter("table", tableName));
            }

            // KeySeq adds 1 to the index sequence, so a column at sequence 0 is reported as key
            // position 1.
            sb.insert(0, "SELECT (i.sequence + 1) as KeySeq, c.column_name as ColumnName, t.table_name as TableName, idx.index_name as KeyName, u.user_name as SchemaName, NULL as CatalogName\n"
                    + "FROM \n"
                    + "sys.sysidxcol as i \n"
                    + "left join sys.SYSTABCOL c on i.column_id = c.column_id and i.table_id = c.table_id \n"
                    + "left join sys.SYSTAB t on c.table_id = t.table_id \n"
                    + "left join sys.sysidx idx on i.table_id = idx.table_id and i.index_id = idx.index_id \n"
                    + "left join sys.sysuser u on t.creator = u.user_id\n"
                    + "where idx.index_category = 1");
            ResultSetReader resultSet = null;

            try
            {
                // The parameters were added in placeholder order, schema before table.
                resultSet = executeSimpleQuery(sb.toString(), dbParam);
                while (resultSet.next())
                {
                    primaryKeys.add(new PrimaryKeyInfo(resultSet.getShort("KeySeq"), resultSet.getString("KeyName"), resultSet.getString("CatalogName"), resultSet.getString("SchemaName"), resultSet.getString("TableName"), resultSet.getString("ColumnName"), null));
                }
            }
            finally
            {
                // The reader is closed whether the loop completes or throws.
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one from closing the reader, is rethrown as a CodedException2
            // tagged RealDbDataAccess and built from the message text; the rows collected so far
            // are dropped.
            throw new CodedException2("RealDbDataAccess", CodedException.messageOf(e));
        }
        logMessage("Success getPrimaryKeyInfos. Count:" + primaryKeys.size(), 5);
        return primaryKeys.toArray(new PrimaryKeyInfo[primaryKeys.size()]);
    }

    /**
     * Lists foreign-key columns with the columns they reference. Each index column is joined to
     * its foreign key, the two tables, their columns, both indexes and both owners. direction
     * chooses which side the owner and table filters test; catalog is never used.
     */
    protected ForeignKeyInfo[] getForeignKeyInfos(String catalog, String owner, String tableName, int direction) throws Exception
    {
        List<ForeignKeyInfo> foreinKeys = new ArrayList<ForeignKeyInfo>();
        try
        {
            StringBuilder sb = new StringBuilder();
            SqlParameterList dbParam = new SqlParameterList();

            String tableColumn = "", ownerColumn = "";
            // Direction 1 filters on the referencing table and its owner, joined through
            // foreign_table_id; any other value filters on the referenced table and owner, joined
            // through primary_table_id.
            ownerColumn = direction == 1 ? "uf.user_name" : "up.user_name";
            tableColumn = direction == 1 ? "tf.table_name" : "tp.table_name";

            if (owner != null)
            {
                // This base query has no where clause, so the first filter opens one and a second
                // joins with AND. Example: owner DBA, table ORDERS and direction 1 give WHERE
                // uf.user_name = ? AND  tf.table_name = ?.
                if (sb.length() == 0)
                {
                    sb.append(" WHERE ");
                }
                else
                {
                    sb.append(" AND ");
                }

                sb.append(" ").append(ownerColumn).append(" = ?");

                dbParam.add(new SqlParameter("schema", owner));
            }

            if (tableName != null)
            {
                if (sb.length() == 0)
                {
                    sb.append(" WHERE ");
                }
                else
                {
                    sb.append(" AND ");
                }

                sb.append(" ").append(tableColumn).append(" = ?");

                dbParam.add(new SqlParameter("table", tableName));
            }

            // KeySeq again adds 1 to the sequence. The referenced column is found through
            // primary_column_id of the same index-column row, read against the referenced table.
            sb.insert(0, "SELECT (i.sequence + 1) as KeySeq, idx.index_name as ForeignKeyName, idxp.index_name as PrimaryKeyName, NULL as CatalogName, uf.user_name as SchemaName, tf.table_name as TableName, cf.column_name as ColumnName, \n"
                    + "NULL as ReferencedCatalogName, up.user_name as ReferencedSchemaName, tp.table_name as ReferencedTableName,  cp.column_name as ReferencedColumnName\n"
                    + "FROM \n"
                    + "sys.SYSFKEY as f\n"
                    + "right join sys.sysidxcol as i on f.foreign_index_id = i.index_id and f.foreign_table_id = i.table_id \n"
                    + "left join sys.SYSTAB tf on f.foreign_table_id = tf.table_id \n"
                    + "left join sys.SYSTAB tp on f.primary_table_id = tp.table_id \n"
                    + "left join sys.SYSTABCOL cf on i.column_id = cf.column_id and i.table_id = cf.table_id \n"
                    + "left join sys.SYSTABCOL cp on i.primary_column_id = cp.column_id and f.primary_table_id = cp.table_id \n"
                    + "left join sys.sysidx idx on i.table_id = idx.table_id and i.index_id = idx.index_id\n"
                    + "left join sys.sysidx idxp on f.primary_table_id = idxp.table_id and f.primary_index_id = idxp.index_id\n"
                    + "left join sys.sysuser uf on tf.creator = uf.user_id\n"
                    + "left join sys.sysuser up on tp.creator = up.user_id\n"
            );

            ResultSetReader resultSet = null;

            try
            {
                resultSet = executeSimpleQuery(sb.toString(), dbParam);
                while (resultSet.next())
                {
                    // Values are read by column alias and passed in this order: the referenced
                    // side, the referencing side, then the two key names. The last two arguments
                    // are the same for every row.
                    foreinKeys.add(new ForeignKeyInfo(resultSet.getShort("KeySeq"), resultSet.getString("ReferencedCatalogName"), resultSet.getString("ReferencedSchemaName"), resultSet.getString("ReferencedTableName"), resultSet.getString("ReferencedColumnName"), resultSet.getString("CatalogName"), resultSet.getString("SchemaName"), resultSet.getString("TableName"), resultSet.getString("ColumnName"), resultSet.getString("PrimaryKeyName"), resultSet.getString("ForeignKeyName"), 7, null));
                }
            }
            finally
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
        }
        catch (Exception e)
        {
            // Failures are wrapped the same way as in getPrimaryKeyInfos, and nothing is logged
            // for them.
            throw new CodedException2("RealDbDataAccess", CodedException.messageOf(e));
        }
        logMessage("Success getCDataForeignKeyInfos. Count:" + foreinKeys.size(), 5);
        return foreinKeys.toArray(new ForeignKeyInfo[foreinKeys.size()]);
    }
    
    public static boolean isSqlAnywhereDriver(String name)
    {
        // An empty name returns false before any comparison; otherwise the name must match the
        // single driver class name, compared with equalsIgnoreCaseDefault.
        if (StringUtil.isEmpty(name)) return false;
        
        return StringUtil.equalsIgnoreCaseDefault(name, "sap.jdbc4.sqlanywhere.IDriver");
    }
}
