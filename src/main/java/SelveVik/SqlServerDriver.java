/*
 * Adapts StandardDriver to SQL Server. It reads procedure parameter metadata, builds the table of
 * native types for the server version, converts values before they are sent, turns ALTER TABLE
 * renames into sp_rename calls, and turns row-limited SELECTs into ROW_NUMBER subqueries.
 * openConnection caps maxNameLength, and createQueryProcessor hands that cap to
 * LengthLimitedHandler, which shortens table references while a statement tree is rewritten.
 * buildSqlText runs the queryProcessor field over each statement when it is set, then renders the
 * statement with NativeSqlServerDialect through buildLimitQuery. convertValue checks dates against
 * the static minTimestamp and maxTimestamp bounds.
 */
package SelveVik;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides connectivity to SQL Server databases.
 */
public class SqlServerDriver extends StandardDriver {
	@Override
	protected ProcedureColumn readProcedureParameterInfo(ResultSetReader parent, String catalog, String defaultSchema, String name) throws Exception {
		String procedureName = parent.getString("PROCEDURE_NAME");
		String schemaName = parent.getStringOrDefault("PROCEDURE_SCHEM", defaultSchema);
		String columnName = parent.getString("COLUMN_NAME");
		// COLUMN_NAME must be non-null, because startsWith is called on it directly. A name
		// without @ is used as it is.
		String paramName = columnName.startsWith("@") ? columnName.substring(1) : columnName;
		// A missing DATA_TYPE is passed on as -99 to mapDataType; missing COLUMN_SIZE defaults to
		// 2000 and missing COLUMN_TYPE to 0.
		int type = mapDataType(parent.getIntOrDefault("DATA_TYPE", -99));
		int size = parent.getIntOrDefault("COLUMN_SIZE", 2000);
		int colType = parent.getIntOrDefault("COLUMN_TYPE", 0);
		int position = parent.getInt("ORDINAL_POSITION");
		return new ProcedureColumn(position, StringUtil.formatMessage("[{0}].[{1}].[{2}].[@{3}]", new String[]{
				catalog, schemaName, procedureName, paramName
		}), catalog, schemaName, procedureName, paramName, colType, type, size, ColumnConverter.getAdjustedLength(type, size), parent.getInt("SCALE"), StringUtil.parseBooleanStrict(parent.getString("IS_NULLABLE"), parent.getInt("NULLABLE") == 1), false, getDataTypeName(type), parent.getString("REMARKS"), null);
	}

	/**
	 * Tries the base drop first. If it throws, a DROP statement is generated for the handle with a
	 * default DatabaseDriver and executed directly. Exceptions from the base call and from that
	 * final execute are both swallowed.
	 */
	@Override
	public void dropTable(TableSource handle, boolean persistent) throws Exception {
		boolean dropped = false;
		try {
			super.dropTable(handle, persistent);
			dropped = true;
		} catch (Exception e) {
		}
		if (!dropped) {
			// Fall back to generating the statement and executing it directly.
			DropTableNode refCreate = new DropTableNode(null);
			refCreate.setTable(handle);
			DatabaseDriver queryProcessor = DatabaseDriver.createDefault();
			queryProcessor.applyCommand(refCreate);
			String sql = queryProcessor.getGeneratedSql();
			NamedHandle namedHandle = new NamedHandle(SqlStatement.parse(sql), 1);
			try {
				execute(namedHandle, null, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Overwrites the inherited capabilities field with the base settings, then sets databasename
	 * and server as the key properties, with SQL mode, transactions and value trimming turned on.
	 */
	@Override
	public DataAccessCapabilities getSettings() {
		capabilities = super.getSettings();
		capabilities.keyProperties = new String[]{"databasename", "server"};
		capabilities.mode = DataAccessCapabilities.MODE_SQL;
		capabilities.transactional = true;
		capabilities.trimValues = true;
		return capabilities;
	}

	/**
	 * Upper and lower bounds that convertValue checks TIMESTAMP and DATE values against.
	 */
	private static java.sql.Timestamp maxTimestamp, minTimestamp;

	static {
		// SimpleDateFormat parses in the JVM default time zone, so both bounds are local
		// wall-clock times: 9999/12/31 23:59:59 and 1753/1/1 00:00:00. If parsing throws, the
		// exception is swallowed and any bound not yet assigned stays null.
		try {
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			java.util.Date date = sdf.parse("9999/12/31 23:59:59");
			maxTimestamp = new java.sql.Timestamp(date.getTime());
			String minDate = "1753/1/1 00:00:00";
			date = sdf.parse(minDate);
			minTimestamp = new java.sql.Timestamp(date.getTime());
		} catch (Exception ex) {
		}
	}

	public SqlServerDriver(ConnectionView tableMask) {
		super(tableMask);
	}

	/**
	 * Returns true only for a non-empty string that StringUtil.equalsIgnoreCaseDefault matches to
	 * the fixed driver class name that createDriver loads.
	 */
	public static boolean parseList(String connection) {
		return !StringUtil.isEmpty(connection) && StringUtil.equalsIgnoreCaseDefault(connection, "cdata.jdbc.sql.SQLDriver");
	}

	@Override
	protected void openConnection(boolean forcePersistent) throws Exception {
		// The tablenamemaxsize option is parsed with 128 as the default. Values above 128 and the
		// value -1 are clamped to 128, while 0 or other negatives such as -5 pass through
		// unchanged. This is set before the base open runs.
		String maxLenText = getOption("tablenamemaxsize");
		maxNameLength = StringUtil.parseInt(maxLenText, 128);
		if (maxNameLength > 128 || maxNameLength == -1)
			maxNameLength = 128;
		super.openConnection(forcePersistent);
	}

	/**
	 * Statement rewriter used by this driver. While rewriting a tree, it shortens table references
	 * with AbstractDbDataAccess.truncateTable to maxLength and turns true/false defaults on bit
	 * columns into 1/0. The -1 initial value is always replaced by the constructor argument.
	 */
	class LengthLimitedHandler extends SchemaQualifyingRewriter {

		private int maxLength = -1;

		public LengthLimitedHandler(AbstractDbDataAccess parent, boolean useSchema, boolean useBracket, int length) {
			super(parent, useSchema, useBracket);
			maxLength = length;
		}

		/**
		 * Only a column whose sqlType is bit (case-insensitive) is changed: a default of true
		 * becomes 1 and a default of false becomes 0. Other defaults and other types are left
		 * alone, and every column then goes through the base rewrite.
		 */
		@Override
		protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition value) throws Exception {
			if (!StringUtil.isEmpty(value.sqlType)) {
				if (StringUtil.equalsIgnoreCase(value.sqlType, "bit")) {
					if (StringUtil.equalsIgnoreCase(value.defaultValue, "true"))
						value.defaultValue = "1"; else if (StringUtil.equalsIgnoreCase(value.defaultValue,
							"false"))
						value.defaultValue = "0";
				}
			}
			return super.rewriteTopLevel(value);
		}

		@Override
		protected NamedTypeBase rewriteExpression(NamedTypeBase col) throws Exception {
			// truncateTable returns either the same object or a shortened one, so the identity
			// check tells whether a new node is needed. The node is rebuilt rather than changed in
			// place.
			if (col instanceof NamedColumn && col.getSourceNode() != null) {
				TableSource source = AbstractDbDataAccess.truncateTable(col.getSourceNode(), maxLength);
				if (source != col.getSourceNode()) {
					// A NotNullCriteria is checked first, so it is rebuilt as a NotNullCriteria
					// over the shortened source and keeps its kind. Other columns are rebuilt as
					// NamedColumn, and only required ones carry the namespace along.
					if (col instanceof NotNullCriteria)
						col = new NotNullCriteria(source); else {
						if (col.isRequired())
							col = new NamedColumn(source, col.getLocalName(), col.getNamespace(), col.getParentType());
						else col = new NamedColumn(source, col.getLocalName(), col.getParentType());
					}
				}
			}
			return super.rewriteExpression(col);
		}

		/**
		 * Both paths end in the base rewrite. The shortened table is passed whenever truncateTable
		 * returned a different object.
		 */
		@Override
		protected TableSource rewriteSelect(TableSource table) throws Exception {
			TableSource source = AbstractDbDataAccess.truncateTable(table, maxLength);
			if (source != table)
				return super.rewriteSelect(source);
			return super.rewriteSelect(table);
		}

	}

	/**
	 * Reads maxNameLength when called, so the cap set in openConnection applies only to processors
	 * created after it. Schema qualification and bracket quoting are both turned on.
	 */
	@Override
	protected SchemaQualifyingRewriter createQueryProcessor() {
		return new LengthLimitedHandler(this, true, true, maxNameLength);
	}

	/**
	 * Returns the SQL for the given statement; table and column renames
	 * are turned into sp_rename calls.
	 */
	@Override
	public String buildSqlText(ResultNode statement) throws Exception {
		if (statement != null && statement instanceof AlterTableStatement) {
			AlterTableStatement altCmd = (AlterTableStatement) statement;
			// escapeQuotes doubles each single quote so the names can sit inside N'...' literals.
			// A new name of ab'c becomes ab''c, giving EXEC sp_rename N'<table>', N'ab''c'.
			if (altCmd.getAction() instanceof RenameTableCommand) {
				// We need to create query like this:
				// EXEC sp_rename N'TEST', N'NEWNAME';
				RenameTableCommand renameCmd = (RenameTableCommand) altCmd.getAction();
				String fullName = escapeQuotes(getFullTableName(altCmd.getRoot()));
				String newName = escapeQuotes(normalizeIdentifier(renameCmd.getTarget().getName()));
				return StringUtil.formatMessage("EXEC sp_rename N'{0}', N'{1}'",
					new String[]{fullName, newName});
			} else if (altCmd.getAction() instanceof RenameColumnOp) {
				RenameColumnOp renameCmd = (RenameColumnOp) altCmd.getAction();
				// The old column name first has ] doubled by escapeIdentifier and is then quoted
				// by identifierCaseRules. It is joined to the full table name with a dot, and the
				// whole string then has its single quotes doubled. The third sp_rename argument,
				// 'COLUMN', marks the rename as a column rename.
				String fullName = getFullTableName(altCmd.getRoot()) + "." + identifierCaseRules.quoteName(
					escapeIdentifier(renameCmd.getFrom().getName()));
				String newName = escapeQuotes(fullName);
				String newColumnName = escapeQuotes(normalizeIdentifier(renameCmd.getTo().getName()));
				return StringUtil.formatMessage("EXEC sp_rename N'{0}', N'{1}', 'COLUMN'", new String[]{
						newName, newColumnName
				});
			}
		}
		// Any other statement is wrapped and rewritten in place by queryProcessor, if one is set,
		// before it is rendered.
		SqlStatement tree = new SqlStatement(statement);
		if (this.queryProcessor != null)
			this.queryProcessor.rewrite(tree);
		SqlNodeVisitor queryProcessor = new NativeSqlServerDialect();
		return buildLimitQuery(tree, identifierCaseRules, queryProcessor);
	}

	/**
	 * Returns null or empty input unchanged. Otherwise each single quote is written twice, so a'b
	 * becomes a''b.
	 */
	private String escapeQuotes(String fullName) {
		if (StringUtil.isEmpty(fullName))
			return fullName;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fullName.length(); i++) {
			char c = fullName.charAt(i);
			if (c == '\'')
				sb.append(c);
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Doubles each ], so a]b becomes a]]b. A null s makes replace throw; that exception is caught
	 * and logged at level 2, and null is returned.
	 */
	private String escapeIdentifier(String s) {
		try {
			return s.replace("]", "]]");
		} catch (Exception e) {
			log(2, "Unable to encode identity '{0}' string. Error: {1}", new Object[]{
					s, e.getMessage()
			});
		}
		return s;
	}

	/**
	 * Ignores server, database and options, and always loads the driver by the same fixed class
	 * name.
	 */
	@Override
	protected SqlValue createDriver(String server, String database, HashMap<String, String> options)
		throws Exception {
		SqlValue driver;
		driver = SqlValue.createForName("cdata.jdbc.sql.SQLDriver");
		return driver;
	}

	/**
	 * Builds the list of native type entries. Its contents depend on the server major version
	 * taken from getServerVersion().first. If that lookup throws, the failure is logged and
	 * versionNo stays 0, so every version-dependent choice falls to the 8-and-below branch.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Vector createDataTypes() {
		Vector result = new Vector();
		int versionNo = 0;
		try {
			Pair serverVersion = getServerVersion();
			versionNo = serverVersion.first;
		} catch (Exception ex) {
			log(2, "[Sql Server] Retrieveing server version is failed. " + "Error:{0}",
				new Object[]{StringUtil.getMessage(ex)});
		}
		NativeDataType tempValue = new NativeDataType();
		tempValue.typeName = "nvarchar";
		tempValue.typeCode = Types.VARCHAR;
		tempValue.columnSize = 4000;
		tempValue.createFormat = "nvarchar({0})";
		tempValue.createParams = "length";
		tempValue.jdbcTypeName = "VARCHAR";
		tempValue.useSsl = false;
		tempValue.autoCommit = true;
		tempValue.maxScale = null;
		tempValue.minScale = null;
		tempValue.nativeTypeNames = new String[]{"nvarchar", "varchar"};
		result.add(tempValue);

		NativeDataType tempValue2 = new NativeDataType();
		tempValue2.typeName = "nchar";
		tempValue2.typeCode = Types.CHAR;
		tempValue2.columnSize = 4000;
		tempValue2.createFormat = "nchar({0})";
		tempValue2.createParams = "length";
		tempValue2.jdbcTypeName = "CHAR";
		tempValue2.useSsl = false;
		tempValue2.autoCommit = true;
		tempValue2.maxScale = null;
		tempValue2.minScale = null;
		tempValue2.nativeTypeNames = new String[]{"char", "nchar"};
		result.add(tempValue2);

		// Added only when the major version is above 8: unbounded nvarchar entries under both the
		// VARCHAR and CHAR codes, plus XML.
		if (versionNo > 8) {
			NativeDataType tempValue3 = new NativeDataType();
			tempValue3.typeName = "nvarchar";
			tempValue3.typeCode = Types.VARCHAR;
			tempValue3.columnSize = Integer.MAX_VALUE;
			tempValue3.createFormat = "nvarchar";
			tempValue3.createParams = "max length";
			tempValue3.jdbcTypeName = "VARCHAR";
			tempValue3.useSsl = true;
			tempValue3.autoCommit = true;
			tempValue3.maxScale = null;
			tempValue3.minScale = null;

			tempValue3.nativeTypeNames = new String[]{"nvarchar", "varchar", "char", "nchar"};
			result.add(tempValue3);

			NativeDataType tempValue4 = new NativeDataType();
			tempValue4.typeName = "nvarchar";
			// This entry is stored under the CHAR code but reported as VARCHAR.
			tempValue4.reportedTypeCode = Types.VARCHAR;
			tempValue4.typeCode = Types.CHAR;
			tempValue4.columnSize = Integer.MAX_VALUE;
			tempValue4.createFormat = "nvarchar";
			tempValue4.createParams = "max length";
			tempValue4.jdbcTypeName = "CHAR";
			tempValue4.useSsl = true;
			tempValue4.autoCommit = true;
			tempValue4.maxScale = null;
			tempValue4.minScale = null;
			tempValue4.nativeTypeNames = new String[]{"nvarchar", "varchar", "char", "nchar"};
			result.add(tempValue4);

			NativeDataType tempValue5 = new NativeDataType();
			tempValue5.typeName = "XML";
			// 65537 is the same code that withDefault returns for the XML type name.
			tempValue5.reportedTypeCode = 65537;
			tempValue5.typeCode = 65537;
			tempValue5.columnSize = Integer.MAX_VALUE;
			tempValue5.createFormat = "XML";
			tempValue5.createParams = null;
			tempValue5.jdbcTypeName = "XML";
			tempValue5.useSsl = true;
			tempValue5.autoCommit = true;
			tempValue5.maxScale = null;
			tempValue5.minScale = null;
			result.add(tempValue5);
		}

		NativeDataType tempValue5 = new NativeDataType();
		tempValue5.typeName = "bit";
		tempValue5.typeCode = Types.BOOLEAN;
		tempValue5.columnSize = 1;
		tempValue5.createFormat = "bit";
		tempValue5.createParams = null;
		tempValue5.jdbcTypeName = "BIT";
		tempValue5.useSsl = true;
		tempValue5.autoCommit = true;
		tempValue5.maxScale = null;
		tempValue5.minScale = null;
		tempValue5.nativeTypeNames = new String[]{"bit"};
		result.add(tempValue5);

		// Above version 8, binary data uses binary and varbinary, both sized and unbounded.
		// Otherwise both binary JDBC names fall back to unbounded image entries.
		if (versionNo > 8) {
			NativeDataType tempValue5b = new NativeDataType();
			tempValue5b.typeName = "binary";
			tempValue5b.typeCode = Types.BINARY;
			tempValue5b.columnSize = 8000;
			tempValue5b.createFormat = "binary({0})";
			tempValue5b.createParams = "length";
			tempValue5b.jdbcTypeName = "BINARY";
			tempValue5b.useSsl = false;
			tempValue5b.autoCommit = true;
			tempValue5b.maxScale = null;
			tempValue5b.minScale = null;
			result.add(tempValue5b);

			NativeDataType tempValue6 = new NativeDataType();
			tempValue6.typeName = "varbinary";
			tempValue6.typeCode = Types.BINARY;
			tempValue6.columnSize = Integer.MAX_VALUE;
			tempValue6.createFormat = "varbinary";
			tempValue6.createParams = "max length";
			tempValue6.jdbcTypeName = "BINARY";
			tempValue6.useSsl = true;
			tempValue6.autoCommit = true;
			tempValue6.maxScale = null;
			tempValue6.minScale = null;
			result.add(tempValue6);

			NativeDataType tempValue7 = new NativeDataType();
			tempValue7.typeName = "varbinary";
			tempValue7.typeCode = Types.VARBINARY;
			tempValue7.columnSize = 4000;
			tempValue7.createFormat = "varbinary({0})";
			tempValue7.createParams = "length";
			tempValue7.jdbcTypeName = "VARBINARY";
			tempValue7.useSsl = false;
			tempValue7.autoCommit = true;
			tempValue7.maxScale = null;
			tempValue7.minScale = null;
			tempValue7.nativeTypeNames = new String[]{"image", "varbinary"};
			result.add(tempValue7);

			NativeDataType tempValue8 = new NativeDataType();
			tempValue8.typeName = "varbinary";
			tempValue8.typeCode = Types.VARBINARY;
			tempValue8.columnSize = Integer.MAX_VALUE;
			tempValue8.createFormat = "varbinary";
			tempValue8.createParams = "max length";
			tempValue8.jdbcTypeName = "VARBINARY";
			tempValue8.useSsl = true;
			tempValue8.autoCommit = true;
			tempValue8.maxScale = null;
			tempValue8.minScale = null;
			tempValue8.nativeTypeNames = new String[]{"image", "varbinary"};
			result.add(tempValue8);
		} else {
			NativeDataType tempValue6 = new NativeDataType();
			tempValue6.typeName = "image";
			tempValue6.typeCode = Types.BINARY;
			tempValue6.columnSize = Integer.MAX_VALUE;
			tempValue6.createFormat = "image";
			tempValue6.createParams = null;
			tempValue6.jdbcTypeName = "BINARY";
			tempValue6.useSsl = true;
			tempValue6.autoCommit = true;
			tempValue6.maxScale = null;
			tempValue6.minScale = null;
			tempValue6.nativeTypeNames = new String[]{"image", "binary"};
			result.add(tempValue6);

			NativeDataType tempValue8 = new NativeDataType();
			tempValue8.typeName = "image";
			tempValue8.typeCode = Types.BINARY;
			tempValue8.columnSize = Integer.MAX_VALUE;
			tempValue8.createFormat = "image";
			tempValue8.createParams = null;
			tempValue8.jdbcTypeName = "VARBINARY";
			tempValue8.useSsl = true;
			tempValue8.autoCommit = true;
			tempValue8.maxScale = null;
			tempValue8.minScale = null;
			tempValue8.nativeTypeNames = new String[]{"image", "varbinary"};
			result.add(tempValue8);
		}

		NativeDataType tempValue8 = new NativeDataType();
		tempValue8.typeName = "bigint";
		tempValue8.typeCode = Types.BIGINT;
		tempValue8.columnSize = 19;
		tempValue8.createFormat = "bigint";
		tempValue8.createParams = null;
		tempValue8.jdbcTypeName = "BIGINT";
		tempValue8.useSsl = true;
		tempValue8.autoCommit = true;
		tempValue8.maxScale = null;
		tempValue8.minScale = null;
		result.add(tempValue8);

		NativeDataType tempValue9 = new NativeDataType();
		tempValue9.typeName = "int";
		tempValue9.typeCode = Types.INTEGER;
		tempValue9.columnSize = 10;
		tempValue9.createFormat = "int";
		tempValue9.createParams = null;
		tempValue9.jdbcTypeName = "INTEGER";
		tempValue9.useSsl = true;
		tempValue9.autoCommit = true;
		tempValue9.maxScale = null;
		tempValue9.minScale = null;
		result.add(tempValue9);

		NativeDataType tempValue10 = new NativeDataType();
		tempValue10.typeName = "smallint";
		tempValue10.typeCode = Types.SMALLINT;
		tempValue10.columnSize = 5;
		tempValue10.createFormat = "smallint";
		tempValue10.createParams = null;
		tempValue10.jdbcTypeName = "SMALLINT";
		tempValue10.useSsl = true;
		tempValue10.autoCommit = true;
		tempValue10.maxScale = null;
		tempValue10.minScale = null;
		result.add(tempValue10);

		NativeDataType tempValue11 = new NativeDataType();
		tempValue11.typeName = "tinyint";
		tempValue11.reportedTypeCode = Types.TINYINT;
		// The stored code differs from the reported TINYINT code. This matches isUnsigned, which
		// treats TINYINT as unsigned.
		tempValue11.typeCode = 994;
		tempValue11.columnSize = 5;
		tempValue11.createFormat = "tinyint";
		tempValue11.createParams = null;
		tempValue11.jdbcTypeName = "UNSIGNED TINYINT";
		tempValue11.useSsl = true;
		tempValue11.autoCommit = true;
		tempValue11.maxScale = null;
		tempValue11.minScale = null;
		result.add(tempValue11);

		NativeDataType tempValue12 = new NativeDataType();
		tempValue12.typeName = "float";
		tempValue12.typeCode = Types.FLOAT;
		// The float type appears twice: precision 24 under FLOAT and precision 53 under DOUBLE,
		// both created with float({0}).
		tempValue12.columnSize = 24;
		tempValue12.createFormat = "float({0})";
		tempValue12.createParams = "precision";
		tempValue12.jdbcTypeName = "FLOAT";
		tempValue12.useSsl = true;
		tempValue12.autoCommit = true;
		tempValue12.maxScale = null;
		tempValue12.minScale = null;
		tempValue12.nativeTypeNames = new String[]{"float", "real"};
		result.add(tempValue12);

		NativeDataType tempValue13 = new NativeDataType();
		tempValue13.typeName = "float";
		tempValue13.typeCode = Types.DOUBLE;
		tempValue13.columnSize = 53;
		tempValue13.createFormat = "float({0})";
		tempValue13.createParams = "precision";
		tempValue13.jdbcTypeName = "DOUBLE";
		tempValue13.useSsl = true;
		tempValue13.autoCommit = true;
		tempValue13.maxScale = null;
		tempValue13.minScale = null;
		tempValue13.nativeTypeNames = new String[]{"double", "float"};
		result.add(tempValue13);

		NativeDataType tempValue14 = new NativeDataType();
		tempValue14.typeName = "decimal";
		tempValue14.typeCode = Types.DECIMAL;
		tempValue14.columnSize = 38;
		tempValue14.createFormat = "decimal({0},{1})";
		tempValue14.createParams = "precision, scale";
		tempValue14.jdbcTypeName = "DECIMAL";
		tempValue14.useSsl = true;
		// Decimal scale is bounded by the strings 0 and 38, and precision goes up to a columnSize
		// of 38.
		tempValue14.autoCommit = false;
		tempValue14.maxScale = "38";
		tempValue14.minScale = "0";
		tempValue14.nativeTypeNames = new String[]{"decimal", "money", "numeric"};
		result.add(tempValue14);
		// Above version 8, DATE and TIME get native date and time types. Otherwise, which includes
		// a failed version lookup, both are created as datetime2({0}).
		if (versionNo > 8) {
			NativeDataType tempValue15 = new NativeDataType();
			tempValue15.typeName = "date";
			tempValue15.typeCode = Types.DATE;
			tempValue15.columnSize = 3;
			tempValue15.createFormat = "date";
			tempValue15.createParams = null;
			tempValue15.jdbcTypeName = "DATE";
			tempValue15.useSsl = true;
			tempValue15.autoCommit = true;
			tempValue15.maxScale = null;
			tempValue15.minScale = null;
			tempValue15.nativeTypeNames = new String[]{"date"};
			result.add(tempValue15);

			NativeDataType tempValue16 = new NativeDataType();
			tempValue16.typeName = "time";
			tempValue16.typeCode = Types.TIME;
			tempValue16.columnSize = 7;
			tempValue16.createFormat = "time({0})";
			tempValue16.createParams = "scale";
			tempValue16.jdbcTypeName = "TIME";
			tempValue16.useSsl = true;
			tempValue16.autoCommit = false;
			tempValue16.maxScale = null;
			tempValue16.minScale = null;
			tempValue16.nativeTypeNames = new String[]{"time"};
			result.add(tempValue16);
		} else {
			NativeDataType tempValue15 = new NativeDataType();
			tempValue15.typeName = "datetime2";
			tempValue15.typeCode = Types.DATE;
			tempValue15.columnSize = 7;
			tempValue15.createFormat = "datetime2({0})";
			tempValue15.createParams = "scale";
			tempValue15.jdbcTypeName = "DATE";
			tempValue15.useSsl = true;
			tempValue15.autoCommit = false;
			tempValue15.maxScale = null;
			tempValue15.minScale = null;
			tempValue15.nativeTypeNames = new String[]{"date"};
			result.add(tempValue15);

			NativeDataType tempValue16 = new NativeDataType();
			tempValue16.typeName = "datetime2";
			tempValue16.typeCode = Types.TIME;
			tempValue16.columnSize = 7;
			tempValue16.createFormat = "datetime2({0})";
			tempValue16.createParams = "scale";
			tempValue16.jdbcTypeName = "TIME";
			tempValue16.useSsl = true;
			tempValue16.autoCommit = false;
			tempValue16.maxScale = null;
			tempValue16.minScale = null;
			tempValue16.nativeTypeNames = new String[]{"time"};
			result.add(tempValue16);

		}

		NativeDataType tempValue15b = new NativeDataType();
		tempValue15b.typeName = "uniqueidentifier";
		// The uniqueidentifier entry uses its own code 66647 and the jdbcTypeName UUID.
		tempValue15b.typeCode = 66647;
		tempValue15b.columnSize = 16;
		tempValue15b.createFormat = "uniqueidentifier";
		tempValue15b.createParams = null;
		tempValue15b.jdbcTypeName = "UUID";
		tempValue15b.useSsl = false;
		tempValue15b.autoCommit = false;
		tempValue15b.maxScale = null;
		tempValue15b.minScale = null;
		tempValue15b.nativeTypeNames = new String[]{"uniqueidentifier"};
		result.add(tempValue15b);

		NativeDataType tempValue17 = new NativeDataType();
		tempValue17.typeName = "datetime2";
		tempValue17.typeCode = Types.TIMESTAMP;
		tempValue17.columnSize = 7;
		tempValue17.createFormat = "datetime2({0})";
		tempValue17.createParams = "scale";
		tempValue17.jdbcTypeName = "TIMESTAMP";
		tempValue17.useSsl = true;
		tempValue17.autoCommit = false;
		tempValue17.maxScale = null;
		tempValue17.minScale = null;
		tempValue17.nativeTypeNames = new String[]{"datetime", "datetime2", "smalldatetime"};
		result.add(tempValue17);

		NativeDataType tempValue18 = new NativeDataType();
		tempValue18.typeName = "datetimeoffset(7)";
		// Stored under its own code 132184 and reported as TIMESTAMP. The fixed precision 7 is
		// part of the type name.
		tempValue18.typeCode = 132184;
		tempValue18.reportedTypeCode = Types.TIMESTAMP;
		tempValue18.columnSize = 7;
		tempValue18.createFormat = "datetimeoffset(7)";
		tempValue18.createParams = null;
		tempValue18.jdbcTypeName = "TIMESTAMP_TZ";
		tempValue18.useSsl = true;
		tempValue18.autoCommit = true;
		tempValue18.maxScale = null;
		tempValue18.minScale = null;
		tempValue18.nativeTypeNames = new String[]{"datetimeoffset"};
		result.add(tempValue18);

		return result;
	}

	@Override
	protected int mapDataType(int jdbcType) {
		return super.mapDataType(jdbcType);
	}

	/**
	 * XML (case-insensitive) maps to 65537, the code of the XML entry in createDataTypes. Every
	 * other name is left to the base class.
	 */
	@Override
	protected int withDefault(String type, int remoteType) {
		if (StringUtil.equalsIgnoreCase("XML", type))
			return 65537;
		return super.withDefault(type, remoteType);
	}

	/**
	 * Returns an empty keyword for either value of checkQuoted.
	 */
	@Override
	public String getTemporaryKeyword(boolean checkQuoted) throws Exception {
		return "";
	}

	/**
	 * Prefixes that parseOptions strips from a URL before splitting it into server and port.
	 */
	private static final String[] urlPrefixes = new String[]{"jdbc:sql:", "jdbc:cdata:sql:"};

	@Override
	protected PlanFactory createTransferService() {
		// Verbosity defaults to 1. A CodedException2 thrown while parsing the property is
		// swallowed and leaves the default, so Verbosity=3 gives 3. The verbosity is passed to
		// TableSchemaSync along with the fixed value 2.
		String value = getProperty("Verbosity");
		int verbosity = 1;
		if (!StringUtil.isEmpty(value)) {
			try {
				verbosity = StringUtil.parseInt(value, verbosity);
			} catch (CodedException2 ex) {
			}
		}
		return new TableSchemaSync(this, getLogger(), verbosity, 2);
	}

	@Override
	protected Hashtable parseOptions(String url) throws Exception {
		// The whole URL is first parsed as a connection string. If that throws, one of the
		// urlPrefixes is stripped and the rest is matched against the ${Server}:${Port} template.
		try {
			return ConnectionStringParser.parseConnectionString(url);
		} catch (Exception e) {
		}
		return ConnectionStringParser.parse(StringUtil.parseUrlParts(stripPrefix(url, urlPrefixes), "${Server}:${Port}"));
	}

	@Override
	public NativeDataType resolveDataType(String type, int jdbcType, int length, int precision, boolean source)
		throws Exception {
		String verifiedType = type;
		// BINARY (case-insensitive) is looked up as VARBINARY. Every other name reaches the base
		// lookup unchanged.
		if (StringUtil.equalsIgnoreCase(type, "BINARY")) {
			verifiedType = "VARBINARY";
		}
		return super.resolveDataType(verifiedType, jdbcType, length, precision, source);
	}

	@Override
	protected boolean isUnsigned(String type) {
		return StringUtil.equalsIgnoreCase(type, "TINYINT");
	}

	/**
	 * BOOLEAN values that are Boolean become the Integer 1 or 0, and other BOOLEAN values pass
	 * through. BINARY values are returned untouched, without base conversion. TIMESTAMP and DATE
	 * are converted by the base class and then range-checked. Every other type is converted by the
	 * base class only.
	 */
	@Override
	public Object convertValue(Object value, int jdbcType, int flags) throws Exception {
		Object result = value;
		switch (jdbcType) {
			case Types.BOOLEAN:
				if (value instanceof Boolean) {
					result = ((Boolean) value).booleanValue() ? 1 : 0;
				}
				break;
			case Types.BINARY:
				break;
			case Types.TIMESTAMP:
			case Types.DATE:
				result = super.convertValue(value, jdbcType, flags);
				if (result instanceof Timestamp) {
					Timestamp timestamp = (Timestamp) result;
					// A Timestamp after maxTimestamp or before minTimestamp is out of range. With
					// bit 0 of flags set, it becomes null; otherwise an exception quoting the
					// original value is thrown. A date in 1700 with flags 0 throws, and with flags
					// 1 returns null.
					if (StringUtil.isAfter(timestamp, maxTimestamp) || StringUtil.isBefore(timestamp, minTimestamp)) {
						if ((flags & 1) > 0)
							result = null; else throw DataAccessMessages.createException("RealDbException",
								"Data time" + " [{0}] does not fall within the expected range.", new Object[]{
									value.toString()
								});
						break;
					}
				}
				break;
			default:
				result = super.convertValue(value, jdbcType, flags);
				break;
		}
		return result;
	}

	/**
	 * Returns plain dialect SQL unless the select has both a lower and an upper index above 0, so
	 * a limit with a zero offset takes the plain path. The limited path needs at least one sort
	 * column and throws without one. The lower index acts as an offset and the upper index as a
	 * row count: lower 10 and upper 5 give WHERE RowNum >= 11 AND RowNum < 16, which is rows 11 to
	 * 15.
	 */
	private String buildLimitQuery(SqlStatement query, DatabaseInfo dataAccess, SqlNodeVisitor queryProcessor)
		throws Exception {
		BoundedRowSet orderedTable = query.asSelect();
		DatabaseDriver processor = DatabaseDriver.create(queryProcessor);
		processor.setOptions(dataAccess);
		String q = null;
		if (orderedTable != null && orderedTable.getUpperIndex() > 0 && orderedTable.getLowerIndex() > 0) {
			if (orderedTable.getRows().size() <= 0) {
				throw new Exception("SQL Server requires OrderBy clause " + "to be set when Limit is used.");
			}

			int startRow = orderedTable.getLowerIndex();
			int endRow = orderedTable.getUpperIndex();
			orderedTable.setUpperBound(new NamedValueRef(ValueType.NUMBER,
				(orderedTable.getUpperIndex() + startRow) + ""));
			orderedTable.setUpperBound(new NamedValueRef(ValueType.NUMBER, endRow + ""));
			StringBuilder sb = new StringBuilder();
			CloneableList<NamedTypeBase> columns = orderedTable.getColumns();
			sb.append("SELECT ").append(buildColumnList(columns, "RowConstrainedResult", dataAccess));
			sb.append(" FROM (SELECT ROW_NUMBER() OVER (").append(buildOrderByClause(orderedTable, dataAccess));
			sb.append(") AS RowNum, ");
			sb.append(buildColumnList(columns, "InnerQueryResult", dataAccess)).append(" FROM ");
			// The rows and both bounds are cleared on a clone, so the inner query is rendered
			// without ordering or limits. The ORDER BY has already gone into the OVER clause.
			BoundedRowSet subQuery = (BoundedRowSet) orderedTable.clone();
			subQuery.setRows((CloneableList) null);
			subQuery.setUpperBound((AbstractNode) null);
			subQuery.setLowerBound((AbstractNode) null);
			sb.append("(").append(processor.getSqlFromOtb(subQuery)).append(") AS InnerQueryResult");
			sb.append(") AS RowConstrainedResult WHERE RowNum >= ").append(startRow + 1).append(" AND RowNum < ").append(
				endRow + startRow + 1);
			sb.append(" ORDER BY RowNum");
			q = sb.toString();
			return q;
		}
		return processor.getSqlFromOtb(query.getTree());
	}

	/**
	 * Joins the columns with ", " as the quoted table alias, a dot, and the quoted getNamespace
	 * value. An empty list gives an empty string.
	 */
	private String buildColumnList(CloneableList<NamedTypeBase> columns, String tableName, DatabaseInfo dataAccess) {
		StringBuilder sb = new StringBuilder();
		for (NamedTypeBase column : columns) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(dataAccess.quoteName(tableName)).append(".").append(dataAccess.quoteName(column.getNamespace()));
		}
		return sb.toString();
	}

	/**
	 * Each sort column is written quoted. It gets ASC only when getAlias() is SortOrder.Asc, and
	 * DESC otherwise, including null. Every column after the first is preceded by a comma, so a
	 * ascending then b descending gives ORDER BY a ASC ,b DESC with the names quoted and a
	 * trailing space.
	 */
	private String buildOrderByClause(BoundedRowSet orderedTable, DatabaseInfo dataAccess) {
		String query = "ORDER BY ";
		for (int k = 0; k < orderedTable.getRows().size(); k++) {
			String delimiter = ",";
			ResultColumn column = orderedTable.getRows().get(k);
			String columnName = dataAccess.quoteName(column.getName());
			boolean ascending = column.getAlias() == SortOrder.Asc;
			if (k == 0) {
				delimiter = "";
			}
			query += delimiter + columnName;
			query += ascending ? " ASC " : " DESC ";
		}
		return query;
	}

}
