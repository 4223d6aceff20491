/*
 * Answers SHOW-style statements by building MysqlQueryResult objects, either from rows put
 * together in memory or from cursors returned by the driver. setQuery must be called before
 * execute, which reads the ShowStatement kind and dispatches to one private builder per kind. Most
 * builders pair a column set from InfoSchemaColumns with a Vector of MultiValueStore rows,
 * filtered through LikeFilter when a where clause is given. getDbDefinitions, getRoutines and
 * getProcedures instead run an INFORMATION_SCHEMA query through the driver and hand the open
 * cursor to the result. Table and column metadata comes from the inherited database field, not
 * from the driver passed in.
 */
package SelveVik;

import java.util.Vector;

final class InformationSchemaBuilder extends InfoSchemaQuery
{
	/**
	 * Session scope; supplies the name list for getSchemata and the variable store for
	 * getVariables.
	 */
	private final ScopeContext				scope;
	/**
	 * Runs the generated INFORMATION_SCHEMA queries; metadata lookups go through the separate
	 * database field instead.
	 */
	private final AbstractDatabaseDriver	driver;
	/**
	 * Passed to InfoSchemaColumns whenever column definitions are built for schemata or for
	 * driver-backed results.
	 */
	private final int						scheme;

	/**
	 * Statement to answer; execute casts its command to ShowStatement, so this must be set before
	 * execute runs.
	 */
	private SqlStatement					query;

	public InformationSchemaBuilder(ScopeContext scope, AbstractDatabaseDriver driver, int scheme)
	{
		this.scope = scope;
		this.driver = driver;
		this.scheme = scheme;
	}

	public void setQuery(SqlStatement q)
	{
		query = q;
	}

	/**
	 * Returns the character set info.
	 * 
	 * @param where
	 *           Optional LIKE filter to apply
	 */
	private MysqlQueryResult getCharsets(AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.characterSetColumns;

		// get list of all charsets first
		final String[] selected = new String[CharsetInfo.all.length];
		// Filtering works on names first: every known charset name becomes a candidate, and only
		// the names that pass are looked up again to build rows.
		for (int i = 0; i < CharsetInfo.all.length; i++)
			selected[i] = CharsetInfo.all[i].getCharset();

		// now get a list of allowed datafields
		final Vector which = new Vector();
		// which receives the subset of selected names that the where clause lets through.
		LikeFilter.collectMatchingNames(selected, where, which);

		// construct rowlist
		final Vector rows = new Vector();
		for (int i = 0; i < which.size(); i++)
		{
			final CharsetInfo info = CharsetInfo.forCharset((String) which.get(i));
			// A name with no matching CharsetInfo is skipped rather than producing a partial row.
			if (info != null)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("CHARSET", info.getCharset());
				cld.set("DESCRIPTION", info.getDescription());
				cld.set("DEFAULT_COLLATION", "" + info.getCollation());
				// Numeric fields are stored as strings through concatenation, so a maximum length
				// of 3 becomes "3".
				cld.set("MAXLEN", "" + info.getMaxLength());
				rows.add(cld);
			}
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	/**
	 * Returns the collation data.
	 * 
	 * @param where
	 *           Optional LIKE filter to apply
	 */
	private MysqlQueryResult getCollations(AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.collationColumns;

		// get list of all collations first
		final String[] selected = new String[CharsetInfo.all.length];
		// Same two-step scheme as getCharsets, keyed by collation name, so forCollation resolves
		// each surviving name back to its entry.
		for (int i = 0; i < CharsetInfo.all.length; i++)
			selected[i] = CharsetInfo.all[i].getCollation();

		// now get a list of allowed datafields
		final Vector which = new Vector();
		LikeFilter.collectMatchingNames(selected, where, which);

		// construct rowlist
		final Vector rows = new Vector();
		for (int i = 0; i < which.size(); i++)
		{
			final CharsetInfo info = CharsetInfo.forCollation((String) which.get(i));
			if (info != null)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("COLLATION", info.getCollation());
				cld.set("CHARSET", info.getCharset());
				cld.set("ID", "" + info.getId());
				// Boolean flags are rendered as the text Yes or No.
				cld.set("DEFAULT", info.isDefault() ? "Yes" : "No");
				cld.set("COMPILED", info.isCompiled() ? "Yes" : "No");
				cld.set("SORTLEN", "" + info.getSortLength());
				rows.add(cld);
			}
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	/**
	 * Gets the column structure for a table.
	 * 
	 * @param schema
	 *           Schema name
	 * @param arg
	 *           Modifier ("FULL" or null)
	 * @param table
	 *           Table name
	 * @param where
	 *           Optional filter condition
	 */
	private MysqlQueryResult getColumns(String schema, String arg, String table, AbstractUpdateCommand where) throws Exception
	{
		// arg equal to FULL in any letter case selects the wider column set; null or any other
		// value selects the short one.
		final ColumnDefinition[] cols = InfoSchemaColumns.columnsColumns(arg == null ? false : (arg.equalsIgnoreCase("FULL")));
		// Columns come from the inherited database lookup with no catalog or schema; the schema
		// parameter only names the result.
		final ColumnDescriptor[] fields = database.getTableColumns(null, null, table);

		// Find column name filter
		String columnPattern = null;
		// Only a single ComparisonCondition is honoured: the value of its right operand becomes a
		// LIKE pattern for column names, and any other condition type leaves every column in.
		if (where != null && where instanceof ComparisonCondition)
		{
			final ComparisonCondition cmp = (ComparisonCondition) where;
			columnPattern = (cmp.getRight().getValue().asString(""));
		}

		final Vector rows = new Vector();
		for (ColumnDescriptor field : fields)
		{
			// Apply column filter
			if (columnPattern != null)
			{
				if (!LikeFilter.matchLike(columnPattern, field.getName()))
				{
					continue;
				}
			}
			final MultiValueStore cld = new MultiValueStore();
			cld.set("FIELD", field.getName());
			cld.set("TYPE", MysqlTypes.toTypeNameAndSizes(field.getType(), new int[2]));
			cld.set("NULL", field.isNullable() ? "YES" : "NO");
			// KEY is PRI for primary key columns and empty otherwise; DEFAULT is always null.
			cld.set("KEY", field.isPrimaryKey() ? "PRI" : "");
			cld.set("DEFAULT", null);

			String extra = "";
			// EXTRA is either auto_increment or the empty string.
			if (field.isAutoIncrement())
				extra += "auto_increment";
			cld.set("EXTRA", extra);

			cld.set("PRIVILEGES", "select,insert,update,references");
			cld.set("COMMENT", "");
			rows.add(cld);
		}

		return new MysqlQueryResult(schema, cols, rows);
	}

	/** SHOW CREATE TABLE <table> */
	private MysqlQueryResult showCreateTable(TableSource table) throws Exception
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.tableNameColumns;
		// Unlike getColumns and getStatistics, this lookup passes the current schemaName.
		final ColumnDescriptor[] fields = database.getTableColumns(schemaName, null, table.getName());

		// Build columns
		StringBuilder cols2 = new StringBuilder();
		StringBuilder keys = new StringBuilder();
		String eol = "\n";
		String level = "  ";
		for (ColumnDescriptor field : fields)
		{
			String columnName = field.getName();
			int columnType = field.getType();
			int columnSize = field.getSize();
			boolean isKey = field.isPrimaryKey();
			// The cap is applied before the DDL type is built, so a key column of size 1000 is
			// emitted with size 255.
			if (isKey && columnSize > 255)
			{
				// Key columns are capped at 255
				columnSize = 255;
			}
			String mysqlType = MysqlTypes.toDdlType(columnType, columnSize, field.getPrecision(), field.getScale(),
					Boolean.valueOf(true));
			String nulltext = field.isNullable() ? "" : "NOT NULL";
			String extra = "";

			// Add column
			if (cols2.length() > 0)
				cols2.append(",");
			// Every column after the first is preceded by a comma, then each gets a newline and a
			// two-space indent, giving for example a line of two spaces, `id`, its type and NOT
			// NULL.
			cols2.append(eol).append(level);
			cols2.append("`").append(columnName).append("`");
			cols2.append(" ").append(mysqlType);
			// Nullable columns get no suffix, because nulltext is empty for them.
			if (nulltext != null && !nulltext.equals(""))
				cols2.append(" ").append(nulltext);
			if (extra != null && !extra.equals(""))
				cols2.append(" ").append(extra);

			// Add key
			if (isKey)
			{
				// Key column names are collected in column order, for example `id`, `code`.
				if (keys.length() > 0)
					keys.append(", ");
				keys.append("`").append(columnName).append("`");
			}
		}

		// Add keys
		if (keys.length() > 0)
		{
			// The key clause follows the last column as ", " plus newline and indent, for example
			// PRIMARY KEY(`id`, `code`).
			cols2.append(", ").append(eol).append(level).append("PRIMARY KEY(").append(keys.toString()).append(")");
		}

		// Build create statement
		String create = "CREATE TABLE " + table.toWrappedName('`') + " (" + cols2 + ") " + " DEFAULT CHARSET=utf8";

		// Build row
		ResultRow row = new MultiValueStore();
		// The single result row holds the bare table name in the first column and the full
		// statement in the second.
		row.set(cols[0].getName(), table.getName());
		row.set(cols[1].getName(), create);
		Vector rows = new Vector();
		rows.add(row);

		return new MysqlQueryResult(schemaName, cols, rows);
	}

	/**
	 * Returns the list of system databases.
	 */
	private MysqlQueryResult getSchemata() throws Exception
	{
		ColumnDefinition[] cols = InfoSchemaColumns.schemataColumns("Database", "Database", "Database", scheme);
		Vector rows = new Vector();

		// One row per name known to the scope's writer, with no filtering.
		for (final String name : scope.writer.getNames())
		{
			final ResultRow cld = new MultiValueStore();
			cld.set("Database", name);
			rows.add(cld);
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	/**
	 * Get current db definitions.
	 */
	private MysqlQueryResult getDbDefinitions() throws Exception
	{
		ResultRowCursor sqlResults = null;
		try
		{
			// The driver returns an open cursor that MysqlQueryResult takes over on success.
			final SqlStatement query = SqlStatement.parse("SELECT * FROM INFORMATION_SCHEMA.DB_DEFINITIONS");
			sqlResults = driver.executeQuery(query, null, 0);
			final ColumnDefinition[] cols = InfoSchemaColumns.fromResultSetMetaData(sqlResults, scheme);

			return new MysqlQueryResult("INFORMATION_SCHEMA", cols, sqlResults);
		}
		catch (Exception e)
		{
			// On failure the cursor, if one was opened, is closed before the original exception is
			// rethrown; errors from close are swallowed so they cannot replace it.
			if (sqlResults != null)
			{
				try
				{
					sqlResults.close();
				}
				catch (final Exception e1)
				{
				}
			}
			throw e;
		}
	}

	/**
	 * Returns a list of routines in a given schema.
	 * @param schema
	 *           Schema name
	 * @param name
	 *           Routine name or null
	 */
	private MysqlQueryResult getRoutines(String schema, String name) throws Exception
	{
		// Builds a SELECT of six ROUTINES columns, each aliased to the heading shown in the
		// result, for example ROUTINE_DEFINITION as Create Procedure.
		final SelectQuery query = new SelectQuery(null);
		CloneableList<NamedTypeBase> attach = new CloneableList<NamedTypeBase>();
		attach.add(new NamedColumn("SPECIFIC_NAME", "Procedure"));
		attach.add(new NamedColumn("SQL_MODE", "sql_mode"));
		attach.add(new NamedColumn("ROUTINE_DEFINITION", "Create Procedure"));
		attach.add(new NamedColumn("CHARACTER_SET_CLIENT", "character_set_client"));
		attach.add(new NamedColumn("COLLATION_CONNECTION", "collation_connection"));
		attach.add(new NamedColumn("DATABASE_COLLATION", "Database Collation"));
		query.attachEntries(attach);
		query.setRoot(TableSource.builderOf((String) null, "INFORMATION_SCHEMA", "ROUTINES").build());

		// A null schema falls back to the current schemaName.
		AbstractUpdateCommand where = new ComparisonCondition(new NamedColumn("ROUTINE_SCHEMA"), CompareOp.EQUAL,
				new NamedValueRef(ValueType.STRING, schema != null ? schema : schemaName));

		// A routine name narrows the match with an AND, giving ROUTINE_SCHEMA = s AND ROUTINE_NAME
		// = n.
		if (name != null)
		{
			where = new AndCondition(where, LogicalOp.And, new ComparisonCondition(new NamedColumn("ROUTINE_NAME"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, name)));
		}

		query.attachFallback(where);

		final SqlStatement sql = new SqlStatement(query);
		// The cursor is left open and passed to the result, which reads its rows from it.
		ResultRowCursor rs = driver.executeQuery(sql, null, 0);
		final ColumnDefinition[] cols = InfoSchemaColumns.fromResultSetMetaData(rs, scheme);

		return new MysqlQueryResult(schemaName, cols, rs);
	}

	/**
	 * Returns the primary key index entries of a table.
	 * @param tablename
	 *           Table name or null (for all tables)
	 */
	private MysqlQueryResult getStatistics(String schema, String tablename) throws Exception
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.statisticsColumns;
		final ColumnDescriptor[] fields = database.getTableColumns(null, null, tablename);

		// seq counts only primary key columns, so with id (key), name and code (key) the rows get
		// SEQ_IN_INDEX 1 and 2.
		int seq = 0;
		final Vector rows = new Vector();
		for (ColumnDescriptor field : fields)
		{
			if (field.isPrimaryKey() == false)
				continue;
			// Every row describes a unique BTREE index named PRIMARY.
			final ResultRow cld = new MultiValueStore();
			cld.set("TABLE", field.getTableName());
			cld.set("NON_UNIQUE", "0");
			cld.set("KEY_NAME", "PRIMARY");
			cld.set("SEQ_IN_INDEX", ++seq + "");
			cld.set("COLUMN_NAME", field.getName());
			cld.set("NULL", "");
			cld.set("INDEX_TYPE", "BTREE");
			cld.set("COMMENT", "");
			cld.set("INDEX_COMMENT", "");
			rows.add(cld);
		}

		return new MysqlQueryResult(schema, cols, rows);
	}

	/**
	 * Returns the list of routines.
	 * 
	 * @param schema
	 *           Schema name
	 * @param where
	 *           Optional where clause
	 */
	private MysqlQueryResult getProcedures(String schema, AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.routineColumns;

		final SelectQuery query = new SelectQuery(null);
		CloneableList<NamedTypeBase> attach = new CloneableList<NamedTypeBase>();
		// Each routine column is selected by its original name and aliased to its display name, so
		// the result headings match routineColumns.
		for (int i = 0; i < InfoSchemaColumns.routineColumns.length; i++)
			attach.add(new NamedColumn(InfoSchemaColumns.routineColumns[i].getOriginalName(),
					InfoSchemaColumns.routineColumns[i].getName()));

		query.attachEntries(attach);
		query.setRoot(TableSource.builder("ROUTINES").build());
		// A supplied where clause replaces the default schema filter after its Db comparisons are
		// rewritten to ROUTINE_SCHEMA; without one, rows are limited to the given schema.
		if (where != null)
			query.detachFallback((AbstractUpdateCommand) ConditionUtils.rewrite(where, null, new SchemaNameRewriter()));
		else
			query.detachFallback(new ComparisonCondition(new NamedColumn("ROUTINE_SCHEMA"), CompareOp.EQUAL, new NamedValueRef(new TypedValue(
					ValueType.STRING, schema))));
		try
		{
			// Any exception from the driver, checked or not, goes through SqlExceptions.wrap to
			// fit the declared CodedException2.
			return new MysqlQueryResult(schema, cols, driver.executeQuery(new SqlStatement(
					null, query, OpType.SELECT), null, 0));
		}
		catch (Exception e)
		{
			throw SqlExceptions.wrap(e);
		}
	}

	/**
	 * Always returns an empty row set under the session variable columns.
	 */
	private MysqlQueryResult getEvents(AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.sessionVariableColumns;
		final Vector rows = new Vector();

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	/**
	 * Returns one fixed row for the native password authentication plugin, filling the four plugin
	 * columns by position.
	 */
	private MysqlQueryResult getPlugins() throws CodedException2
	{
		Vector rows = new Vector();
		final ResultRow row = RowFactory.createWriter();
		row.set(InfoSchemaColumns.pluginColumns[0].getName(), "mysql_native_password");
		row.set(InfoSchemaColumns.pluginColumns[1].getName(), "ACTIVE");
		row.set(InfoSchemaColumns.pluginColumns[2].getName(), "AUTHENTICATION");
		row.set(InfoSchemaColumns.pluginColumns[3].getName(), "GPL");
		rows.add(row);

		return new MysqlQueryResult("INFORMATION_SCHEMA", InfoSchemaColumns.pluginColumns, rows);
	}

	/**
	 * Builds the same single fixed row as getPlugins.
	 */
	private MysqlQueryResult getPluginsList() throws CodedException2
	{
		Vector rows = new Vector();
		final ResultRow row = RowFactory.createWriter();
		row.set(InfoSchemaColumns.pluginColumns[0].getName(), "mysql_native_password");
		row.set(InfoSchemaColumns.pluginColumns[1].getName(), "ACTIVE");
		row.set(InfoSchemaColumns.pluginColumns[2].getName(), "AUTHENTICATION");
		row.set(InfoSchemaColumns.pluginColumns[3].getName(), "GPL");
		rows.add(row);

		return new MysqlQueryResult("INFORMATION_SCHEMA", InfoSchemaColumns.pluginColumns, rows);
	}

	/**
	 * Always returns an empty row set in the current schema.
	 */
	private MysqlQueryResult getTriggers(AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.routineDetailColumns;
		final Vector rows = new Vector();

		return new MysqlQueryResult(schemaName, cols, rows);
	}

	/**
	 * Lists all tables in an optional schema.
	 * 
	 * @param schema
	 *           Schema name
	 * @param modifier
	 *           "FULL" or null
	 * @param where
	 *           Optional table filter
	 */
	private MysqlQueryResult getTableStatus(String schema, String modifier, AbstractUpdateCommand where) throws Exception
	{
		ColumnDefinition[] cols = InfoSchemaColumns.tableColumns;
		final Vector rows = new Vector();

		final AbstractDatabaseDriver db = database;
		// Both arrays are fetched with null catalog, schema and name, and their rows are reported
		// with the same ENGINE and COMMENT values.
		Table[] tables = db.getImportedKeys(null, null, null);
		Table[] views = db.getExportedKeys(null, null, null);

		// A null array adds no rows.
		if (tables != null)
		{
			for (Table table : tables)
			{
				// The row is built before filtering because matchesRow tests the where clause
				// against its NAME value.
				final ResultRow cld = new MultiValueStore();
				cld.set("NAME", table.getName());
				cld.set("ENGINE", "InnoDB");
				cld.set("COMMENT", "");

				// Apply filter
				if (!LikeFilter.matchesRow(where, cld, "NAME"))
				{
					continue;
				}

				rows.add(cld);
			}
		}

		if (views != null)
		{
			for (Table table : views)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("NAME", table.getName());
				cld.set("ENGINE", "InnoDB");
				cld.set("COMMENT", "");

				// Apply filter
				if (!LikeFilter.matchesRow(where, cld, "NAME"))
				{
					continue;
				}

				rows.add(cld);
			}
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	/**
	 * Gets the table information.
	 * 
	 * @param schemaname
	 *           Schema name
	 * @param arg
	 *           "FULL" option
	 * @param where
	 *           Optional Where clause to narrow results
	 */
	private MysqlQueryResult getTables(String schemaname, String arg, AbstractUpdateCommand where) throws Exception
	{
		// The heading follows the schema, so schema shop gives Tables_in_shop.
		String tableheader = "Tables_in_" + schemaname;
		ColumnDefinition[] cols = InfoSchemaColumns.tableNamesColumns(arg == null ? false : (arg.equalsIgnoreCase("FULL")),
				"TableName", tableheader, tableheader);

		// All tables and views are listed first, then the where clause is matched against each
		// row's TableName.
		Vector<ResultRow> rows = listTablesAndViews(schemaname, database);

		// Apply filter
		Vector tableList = new Vector();
		for (ResultRow table : rows)
		{
			if (!LikeFilter.matchesRow(where, table, "TableName"))
			{
				continue;
			}

			tableList.add(table);
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, tableList);
	}

	/**
	 * Returns an empty result with the statistics columns.
	 * @param schema
	 *           Table name from the statement
	 * @param where
	 *           Optional where clause
	 */
	private MysqlQueryResult getViews(String schema, AbstractUpdateCommand where) throws CodedException2
	{
		// Always returns an empty row set with the statistics columns.
		final ColumnDefinition[] cols = InfoSchemaColumns.statisticsColumns;
		final Vector rows = new Vector();

		return new MysqlQueryResult(schemaName, cols, rows);
	}

	private MysqlQueryResult getVariables(String content, AbstractUpdateCommand where) throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.variableColumns;

		// get list of all variables
		final SessionVariables var = scope.lookupScope(content);
		// content, the scope text of the SHOW statement, chooses which variable store is read;
		// every key in it is a candidate name.
		final String[] selected = var.keys();

		// now get a list of allowed datafields
		final Vector which = new Vector();
		LikeFilter.collectMatchingNames(selected, where, which);

		// construct rowlist
		final Vector rows = new Vector();
		for (int i = 0; i < which.size(); i++)
		{
			final String name = (String) which.get(i);
			String val = var.get(name);
			// Names whose value is null are left out.
			if (val != null)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("VARIABLE_NAME", name);
				cld.set("VALUE", val);
				rows.add(cld);
			}
		}

		return new MysqlQueryResult("INFORMATION_SCHEMA", cols, rows);
	}

	private MysqlQueryResult getEngines() throws CodedException2
	{
		final ColumnDefinition[] cols = InfoSchemaColumns.diagnosticColumns;

		final Vector rows = new Vector();

		// Empty result with an empty schema name.
		return new MysqlQueryResult("", cols, rows);
	}

	/**
	 * Lists all kind of tables (BASE, VIEW...) in given schema.
	 */
	private Vector<ResultRow> listTablesAndViews(String schemaname, AbstractDatabaseDriver pool) throws Exception
	{
		// Rows carry SchemaName, TableName and TABLE_TYPE; tables come before views,
		// getImportedKeys results become BASE TABLE and getExportedKeys results become VIEW.
		Vector<ResultRow> tableList = new Vector<ResultRow>();

		// Obtain tables
		Table[] tables = pool.getImportedKeys(null, null, null);

		// Obtain views
		Table[] views = pool.getExportedKeys(null, null, null);

		// A null array adds no rows.
		if (tables != null)
		{
			for (Table table : tables)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("SchemaName", table.getSchema());
				cld.set("TableName", table.getName());
				cld.set("TABLE_TYPE", "BASE TABLE");
				tableList.add(cld);
			}
		}

		if (views != null)
		{
			for (Table table : views)
			{
				final ResultRow cld = new MultiValueStore();
				cld.set("SchemaName", table.getSchema());
				cld.set("TableName", table.getName());
				cld.set("TABLE_TYPE", "VIEW");
				tableList.add(cld);
			}
		}
		return tableList;
	}

	/**
	 * Runs the SHOW statement set by setQuery.
	 */
	public AbstractMarker execute() throws Exception
	{
		// A command that is not a ShowStatement raises ClassCastException here, and a null query
		// fails before that.
		ShowStatement ss = (ShowStatement) query.getCommand();
		// Each kind maps to one builder; most receive the current schemaName, while kind 7 takes
		// the statement's target and kind 34 its label.
		switch (ss.getKind())
		{
			case 2:
				return getCharsets(ss.getFallback());
			case 3:
				return getCollations(ss.getFallback());
			case 4:
				return getColumns(schemaName, ss.getScope(), ss.getLabel(), ss.getFallback());
			case 7:
				return getRoutines(ss.getTarget(), ss.getRoutineName());
			case 8:
				return showCreateTable(ss.getRoot());
			case 10:
				return getSchemata();
			case 12:
				return getPluginsList();
			case 15:
				return getTriggers(ss.getFallback());
			case 17:
				return getStatistics(schemaName, ss.getLabel());
			case 25:
				return getProcedures(schemaName, ss.getFallback());
			case 31:
				return getEvents(ss.getFallback());
			case 32:
				return getTableStatus(schemaName, ss.getScope(), ss.getFallback());
			case 33:
				return getTables(schemaName, ss.getScope(), ss.getFallback());
			case 34:
				return getViews(ss.getLabel(), ss.getFallback());
			case 35:
				return getVariables(ss.getScope(), ss.getFallback());
			case 36:
				return getEngines();
			case 38:
				return getPlugins();
			case 39:
				return getDbDefinitions();
			// Any kind not listed is reported as a syntax error.
			default:
				throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("Syntax error.").setCode(393220).build());
		}
	}

	/*
	 * Maps comparisons on the Db column to ROUTINE_SCHEMA.
	 */
	class SchemaNameRewriter implements Comparison
	{
		/**
		 * Selects comparisons with a named column on either side.
		 */
		@Override
		public boolean matches(AbstractNode item, AbstractNode where)
		{
			return ((item instanceof ComparisonCondition) &&
					(((ComparisonCondition) item).getLeft() instanceof NamedColumn || ((ComparisonCondition) item)
							.getRight() instanceof NamedColumn));
		}

		@Override
		public AbstractNode combine(AbstractNode item, AbstractNode where)
		{
			ComparisonCondition cond = (ComparisonCondition) item;
			AbstractNode left = cond.getLeft();
			AbstractNode right = cond.getRight();
			// Both sides are tested against cond.getColumnName, so Db = 'shop' becomes
			// ROUTINE_SCHEMA = 'shop'.
			if (left instanceof NamedColumn && StringUtil.equalsIgnoreCase("Db", cond.getColumnName()))
				left = new NamedColumn("ROUTINE_SCHEMA");
			if (right instanceof NamedColumn && StringUtil.equalsIgnoreCase("Db", cond.getColumnName()))
				right = new NamedColumn("ROUTINE_SCHEMA");

			// The original node is returned when neither side changed, so no new condition is
			// built.
			if (left == cond.getLeft() && right == cond.getRight())
				return item;
			return new ComparisonCondition(left, cond.getOperator(), right);
		}
	}

}
