/*
 * Rebuilds column metadata for a target store and runs table-level SQL against a connection. The
 * SQL covers creating, dropping, renaming, truncating, copying and merging tables, and is produced
 * either by a driver or by string building. Every statement helper follows the same pattern: parse
 * the SQL, prepare it, run it with an empty parameter list, then in a finally block close the
 * cursor and reset the statement. The transaction helpers choose between switching autocommit and
 * resetting or aborting the session from the temp-table flag, the settings' transactional switch
 * and isConnected, and log each choice. Smaller helpers compare names, locate or pick columns,
 * widen integer type codes, and format values, timestamps and zone offsets.
 */
package SelveVik;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static, and no state is kept between calls.
 */
public class DbUtils
{
    /**
     * Case-sensitive mode treats two nulls as equal and a null against a non-null as unequal;
     * otherwise the comparison is left to StringUtil.equalsIgnoreCase.
     */
    public static boolean stringsEqual(String object1, String object2, boolean isCaseSensitive)
    {
        return (isCaseSensitive
            ? (object1 == null) ? (object2 == null) : object1.equals(object2)
            : StringUtil.equalsIgnoreCase(object1, object2));
    }

    /**
     * Produces a new array of the same length, where output slot i is derived from input slot i
     * and the inputs are read only through getters. For each column it picks a database type name,
     * resolves it to a native type through dataAccess, and reads size, precision and digits from
     * getTypeParams. It may then remap a DECIMAL result to VARCHAR, FLOAT or DOUBLE. Finally it
     * attaches the extended attributes SystemDataType and IsUnsigned, plus IsLocalDateTime for
     * TIMESTAMP results.
     */
    public static ColumnDescriptor[] convertColumnTypes(ColumnDescriptor[] columns, AbstractDbDataAccess dataAccess)
        throws Exception
    {
        ColumnDescriptor[] resultColumns = new ColumnDescriptor[columns.length];

        for (int i = 0; i < columns.length; i++)
        {
            // A non-null alias takes priority over the column name, and a non-null table alias
            // over the table. Both results pass through normalizeIdentifier.
            String originalName = dataAccess.normalizeIdentifier((columns[i].getAlias() == null) ? columns[i].getColumnName() : columns[i].getAlias());
            String originalTable = dataAccess.normalizeIdentifier(columns[i].getTableAlias() == null ? columns[i].getTable() : columns[i].getTableAlias());

            String dbTypeName = null;

            // When the column carries IsSpecifiedColumnDataType (false when absent), its declared
            // data type is used as it stands. The timestamp and extended-type rules below are
            // skipped in that case.
            if (StringUtil.parseBooleanStrict(columns[i].getAttribute("IsSpecifiedColumnDataType"), false))
            {
                dbTypeName = AbstractDbDataAccess.getSqlTypeName(columns[i].getDataType());
            }
            else
            {
                try {
                    //Special case is for LocalDateTime data type
                    if (columns[i].getDataType() == Types.TIMESTAMP && !StringUtil.parseBooleanStrict(columns[i].getAttribute("IsLocalDateTime"), false))
                    {
                        // A TIMESTAMP column not flagged IsLocalDateTime gets the zone-aware name
                        // TIMESTAMP_TZ in place of the name for its declared type.
                        dbTypeName = "TIMESTAMP_TZ";
                    }
                    else
                    {
                        // RealDbExtendDataType, parsed with -1 as the fallback, overrides the
                        // declared data type whenever it parses to anything other than -1.
                        int extendDataType = StringUtil.parseInt(columns[i].getAttribute("RealDbExtendDataType"), -1);

                        if (extendDataType == -1)
                        {
                            dbTypeName = AbstractDbDataAccess.getSqlTypeName(columns[i].getDataType());
                        }
                        else
                        {
                            dbTypeName = AbstractDbDataAccess.getSqlTypeName(extendDataType);
                        }
                    }

                } catch (CodedException2 ex)
                {
                    // If the block above throws CodedException2, the name is chosen again by the
                    // extended-type rule alone, without the TIMESTAMP_TZ case. An exception raised
                    // here is not caught and leaves the method.
                    int extendDataType = StringUtil.parseInt(columns[i].getAttribute("RealDbExtendDataType"), -1);

                    if (extendDataType == -1)
                    {
                        dbTypeName = AbstractDbDataAccess.getSqlTypeName(columns[i].getDataType());
                    }
                    else
                    {
                        dbTypeName = AbstractDbDataAccess.getSqlTypeName(extendDataType);
                    }
                }
            }

            // The input's IsUnsigned flag (false when absent) only guides resolveDataType. The
            // flag written to the output is recomputed later from the resolved type code.
            boolean isUnsigned = StringUtil.parseBooleanStrict(columns[i].getAttribute("IsUnsigned"), false);

            NativeDataType dataTypeSource = dataAccess.resolveDataType(dbTypeName, columns[i].getColumnSize(), columns[i].getPrecision(), columns[i].getScale(), isUnsigned);

            // Element 1 of the returned array holds the length or precision text, which may be
            // MAX. Element 2 holds the scale text.
            String[] typeAttr = dataAccess.getTypeParams(dataTypeSource, columns[i].getColumnSize(), columns[i].getPrecision(), columns[i].getScale());

            int size;

            int numericPrecision;
            int decimalDigits;

            // A "MAX" length has no numeric size, so size, numericPrecision and decimalDigits are all
            // set to the -1 sentinel.
            if (StringUtil.equalsIgnoreCase("MAX", typeAttr[1]))
            {
                size = decimalDigits = numericPrecision = -1;
            }
            else
            {
                // For example, parameters "10" and "2" give size 10, numericPrecision 10 and
                // decimalDigits 2. An empty element 2 gives decimalDigits -1.
                size = numericPrecision = StringUtil.parseInt(typeAttr[1], -1);
                decimalDigits = StringUtil.isEmpty(typeAttr[2]) ? -1 : StringUtil.parseInt(typeAttr[2], -1);
            }

            // For this resolved type kind the type may be remapped below by comparing getPrecision
            // with the precision and scale bounds taken from the resolved type, which default to
            // 38.
            if (dataTypeSource.typeCode == Types.DECIMAL)
            {
                int precision = StringUtil.parseInt(dataTypeSource.maxScale, 38);

                // This value, read from defaultPrecision with 38 as the fallback, is the bound
                // that the column precision must exceed before a precision-at-least-scale column
                // turns into VARCHAR.
                int scale = StringUtil.parseInt(dataTypeSource.defaultPrecision, 38);

                // A null name keeps the DECIMAL type resolved above. Any name set below triggers a
                // second resolution.
                String dataTypeName = null;

                // A non-positive precision falls back to VARCHAR(129).
                if (columns[i].getPrecision() <= 0)
                {
                    dataTypeName = "VARCHAR";
                    size = 129;
                }
                else if (columns[i].getPrecision() >= columns[i].getScale())
                {
                    // Example: with precision 40 and scale 38, the column becomes VARCHAR(42), which
                    // is the absolute value plus 2.
                    if (columns[i].getPrecision() > scale)
                    {
                        dataTypeName = "VARCHAR";
                        size = Math.abs(columns[i].getPrecision()) + 2;
                    }
                }
                else if (columns[i].getPrecision() < columns[i].getScale())
                {
                    // When precision is below scale, precision alone picks the type: under 7 gives
                    // FLOAT, 7 to 14 gives DOUBLE, and 15 or more gives VARCHAR sized to the
                    // absolute scale plus 2. For example, precision 10 with scale 12 gives DOUBLE,
                    // and precision 20 with scale 25 gives VARCHAR(27).
                    if (columns[i].getPrecision() < 7)
                    {
                        dataTypeName = "FLOAT";
                    }
                    else if (columns[i].getPrecision() < 15)
                    {
                        dataTypeName = "DOUBLE";
                    }
                    else
                    {
                        dataTypeName = "VARCHAR";
                        size = Math.abs(columns[i].getScale()) + 2;
                    }
                }

                // When no branch chose a name, the DECIMAL type and the sizes read above are kept
                // unchanged. For example, precision 20 with scale 5 and bound 38 stays DECIMAL.
                if (dataTypeName != null)
                {
                    // The new name is resolved with the adjusted size, so a VARCHAR length set
                    // above reaches both resolveDataType and getTypeParams. FLOAT and DOUBLE pass
                    // on the size taken from the first getTypeParams call.
                    dataTypeSource = dataAccess.resolveDataType(dataTypeName, size, columns[i].getPrecision(), columns[i].getScale(), isUnsigned);

                    String[] typeAttrs = dataAccess.getTypeParams(dataTypeSource, size, columns[i].getPrecision(), columns[i].getScale());

                    // The same MAX-or-parse rule runs again on the new parameters and replaces
                    // size, numericPrecision and decimalDigits.
                    if (StringUtil.equalsIgnoreCase("MAX", typeAttrs[1]))
                    {
                        size = decimalDigits = numericPrecision = -1;
                    }
                    else
                    {
                        size = numericPrecision = StringUtil.parseInt(typeAttrs[1], -1);
                        decimalDigits = StringUtil.isEmpty(typeAttrs[2]) ? -1 : StringUtil.parseInt(typeAttrs[2], -1);
                    }
                }
            }

            // The extended attributes form a flat list of alternating names and values.
            List extAttrs = new ArrayList();

            extAttrs.add("SystemDataType");
            extAttrs.add(dataTypeSource.typeName);
            extAttrs.add("IsUnsigned");
            // The unsigned flag is derived from the resolved type code and stored as the text
            // "true" or "false".
            extAttrs.add(AbstractDbDataAccess.isUnsignedType(dataTypeSource.typeCode) + "");

            // Tagging a resolved TIMESTAMP as IsLocalDateTime means a later pass of a
            // TIMESTAMP-typed descriptor through this method skips the TIMESTAMP_TZ mapping.
            if (dataTypeSource.typeCode == Types.TIMESTAMP)
            {
                extAttrs.add("IsLocalDateTime");
                extAttrs.add("true");
            }

            // Ordinal, catalog, schema, flags, remarks and default value are copied from the
            // input, and getSize is passed through unchanged. The normalized table and name, the
            // effective type code and the derived size, precision and digits replace the original
            // values.
            resultColumns[i] = new ColumnDescriptor(
                columns[i].getOrdinal(),
                columns[i].getCatalog(),
                columns[i].getSchema(),
                originalTable,
                originalName,
                dataTypeSource.effectiveTypeCode(),
                columns[i].getSize(),
                size,
                numericPrecision,
                decimalDigits,
                columns[i].isDbGenerated(),
                columns[i].isOwnedByDb(),
                columns[i].isHidden(),
                columns[i].isNullable(),
                columns[i].isReadonly(),
                columns[i].isPrimaryKey(),
                columns[i].isAutoIncrement(),
                columns[i].getRemarks(),
                columns[i].getDefaultValue(),
                extAttrs
            );
        }

        return resultColumns;
    }

    /**
     * A null value gives an empty string, Date and Timestamp values are formatted with
     * timestampFormat, and any other value uses toString. A new SimpleDateFormat is built on each
     * call, so no formatter instance is shared between calls or threads.
     */
    public static String formatValue(Object value, String timestampFormat)
    {
        if (value == null)
        {
            return "";
        }
        else if (value instanceof Date || value instanceof Timestamp)
        {
            return new SimpleDateFormat(timestampFormat).format(value);
        }

        return value.toString();
    }

    /**
     * Returns the position of the first column whose alias matches name under stringsEqual,
     * falling back to the column name only when the alias is null. A column that has an alias is
     * never matched by its underlying name. Returns -1 when nothing matches or the array is empty.
     */
    public static int indexOfColumn(ColumnDescriptor[] columns, String name, boolean isCaseSensitive)
    {
        int idx = 0;

        for (ColumnDescriptor column : columns)
        {
            if (column.getAlias() != null)
            {
                if (stringsEqual(name, column.getAlias(), isCaseSensitive))
                {
                    return idx;
                }
            }
            else if (stringsEqual(name, column.getColumnName(), isCaseSensitive))
            {
                return idx;
            }

            idx++;
        }

        return -1;
    }

    /**
     * Builds the CREATE TABLE with the Sqlite driver whatever the target is. Every column is
     * marked nullable.
     */
    public static void createTable(ProviderConnection dataAccess, TableSource table, ColumnDescriptor[] columns, String remarks, String sourcePage, CacheWriteOptions parseOptions)
        throws Exception
    {
        // Each descriptor is turned into a DDL column by TableUtils.toColumnInfo before the
        // overrides below are applied.
        CloneableList<DdlColumnDefinition> columnList = new CloneableList<DdlColumnDefinition>();

        for (int i = 0; i < columns.length; i++)
        {
            DdlColumnDefinition col = TableUtils.toColumnInfo(columns[i]);
            col.nullable = true;

            // When retryCount is 1, the primary key flag is stripped from the columns.
            if (parseOptions.retryCount == 1)
            {
                col.primaryKey = false;
            }

            columnList.add(col);
        }

        // The remarks become the table comment and sourcePage is passed to setOnGroup.
        CreateTableStatement createTable = new CreateTableStatement(null);
            createTable.setTable(table);
            createTable.setTableComment(remarks);
            createTable.setOnGroup(sourcePage);
            createTable.setColumns(columnList);

        DatabaseDriver processor = DatabaseDriver.createByName("Sqlite");

        // The rendered text is parsed back into a SqlStatement and wrapped in a NamedHandle so the
        // connection can prepare it.
        SqlStatement statement = SqlStatement.parse(processor.toSql(createTable));
        NamedHandle cmd = new NamedHandle(statement, 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(cmd);

            // The DDL runs through fetchRows with an empty parameter list, and the returned cursor
            // is only closed afterwards.
            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            if (cursor != null)
            {
                // Close and reset errors are swallowed, so they cannot replace an exception thrown
                // by prepare or fetch.
                try { cursor.close(); } catch (Exception ex) { }
            }
            if (stmt != null)
            {
                try { stmt.reset(); } catch (Exception ex1) { }
            }
        }
    }

    /**
     * Existence is inferred from the column lookup. At least one column gives true. A null or
     * empty result, or any exception from getColumns, gives false.
     */
    public static boolean tableExists(ProviderConnection dataAccess, TableSource table)
        throws Exception
    {
        try
        {
            ColumnDescriptor[] columns = dataAccess.getColumns(table.getSchema(), table.getTable(), table.getName(), null);

            return columns != null && columns.length > 0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static void dropTable(ProviderConnection dataAccess, TableSource table)
        throws Exception
    {
		DropTableNode rstatement = new DropTableNode(null);
            rstatement.setTable(table);

        // The default driver renders this statement: applyCommand builds the SQL, and
        // getGeneratedSql must be read after that call.
        DatabaseDriver processor = DatabaseDriver.createDefault();

        processor.applyCommand(rstatement);
        NamedHandle cmd = new NamedHandle(SqlStatement.parse(processor.getGeneratedSql()), 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(cmd);

            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch (Exception ex) { }
            }
            if (stmt != null)
            {
                try { stmt.reset(); } catch (Exception ex1) { }
            }
        }
    }

    /**
     * Runs ALTER TABLE ... RENAME, so the source table is moved, not
     * copied.
     */
    public static void renameTable(AbstractDbDataAccess dataAccess, TableSource sourceTable, TableSource destinationTable)
        throws Exception
    {
        TableSource table = null;
        String schema = dataAccess.getDefaultSchema();

        //Alterando o nome da tabela
        if (destinationTable.getTable() == null || StringUtil.equalsIgnoreCase(schema, destinationTable.getTable()))
        {
            // When the destination has no getTable value, or that value equals the default schema
            // ignoring case, the rename target is rebuilt from the destination name alone and so
            // carries no qualifier.
            table = TableSource.builder(destinationTable.getName()).build();
        }
        else
        {
            table = destinationTable;
        }

        /* Executando o comando ALTER TABLE
         *
         * ALTER TABLE sourceTable RENAME TO destinationTable
         */
		AlterTableStatement rstatement = new AlterTableStatement(null);
            rstatement.setAction(new RenameTableCommand(table));
            rstatement.setTable(sourceTable);

        DatabaseDriver processor = DatabaseDriver.createDefault();

        // ALTER statements go through applyAlterStatement rather than applyCommand before the
        // generated SQL is read.
        processor.applyAlterStatement(rstatement);

        NamedHandle cmd = new NamedHandle(SqlStatement.parse(processor.getGeneratedSql()), 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(cmd);
            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            // Close and reset are not wrapped in try blocks here. An exception from either one
            // leaves the method and replaces any exception already propagating from prepare or
            // fetch.
            if (cursor != null)
            {
                cursor.close();
            }
            if (stmt != null)
            {
                stmt.reset();
            }
        }
    }

    /**
     * Wraps the table in a TableCommandStatement, renders it with the default driver, and runs it
     * with the same execute-and-release pattern as dropTable.
     */
    public static void truncateTable(AbstractDbDataAccess dataAccess, TableSource table)
        throws Exception
    {
		TableCommandStatement rstatement = new TableCommandStatement(null);
            rstatement.setTable(table);

        DatabaseDriver processor = DatabaseDriver.createDefault();

        processor.applyCommand(rstatement);
        NamedHandle cmd = new NamedHandle(SqlStatement.parse(processor.getGeneratedSql()), 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(cmd);

            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch (Exception ex) { }
            }
            if (stmt != null)
            {
                try { stmt.reset(); } catch (Exception ex1) { }
            }
        }
    }

    /**
     * Copies rows rather than creating a table. It reads the source columns through dataAccess,
     * then runs INSERT INTO destination (cols) SELECT cols FROM source. The destination must
     * already hold columns with the same names.
     */
    public static void createTableFromColumns(AbstractDbDataAccess dataAccess, TableSource sourceTable, TableSource destinationTable)
        throws Exception
    {
        /* Executando o comando FROM
         *
         * SELECT A,B,C FROM sourceTable
         */
        ColumnDescriptor[] columns = dataAccess.getColumns(sourceTable.getSchema(), sourceTable.getTable(), sourceTable.getName(), null);

        // One list of names serves as both the SELECT list and the INSERT column list, so the
        // positions line up by construction.
        CloneableList list = new CloneableList<>();

        for (int i = 0; i < columns.length; i++)
        {
            ColumnDescriptor column = columns[i];

            // Only getColumnName is used, and aliases play no part in the copy.
            list.add(new NamedColumn(column.getColumnName()));
        }

		SelectQuery query = new SelectQuery(null);
            query.attachEntries(list);
            query.setRoot(sourceTable);

        /* Executando o comando INSERT INTO
         *
         * INSERT INTO destinationTable (A,B,C) SELECT A,B,C FROM sourceTable
         */
		InsertStatement rstatement = new InsertStatement(null);
            rstatement.setTable(destinationTable);
            rstatement.attachEntries(list);
            rstatement.setSource(query);

        DatabaseDriver processor = DatabaseDriver.createDefault();

        processor.applyCommand(rstatement);

        NamedHandle cmd = new NamedHandle(SqlStatement.parse(processor.getGeneratedSql()), 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(cmd);

            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch (Exception ex) { }
            }
            if (stmt != null)
            {
                try { stmt.reset(); } catch (Exception ex1) { }
            }
        }
    }

    /**
     * Builds a MERGE statement as text and runs it. Rows are matched on key columns, non-key
     * columns are updated on a match, and all columns are inserted when there is no match.
     */
    public static void mergeTable(AbstractDbDataAccess dataAccess, TableSource sourceTable, ColumnDescriptor[] columns, TableSource destinationTable, CacheWriteOptions writeOptions)
        throws Exception
    {
        // The destination is aliased D and the source S, and every generated condition and
        // assignment uses these prefixes.
        String sourceName = dataAccess.getFullTableName(sourceTable);
        String sourceAlias = "S";
        String destinationName = dataAccess.getFullTableName(destinationTable);
        String destinationAlias = "D";

        StringBuilder keyCondition = new StringBuilder();
        StringBuilder columnCondition = new StringBuilder();
        StringBuilder updateSet = new StringBuilder();
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder insertValues = new StringBuilder();

        int i = 0;

        for (ColumnDescriptor column : columns)
        {
            // Each name is quoted once and used on both sides, so source and destination must
            // share column names.
            String sourceColumn = dataAccess.quoteIdentifier(column.getColumnName());
            String destinationColumn = sourceColumn;
            boolean isKey = false;

            // Key columns, as chosen by isKeyColumn, build the ON condition. The other columns
            // build columnCondition, which serves as the match condition only when no key column
            // exists.
            if (isKeyColumn(column, writeOptions))
            {
                if (keyCondition.length() > 0)
                {
                    keyCondition.append(" AND ");
                }

                keyCondition.append(destinationAlias).append(".").append(destinationColumn);
                keyCondition.append("=");
                keyCondition.append(sourceAlias).append(".").append(sourceColumn);

                isKey = true;
            }
            else
            {
                if (columnCondition.length() > 0)
                {
                    columnCondition.append(" AND ");
                }

                columnCondition.append(destinationAlias).append(".").append(destinationColumn);
                columnCondition.append("=");
                columnCondition.append(sourceAlias).append(".").append(sourceColumn);
            }

            // Only non-key columns are assigned on a match, so key values are never overwritten.
            if (!isKey)
            {
                if (updateSet.length() > 0)
                {
                    updateSet.append(", ");
                }

                updateSet.append(destinationAlias).append(".").append(destinationColumn);
                updateSet.append("=");
                updateSet.append(sourceAlias).append(".").append(sourceColumn);
            }

            // Every column, key or not, appears in both the INSERT column list and the VALUES
            // list.
            if (insertColumns.length() > 0)
            {
                insertColumns.append(", ");
            }

            insertColumns.append(destinationColumn);

            if (insertValues.length() > 0)
            {
                insertValues.append(", ");
            }

            insertValues.append(sourceAlias).append(".").append(sourceColumn);
        }

        // With pageOffset 1 and a configured column list, the key condition is rebuilt from those
        // names directly, even if some are absent from columns. An empty list leaves the condition
        // empty, and the match falls back to columnCondition.
        if (writeOptions.pageOffset == 1 && writeOptions.columns != null)
        {
            String[] primaryKeys = writeOptions.columns;

            keyCondition = new StringBuilder();

            for (String keyName : primaryKeys)
            {
                String sourceKey = dataAccess.quoteIdentifier(keyName);
                String destinationKey = sourceKey;

                if (keyCondition.length() > 0)
                {
                    keyCondition.append(" AND ");
                }

                keyCondition.append(destinationAlias).append(".").append(destinationKey);
                keyCondition.append("=");
                keyCondition.append(sourceAlias).append(".").append(sourceKey);
            }
        }

        // For example, key column id and data column name give: MERGE INTO dest AS D USING  src AS
        // S ON (D.id=S.id) WHEN MATCHED THEN UPDATE SET D.name=S.name WHEN NOT MATCHED THEN INSERT
        // (id, name) VALUES (S.id, S.name); with identifiers as quoteIdentifier returns them. When
        // every column is a key, the WHEN MATCHED clause is left out.
        StringBuilder mergeSql = new StringBuilder();
        mergeSql.append("MERGE INTO ").append(destinationName).append(" AS ").append(destinationAlias).append(" USING ").append(" ")
            .append(sourceName).append(" AS ").append(sourceAlias).append(" ON (")
            .append(keyCondition.length() > 0 ? keyCondition : columnCondition).append(")")
            .append(updateSet.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateSet : "").append(" WHEN NOT MATCHED THEN")
            .append(" INSERT (").append(insertColumns).append(")").append(" VALUES (")
            .append(insertValues).append(");");

        SqlStatement statement = SqlStatement.parse(mergeSql.toString());
        NamedHandle sql = new NamedHandle(statement, 1);

        StatementHandle stmt = null;
        ResultRowCursor cursor = null;

        try
        {
            stmt = dataAccess.prepareStatement(sql);

            cursor = dataAccess.fetchRows(stmt, new SqlParameterList(), 0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch (Exception ex) { }
            }
            if (stmt != null)
            {
                try { stmt.reset(); } catch (Exception ex1) { }
            }
        }
    }

    /**
     * The output follows the order of allowColumns, skips entries equal to -1, and uses every
     * other entry as an index into columns. For example, allowColumns {2, -1, 0} returns
     * columns[2] then columns[0]. A repeated index repeats the descriptor, and an index outside
     * columns throws ArrayIndexOutOfBoundsException.
     */
    public static ColumnDescriptor[] selectColumns(ColumnDescriptor[] columns, Integer[] allowColumns)
    {
        List<ColumnDescriptor> infos = new ArrayList<ColumnDescriptor>();

        for (int i = 0; i < allowColumns.length; i++)
        {
            if (allowColumns[i].intValue() != -1)
            {
                infos.add(columns[allowColumns[i].intValue()]);
            }
        }

        return infos.toArray(new ColumnDescriptor[infos.size()]);
    }

    // Maps integer types to the next wider integer type
    public static int mapJdbcType(int dataType)
    {
        // Among the java.sql.Types codes, TINYINT becomes SMALLINT, SMALLINT becomes INTEGER and
        // INTEGER becomes BIGINT. Every code not listed, BIGINT included, is returned unchanged.
        switch (dataType)
        {
            case Types.TINYINT:
            case 994:
                return Types.SMALLINT;

            case Types.INTEGER:
            case 1004:
                return Types.BIGINT;

            case Types.SMALLINT:
            case 1005:
                return Types.INTEGER;

            case 995:
                return Types.BIGINT;

            default:
                return dataType;
        }
    }

    /**
     * With pageOffset 1, a column is a key only if its name matches an entry of
     * paramsOptions.columns ignoring case, so "ID" matches "id", and a null list makes no column a
     * key. Any other pageOffset uses the descriptor's own primary-key flag.
     */
    public static boolean isKeyColumn(ColumnDescriptor column, CacheWriteOptions paramsOptions)
    {
        boolean isKey = false;

        if (paramsOptions.pageOffset == 1)
        {
            String keyName = column.getColumnName();

            isKey = false;

            if (paramsOptions.columns != null)
            {
                for (String c : paramsOptions.columns )
                {
                    if (StringUtil.equalsIgnoreCase(keyName, c))
                    {
                        isKey = true;
                        break;
                    }
                }
            }
        }
        else
        {
            isKey = column.isPrimaryKey();
        }

        return isKey;
    }

    /**
     * When verify is false, this only logs and returns. isConnected is compared as if it were
     * the autocommit state; setAutoCommit below uses it that way too.
     */
    public static void beginTransaction(AbstractDbDataAccess dataAccess, boolean tempTable, boolean verify, ConnectionLogger traceInfo)
        throws Exception
    {
        if (!verify)
        {
            if (traceInfo != null)
            {
                traceInfo.logMessage(
                    5,
                    LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Temporary Table Mode]"),
                    "Skin verify."
                );
            }

            return;
        }

        // This flag only selects the log text and has no effect on the connection.
        boolean notCommit = false;

        // For a non-transactional temp table, the session is reset and autocommit turned on only
        // when isConnected is false. In the other two cases, autocommit is turned off only when
        // isConnected is true.
        if (tempTable)
        {
            if (dataAccess.getSettings().transactional)
            {
                if (dataAccess.isConnected())
                {
                    dataAccess.setAutoCommit(false);
                }
            }
            else
            {
                if (!dataAccess.isConnected())
                {
                    dataAccess.resetSession();
                    dataAccess.setAutoCommit(true);
                }

                notCommit = true;
            }
        }
        else
        {
            if (dataAccess.isConnected())
            {
                dataAccess.setAutoCommit(false);
            }
        }

        if (traceInfo != null)
        {
            traceInfo.logMessage(
                5,
                LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                notCommit ? "Commit and skip begin transaction." : "Verify and begin transaction."
            );
        }
    }

    /**
     * Like beginTransaction, this writes one log line and returns when verify is false.
     * resetSession is the only action it takes on the connection.
     */
    public static void commitTransaction(AbstractDbDataAccess dataAccess, boolean tempTable, boolean verify, ConnectionLogger traceInfo)
        throws Exception
    {
        if (!verify)
        {
            if (traceInfo != null)
            {
                traceInfo.logMessage(
                    5,
                    LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                    "Skin verify."
                );
            }

            return;
        }

        boolean notCommit = false;

        // resetSession runs when isConnected is false for a transactional temp table or for a
        // non-temp table. For a non-transactional temp table it runs only when isConnected is
        // true.
        if (tempTable)
        {
            if (dataAccess.getSettings().transactional)
            {
                if (!dataAccess.isConnected())
                {
                    dataAccess.resetSession();
                }
            }
            else
            {
                if (dataAccess.isConnected())
                {
                    dataAccess.resetSession();
                }

                notCommit = true;
            }
        }
        else
        {
            if (!dataAccess.isConnected())
            {
                dataAccess.resetSession();
            }
        }

        if (traceInfo != null)
        {
            traceInfo.logMessage(
                5,
                LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                notCommit ? "Skip commit transaction" : "Commit transaction."
            );
        }
    }

    /**
     * The error is only logged and is never rethrown, so the caller decides whether to propagate
     * it.
     */
    public static void rollbackTransaction(AbstractDbDataAccess dataAccess, boolean tempTable, boolean verify, ConnectionLogger traceInfo, Exception error)
        throws Exception
    {
        // The triggering error is logged at level 1 before the verify check, so it is recorded
        // even when verify is false.
        if (traceInfo != null)
        {
            traceInfo.logMessage(
                1,
                LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                StringUtil.getMessage(error)
            );
        }

        if (!verify)
        {
            if (traceInfo != null)
            {
                traceInfo.logMessage(
                    5,
                    LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                    "Skin verify."
                );
            }

            return;
        }

        boolean notCommit = false;

        // abort is chosen under the same conditions as resetSession in commitTransaction.
        try
        {
            if (tempTable)
            {
                if (dataAccess.getSettings().transactional)
                {
                    if (!dataAccess.isConnected())
                    {
                        dataAccess.abort();
                    }
                }
                else
                {
                    if (dataAccess.isConnected())
                    {
                        dataAccess.abort();
                    }

                    notCommit = true;
                }
            }
            else
            {
                if (!dataAccess.isConnected())
                {
                    dataAccess.abort();
                }
            }

            if (traceInfo != null)
            {
                traceInfo.logMessage(
                    5,
                    LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                    notCommit ? "Skip rollback transaction" : "Rollback transaction."
                );
            }
        }
        catch (Exception ex)
        {
            // A failure while aborting is logged at level 1 and swallowed, so the rollback path
            // itself does not throw from here.
            if (traceInfo != null)
            {
                traceInfo.logMessage(
                    1,
                    LogCategory.DEFAULT.forConnection(dataAccess.getUserConnectionId()).withTag("[Table ContainsDDL]"),
                    "Unable to rollback transaction. Error: " + StringUtil.getMessage(ex)
                );
            }
        }
    }

    public static void setAutoCommit(AbstractDbDataAccess dataAccess, boolean autoCommit)
        throws Exception
    {
        // The call is skipped when isConnected already equals the requested value. For example,
        // requesting false while isConnected is false does nothing.
        if (dataAccess.isConnected() != autoCommit)
        {
            dataAccess.setAutoCommit(autoCommit);
        }
    }

    /**
     * A null time gives null. An empty regionId reads the wall time in the JVM default zone
     * through Timestamp.valueOf. Otherwise the wall time is placed in the named zone, and
     * ZoneId.of throws DateTimeException for an unknown id. For example, 12:00 with regionId UTC
     * is the instant 12:00 UTC.
     */
    public static java.sql.Timestamp toTimestamp(LocalDateTime fileTime, String regionId)
    {
        if (fileTime == null)
        {
            return null;
        }
        else if (StringUtil.isEmpty(regionId))
        {
            return java.sql.Timestamp.valueOf(fileTime);
        }
        else
        {
            return java.sql.Timestamp.from(fileTime.atZone(ZoneId.of(regionId)).toInstant());
        }
    }

    public static String normalizeTimeZoneOffset(String timeZoneName)
    {
        if (timeZoneName == null)
        {
            return null;
        }

        // A '+' takes precedence. A '-' is used only when no '+' occurs, and in either case the
        // first occurrence splits name from offset.
        int pos = timeZoneName.indexOf('+') != -1 ? timeZoneName.indexOf('+') : timeZoneName.indexOf('-');

        if (pos == -1)
        {
            return timeZoneName;
        }
        else
        {
            String offset = timeZoneName.substring(pos);

            // An offset that already contains a colon, such as "+05:30", is returned untouched
            // together with its name.
            if (offset.indexOf(':') != -1)
            {
                return timeZoneName;
            }

            String name = timeZoneName.substring(0, pos);

            // A lone sign is dropped, so "GMT+" becomes "GMT".
            if (offset.length() == 1)
            {
                return name;
            }

            String sign = String.valueOf(offset.charAt(0));
            // Up to two characters after the sign form the hour, padded to two digits. For
            // example, "GMT+5" becomes "GMT+05:00" and "GMT+10" becomes "GMT+10:00".
            String hour = offset.length() > 2 ? offset.substring(1, 3) : offset.substring(1);

            if (hour.length() == 1)
            {
                hour = "0" + hour;
            }

            String minute = "00";

            // Characters after the first three form the minutes, so "UTC-0530" gives hour "05" and
            // minute "30", returning "UTC-05:30".
            if (offset.length() > 3)
            {
                minute = offset.substring(3);
            }

            return name + sign + hour + ":" + minute;
        }
    }
}
