/*
 * Serves a two-column NAME/VALUE system table named sys_sqlinfo that describes the SQL features of
 * the current connection. getRows builds every row through buildInfoRows from connection feature
 * flags, driver properties and DriverInfo2. When the WHERE clause is a single comparison on a
 * named column, filterRows narrows those rows; any other WHERE returns the full list. Each row
 * comes from makeRow, which depends on init having set up the columns array first.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Provides a system table which sends back information about
 * what SQL syntax is supported by this driver.
 */
class SqlInfoTable extends AbstractSystemTable {
	/**
	 * functionNames and functionNamesUpper are parallel arrays: each upper-case entry is the
	 * display form of the flag at the same index, so both must keep the same order and length.
	 */
	public static final String[] functionNames = {
		"avg", "count", "max", "min", "sum",
		"distinct", "countdistinct"
	};
	public static final String[] functionNamesUpper = {
		"AVG", "COUNT", "MAX", "MIN", "SUM",
		"DISTINCT", "COUNTDISTINCT"
	};

	public SqlInfoTable() throws Exception {
		super("sys_sqlinfo");
	}

	@Override
	public void init() throws Exception {
		// NAME must stay at index 0 and VALUE at index 1, because makeRow writes row values by
		// those positions.
		columns = new ColumnDescriptor[2];
		columns[0] = createColumn(0, "NAME", 255);
		columns[1] = createColumn(1, "VALUE", 2000);
		super.init();
	}

  /**
   * The context must be a MetadataConnection whose source connection is a DatabaseMetaDataImpl;
   * otherwise the casts throw ClassCastException.
   */
  @Override
  public List<ResultRow> getRows(ProviderConnection context, BoundedRowSet request, SqlParameterList options) throws Exception {
	  DatabaseMetaDataImpl connection = (DatabaseMetaDataImpl)((MetadataConnection) context).getSourceConnection();
		connection.getContext();

		// Start by building up the list of potential rows to return.
		List list = buildInfoRows(connection);

		// Now try to optimize the list down to something smaller by checking the where condition.
		AbstractUpdateCommand ah = request.getWhere();
		// Only a lone comparison such as NAME = 'COUNT' or VALUE LIKE 'YES' narrows the rows, and
		// only when it has both an operator and a right operand. Any other condition type falls
		// through to the full list.
		if (ah instanceof ComparisonCondition) {
			ComparisonCondition cc = (ComparisonCondition)ah;
			if ((cc.getLeft() instanceof NamedColumn) &&
				(cc.getOperator() != null) && (cc.getRightOperand() != null)) {
				String onlyColumn = cc.getColumnName();
				String op = cc.getOperatorText();
				String operand = cc.getRightOperand().evaluate().asString((String)null);
				return filterRows(onlyColumn, op, operand, list);
			}
		}

		// If none of those return, then we just have to return the full list.
		return list;
	}

	/**
	 * Rows are added in a fixed order, and every row is present on each call except DIALECT, which
	 * is conditional.
	 */
	private List<ResultRow> buildInfoRows(DatabaseMetaDataImpl connection) throws Exception {
		List result = new ArrayList();
		// attrs describes the table's columns and is shared by every row built in this method.
		HashMap attrs = toColumnMap(toColumnList(columns, null));

		// A single "aggs" flag stands for all seven aggregates. Otherwise the list is built from
		// the separate flags: with only "count" and "max" set it is "COUNT, MAX", and with none
		// set it is an empty string.
		if (connection.supports("aggs")) {
			result.add(makeRow(attrs, "AGGREGATE_FUNCTIONS", "AVG, COUNT, MAX, MIN, SUM, DISTINCT, COUNTDISTINCT"));
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < functionNames.length; i++) {
				if (connection.supports(functionNames[i])) {
					if (sb.length() > 0) sb.append(", ");
					sb.append(functionNamesUpper[i]);
				}
			}
			result.add(makeRow(attrs, "AGGREGATE_FUNCTIONS", sb.toString()));
		}
		result.add(makeRow(attrs, "COUNT", connection.supports("count") ? "YES" : "NO"));
		result.add(makeRow(attrs, "CREATE_TABLE", connection.supports("create") ? "CREATE_TABLE" : "NO"));
		result.add(makeRow(attrs, "IDENTIFIER_QUOTE_OPEN_CHAR", connection.getString(DriverProperty.IdentifierOpenQuote, "[")));
		result.add(makeRow(attrs, "IDENTIFIER_QUOTE_CLOSE_CHAR", connection.getString(DriverProperty.IdentifierCloseQuote, "]")));

		// Specify operators
		StringBuilder sb = new StringBuilder();
		// A null operator array gives an empty SUPPORTED_OPERATORS value.
		if (supportedOperators() != null) {
			for (String op: supportedOperators()) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(op);
			}
		}
		result.add(makeRow(attrs, "SUPPORTED_OPERATORS", sb.toString()));

		// Specify grouping capabilities
		String groupBy = "NO";
		if (connection.supports("groupby")) {
			groupBy = "";
			if (connection.supports("groupbynorelation")) {
				groupBy = "NO_RELATION";
			} else {
				groupBy = "EQUALS_SELECT";
			}
			if (connection.supports("groupbycollate")) {
				groupBy += ", SQL_GB_COLLATE";
			}
		}
		result.add(makeRow(attrs, "GROUP_BY", groupBy));

		// Specify outer join capabilities
		String ojCapability = "";
		// "joins" wins over "joinsfull" when both are set. If neither is set, both OJ_CAPABILITIES
		// and OUTER_JOINS report NO.
		if (connection.supports("joins")) {
			ojCapability = "LEFT, RIGHT, FULL, INNER";
		} else if (connection.supports("joinsfull")) {
			ojCapability = "NESTED, LEFT, RIGHT, INNER, NOT_ORDERED, ALL_COMPARISON_OPS";
		}
		result.add(makeRow(attrs, "OJ_CAPABILITIES", (connection.supports("joins") || connection.supports("joinsfull")) ? ojCapability : "NO"));
		result.add(makeRow(attrs, "OUTER_JOINS", (connection.supports("joins") || connection.supports("joinsfull")) ? "YES" : "NO"));

		// Specify subquery capabilities
		String sqCapability = "";
		// "subqueriesfull" wins over "subqueries", and a capability that stays empty is reported
		// as NO.
		if (connection.supports("subqueriesfull")) {
			sqCapability = "COMPARISON, EXISTS, IN, CORRELATED_SUBQUERIES, QUANTIFIED";
		} else if (connection.supports("subqueries")) {
			sqCapability = "COMPARISON, EXISTS, IN";
		}
		result.add(makeRow(attrs, "SUBQUERIES", StringUtil.isEmpty(sqCapability) ? "NO" : sqCapability));
		
		// Specify functions
		result.add(makeRow(attrs, "STRING_FUNCTIONS", stringFunctionList(connection.getText(DriverProperty.StringFunctions))));
		// Each function row holds the configured comma list, trimmed and upper-cased, or a fixed
		// default list when nothing is configured; the helpers below do this.
		result.add(makeRow(attrs, "NUMERIC_FUNCTIONS", numericFunctionList(connection.getText(DriverProperty.NumericFunctions))));
		result.add(makeRow(attrs, "TIMEDATE_FUNCTIONS", timeDateFunctionList(connection.getText(DriverProperty.TimeDateFunctions))));

		result.add(makeRow(attrs, "REPLICATION_SKIP_TABLES", connection.getString(DriverProperty.ReplicationSkipTables, (String)null)));
		result.add(makeRow(attrs, "REPLICATION_TIMECHECK_COLUMNS", connection.getString(DriverProperty.ReplicationTimeCheckColumns, (String)null)));
		result.add(makeRow(attrs, "IDENTIFIER_PATTERN", connection.getString(DriverProperty.IdentifierPattern, (String)null)));

		result.add(makeRow(attrs, "SUPPORT_TRANSACTION", connection.getBoolean(DriverProperty.SupportTransaction, false) ? "YES" : "NO"));

		// DIALECT is reported only when the property is set and is not a SqlNodeVisitor; the value
		// is then cast straight to String.
		Object dialect = connection.getObject(DriverProperty.Dialect);
		if (dialect != null) {
			if (!(dialect instanceof SqlNodeVisitor)) {
				result.add(makeRow(attrs, "DIALECT", (String)dialect));
			}
		}

		result.add(makeRow(attrs, "KEY_PROPERTIES", connection.getString(DriverProperty.KeyProperties, (String)null)));

		result.add(makeRow(attrs, "SUPPORTS_MULTIPLE_SCHEMAS", connection.getBoolean(DriverProperty.SupportsMultipleSchemas, false) ? "YES" : "NO"));
		result.add(makeRow(attrs, "SUPPORTS_MULTIPLE_CATALOGS", connection.getBoolean(DriverProperty.SupportsMultipleCatalogs, false) ? "YES" : "NO"));
		// These key names are upper-cased at run time, so the rows are named DATASYNCVERSION and
		// DATASYNCCATEGORY.
		result.add(makeRow(attrs, "DataSyncVersion".toUpperCase(), DriverInfo2.getProperty("DataSyncVersion")));
		result.add(makeRow(attrs, "DataSyncCategory".toUpperCase(), DriverInfo2.getProperty("DataSyncCategory")));
		// This row uses true/false rather than YES/NO, as do MERGE_ALWAYS, CHECKCACHE_USE_PARENTID
		// and CACHE_METADATA_TABLES.
		result.add(makeRow(attrs, "SUPPORTSENHANCEDSQL", hasEnhancedSql(connection) ? "true" : "false"));
		// Any one of the three bulk flags is enough to report YES.
		result.add(makeRow(attrs, "SUPPORTS_BATCH_OPERATIONS", 
			(connection.supports("bulkinsert") || connection.supports("bulkupdate") || connection.supports("bulkdelete")) ? "YES" : "NO"));

		result.add(makeRow(attrs, "SQL_CAP", sqlCapability()));
		result.add(makeRow(attrs, "APP_CFG", DriverInfo2.getProperty("AppCfg")));
              result.add(makeRow(attrs, "PREFERRED_CACHE_OPTIONS", (String)connection.getRawValue(DriverProperty.PreferredCacheOptions)));
              result.add(makeRow(attrs, "ENABLE_EF_ADVANCED_QUERY", connection.getBoolean(DriverProperty.EnableEFAdvancedQuery, false) ? "YES" : "NO"));
              result.add(makeRow(attrs, "PSEUDO_COLUMNS", connection.getString(DriverProperty.PseudoColumns, (String)null)));
              result.add(makeRow(attrs, "MERGE_ALWAYS", connection.getBoolean(DriverProperty.MergeAlways, false) ? "true" : "false"));
              result.add(makeRow(attrs, "REPLICATION_MIN_DATE_QUERY", connection.getString(DriverProperty.ReplicationMinDateQuery, (String)null)));
              result.add(makeRow(attrs, "REPLICATION_MIN_FUNCTION", connection.getString(DriverProperty.ReplicationMinFunction, (String)null)));
			result.add(makeRow(attrs, "REPLICATION_START_DATE", connection.getString(DriverProperty.ReplicationStartDate, (String)null)));
              result.add(makeRow(attrs, "REPLICATION_MAX_DATE_QUERY", connection.getString(DriverProperty.ReplicationMaxDateQuery, (String)null)));
              result.add(makeRow(attrs, "REPLICATION_MAX_FUNCTION", connection.getString(DriverProperty.ReplicationMaxFunction, (String)null)));
              result.add(makeRow(attrs, "IGNORE_INTERVALS_ON_INITIAL_REPLICATE", connection.getString(DriverProperty.IgnoreIntervalsOnInitialReplicate, (String) null)));
              result.add(makeRow(attrs, "CHECKCACHE_USE_PARENTID", connection.getBoolean(DriverProperty.CheckCacheUseParentId, false) ? "true" : "false"));
              // A null array is reported as an empty string; otherwise its elements are joined
              // with ",".
              String[] createSchemaProcedures = connection.getStringArray(DriverProperty.CreateSchemaProcedures, (String[])null);
              result.add(makeRow(attrs, "CREATE_SCHEMA_PROCEDURES", createSchemaProcedures != null ? StringUtil.join(",", createSchemaProcedures) : ""));
              result.add(makeRow(attrs, "ALLOW_MULTIPLE_SCHEMAS", connection.getBoolean(DriverProperty.AllowMultipleSchemas, false) ? "YES" : "NO"));
              result.add(makeRow(attrs, "RealDB".toUpperCase(), DriverInfo2.getProperty("RealDB")));
              // CACHE_METADATA_TABLES defaults to true, unlike every other boolean property read
              // here, which defaults to false. SCHEMA_PROPERTY falls back to "schema".
              result.add(makeRow(attrs, "CACHE_METADATA_TABLES", connection.getBoolean(DriverProperty.CacheMetadataTables, true) ? "true" : "false"));
              result.add(makeRow(attrs, "SCHEMA_PROPERTY", connection.getString(DriverProperty.SchemaProperty, "schema")));

		return result;
	}

	/**
	 * Filters the list of rows down to only those with the matching
	 * values of the specified column.
	 *
	 * @param column A string specifying which column ("NAME" or "VALUE") to check.
	 * @param op The comparison operator, either "LIKE" or "=".
	 * @param operand The value to compare to.
	 * @param rows The list of ResultRows that should be compared and possibly filtered.
	 * @return A list of ResultRows that comprises some subset of the rows in the rows parameter.
	 */
	private static List<ResultRow> filterRows(String column, String op, String operand, List<ResultRow> rows) throws CodedException2 {
		// Rows whose chosen column value is null are skipped. The operator name LIKE is matched
		// without case, while "=" must match exactly. Any other operator, such as "<>", matches no
		// row, so the result is empty rather than the full list.
		List result = new ArrayList();
		for (ResultRow row: rows) {
			String value = row.getColumnValue(column);
			if (value == null) continue;

			boolean addToList = false;
			if (op.equalsIgnoreCase("LIKE")) {
				// The SQL LIKE pattern is converted into the wildcard form that
				// AngleBracketWildcardMatcher checks, and that check ignores case.
				String wildcardCheck = StringUtil.likeToWildcard(operand);
				addToList = AngleBracketWildcardMatcher.matchIgnoreCase(value, wildcardCheck);
			} else if (op.equals("=")) {
				// The comparison ignores case, so NAME = 'count' still finds the COUNT row.
				addToList = value.equalsIgnoreCase(operand);
			}

			if (addToList) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * The value vector is sized to the column count and filled by position, with the name at 0 and
	 * the value at 1, so at least two columns must exist. The row wraps an ItemAttributes that
	 * holds attrs and these values.
	 */
	private ResultRow makeRow(HashMap attrs, String name, String value) {
		Vector values = new Vector(attrs.size());
		values.setSize(attrs.size());
		values.set(0, name);
		values.set(1, value);

		RssItemWrapper row = new RssItemWrapper(new Attribute("", new ItemAttributes(false, attrs, values, null)), true);
		return row;
	}

	private static String[] supportedOperators() {
		return DriverInfo2.getOperators();
	}

	/**
	 * Splits the configured list on commas, trims and upper-cases each entry, and rejoins with ","
	 * and no spaces, e.g. " left , rtrim" gives "LEFT,RTRIM". An empty setting returns the default
	 * list.
	 */
	private static String stringFunctionList(String functions) {
		if (!StringUtil.isEmpty(functions)) {
			StringBuilder fs = new StringBuilder();
			for (String s : StringUtil.split(functions, ',')) {
				s = s.trim();
				if (fs.length() > 0) {
					fs.append(",");
				}
				fs.append(s.toUpperCase());
			}
			return fs.toString();
		}
		return "ASCII,CHAR,CONCAT,LEFT,LTRIM,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING";
	}
	
	/**
	 * Same normalising as stringFunctionList, with a numeric default list.
	 */
	private static String numericFunctionList(String functions) {
		if (!StringUtil.isEmpty(functions)) {
			StringBuilder fs = new StringBuilder();
			for (String s : StringUtil.split(functions, ',')) {
				s = s.trim();
				if (fs.length() > 0) {
					fs.append(",");
				}
				fs.append(s.toUpperCase());
			}
			return fs.toString();
		}
		return "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
	}
	
	/**
	 * Same normalising as stringFunctionList, with a date and time default list.
	 */
	private static String timeDateFunctionList(String functions) {
		if (!StringUtil.isEmpty(functions)) {
			StringBuilder fs = new StringBuilder();
			for (String s : StringUtil.split(functions, ',')) {
				s = s.trim();
				if (fs.length() > 0) {
					fs.append(",");
				}
				fs.append(s.toUpperCase());
			}
			return fs.toString();
		}
		return "CURRENT_DATE,CURRENT_TIMESTAMP,MONTH,YEAR";
	}

    /**
     * Tests whether an ExecModel is part of the context chain.
     */
    private static boolean hasEnhancedSql(DatabaseMetaDataImpl connection) {
        // The result is true if any context reached from connection.getContext() through
        // successive reconnect calls is an ExecModel. An exception from reconnect stops the walk,
        // but a match already found is kept.
        boolean ret = false;
        // Keeps walking the parent chain after a match, until a null parent or a failed reconnect ends the loop.
        for (ProviderConnection ctx = connection.getContext(); ctx != null;) {
            if (ctx instanceof ExecModel) {
                ret = true;
            }

            try {
                ctx = ctx.reconnect();
            } catch (Exception e) {
                break;
            }
        }
        return ret;
    }

    private static String sqlCapability() {
        return DriverInfo2.getCapabilities();
    }
}
