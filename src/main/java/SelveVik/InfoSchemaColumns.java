/*
 * Describes the columns of metadata result sets as ColumnDefinition objects. Fixed shared arrays
 * cover character sets, collations, table definitions, index statistics, routines, tables,
 * variables, diagnostics, plugins, engines and help output. Factory methods build lists whose
 * shape depends on a flag or a caller-supplied name. The last two methods convert column
 * descriptions obtained at run time into the same form, either from a cursor's descriptors or from
 * a row of named string values, and derive byte lengths and flag bits on the way. Every
 * constructor call passes a name, the table name twice, two further names, then collation index,
 * length, type code, flags and decimals.
 */
package SelveVik;

/**
 * Holds only static members; no instance state is kept anywhere in this class.
 */
class InfoSchemaColumns {

    /**
     * Each static array is built once, and the same instance is handed to every reader, so
     * changing an element changes it for all later result sets; the methods further down build
     * fresh arrays on every call instead. Here MAXLEN alone uses collation 63, type 8 and length
     * 3, while the other three share collation 83 and type 253.
     */
    public static ColumnDefinition[] characterSetColumns = {
        new ColumnDefinition(
            "CHARSET",
            "CHARACTER_SETS", "CHARACTER_SETS", "Charset", "CHARACTER_SET_NAME",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "DESCRIPTION",
            "CHARACTER_SETS", "CHARACTER_SETS", "Description", "DESCRIPTION",
            83, 180, 253,
            1, 0),
        new ColumnDefinition(
            "DEFAULT_COLLATION",
            "CHARACTER_SETS", "CHARACTER_SETS", "Default collation", "DEFAULT_COLLATE_NAME",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "MAXLEN",
            "CHARACTER_SETS", "CHARACTER_SETS", "Maxlen", "MAXLEN",
            63, 3, 8,
            1, 0),
    };

    /**
     * Six collation columns: ID and SORTLEN are the type 8 entries with collation 63, while
     * DEFAULT and COMPILED are text columns of length 9.
     */
    public static ColumnDefinition[] collationColumns = {
        new ColumnDefinition(
            "COLLATION",
            "COLLATIONS", "COLLATIONS", "Collation", "COLLATION_NAME",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "CHARSET",
            "COLLATIONS", "COLLATIONS", "Charset", "CHARACTER_SET_NAME",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "ID",
            "COLLATIONS", "COLLATIONS", "Id", "ID",
            63, 11, 8,
            1, 0),
        new ColumnDefinition(
            "DEFAULT",
            "COLLATIONS", "COLLATIONS", "Default", "IS_DEFAULT",
            83, 9, 253,
            1, 0),
        new ColumnDefinition(
            "COMPILED",
            "COLLATIONS", "COLLATIONS", "Compiled", "IS_COMPILED",
            83, 9, 253,
            1, 0),
        new ColumnDefinition(
            "SORTLEN",
            "COLLATIONS", "COLLATIONS", "Sortlen", "SORTLEN",
            63, 3, 8,
            1, 0),
    };

    /**
     * Both columns carry empty table and origin names, collation 33 and 31 in the decimals slot,
     * unlike the catalog-backed arrays, which use 0 there; CREATE TABLE allows length 3072.
     */
    public static ColumnDefinition[] tableNameColumns = {
        new ColumnDefinition(
            "TABLE",
            "", "", "Table", "",
            33, 192, 253,
            1, 31),
        new ColumnDefinition(
            "CREATE TABLE",
            "", "", "Create Table", "",
            33, 3072, 253,
            1, 31),
    };

    /**
     * Thirteen columns from STATISTICS. COLLATION, CARDINALITY, SUB_PART, PACKED and COMMENT have
     * flags 0 and the other eight have 1; in fromResultSetMetaData, bit 1 is what marks a column
     * as not nullable. SEQ_IN_INDEX has type 8 but collation 33, not the 63 used by the other
     * numeric entries.
     */
    public static ColumnDefinition[] statisticsColumns = {
        new ColumnDefinition(
            "TABLE",
            "STATISTICS", "STATISTICS", "Table", "TABLE_NAME",
            33, 192, 253,
            1, 0),
        new ColumnDefinition(
            "NON_UNIQUE",
            "STATISTICS", "STATISTICS", "Non_unique", "NON_UNIQUE",
            63, 1, 8,
            1, 0),
        new ColumnDefinition(
            "KEY_NAME",
            "STATISTICS", "STATISTICS", "Key_name", "INDEX_NAME",
            33, 192, 253,
            1, 0),
        new ColumnDefinition(
            "SEQ_IN_INDEX",
            "STATISTICS", "STATISTICS", "Seq_in_index", "SEQ_IN_INDEX",
            33, 2, 8,
            1, 0),
        new ColumnDefinition(
            "COLUMN_NAME",
            "STATISTICS", "STATISTICS", "Column_name", "COLUMN_NAME",
            33, 192, 253,
            1, 0),
        new ColumnDefinition(
            "COLLATION",
            "STATISTICS", "STATISTICS", "Collation", "COLLATION",
            33, 3, 253,
            0, 0),
        new ColumnDefinition(
            "CARDINALITY",
            "STATISTICS", "STATISTICS", "Cardinality", "CARDINALITY",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "SUB_PART",
            "STATISTICS", "STATISTICS", "Sub_part", "SUB_PART",
            63, 3, 8,
            0, 0),
        new ColumnDefinition(
            "PACKED",
            "STATISTICS", "STATISTICS", "Packed", "PACKED",
            33, 30, 253,
            0, 0),
        new ColumnDefinition(
            "NULL",
            "STATISTICS", "STATISTICS", "Null", "NULLABLE",
            33, 9, 253,
            1, 0),
        new ColumnDefinition(
            "INDEX_TYPE",
            "STATISTICS", "STATISTICS", "Index_type", "INDEX_TYPE",
            33, 48, 253,
            1, 0),
        new ColumnDefinition(
            "COMMENT",
            "STATISTICS", "STATISTICS", "Comment", "COMMENT",
            33, 48, 253,
            0, 0),
        new ColumnDefinition(
            "INDEX_COMMENT",
            "STATISTICS", "STATISTICS", "Index_comment", "INDEX_COMMENT",
            33, 3072, 253,
            1, 0),
    };

    /**
     * Eleven ROUTINES columns: MODIFIED and CREATED are type 12 with length 19, and COMMENT has
     * the large length 589815.
     */
    public static ColumnDefinition[] routineColumns = {
        new ColumnDefinition(
            "DB",
            "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "NAME",
            "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "TYPE",
            "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE",
            83, 27, 253,
            1, 0),
        new ColumnDefinition(
            "DEFINER",
            "ROUTINES", "ROUTINES", "Definer", "DEFINER",
            83, 231, 253,
            1, 0),
        new ColumnDefinition(
            "MODIFIED",
            "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED",
            63, 19, 12,
            1, 0),
        new ColumnDefinition(
            "CREATED",
            "ROUTINES", "ROUTINES", "Created", "CREATED",
            63, 19, 12,
            1, 0),
        new ColumnDefinition(
            "SECURITY_TYPE",
            "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE",
            83, 21, 253,
            1, 0),
        new ColumnDefinition(
            "COMMENT",
            "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT",
            83, 589815, 253,
            1, 0),
        new ColumnDefinition(
            "CHARACTER_SET_CLIENT",
            "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "COLLATION_CONNECTION",
            "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "DATABASE_COLLATION",
            "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION",
            83, 96, 253,
            1, 0),
    };

    /**
     * Holds the same eleven entries as routineColumns, element for element, but as a separate
     * array, so editing one list does not alter the other.
     */
    public static ColumnDefinition[] routineDetailColumns = {
        new ColumnDefinition(
            "DB",
            "ROUTINES", "ROUTINES", "Db", "ROUTINE_SCHEMA",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "NAME",
            "ROUTINES", "ROUTINES", "Name", "ROUTINE_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "TYPE",
            "ROUTINES", "ROUTINES", "Type", "ROUTINE_TYPE",
            83, 27, 253,
            1, 0),
        new ColumnDefinition(
            "DEFINER",
            "ROUTINES", "ROUTINES", "Definer", "DEFINER",
            83, 231, 253,
            1, 0),
        new ColumnDefinition(
            "MODIFIED",
            "ROUTINES", "ROUTINES", "Modified", "LAST_ALTERED",
            63, 19, 12,
            1, 0),
        new ColumnDefinition(
            "CREATED",
            "ROUTINES", "ROUTINES", "Created", "CREATED",
            63, 19, 12,
            1, 0),
        new ColumnDefinition(
            "SECURITY_TYPE",
            "ROUTINES", "ROUTINES", "Security_type", "SECURITY_TYPE",
            83, 21, 253,
            1, 0),
        new ColumnDefinition(
            "COMMENT",
            "ROUTINES", "ROUTINES", "Comment", "ROUTINE_COMMENT",
            83, 589815, 253,
            1, 0),
        new ColumnDefinition(
            "CHARACTER_SET_CLIENT",
            "ROUTINES", "ROUTINES", "character_set_client", "CHARACTER_SET_CLIENT",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "COLLATION_CONNECTION",
            "ROUTINES", "ROUTINES", "collation_connection", "COLLATION_CONNECTION",
            83, 96, 253,
            1, 0),
        new ColumnDefinition(
            "DATABASE_COLLATION",
            "ROUTINES", "ROUTINES", "Database Collation", "DATABASE_COLLATION",
            83, 96, 253,
            1, 0),
    };

    /**
     * Eighteen TABLES columns. Only NAME and COMMENT have flags 1; counters such as ROWS and
     * DATA_LENGTH are type 8 with length 21, and the three time columns are type 12 with length
     * 19.
     */
    public static ColumnDefinition[] tableColumns = {
        new ColumnDefinition(
            "NAME",
            "TABLES", "TABLES", "Name", "TABLE_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "ENGINE",
            "TABLES", "TABLES", "Engine", "ENGINE",
            83, 192, 253,
            0, 0),
        new ColumnDefinition(
            "VERSION",
            "TABLES", "TABLES", "Version", "VERSION",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "ROW_FORMAT",
            "TABLES", "TABLES", "Row_format", "ROW_FORMAT",
            83, 30, 253,
            0, 0),
        new ColumnDefinition(
            "ROWS",
            "TABLES", "TABLES", "Rows", "TABLE_ROWS",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "AVG_ROW_LENGTH",
            "TABLES", "TABLES", "Avg_row_length", "AVG_ROW_LENGTH",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "DATA_LENGTH",
            "TABLES", "TABLES", "Data_length", "DATA_LENGTH",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "MAX_DATA_LENGTH",
            "TABLES", "TABLES", "Max_data_length", "MAX_DATA_LENGTH",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "INDEX_LENGTH",
            "TABLES", "TABLES", "Index_length", "INDEX_LENGTH",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "DATA_FREE",
            "TABLES", "TABLES", "Data_free", "DATA_FREE",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "AUTO_INCREMENT",
            "TABLES", "TABLES", "Auto_increment", "AUTO_INCREMENT",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "CREATE_TIME",
            "TABLES", "TABLES", "Create_time", "CREATE_TIME",
            63, 19, 12,
            0, 0),
        new ColumnDefinition(
            "UPDATE_TIME",
            "TABLES", "TABLES", "Update_time", "UPDATE_TIME",
            63, 19, 12,
            0, 0),
        new ColumnDefinition(
            "CHECK_TIME",
            "TABLES", "TABLES", "Check_time", "CHECK_TIME",
            63, 19, 12,
            0, 0),
        new ColumnDefinition(
            "COLLATION",
            "TABLES", "TABLES", "Collation", "TABLE_COLLATION",
            83, 96, 253,
            0, 0),
        new ColumnDefinition(
            "CHECKSUM",
            "TABLES", "TABLES", "Checksum", "CHECKSUM",
            63, 21, 8,
            0, 0),
        new ColumnDefinition(
            "CREATE_OPTIONS",
            "TABLES", "TABLES", "Create_options", "CREATE_OPTIONS",
            83, 765, 253,
            0, 0),
        new ColumnDefinition(
            "COMMENT",
            "TABLES", "TABLES", "Comment", "TABLE_COMMENT",
            83, 6144, 253,
            1, 0),
    };

    /**
     * Two columns over VARIABLES, laid out like sessionVariableColumns, which differs only in the
     * table name SESSION; VALUE has flags 0 and length 3072.
     */
    public static ColumnDefinition[] variableColumns = {
        new ColumnDefinition(
            "VARIABLE_NAME",
            "VARIABLES", "VARIABLES", "Variable_name", "VARIABLE_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "VALUE",
            "VARIABLES", "VARIABLES", "Value", "VARIABLE_VALUE",
            83, 3072, 253,
            0, 0),
    };

    /**
     * Three columns with empty table names. CODE is the one type 3 entry, with length 4 and flags
     * 161, the only flags value in this class other than 0 or 1; LEVEL and MESSAGE use decimals 31
     * like the other columns without a backing table.
     */
    public static ColumnDefinition[] diagnosticColumns = {
        new ColumnDefinition(
            "LEVEL",
            "", "", "Level", "",
            33, 21, 253,
            1, 31),
        new ColumnDefinition(
            "CODE",
            "", "", "Code", "",
            63, 4, 3,
            161, 0),
        new ColumnDefinition(
            "MESSAGE",
            "", "", "Message", "",
            33, 1536, 253,
            1, 31),
    };

    public static ColumnDefinition[] sessionVariableColumns = {
        new ColumnDefinition(
            "VARIABLE_NAME",
            "SESSION", "SESSION", "Variable_name", "VARIABLE_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "VALUE",
            "SESSION", "SESSION", "Value", "VARIABLE_VALUE",
            83, 3072, 253,
            0, 0),
    };

    /**
     * Five PLUGINS columns with identical collation 83, length 192, type 253 and flags 1; only the
     * names differ.
     */
    public static ColumnDefinition[] pluginColumns = {
        new ColumnDefinition(
            "PLUGIN_NAME",
            "PLUGINS", "PLUGINS", "Name", "PLUGIN_NAME",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "PLUGIN_STATUS",
            "PLUGINS", "PLUGINS", "Status", "PLUGIN_STATUS",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "PLUGIN_TYPE",
            "PLUGINS", "PLUGINS", "Type", "PLUGIN_TYPE",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "PLUGIN_LIBRARY",
            "PLUGINS", "PLUGINS", "Library", "PLUGIN_LIBRARY",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "PLUGIN_LICENSE",
            "PLUGINS", "PLUGINS", "License", "PLUGIN_LICENSE",
            83, 192, 253,
            1, 0),
    };

    /**
     * Six ENGINES columns whose first and fifth names repeat the mixed-case label, unlike the
     * other arrays, which use upper-case first names.
     */
    public static ColumnDefinition[] engineColumns = {
        new ColumnDefinition(
            "Engine",
            "ENGINES", "ENGINES", "Engine", "Engine",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "Support",
            "ENGINES", "ENGINES", "Support", "Support",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "Comment",
            "ENGINES", "ENGINES", "Comment", "Comment",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "Transactions",
            "ENGINES", "ENGINES", "Transactions", "Transactions",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "XA",
            "ENGINES", "ENGINES", "XA", "XA",
            83, 192, 253,
            1, 0),
        new ColumnDefinition(
            "Savepoints",
            "ENGINES", "ENGINES", "Savepoints", "Savepoints",
            83, 192, 253,
            1, 0),
    };

    /**
     * The column name and display name both come from SessionVariableFunctions.connectionIdKey rather
     * than a literal.
     */
    public static ColumnDefinition[] helpTopicColumns = {
        new ColumnDefinition(
            SessionVariableFunctions.connectionIdKey,
            "", "", SessionVariableFunctions.connectionIdKey, "",
            63, 21, 8,
            0, 0),
    };

    /**
     * One column with an empty first name and the label help, using type 253 with collation 63 and
     * length 10.
     */
    public static ColumnDefinition[] helpColumns = {
        new ColumnDefinition(
            "",
            "", "", "help", "",
            63, 10, 253,
            0, 0),
    };

    /**
     * Builds all nine COLUMNS definitions on every call, then returns a subset. With
     * includesCollation the result has nine entries, with COLLATION third, right after TYPE, and
     * PRIVILEGES and COMMENT at the end. Without it the result has six, dropping collation,
     * privileges and comment. Each call returns new objects, so arrays from two calls never share
     * elements.
     */
    public static ColumnDefinition[] columnsColumns(boolean includesCollation) {
        ColumnDefinition fieldColumn = new ColumnDefinition(
            "FIELD",
            "COLUMNS", "COLUMNS", "Field", "COLUMN_NAME",
            83, 192, 253,
            1, 0);
        ColumnDefinition typeColumn = new ColumnDefinition(
            "TYPE",
            "COLUMNS", "COLUMNS", "Type", "COLUMN_TYPE",
            83, 589815, 253,
            1, 0);
        ColumnDefinition nullableColumn = new ColumnDefinition(
            "NULL",
            "COLUMNS", "COLUMNS", "Null", "IS_NULLABLE",
            83, 9, 253,
            1, 0);
        ColumnDefinition keyColumn = new ColumnDefinition(
            "KEY",
            "COLUMNS", "COLUMNS", "Key", "COLUMN_KEY",
            83, 9, 253,
            1, 0);
        // DEFAULT and COLLATION are the only entries here with flags 0; all the others have 1.
        ColumnDefinition defaultColumn = new ColumnDefinition(
            "DEFAULT",
            "COLUMNS", "COLUMNS", "Default", "COLUMN_DEFAULT",
            83, 589815, 253,
            0, 0);
        ColumnDefinition extraColumn = new ColumnDefinition(
            "EXTRA",
            "COLUMNS", "COLUMNS", "Extra", "EXTRA",
            83, 81, 253,
            1, 0);
        ColumnDefinition collationColumn = new ColumnDefinition(
            "COLLATION",
            "COLUMNS", "COLUMNS", "Collation", "COLLATION_NAME",
            83, 96, 253,
            0, 0);
        ColumnDefinition privilegesColumn = new ColumnDefinition(
            "PRIVILEGES",
            "COLUMNS", "COLUMNS", "Privileges", "PRIVILEGES",
            83, 240, 253,
            1, 0);
        ColumnDefinition commentColumn = new ColumnDefinition(
            "COMMENT",
            "COLUMNS", "COLUMNS", "Comment", "COLUMN_COMMENT",
            83, 3072, 253,
            1, 0);

        if (includesCollation) {
            return new ColumnDefinition[] {fieldColumn, typeColumn, collationColumn, nullableColumn, keyColumn, defaultColumn, extraColumn, privilegesColumn, commentColumn};
        }
        return new ColumnDefinition[] {fieldColumn, typeColumn, nullableColumn, keyColumn, defaultColumn, extraColumn};
    }

    /**
     * Returns one SCHEMATA column whose first name, two label names and collation come from the
     * caller; length 192, type 253 and flags 1 are fixed, and a new array is built on every call.
     */
    public static ColumnDefinition[] schemataColumns(String columnName, String physicalName, String aliasName, int columnType) {
        return new ColumnDefinition[] {
            new ColumnDefinition(
            columnName,
            "SCHEMATA", "SCHEMATA", physicalName, aliasName,
            columnType, 192, 253,
            1, 0),
        };
    }

    /**
     * Returns the name column alone, or, with includesType, followed by a TABLE_TYPE column; both
     * use table TABLE_NAMES and the fixed collation 83, length 192, type 253 and flags 1.
     */
    public static ColumnDefinition[] tableNamesColumns(boolean includesType, String nameColumn, String physicalName, String aliasName) {
        ColumnDefinition nameColumnDefinition = new ColumnDefinition(
            nameColumn,
            "TABLE_NAMES", "TABLE_NAMES", physicalName, aliasName,
            83, 192, 253,
            1, 0);
        if (includesType) {
            return new ColumnDefinition[] {
                nameColumnDefinition,
                new ColumnDefinition(
                "TABLE_TYPE",
                "TABLE_NAMES", "TABLE_NAMES", "TABLE_TYPE", "TABLE_TYPE",
                83, 192, 253,
                1, 0)
            };
        }

        return new ColumnDefinition[] {nameColumnDefinition};
    }

    /**
     * Shortcut for simpleColumn with collation 83.
     */
    public static ColumnDefinition[] simpleColumns(String name) {
        return simpleColumn(name, 83);
    }

    /**
     * Wraps one column whose name doubles as its label, with empty table names, length 28, type
     * 253, flags 0 and decimals 31; the second argument lands in the collation slot.
     */
    public static ColumnDefinition[] simpleColumn(String name, int charOrVarChar) {
        return new ColumnDefinition[] {
            new ColumnDefinition(name, "", "", name, "", charOrVarChar, 28, 253, 0, 31),
        };
    }

    public static ColumnDefinition[] systemVariableColumns(String name, int charOrVarChar) {
        if (name.equalsIgnoreCase("SQL_MODE")) {
            return new ColumnDefinition[] {
                new ColumnDefinition("SQL_MODE", "", "", "@@SQL_MODE", "", 33, 31 * 6, 253, 0, 31),
            };
        }
        return simpleColumn(name, charOrVarChar);
    }

    /**
     * Builds one definition per descriptor from the cursor. A failure in getColumns is rethrown
     * through SqlExceptions.wrap, and null descriptors give an empty array rather than null. The
     * table name fills both table slots and the column name fills all three name slots.
     */
    public static ColumnDefinition[] fromResultSetMetaData(ResultRowCursor resultSet, int collationIndex) throws CodedException2 {
        int columnCount;

        ColumnDescriptor[] columnMetaData;
        try {
            columnMetaData = resultSet.getColumns();
        }
        catch (Exception e) {
            throw SqlExceptions.wrap(e);
        }

        if (columnMetaData == null) {
            return new ColumnDefinition[0];
        }

        columnCount = columnMetaData.length;
        ColumnDefinition[] columns = new ColumnDefinition[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            // Reset on every pass, so the blob override of the collation applies to that one
            // column only.
            int columnCollation = collationIndex;
            String columnName = columnMetaData[i].getColumnName();
            String tableName = columnMetaData[i].getTable();
            // The data type is mapped to a MySQL type code, which the checks for 253 and 252 below
            // compare against.
            int columnType = MysqlTypes.toMysqlTypeCode(columnMetaData[i].getDataType());
            int columnLength = columnMetaData[i].getColumnSize();
            // Only type 253 is scaled, using the charset of the collationIndex argument: for
            // example, size 10 with 4 bytes per character gives 40. When lookupByIndex returns
            // null, the size is kept as is.
            if (columnType == 253) {
                CharsetInfo characterSet = CharsetInfo.lookupByIndex(collationIndex);
                if (characterSet != null) {
                    columnLength *= characterSet.getMaxBytesPerChar();
                }
            }

            // The scale goes into the decimals slot of the definition.
            int scale = columnMetaData[i].getScale();
            boolean isNullable = columnMetaData[i].isNullable();
            boolean isPrimaryKey = columnMetaData[i].isPrimaryKey();
            boolean isUnsigned = !columnMetaData[i].isSigned();

            // Flags combine per column: a non-null, primary-key, unsigned column gets 1 | 2 | 4 |
            // 0x200 = 0x207, and a nullable, signed, non-key column gets 0.
            int flags = 0;
            if (!isNullable) {
                flags |= 1;
            }

            if (isPrimaryKey) {
                flags |= 2;
            }

            if (isUnsigned) {
                flags |= 0x200;
            }

            // A primary key sets 4 as well as 2, in a separate check.
            if (isPrimaryKey) {
                flags |= 4;
            }

            // Blob columns are reported with the binary collation.
            if (columnType == 252) {
                flags |= 0x80;
                columnCollation = 63;
            }

            columns[i] = new ColumnDefinition(columnName, tableName, tableName, columnName, columnName, columnCollation, columnLength, columnType, flags, scale);
        }

        return columns;
    }

    /**
     * Builds a definition from one row whose values are looked up by key. Missing TableName and
     * ColumnName become empty strings, a missing ColumnSize gives length 0, the label always
     * equals the column name, and the collation comes straight from collationIndex.
     */
    public static ColumnDefinition fromRowData(ResultRow column, int collationIndex, int collationMaxLen) throws CodedException2 {
        String tableName = StringUtil.orDefault(column.getValue("TableName"), "");
        String columnName = StringUtil.orDefault(column.getValue("ColumnName"), "");
        String columnLabel = columnName;

        int columnLength = StringUtil.parseInt(column.getValue("ColumnSize"), 0);
        int columnType = MysqlTypes.parseTypeCode(StringUtil.orDefault(column.getValue("MySqlDataType"), ""));
        // Types 15, 253 and 254 are scaled by collationMaxLen: ColumnSize 20 with collationMaxLen
        // 3 gives 60, while other types keep 20.
        if (columnType == 15 || columnType == 253 || columnType == 254) {
            columnLength *= collationMaxLen;
        }

        int flags = 0;
        // With the false fallback, a row lacking IsNullable is flagged 1, the same as an
        // explicitly non-nullable column.
        if (!StringUtil.parseBooleanStrict(column.getValue("IsNullable"), false)) {
            flags |= 1;
        }

        // Bits 2, 4 and 0x200 are set when IsKey is true.
        if (StringUtil.parseBooleanStrict(column.getValue("IsKey"), false)) {
            flags |= 2 | 4 | 0x200;
        }

        // Decimals is fixed at 5 for every row, whatever the source column.
        int decimals = 5;
        return new ColumnDefinition(columnName, tableName, tableName, columnName, columnLabel, collationIndex, columnLength, columnType, flags, decimals);
    }
}
