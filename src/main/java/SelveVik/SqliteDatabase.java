package SelveVik;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.sql.Types;

/**
 * One instance serves one connection source; the capabilities object and the two formatters are
 * per-instance state.
 */
public class SqliteDatabase extends AbstractDbDataAccess {
   private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
   /**
    * Used only by convertValue for java.sql.Time values, giving millisecond text such as
    * 13:05:09.250.
    */
   private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
   /**
    * Prefixes that parseOptions strips before it splits off the file name.
    */
   private static final String[] jdbcPrefixes = new String[]{"jdbc:sqlite:"};

   public SqliteDatabase(ConnectionView source) {
      super(source);
   }

   @Override
   public DataAccessCapabilities getSettings() {
      // Built lazily on the first call and cached in the inherited field, so later calls return
      // the same object; "file" matches the option that parseOptions always sets.
      if (this.capabilities == null) {
         this.capabilities = new DataAccessCapabilities();
         this.capabilities.useDefaults = false;
         this.capabilities.keyProperties = new String[]{"file"};
         this.capabilities.singleCatalog = true;
         this.capabilities.singleSchema = true;
      }

      return this.capabilities;
   }

   @Override
   public CatalogEntry[] getCatalogs() throws Exception {
      this.ensureConnected();
      this.logMessage("Invoking getCatalogs()", 5);
      this.logMessage("Single Catalog:CData", 5);
      return new CatalogEntry[]{new CatalogEntry("CData", null)};
   }

   @Override
   public NameList[] getSchemas(String catalog) throws Exception {
      this.ensureConnected();
      this.logMessage(StringUtil.formatMessage("Invoking getSchemas({0})", new String[]{catalog}), 5);
      // A null catalog or the fixed catalog (in any case) yields the single schema; any other
      // catalog yields an empty array, never null.
      if (catalog != null && !StringUtil.equalsIgnoreCase(catalog, "CData")) {
         return new NameList[0];
      } else {
         this.logMessage(StringUtil.formatMessage("Single Schema. Catalog:{0}, Schema:{1}", new String[]{"CData", this.getDbName()}), 5);
         return new NameList[]{new NameList("CData", this.getDbName(), null)};
      }
   }

   @Override
   public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
      return this.getSqlitePrimaryKeys(table);
   }

   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int mode) throws Exception {
      return this.getSqliteForeignKeys(table, mode);
   }

   @Override
   public UpdateCounts plan(ResultRowCursor cursor, TableSource node, CacheWriteOptions options) throws Exception {
      // The options are copied first, so clearing flags below never changes the caller's object.
      options = options.copy();
      // SQLite cannot alter column types or sizes, so those requests are dropped
      if (options.hasFormatFlag(1)) {
         if (options.hasSchemaChangeFlag(32)) {
            // ANDing with -33 (the complement of 32) clears only bit 32, and -17 likewise clears
            // bit 16; for flags 48 the two steps give 16 and then 0.
            options.schemaChangeFlags &= -33;
            this.logTo(2, LogCategory.SCHEMA.forConnection(this.getUserConnectionId()), "The column data type alteration is disabled.", new Object[0]);
         }

         if (options.hasSchemaChangeFlag(16)) {
            options.schemaChangeFlags &= -17;
            this.logTo(2, LogCategory.SCHEMA.forConnection(this.getUserConnectionId()), "The column size alteration is disabled.", new Object[0]);
         }
      }

      return super.plan(cursor, node, options);
   }

   @Override
   public PreparedStatement prepareUpsert(TableSource table, ColumnDescriptor[] columns, Integer[] columnIndexes) throws Exception {
      // The identifier rules quote column names and format the named placeholders.
      DatabaseInfo rules = this.identifierCaseRules;
      StringBuilder columnList = new StringBuilder();
      StringBuilder valueList = new StringBuilder();

      for(int i = 0; i < columnIndexes.length; ++i) {
         // An index of -1 marks a column that is left out of the statement.
         if (columnIndexes[i] != -1) {
            ColumnDescriptor column = columns[columnIndexes[i]];
            if (columnList.length() > 0) {
               columnList.append(",");
               valueList.append(",");
            }

            columnList.append(rules.quoteIdentifier(column.getColumnName()));
            // The placeholder number comes from the position in columnIndexes, not from how many
            // columns have been added; for indexes {2, -1, 0} the placeholders are @p1 and @p3.
            valueList.append((new NamedValueRef("@p" + (i + 1))).formatValue(rules));
         }
      }

      String tableName = this.getFullTableName(table);
      // REPLACE INTO deletes any row with the same unique key and inserts the new one, so one
      // statement both inserts and updates.
      String sql = "REPLACE INTO " + tableName + " (" + columnList.toString() + ") VALUES (" + valueList.toString() + ")";
      return this.connection.prepareStatement(sql);
   }

   @Override
   public void setUpsertParams(PreparedStatement statement, Object[] values) throws Exception {
      // Values are bound in array order to JDBC parameters 1 through values.length.
      for(int i = 0; i < values.length; ++i) {
         statement.setObject(i + 1, values[i]);
      }

   }

   /**
    * The primary key of a table from SQLite's table_info pragma, in key order; SQLite names no
    * primary key constraint, so the key name is left empty.
    */
   private PrimaryKeyInfo[] getSqlitePrimaryKeys(String table) throws Exception {
      this.ensureConnected();
      this.logMessage(StringUtil.formatMessage("Invoking getPrimaryKeys({0})", new String[]{table}), 5);
      List<PrimaryKeyInfo> keys = new ArrayList<PrimaryKeyInfo>();
      // In table_info, pk is a column's 1-based place in the primary key and 0 for columns outside
      // it, so the filter and sort give the key columns in key order.
      PreparedStatement statement = this.connection.prepareStatement("SELECT name, pk FROM pragma_table_info(?) WHERE pk > 0 ORDER BY pk");
      try {
         statement.setString(1, table);
         ResultSet rows = statement.executeQuery();
         while (rows.next()) {
            // The pk value becomes the key sequence; closing the statement in the finally block
            // also closes this result set.
            keys.add(new PrimaryKeyInfo((short) rows.getInt("pk"), null, "CData", this.getDbName(), table, rows.getString("name"), null));
         }
      } finally {
         statement.close();
      }
      return keys.toArray(new PrimaryKeyInfo[keys.size()]);
   }

   /**
    * The foreign keys from SQLite's foreign_key_list pragma: mode 0 gives the keys the table holds,
    * any other mode the keys of other tables that reference it.
    */
   private ForeignKeyInfo[] getSqliteForeignKeys(String table, int mode) throws Exception {
      this.ensureConnected();
      this.logMessage(StringUtil.formatMessage("Invoking getForeignKeys({0}, {1})", new String[]{table, mode + ""}), 5);
      String sql = mode == 0
            ? "SELECT ? AS fk_table, p.* FROM pragma_foreign_key_list(?) p ORDER BY p.id, p.seq"
            : "SELECT m.name AS fk_table, p.* FROM sqlite_master m JOIN pragma_foreign_key_list(m.name) p WHERE m.type = 'table' AND p.\"table\" = ? ORDER BY m.name, p.id, p.seq";
      List<ForeignKeyInfo> keys = new ArrayList<ForeignKeyInfo>();
      PreparedStatement statement = this.connection.prepareStatement(sql);
      try {
         statement.setString(1, table);
         if (mode == 0) {
            statement.setString(2, table);
         }
         ResultSet rows = statement.executeQuery();
         while (rows.next()) {
            String fkTable = rows.getString("fk_table");
            // SQLite gives key constraints no names; seq counts the columns of a key from 0.
            keys.add(new ForeignKeyInfo((short) (rows.getInt("seq") + 1), "CData", this.getDbName(), rows.getString("table"), rows.getString("to"), "CData", this.getDbName(), fkTable, rows.getString("from"), null, null, java.sql.DatabaseMetaData.importedKeyNotDeferrable, null));
         }
      } finally {
         statement.close();
      }
      return keys.toArray(new ForeignKeyInfo[keys.size()]);
   }

   @Override
   public TableSource createTempTable(TableSource source, TableSource target, boolean dropExisting, CacheWriteOptions options) throws Exception {
      // The target names are normalized before use, and the normalized source is what the caller
      // gets back.
      String name = this.normalizeIdentifier(target.getName());
      TableSource normalized = TableSource.builderOf(this.normalizeIdentifier(target.getSchema()), this.normalizeIdentifier(target.getTable()), name).build();
      String targetName = this.getFullTableName(normalized);
      String sourceName = this.getFullTableName(source);
      String sql;
      // With dropExisting false, an existing table of that name makes the CREATE below fail.
      if (dropExisting) {
         sql = StringUtil.formatMessage("DROP TABLE IF EXISTS {0};\n", new String[]{targetName});
         this.execute(new NamedHandle(new SqlStatement(sql, null, OpType.DROP), 1), null, 0);
      }

      // copies only the structure of the source table
      sql = StringUtil.formatMessage("CREATE TABLE {0} AS SELECT * FROM {1} WHERE 1=0;", new String[]{targetName, sourceName});
      // The WHERE 1=0 filter matches no row, so the new table takes its columns from the source
      // but holds no data.
      this.execute(new NamedHandle(new SqlStatement(sql, null, OpType.CREATE), 1), null, 0);
      return normalized;
   }

   @Override
   public String getDbName() {
      return "SQLite";
   }

   @Override
   protected SqlValue createDriver(String user, String password, HashMap<String, String> properties) throws Exception {
      // Loads the SQLite driver class by name; connection properties are not used here.
      return SqlValue.createForName("org.sqlite.JDBC");
   }

   @Override
   protected SchemaQualifyingRewriter createQueryProcessor() {
      // Both flags are passed as false to the base rewriter.
      return new SqliteDialect(this, false, false);
   }

   @Override
   protected String readCatalog(ResultSetReader reader) throws Exception {
      // The reader is ignored; every object reports the same fixed catalog, matching getCatalogs.
      return "CData";
   }

   @Override
   protected String readSchema(ResultSetReader reader) throws Exception {
      return this.getDbName();
   }

   @Override
   protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
      // "database" wins; "datasource" is read only when "database" is absent.
      String database = properties.get("database");
      if (database == null) {
         database = properties.get("datasource");
      }

      // A missing or empty value and a file that does not exist each raise an error before any URL
      // is built.
      if (database != null && database.length() > 0) {
         if (!StringUtil.fileExists(new File(database))) {
            throw new CodedException2("SQLite", "The specified database could not be found: " + database + ".");
         } else {
            StringBuffer url = new StringBuffer();
            // For database=data.db the URL is jdbc:sqlite:data.db.
            url.append("jdbc:sqlite:").append(database);
            return url.toString();
         }
      } else {
         throw new CodedException2("SQLite", "You must provide a value for the database to connect to.");
      }
   }

   @Override
   protected ColumnDescriptor readColumnInfo(ResultSetReader reader, List<String> keyColumns, String defaultCatalog, String defaultSchema, String defaultTable) throws Exception {
      String catalog = reader.getStringOrDefault("TABLE_CAT", defaultCatalog);
      String schema = reader.getStringOrDefault("TABLE_SCHEM", defaultSchema);
      String table = reader.getStringOrDefault("TABLE_NAME", defaultTable);
      String columnName = reader.getString("COLUMN_NAME");
      String typeName = reader.getString("TYPE_NAME");
      // The type code comes from the declared type name; BIGINT and BLOB names are then forced to
      // Types.BIGINT (-5) and Types.BINARY (-2).
      int typeCode = SchemaTypeUtils.typeCodeFor(typeName);
      if (StringUtil.equalsIgnoreCase(typeName, "bigint")) {
         typeCode = -5;
      } else if (StringUtil.equalsIgnoreCase(typeName, "blob")) {
         typeCode = -2;
      }

      // the type derived from the declared type name wins over the driver's DATA_TYPE
      int dataType = reader.getIntOrDefault("DATA_TYPE", -99);
      // A missing DATA_TYPE reads as -99 before mapping; since any mismatch is replaced by
      // typeCode, the final type is always the one derived from the type name.
      dataType = this.mapDataType(dataType);
      if (typeCode != dataType) {
         dataType = typeCode;
      }

      // The raw DATA_TYPE value, not the mapped one, goes into the searchable flag.
      String searchable = formatBoolean(reader.getIntOrDefault("DATA_TYPE", -99), typeName);
      ArrayList attributes = new ArrayList();
      attributes.add("SystemDataType");
      attributes.add(typeName);
      attributes.add("isSearchable");
      attributes.add(searchable);
      // A missing COLUMN_SIZE defaults to 2000. Nullability uses the IS_NULLABLE text when it
      // parses and otherwise NULLABLE == 1, and IS_AUTOINCREMENT falls back to false; attributes
      // holds name/value pairs.
      int columnSize = reader.getIntOrDefault("COLUMN_SIZE", 2000);
      // Key membership is an exact match of the column name against the key column names.
      return new ColumnDescriptor(reader.getInt("ORDINAL_POSITION"), catalog, schema, table, columnName, dataType, 0, columnSize, ColumnConverter.getAdjustedLength(dataType, columnSize), reader.getInt("DECIMAL_DIGITS"), reader.getBoolean("IS_GENERATEDCOLUMN"), true, false, StringUtil.parseBooleanStrict(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), reader.getBoolean("ISREADONLY"), this.listContains(keyColumns, columnName), StringUtil.parseBooleanStrict(reader.getString("IS_AUTOINCREMENT"), false), reader.getString("REMARKS"), null, attributes);
   }

   @Override
   protected PrimaryKeyInfo readPrimaryKey(ResultSetReader reader, String schema, String table) throws Exception {
      // Catalog and schema come from the fixed values, not from the result set.
      return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PK_NAME"), this.readCatalog(reader), this.readSchema(reader), reader.getString("TABLE_NAME"), reader.getString("COLUMN_NAME"), null);
   }

   @Override
   protected ForeignKeyInfo readForeignKey(ResultSetReader reader, String schema, String table) throws Exception {
      // Both the referenced and the referencing side get the same fixed catalog and schema.
      return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), this.readCatalog(reader), this.readSchema(reader), reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"), this.readCatalog(reader), this.readSchema(reader), reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"), reader.getString("PK_NAME"), reader.getString("FK_NAME"), reader.getInt("DEFERRABILITY"), null);
   }

   @Override
   protected String buildIdentityValueSql(String column, String catalog, String schema, String table) throws Exception {
      // The identity value is the column's largest value; for column id on table t this gives
      // SELECT MAX(id) AS id FROM t, with the table name as getFullTableName formats it.
      return StringUtil.formatMessage("SELECT MAX({0}) AS {1} FROM {2}", new String[]{column, column, this.getFullTableName(TableSource.builderOf(catalog, schema, table).build())});
   }

   @Override
   protected int normalizeInt(int type) {
      // Booleans are handled as integers, the same way convertValue stores them.
      switch(type) {
      case Types.BOOLEAN:
         return Types.INTEGER;
      default:
         return type;
      }
   }

   @Override
   public Object convertValue(Object value, int type, int scale) throws Exception {
      // A null value passes through unconverted for every type.
      if (value == null) {
         return null;
      } else {
         // Time values (type 92) become text formatted as HH:mm:ss.SSS before reaching the base
         // conversion.
         if (type == Types.TIME) {
            // Values of TIME type that are neither TimeValue nor Time fall through to the base
            // conversion.
            if (value instanceof TimeValue) {
               return ((TimeValue)value).toString();
            }

            if (value instanceof Time) {
               return this.timeFormat.format(value);
            }
         }

         // booleans are stored as integers
         if (type == Types.BOOLEAN && value instanceof Boolean) {
            // true becomes 1 and false becomes 0 before the base conversion runs.
            value = ((Boolean)value).booleanValue() ? 1 : 0;
         }

         return super.convertValue(value, type, scale);
      }
   }

   @Override
   protected PlanFactory createTransferService() {
      // Verbosity defaults to 1; an empty value or one that fails to parse leaves it at 1.
      String verbosityValue = this.dataConnection.getProperty("Verbosity");
      int verbosity = 1;
      if (!StringUtil.isEmpty(verbosityValue)) {
         try {
            verbosity = StringUtil.parseInt(verbosityValue, verbosity);
         } catch (CodedException2 ignored) {
            ;
         }
      }

      // The parsed verbosity and the constant 2 configure the schema sync service.
      return new TableSchemaSync(this, this.getLogger(), verbosity, 2);
   }

   @Override
   protected Vector createDataTypes() {
      // Entries map JDBC types to the SQLite type names used in CREATE statements; several JDBC
      // types share one SQLite name, such as INTEGER, SMALLINT and BOOLEAN, which all become INT.
      Vector types = new Vector();
      NativeDataType varcharType = new NativeDataType();
      varcharType.typeName = "TEXT";
      varcharType.typeCode = Types.VARCHAR;
      varcharType.columnSize = Integer.MAX_VALUE;
      varcharType.createFormat = "TEXT";
      varcharType.createParams = null;
      varcharType.jdbcTypeName = "VARCHAR";
      varcharType.useSsl = true;
      varcharType.autoCommit = true;
      varcharType.maxScale = null;
      varcharType.minScale = null;
      types.add(varcharType);
      // CHAR is created as TEXT and reported as VARCHAR.
      NativeDataType charType = new NativeDataType();
      charType.typeName = "TEXT";
      charType.reportedTypeCode = Types.VARCHAR;
      charType.typeCode = Types.CHAR;
      charType.columnSize = Integer.MAX_VALUE;
      charType.createFormat = "TEXT";
      charType.createParams = null;
      charType.jdbcTypeName = "CHAR";
      charType.useSsl = true;
      charType.autoCommit = true;
      charType.maxScale = null;
      charType.minScale = null;
      types.add(charType);
      // Booleans get an INT column, in line with normalizeInt and convertValue.
      NativeDataType bitType = new NativeDataType();
      bitType.typeName = "INT";
      bitType.typeCode = Types.BOOLEAN;
      bitType.columnSize = 10;
      bitType.createFormat = "INT";
      bitType.createParams = null;
      bitType.jdbcTypeName = "BIT";
      bitType.useSsl = true;
      bitType.autoCommit = true;
      bitType.maxScale = null;
      bitType.minScale = null;
      types.add(bitType);
      // BINARY and VARBINARY both become BLOB with no size limit.
      NativeDataType binaryType = new NativeDataType();
      binaryType.typeName = "BLOB";
      binaryType.typeCode = Types.BINARY;
      binaryType.columnSize = Integer.MAX_VALUE;
      binaryType.createFormat = "BLOB";
      binaryType.createParams = null;
      binaryType.jdbcTypeName = "BINARY";
      binaryType.useSsl = true;
      binaryType.autoCommit = true;
      binaryType.maxScale = null;
      binaryType.minScale = null;
      types.add(binaryType);
      NativeDataType varbinaryType = new NativeDataType();
      varbinaryType.typeName = "BLOB";
      varbinaryType.typeCode = Types.VARBINARY;
      varbinaryType.columnSize = Integer.MAX_VALUE;
      varbinaryType.createFormat = "BLOB";
      varbinaryType.createParams = null;
      varbinaryType.jdbcTypeName = "VARBINARY";
      varbinaryType.useSsl = true;
      varbinaryType.autoCommit = true;
      varbinaryType.maxScale = null;
      varbinaryType.minScale = null;
      types.add(varbinaryType);
      // Only BIGINT keeps its own SQLite name; the smaller integer types use INT.
      NativeDataType bigintType = new NativeDataType();
      bigintType.typeName = "BIGINT";
      bigintType.typeCode = Types.BIGINT;
      bigintType.columnSize = 10;
      bigintType.createFormat = "BIGINT";
      bigintType.createParams = null;
      bigintType.jdbcTypeName = "BIGINT";
      bigintType.useSsl = true;
      bigintType.autoCommit = true;
      bigintType.maxScale = null;
      bigintType.minScale = null;
      types.add(bigintType);
      NativeDataType integerType = new NativeDataType();
      integerType.typeName = "INT";
      integerType.typeCode = Types.INTEGER;
      integerType.columnSize = 10;
      integerType.createFormat = "INT";
      integerType.createParams = null;
      integerType.jdbcTypeName = "INTEGER";
      integerType.useSsl = true;
      integerType.autoCommit = true;
      integerType.maxScale = null;
      integerType.minScale = null;
      types.add(integerType);
      NativeDataType smallintType = new NativeDataType();
      smallintType.typeName = "INT";
      smallintType.typeCode = Types.SMALLINT;
      smallintType.columnSize = 10;
      smallintType.createFormat = "INT";
      smallintType.createParams = null;
      smallintType.jdbcTypeName = "SMALLINT";
      smallintType.useSsl = true;
      smallintType.autoCommit = true;
      smallintType.maxScale = null;
      smallintType.minScale = null;
      types.add(smallintType);
      // FLOAT, DOUBLE and DECIMAL all become REAL with a size of 53.
      NativeDataType floatType = new NativeDataType();
      floatType.typeName = "REAL";
      floatType.typeCode = Types.FLOAT;
      floatType.columnSize = 53;
      floatType.createFormat = "REAL";
      floatType.createParams = null;
      floatType.jdbcTypeName = "FLOAT";
      floatType.useSsl = true;
      floatType.autoCommit = true;
      floatType.maxScale = null;
      floatType.minScale = null;
      types.add(floatType);
      NativeDataType doubleType = new NativeDataType();
      doubleType.typeName = "REAL";
      doubleType.typeCode = Types.DOUBLE;
      doubleType.columnSize = 53;
      doubleType.createFormat = "REAL";
      doubleType.createParams = null;
      doubleType.jdbcTypeName = "DOUBLE";
      doubleType.useSsl = true;
      doubleType.autoCommit = true;
      doubleType.maxScale = null;
      doubleType.minScale = null;
      types.add(doubleType);
      NativeDataType decimalType = new NativeDataType();
      decimalType.typeName = "REAL";
      decimalType.typeCode = Types.DECIMAL;
      decimalType.columnSize = 53;
      decimalType.createFormat = "REAL";
      decimalType.createParams = null;
      decimalType.jdbcTypeName = "DECIMAL";
      decimalType.useSsl = true;
      decimalType.autoCommit = true;
      decimalType.maxScale = null;
      decimalType.minScale = null;
      types.add(decimalType);
      // DATE keeps its own name; TIME and TIMESTAMP both become DATETIME, with sizes 5 and 8.
      NativeDataType dateType = new NativeDataType();
      dateType.typeName = "DATE";
      dateType.typeCode = Types.DATE;
      dateType.columnSize = 3;
      dateType.createFormat = "DATE";
      dateType.createParams = null;
      dateType.jdbcTypeName = "DATE";
      dateType.useSsl = true;
      dateType.autoCommit = true;
      dateType.maxScale = null;
      dateType.minScale = null;
      types.add(dateType);
      NativeDataType timeType = new NativeDataType();
      timeType.typeName = "DATETIME";
      timeType.typeCode = Types.TIME;
      timeType.columnSize = 5;
      timeType.createFormat = "DATETIME";
      timeType.createParams = null;
      timeType.jdbcTypeName = "TIME";
      timeType.useSsl = true;
      timeType.autoCommit = true;
      timeType.maxScale = null;
      timeType.minScale = null;
      types.add(timeType);
      NativeDataType timestampType = new NativeDataType();
      timestampType.typeName = "DATETIME";
      timestampType.typeCode = Types.TIMESTAMP;
      timestampType.columnSize = 8;
      timestampType.createFormat = "DATETIME";
      timestampType.createParams = null;
      timestampType.jdbcTypeName = "TIMESTAMP";
      timestampType.useSsl = true;
      timestampType.autoCommit = true;
      timestampType.maxScale = null;
      timestampType.minScale = null;
      types.add(timestampType);
      // The UUID entry keeps its own type code but reports BLOB, has a size of 16, and is the only
      // entry with both boolean fields set to false.
      NativeDataType uuidType = new NativeDataType();
      uuidType.typeName = "BLOB";
      uuidType.typeCode = 66647;
      uuidType.reportedTypeCode = Types.BLOB;
      uuidType.columnSize = 16;
      uuidType.createFormat = "BLOB";
      uuidType.createParams = null;
      uuidType.jdbcTypeName = "UUID";
      uuidType.useSsl = false;
      uuidType.autoCommit = false;
      uuidType.maxScale = null;
      uuidType.minScale = null;
      types.add(uuidType);
      return types;
   }

   @Override
   protected int mapDataType(int type) {
      return super.mapDataType(type);
   }

   @Override
   public String getFullTableName(TableSource table) throws Exception {
      // SQLite has no catalogs or schemas, so only the table name is kept
      return super.getFullTableName(TableSource.builderOf(null, null, table.getName()).setAlias((String)null).build());
   }

   @Override
   protected Hashtable parseOptions(String url) throws Exception {
      // For jdbc:sqlite:data.db?a=1 the rest is data.db?a=1: "file" becomes data.db and the text
      // after '?' goes to the connection string parser.
      String rest = stripPrefix(url, jdbcPrefixes);
      int queryStart = rest.indexOf("?");
      Hashtable options = null;
      String file;
      if (queryStart != -1) {
         // A trailing '?' with nothing after it gives no parsed options, and an empty table is
         // used instead.
         if (queryStart + 1 < rest.length()) {
            options = ConnectionStringParser.parse(rest.substring(queryStart + 1));
         }

         file = rest.substring(0, queryStart);
      } else {
         file = rest;
      }

      if (options == null) {
         options = new Hashtable();
      }

      // "file" is always set last, so it overrides any "file" key from the query part.
      options.put("file", file);
      return options;
   }

   @Override
   protected Object readValue(ResultSet resultSet, int index, int type) throws Exception {
      // Timestamps go through the shared helper, which takes the storeGmtDateTime setting.
      if (type == Types.TIMESTAMP) {
         return this.getTimestampValue(resultSet, index, this.storeGmtDateTime);
      } else if (type == Types.TIME) {
         // index is zero-based while JDBC columns start at 1, hence index + 1.
         Time time = resultSet.getTime(index + 1);
         return TimeValue.fromTime(time);
      } else {
         return super.readValue(resultSet, index, type);
      }
   }

   /**
    * An exact, case-sensitive match; a null list or a null entry never matches.
    */
   private boolean listContains(List<String> values, String text) {
      if (values != null) {
         for (String value : values) {
            if (value != null && value.equals(text)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * True for "sqlite" or the driver class name in any case, false for null or empty names.
    */
   public static boolean isSqliteDriver(String name) {
      return !StringUtil.isEmpty(name) && (StringUtil.equalsIgnoreCaseDefault(name, "sqlite") || StringUtil.equalsIgnoreCaseDefault(name, "org.sqlite.JDBC"));
   }

   /**
    * Rewrites parsed queries and column definitions into SQLite syntax.
    */
   class SqliteDialect extends SchemaQualifyingRewriter {
      public SqliteDialect(AbstractDbDataAccess access, boolean first, boolean second) {
         super(access, first, second);
      }

      // INDEXOF is zero-based; SQLite's INSTR is one-based
      @Override
      protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception {
         if (operand instanceof FunctionCallExpr) {
            FunctionCallExpr call = (FunctionCallExpr)operand;
            if (StringUtil.equalsIgnoreCase(call.getName(), "INDEXOF")) {
               // INSTR('abc', 'b') is 2, giving 1 after the subtraction; an absent substring gives
               // 0 - 1 = -1.
               FunctionCallExpr instr = new FunctionCallExpr("INSTR", call.getArguments(), call.getExtraOptions());
               return new ArithmeticExpr(ArithmeticOperator.MINUS, instr, new NamedValueRef(ValueType.NUMBER, "1"));
            }
         }

         return super.rewriteOperand(operand);
      }

      @Override
      protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception {
         if (expression instanceof FunctionCallExpr) {
            FunctionCallExpr call = (FunctionCallExpr)expression;
            if (StringUtil.equalsIgnoreCase(call.getName(), "INDEXOF")) {
               FunctionCallExpr instr = new FunctionCallExpr("INSTR", call.getArguments(), call.getExtraOptions());
               // Same rewrite as rewriteOperand, wrapped so it can stand where a column is
               // expected.
               return new WrappedColumn(new ArithmeticExpr(ArithmeticOperator.MINUS, instr, new NamedValueRef(ValueType.NUMBER, "1")));
            }
         }

         return super.rewriteExpression(expression);
      }

      @Override
      protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition spec) throws Exception {
         DdlColumnDefinition result = super.rewriteTopLevel(spec);
         // When identifiers are not case sensitive, the definition returned is a clone of the
         // incoming spec with NOCASE collation, so comparisons on the column ignore case.
         if (!this.qualifier.caseSensitive) {
            result = (DdlColumnDefinition)spec.clone();
            result.collation = "NOCASE";
         }

         return result;
      }
   }
}
