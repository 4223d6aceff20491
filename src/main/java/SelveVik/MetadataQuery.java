/*
 * Answers a metadata SELECT about the session's data source. beforeBind checks that the statement
 * text is a SELECT and has a provider turn it into the SQL kept in sql, so it must run before
 * executeQuery. With full subquery support that SQL runs directly against the session; otherwise
 * seven catalog tables are created and filled once in the session's cache database and the SQL
 * runs there. Every catalog insert follows one pattern: an INSERT whose columns take named
 * parameters @p0..@pN from a definition array, fed an SqlParameterList whose p0..pN are added in
 * the same order.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.sql.Types;

public class MetadataQuery extends BaseStatement {

	/**
	 * Rewrites the meta query text into runnable SQL; stays null until the first beforeBind.
	 */
	private QueryProvider queryBuilder = null;

	/**
	 * SQL produced by queryBuilder in beforeBind and read by both execution paths; still null if
	 * executeQuery runs before beforeBind.
	 */
	private String sql = null;

	/**
	 * Shared by all instances and created lazily in formatTableName; only used to render table
	 * names for DROP statements.
	 */
	private static DatabaseDriver nameFormatter;

	/**
	 * Names of the seven catalog tables created in the cache database.
	 */
	private static String tablesTableName = "asys_tables";

	private static String tableColumnsTableName = "asys_tablecolumns";

	private static String constraintsTableName = "asys_constraints";

	private static String constraintColumnsTableName = "asys_constraintcolumns";

	private static String proceduresTableName = "asys_procedures";

	private static String procedureParametersTableName = "asys_procedureparameters";

	private static String foreignKeysTableName = "asys_foreignkeys";


	/**
	 * Every catalog table, in the order the error path in executeMetaQuery drops them.
	 */
	protected static String[] tableNames = { tablesTableName, tableColumnsTableName, proceduresTableName, procedureParametersTableName,
			constraintsTableName, constraintColumnsTableName, foreignKeysTableName };

	private static DdlColumnDefinition[] constraintColumnsColumns = { newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("ConstraintId", "VARCHAR", false, 200),
			newColumnDef("ColumnId", "VARCHAR", false, 200) };

	/**
	 * Rows here are written for primary keys, one per key column, and for foreign keys, one per
	 * row of sys_foreignkeys; ConstraintType holds PRIMARY KEY or FOREIGN KEY.
	 */
	private static DdlColumnDefinition[] constraintsColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("TableName", "VARCHAR", false, 200),
			newColumnDef("ConstraintName", "VARCHAR", false, 200),
			newColumnDef("ConstraintType", "VARCHAR", false, 40) };

	private static DdlColumnDefinition[] procedureParametersColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("ParentId", "VARCHAR", false, 200),
			newColumnDef("CatalogName", "VARCHAR", false, 200),
			newColumnDef("SchemaName", "VARCHAR", false, 200),
			newColumnDef("ProcedureName", "VARCHAR", false, 200),
			newColumnDef("ParameterName", "VARCHAR", false, 200),
			newColumnDef("Ordinal", "INTEGER", false, 200),
			newColumnDef("Direction", "VARCHAR", false, 10),
			newColumnDef("DataType", "VARCHAR", false, 200),
			newColumnDef("Scale", "INTEGER", false, 200) };

	private static DdlColumnDefinition[] proceduresColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("CatalogName", "VARCHAR", false, 200),
			newColumnDef("SchemaName", "VARCHAR", false, 200),
			newColumnDef("ProcedureName", "VARCHAR", false, 200),
			newColumnDef("ProcedureType", "VARCHAR", false, 200) };

	/**
	 * Id is the bracketed catalog, schema, table and column; ParentId is the bracketed catalog,
	 * schema and table, the same form as the Id in asys_tables.
	 */
	private static DdlColumnDefinition[] tableColumnsColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("ParentId", "VARCHAR", false, 200),
			newColumnDef("CatalogName", "VARCHAR", false, 200),
			newColumnDef("SchemaName", "VARCHAR", false, 200),
			newColumnDef("ColumnName", "VARCHAR", false, 200),
			newColumnDef("Ordinal", "INTEGER", false, 0), newColumnDef("IsNullable", "INTEGER", false, 0),
			newColumnDef("DataType", "VARCHAR", false, 200),
			newColumnDef("IsDbGenerated", "INTEGER", false, 0), newColumnDef("IsOwnedByDB", "INTEGER", false, 0),
			newColumnDef("Scale", "INTEGER", false, 0) };

	private static DdlColumnDefinition[] tablesColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("TableName", "VARCHAR", false, 200),
			newColumnDef("TableType", "VARCHAR", false, 200),
			newColumnDef("CatalogName", "VARCHAR", false, 200),
			newColumnDef("SchemaName", "VARCHAR", false, 200) };

	/**
	 * ToColumnId is the referenced column and FromColumnId the referencing one, both as bracketed
	 * four-part names.
	 */
	private static DdlColumnDefinition[] foreignKeysColumns = {
			newColumnDef("Id", "VARCHAR", false, 200),
			newColumnDef("ToColumnId", "VARCHAR", false, 200),
			newColumnDef("FromColumnId", "VARCHAR", false, 200),
			newColumnDef("ConstraintId", "VARCHAR", false, 200),
			newColumnDef("Ordinal", "INTEGER", false, 200) };

	public MetadataQuery() {
	}

	@Override
	protected void beforeBind() throws Exception {
		super.beforeBind();
		String query = this.statement.getText();

		{
			// Parsed only to check that the text is a SELECT; the parsed statement is discarded
			// and the raw text is what the provider receives.
			String sqlText = query;
			SqlStatement s = SqlStatement.parse(sqlText);
			BoundedRowSet select = s.asSelect();
			if (select == null) {
				throw ErrorBuilder.create(ErrorCategory.STMT, "The '{0}' is invalid meta query.", new Object[] { this.statement.getText() });
			}
		}

		// The provider is created once per statement and reused on later prepares. Its choice and
		// the branch in execute both follow whether the engine runs nested queries (the
		// subqueriesfull capability), so the SQL it builds always suits the path that runs it.
		if (this.queryBuilder == null) {

			if (this.session.supports("subqueriesfull"))
				this.queryBuilder = new NestedMetadataSqlProvider(this.session);
			else
				this.queryBuilder = new MetadataSqlProvider(this.session);

		}

		// Rebuilt on every beforeBind, so a changed statement text is picked up even though the
		// provider itself is reused.
		this.sql = queryBuilder.buildSql(query);

	}

	@Override
	public ResultRowCursor executeQuery() throws Exception {
		if (this.session.supports("subqueriesfull"))
			return runMetaQueryStatement();
		else
			return executeMetaQuery();

	}

	/**
	 * Answers the query from the cache database: makes sure the catalog tables are filled, then
	 * prepares sql read-only and fetches it with the statement's params. If the cache database is
	 * not available, it falls through to an empty result instead.
	 */
	private ResultRowCursor executeMetaQuery() throws Exception {
		SessionOptions open = this.session.getCacheManager().getCacheDb().get();

		try {
			if (open != null)
				createMetaTables(open);

			if (open != null) {
				StatementHandle handle = open.prepareStatement(new NamedHandle(new SqlStatement(this.sql, null, OpType.SELECT), 1, null));
				handle.setReadOnly(true);
				return open.fetchRows(handle, this.params, 0);
			}
		} catch (Exception e) {
			// drop the partly created meta tables so the next query builds them again
			for (int i = 0; i < tableNames.length; i++) {
				// Each drop is tried on its own and its failure is ignored, so a table that was
				// never created does not stop the others from being dropped; result and handle are
				// closed either way.
				StatementHandle dropHandle = null;
				ResultRowCursor dropResult = null;
				try {

					dropHandle = open
							.prepareStatement(new NamedHandle(new SqlStatement("DROP TABLE " + formatTableName(TableSource.builder(tableNames[i]).build()), null,
									OpType.DROP), 1));
					dropResult = open.fetchRows(dropHandle, null, 0);
				} catch (Exception ex) {
				} finally {
					if (dropResult != null)
						dropResult.close();
					if (dropHandle != null)
						dropHandle.close();
				}
			}

			// The cache connection is closed before the original exception is rethrown to the
			// caller.
			open.closeConnection();
			throw e;
		}

		// Reached only when the cache database is null: an empty result with zero columns.
		return new ResultSetBuilder(this.session, null).fetchRows(new ColumnDescriptor[0], new Vector()).getResultSet();
	}

	/**
	 * Runs sql directly against the session through a QueryExecutor with a fetch size of 1,
	 * without touching the cache database.
	 */
	private ResultRowCursor runMetaQueryStatement() throws Exception {
		String sqlText = this.sql;
		SqlStatement s = SqlStatement.parse(sqlText);
		QueryExecutor exec = new QueryExecutor();
		exec.setConnBase(this.session);
		exec.statement = s;
		exec.fetchSize = 1;
		return exec.execute(this.params);
	}

	/**
	 * Builds the catalog only when metaTablesExist reports it missing; once built, later queries
	 * reuse its rows without refreshing them. Building recreates all seven tables empty, then
	 * fills them in order: tables and columns from the name list, the same from the alias list,
	 * procedures with their parameters, and last foreign keys.
	 */
	private void createMetaTables(SessionOptions open) throws Exception {
		boolean exists = metaTablesExist(open);
		if (!exists) {

			createSystemTables(open);
			{

				ColumnList cc = null;
				// Applied to every table's columns before they are stored, so filtered-out columns
				// get no rows.
				PseudoColumnFilter filter = this.session.getPseudoColumnFilter();

				TableQueryOptions mo = new TableQueryOptions();
				mo.includeIndexes = false;
				// Catalog-schema expansion and table sorting default to true when the driver
				// properties are not set.
				mo.expandCatalogSchemas = session.getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
				mo.sortTables = this.session.getBooleanProperty(DriverProperty.SortTables, true);
				Table[] tables = this.session.getTableMetadataFiltered(null, null, null, this.session.getNameListProvider().getNames(), mo);

				for (int i = 0; i < tables.length; i++) {
					String catalogName = tables[i].getCatalog();
					String schemaName = tables[i].getSchema();
					String tableName = tables[i].getName();
					String tableType = tables[i].getType();

					FlagSet fs = new FlagSet();
					fs.allowNull = true;
					fs.allowEmpty = false;
					fs.ordered = true;
					fs.distinct = this.session.getBooleanOption("ShowAPICallColumn", false);
					ColumnDescriptor[] columns = this.session.getColumnMetadata(catalogName, schemaName, tableName, fs);

					cc = new ColumnList(columns);

					insertTableAndColumns(open, catalogName, schemaName, tableName, tableType,
							cc.filterColumns(tableName, false, filter));
				}

				// A fresh options object with the same settings drives the alias pass, which
				// repeats the loop above for the names from getAliases.
				mo = new TableQueryOptions();
				mo.includeIndexes = false;
				mo.expandCatalogSchemas = session.getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
				mo.sortTables = this.session.getBooleanProperty(DriverProperty.SortTables, true);

				tables = this.session.getTableMetadataFiltered(null, null, null, this.session.getNameListProvider().getAliases(), mo);

				for (int i = 0; i < tables.length; i++) {
					String catalogName = tables[i].getCatalog();
					String schemaName = tables[i].getSchema();
					String tableName = tables[i].getName();
					String tableType = tables[i].getType();

					FlagSet fs = new FlagSet();
					fs.allowNull = true;
					fs.allowEmpty = false;
					fs.ordered = true;
					fs.distinct = this.session.getBooleanOption("ShowAPICallColumn", false);
					ColumnDescriptor[] columns = this.session.getColumnMetadata(catalogName, schemaName, tableName, fs);

					cc = new ColumnList(columns);

					insertTableAndColumns(open, catalogName, schemaName, tableName, tableType,
							cc.filterColumns(tableName, false, filter));
				}

				ProcedureCollection pc = this.session.getProcedureCollection(null, null, null);
				for (int j = 0; j < pc.size(); j++) {
					String procName = pc.getProcedureName(j);
					String catName = pc.getCatalogName(j);
					String schemaName = pc.getSchemaName(j);
					// Parameter metadata is looked up by the procedure's catalog, schema and name
					// and handed to addProcedure, which writes the procedure row and its parameter
					// rows.
					ColumnIndexResolver cols = this.session.getProcedureColumnIndex(catName, schemaName, procName);
					addProcedure(open, catName, schemaName, procName, cols);

				}

				// Foreign keys are read from sys_foreignkeys through the session rather than from
				// the table loops above.
				insertForeignKeys(open);

			}
		}
	}

	/**
	 * True only if both asys_tables and asys_tablecolumns exist; the other five tables are not
	 * checked.
	 */
	private boolean metaTablesExist(SessionOptions open) throws Exception {
		return TableUtils.tableExists(open, TableSource.builder(tablesTableName).build())
				&& TableUtils.tableExists(open, TableSource.builder(tableColumnsTableName).build());
	}

	/**
	 * Every table is created before any row is written, so the inserts that follow can target any
	 * of them.
	 */
	private void createSystemTables(SessionOptions open) throws Exception {
		createTable(open, tableNameOf(tablesTableName), tablesColumns);
		createTable(open, tableNameOf(tableColumnsTableName), tableColumnsColumns);
		createTable(open, tableNameOf(proceduresTableName), proceduresColumns);
		createTable(open, tableNameOf(procedureParametersTableName), procedureParametersColumns);
		createTable(open, tableNameOf(constraintsTableName), constraintsColumns);
		createTable(open, tableNameOf(constraintColumnsTableName), constraintColumnsColumns);
		createTable(open, tableNameOf(foreignKeysTableName), foreignKeysColumns);
	}

	/**
	 * Replaces the table: an existing one is dropped first, so the new one always starts empty
	 * with exactly the given columns. The CREATE TABLE text comes from rendering a
	 * CreateTableStatement with a fresh default DatabaseDriver.
	 */
	private void createTable(SessionOptions open, TableSource name, DdlColumnDefinition[] definitions) throws Exception {
		if (TableUtils.tableExists(open, name))
			executeInsert(open, "DROP TABLE " + formatTableName(name), (SqlParameterList) null);

		CreateTableStatement f = new CreateTableStatement(null);
		f.setTable(name);

		CloneableList<DdlColumnDefinition> fields = new CloneableList<DdlColumnDefinition>();
		for (int i = 0; i < definitions.length; i++) {
			fields.add(definitions[i]);
		}

		f.setColumns(fields);

		DatabaseDriver formatter = DatabaseDriver.createDefault();

		formatter.render(f);
		String sql = formatter.getGeneratedSql();
		executeInsert(open, sql, (SqlParameterList) null);
	}

	/**
	 * Writes one asys_tables row, one asys_tablecolumns row per column, then the primary key rows;
	 * columns arrives already passed through the pseudo-column filter.
	 */
	private void insertTableAndColumns(SessionOptions open, String catalogName, String schemaName, String tableName, String tableType,
			ColumnList columns) throws Exception {
		insertTableRow(open, catalogName, schemaName, tableName, tableType);

		for (int i = 0; i < columns.size(); i++) {
			insertColumn(open, tableName, columns, i);
		}

		insertPrimaryKeys(open, tableName, columns);
	}

	/**
	 * For each primary-key column, writes a constraint row and a matching constraint-column row,
	 * so a key spanning several columns yields one constraint per column. The shared Id is pk_
	 * plus catalog, schema, table and column joined by underscores, e.g. pk_c_dbo_T_Id.
	 */
	private void insertPrimaryKeys(SessionOptions open, String tableName, ColumnList columns) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			if (columns.isPrimaryKey(i)) {

				String sql = createTableSql(tableNameOf(constraintsTableName), columnDefs(constraintsColumns));

				SqlParameterList coll = new SqlParameterList();
				// The builder is reused across columns, so it is emptied before each key name is
				// built.
				b.setLength(0);
				b.append("pk_").append(columns.getCatalogName(i)).append("_").append(columns.getSchemaName(i)).append("_")
						.append(columns.getTableName(i)).append("_").append(columns.getColumnName(i));
				String foreignKeyName = b.toString();

				// Id
				coll.add(new SqlParameter("p0", Types.VARCHAR, foreignKeyName));

				// TableName
				coll.add(new SqlParameter("p1", Types.VARCHAR,
						joinBracketed(new String[] { columns.getCatalogName(i), columns.getSchemaName(i), columns.getTableName(i) })));

				// ConstraintName
				coll.add(new SqlParameter("p2", Types.VARCHAR, foreignKeyName));

				// ConstraintType
				coll.add(new SqlParameter("p3", Types.VARCHAR, "PRIMARY KEY"));

				executeInsert(open, sql, coll);

				// The same list is cleared and refilled for the constraint-column insert, where p0
				// and p1 both carry the key name.
				coll.clear();

				sql = createTableSql(tableNameOf(constraintColumnsTableName), columnDefs(constraintColumnsColumns));

				coll.add(new SqlParameter("p0", Types.VARCHAR, foreignKeyName));
				coll.add(new SqlParameter("p1", Types.VARCHAR, foreignKeyName));
				coll.add(new SqlParameter("p2", Types.VARCHAR,
						joinBracketed(new String[] { columns.getCatalogName(i), columns.getSchemaName(i), columns.getTableName(i),
								columns.getColumnName(i) })));

				executeInsert(open, sql, coll);

			}
		}
	}

	/**
	 * Writes the asys_tablecolumns row for column i; the eleven parameters p0..p10 line up with
	 * tableColumnsColumns in order.
	 */
	private void insertColumn(SessionOptions open, String tableName, ColumnList columns, int i) throws Exception {
		String sql = createTableSql(tableNameOf(tableColumnsTableName), columnDefs(tableColumnsColumns));
		// sqlType feeds only the Scale value; DataType reads the type again through sqlTypeName,
		// where unlisted codes fall back to varchar.
		int sqlType = columns.getSqlType(i);

		SqlParameterList coll = new SqlParameterList();

		// Id
		coll.add(new SqlParameter("p0", Types.VARCHAR, joinBracketed(new String[] { columns.getCatalogName(i), columns.getSchemaName(i),
				columns.getTableName(i), columns.getColumnName(i) })));

		// ParentId
		coll.add(new SqlParameter("p1", Types.VARCHAR,
				joinBracketed(new String[] { columns.getCatalogName(i), columns.getSchemaName(i), columns.getTableName(i) })));

		// CatalogName
		coll.add(new SqlParameter("p2", Types.VARCHAR, columns.getCatalogName(i)));

		// SchemaName
		coll.add(new SqlParameter("p3", Types.VARCHAR, columns.getSchemaName(i)));

		// ColumnName
		coll.add(new SqlParameter("p4", Types.VARCHAR, columns.getColumnName(i)));

		// Ordinal
		coll.add(new SqlParameter("p5", Types.INTEGER, columns.getOrdinal(i)));

		// IsNullable
		coll.add(new SqlParameter("p6", Types.INTEGER, columns.isNullable(i)));

		// DataType

		coll.add(new SqlParameter("p7", Types.VARCHAR, sqlTypeName(columns.getSqlType(i), "varchar")));

		// IsDbGenerated
		coll.add(new SqlParameter("p8", Types.INTEGER, isDbGenerated(i, columns)));

		// IsOwnedByDB
		coll.add(new SqlParameter("p9", Types.INTEGER, columns.isOwnedByDb(i)));

		// Scale
		coll.add(new SqlParameter("p10", Types.INTEGER, SchemaTypeUtils.defaultScale(sqlType)));

		executeInsert(open, sql, coll);
	}

	/**
	 * The Id, [catalog][schema][table] with empty parts dropped, has the same form the column rows
	 * use as ParentId.
	 */
	private void insertTableRow(SessionOptions open, String catalogName, String schemaName, String tableName, String type) throws Exception {
		String sql = createTableSql(tableNameOf(tablesTableName), columnDefs(tablesColumns));

		SqlParameterList coll = new SqlParameterList();

		// Id
		coll.add(new SqlParameter("p0", Types.VARCHAR, joinBracketed(new String[] { catalogName, schemaName, tableName })));

		// TableName
		coll.add(new SqlParameter("p1", Types.VARCHAR, tableName));

		// TableType
		coll.add(new SqlParameter("p2", Types.VARCHAR, type));

		// CatalogName then SchemaName, completing p0..p4 in tablesColumns order.
		coll.add(new SqlParameter("p3", Types.VARCHAR, catalogName));

		coll.add(new SqlParameter("p4", Types.VARCHAR, schemaName));

		executeInsert(open, sql, coll);
	}

	/**
	 * Writes the asys_procedures row first, then one parameter row per kept entry of cols through
	 * insertProcedureParameter, each identified by its index in cols.
	 */
	public void addProcedure(SessionOptions open, String catalogName, String schemaName, String procName, ColumnIndexResolver cols) throws Exception {
		insertProcedureRow(open, catalogName, schemaName, procName, "PROCEDURE");

		// one parameter per name; a non-IN entry wins over an IN entry of the same name
		Hashtable htParms = new Hashtable();
		for (int i = 0; i < cols.size(); i++) {

			// Names are compared upper-cased, so id and ID collapse into one parameter.
			String name = cols.getItem(i).getHost().toUpperCase();
			if (htParms.containsKey(name)) {

				int type = cols.dataTypeAt(((Integer) htParms.get(name)).intValue());
				int type2 = cols.dataTypeAt(i);
				if (type == 1 && type2 != 1)
					htParms.put(name, Integer.valueOf(i));
			} else
				htParms.put(name, Integer.valueOf(i));
		}

		// Hashtable enumeration order is unspecified, so parameter rows are not written in cols
		// order; the Ordinal column carries each entry's getPort value instead.
		for (Enumeration e = htParms.keys(); e.hasMoreElements();) {
			insertProcedureParameter(open, procName, cols, ((Integer) htParms.get(e.nextElement())).intValue());
		}
	}

	/**
	 * Parameter row for entry i: Id is the raw host name, not bracketed, and ParentId is
	 * [catalog][schema][procedure] taken from the entry itself. Direction is IN when dataTypeAt is
	 * 1 and INOUT for every other value.
	 */
	private void insertProcedureParameter(SessionOptions open, String procName, ColumnIndexResolver g, int i) throws Exception {
		String sql = createTableSql(tableNameOf(procedureParametersTableName), columnDefs(procedureParametersColumns));

		SqlParameterList coll = new SqlParameterList();

		// Id
		coll.add(new SqlParameter("p0", Types.VARCHAR, g.getItem(i).getHost()));

		// ParentId
		coll.add(new SqlParameter("p1", Types.VARCHAR, joinBracketed(new String[] { g.catalogAt(i), g.schemaAt(i), g.tableAt(i) })));

		// CatalogName
		coll.add(new SqlParameter("p2", Types.VARCHAR, g.catalogAt(i)));

		// SchemaName
		coll.add(new SqlParameter("p3", Types.VARCHAR, g.schemaAt(i)));

		// ProcedureName
		coll.add(new SqlParameter("p4", Types.VARCHAR, g.tableAt(i)));

		// ParameterName
		coll.add(new SqlParameter("p5", Types.VARCHAR, g.columnAt(i)));

		// Ordinal
		coll.add(new SqlParameter("p6", Types.INTEGER, g.getItem(i).getPort() + ""));

		// Direction
		coll.add(new SqlParameter("p7", Types.VARCHAR, (g.dataTypeAt(i) == 1) ? "IN" : "INOUT"));

		// DataType
		int type = g.getDataType(i);
		// DataType names the getDataType code via sqlTypeName, and the same code gives the default
		// Scale below.
		coll.add(new SqlParameter("p8", Types.VARCHAR, sqlTypeName(g.getDataType(i), "varchar")));

		// Scale
		coll.add(new SqlParameter("p9", Types.INTEGER, SchemaTypeUtils.defaultScale(type)));

		executeInsert(open, sql, coll);
	}

	/**
	 * Id is [catalog][schema][procedure] with empty parts skipped; p2 and p3 carry SchemaName and
	 * ProcedureName.
	 */
	private void insertProcedureRow(SessionOptions open, String catalogName, String schemaName, String procName, String type) throws Exception {
		String sql = createTableSql(tableNameOf(proceduresTableName), columnDefs(proceduresColumns));

		SqlParameterList coll = new SqlParameterList();

		// Id
		coll.add(new SqlParameter("p0", Types.VARCHAR, joinBracketed(new String[] { catalogName, schemaName, procName })));

		// CatalogName
		coll.add(new SqlParameter("p1", Types.VARCHAR, catalogName));

		coll.add(new SqlParameter("p2", Types.VARCHAR, schemaName));

		coll.add(new SqlParameter("p3", Types.VARCHAR, procName));

		// ProcedureType
		coll.add(new SqlParameter("p4", Types.VARCHAR, type));

		executeInsert(open, sql, coll);
	}

	/**
	 * Writes one foreign key row as three rows: the asys_foreignkeys link, an asys_constraints row
	 * of type FOREIGN KEY on the referencing table, and an asys_constraintcolumns row for the
	 * referencing column. constraintName is the Id of all three, so a key over several columns
	 * produces several rows sharing that Id.
	 */
	private void insertForeignKey(SessionOptions open, String constraintName, String fkCatalogName, String fkSchemaName, String fkTableName,
			String fkColumnName, String rfCatalogName, String rfSchemaName, String rfTableName, String rfColumnName, int ordinal) throws Exception {

		String sql = createTableSql(tableNameOf(foreignKeysTableName), columnDefs(foreignKeysColumns));
		SqlParameterList p = new SqlParameterList();

		// Id
		p.add(new SqlParameter("p0", Types.VARCHAR, constraintName));
		// ToColumnId
		p.add(new SqlParameter("p1", Types.VARCHAR, joinBracketed(new String[] { rfCatalogName, rfSchemaName, rfTableName, rfColumnName })));
		// FromColumnId
		p.add(new SqlParameter("p2", Types.VARCHAR, joinBracketed(new String[] { fkCatalogName, fkSchemaName, fkTableName, fkColumnName })));

		// ConstraintId
		p.add(new SqlParameter("p3", Types.VARCHAR, constraintName));

		// Ordinal
		p.add(new SqlParameter("p4", Types.INTEGER, ordinal));

		executeInsert(open, sql, p);

		sql = createTableSql(tableNameOf(constraintsTableName), columnDefs(constraintsColumns));
		p = new SqlParameterList();

		// Id
		p.add(new SqlParameter("p0", Types.VARCHAR, constraintName));

		// TableName
		p.add(new SqlParameter("p1", Types.VARCHAR, joinBracketed(new String[] { fkCatalogName, fkSchemaName, fkTableName })));

		// ConstraintName
		p.add(new SqlParameter("p2", Types.VARCHAR, constraintName));

		// ConstraintType
		p.add(new SqlParameter("p3", Types.VARCHAR, "FOREIGN KEY"));

		executeInsert(open, sql, p);

		sql = createTableSql(tableNameOf(constraintColumnsTableName), columnDefs(constraintColumnsColumns));
		// Cleared and refilled rather than recreated; the constraint-column insert needs only
		// three parameters.
		p.clear();

		// Id
		p.add(new SqlParameter("p0", Types.VARCHAR, constraintName));

		// ConstraintId
		p.add(new SqlParameter("p1", Types.VARCHAR, constraintName));
		// ColumnId
		p.add(new SqlParameter("p2", Types.VARCHAR, joinBracketed(new String[] { fkCatalogName, fkSchemaName, fkTableName, fkColumnName })));

		executeInsert(open, sql, p);
	}

	/**
	 * Copies imported foreign keys from sys_foreignkeys, queried through the session, into the
	 * catalog. Result columns are located by name first; any column not present keeps index -1 and
	 * its value stays null for every row.
	 */
	private void insertForeignKeys(SessionOptions open) throws Exception {

		int fkCatalog = -1;
		int fkSchema = -1;
		int fkTable = -1;
		int fkColumn = -1;
		int rfCatalog = -1;
		int rfSchema = -1;
		int rfTable = -1;
		int rfColumn = -1;
		int fkName = -1;

		ResultRowCursor r = null;
		try {

			String sql = "SELECT * FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'";

			SqlParameterList coll = new SqlParameterList();
			r = runQuery(sql, coll);

			ColumnDescriptor[] cols = r.getColumns();
			if (cols != null) {
				for (int i = 0; i < cols.length; i++) {

					ColumnDescriptor col = cols[i];
					if (StringUtil.namesEqual("CatalogName", col.getName()))
						fkCatalog = i;
					else if (StringUtil.namesEqual("SchemaName", col.getName()))
						fkSchema = i;
					else if (StringUtil.namesEqual("TableName", col.getName()))
						fkTable = i;
					else if (StringUtil.namesEqual("ColumnName", col.getName()))
						fkColumn = i;
					else if (StringUtil.namesEqual("ReferencedCatalogName", col.getName()))
						rfCatalog = i;
					else if (StringUtil.namesEqual("ReferencedSchemaName", col.getName()))
						rfSchema = i;
					else if (StringUtil.namesEqual("ReferencedTableName", col.getName()))
						rfTable = i;
					else if (StringUtil.namesEqual("ReferencedColumnName", col.getName()))
						rfColumn = i;
					else if (StringUtil.namesEqual("ForeignKeyName", col.getName()))
						fkName = i;

				}
			}

			// ordinal counts rows over the whole result from 0 and does not restart for each key;
			// the cursor is advanced with moveToPrevious until it returns false.
			int ordinal = 0;
			while (r.moveToPrevious()) {
				String fkNameValue = null;
				String fkCatalogValue = null;
				String fkSchemaValue = null;
				String fkTableValue = null;
				String fkColumnValue = null;
				String rfCatalogValue = null;
				String rfSchemaValue = null;
				String rfTableValue = null;
				String rfColumnValue = null;
				if (fkName != -1)
					fkNameValue = (String) r.getObject(fkName);
				if (fkCatalog != -1)
					fkCatalogValue = (String) r.getObject(fkCatalog);
				if (fkSchema != -1)
					fkSchemaValue = (String) r.getObject(fkSchema);
				if (fkTable != -1)
					fkTableValue = (String) r.getObject(fkTable);
				if (fkColumn != -1)
					fkColumnValue = (String) r.getObject(fkColumn);
				if (rfCatalog != -1)
					rfCatalogValue = (String) r.getObject(rfCatalog);
				if (rfSchema != -1)
					rfSchemaValue = (String) r.getObject(rfSchema);
				if (rfTable != -1)
					rfTableValue = (String) r.getObject(rfTable);
				if (rfColumn != -1)
					rfColumnValue = (String) r.getObject(rfColumn);

				insertForeignKey(open, fkNameValue, fkCatalogValue, fkSchemaValue, fkTableValue, fkColumnValue, rfCatalogValue, rfSchemaValue,
						rfTableValue, rfColumnValue, ordinal++);
			}
		} finally {
			// Closed even when an insert fails, so the source cursor is not left open.
			if (r != null)
				r.close();
		}
	}

	/**
	 * Runs one statement whose result is not needed, used for CREATE, DROP and INSERT alike; DDL
	 * passes a null parameter list. Result and handle are closed in that order even when fetchRows
	 * throws.
	 */
	private void executeInsert(SessionOptions open, String sql, SqlParameterList coll) throws Exception {
		StatementHandle h = null;
		ResultRowCursor result = null;

		try {
			String sqlText = sql;
			SqlStatement s = SqlStatement.parse(sqlText);
			h = open.prepareStatement(new NamedHandle(s, 1, null, null));
			result = open.fetchRows(h, coll, 0);

		} finally {

			if (result != null)
				result.close();
			if (h != null)
				h.close();
		}
	}

	/**
	 * Runs sql against the session itself, not the cache database; the caller owns the returned
	 * cursor and must close it.
	 */
	private ResultRowCursor runQuery(String sql, SqlParameterList coll) throws Exception {
		StatementBuilder w = new StatementBuilder();
		ResultRowCursor r = w.resolveColumn(this.session, 1, sql).execute(coll);

		return r;
	}

	private TableSource tableNameOf(String name) {
		return TableSource.builder(name).build();
	}

	/**
	 * Wraps each non-empty part in brackets and concatenates them, e.g. {"", "dbo", "Orders"}
	 * gives [dbo][Orders].
	 */
	private static String joinBracketed(String[] parts) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (StringUtil.isEmpty(parts[i]))
				continue;
			b.append("[").append(parts[i]).append("]");
		}

		return b.toString();
	}

	/**
	 * True when column i is auto-increment or computed; isComputed is always called first, so its
	 * exceptions surface even for auto-increment columns.
	 */
	private static boolean isDbGenerated(int i, ColumnList g) throws EvaluationException, CodedException2 {
		boolean generated = g.isComputed(i);
		if (g.isAutoIncrement(i))
			return true;
		if (generated)
			return true;

		return false;
	}

	/**
	 * Renders a table name for the DROP statements with the shared, lazily created formatter.
	 */
	private static String formatTableName(TableSource name) throws Exception {
		if (nameFormatter == null)
			nameFormatter = DatabaseDriver.createDefault();

		return nameFormatter.toSql(name);
	}

	/**
	 * The boolean argument is stored as primaryKey; every definition in this class passes false.
	 */
	private static DdlColumnDefinition newColumnDef(String name, String type, boolean autoIncrement, int precision) {
		DdlColumnDefinition t = new DdlColumnDefinition();
		t.name = name;
		t.sqlType = type;
		t.primaryKey = autoIncrement;

		// The precision is kept as text in the length, for example 200 becomes "200". A precision
		// of 0 leaves the length unset.
		if (precision != 0)
			t.length = (new StringBuilder()).append(precision).append("").toString();
		return t;
	}

	private static CloneableList<NamedTypeBase> columnDefs(DdlColumnDefinition[] defs) {
		CloneableList<NamedTypeBase> fields = new CloneableList<NamedTypeBase>();
		for (int i = 0; i < defs.length; i++) {
			fields.add(new NamedColumn(defs[i].name, new NamedValueRef((new StringBuilder()).append("@p").append(i).toString())));
		}

		return fields;
	}

	/**
	 * Renders an INSERT, not a CREATE TABLE: the table plus the column and parameter pairs from
	 * columnDefs, formatted by a fresh default DatabaseDriver.
	 */
	private static String createTableSql(TableSource table, CloneableList<NamedTypeBase> fields) throws Exception {

		InsertStatement sq = new InsertStatement(null);
		sq.setTable(table);
		sq.attachEntries(fields);

		DatabaseDriver format = DatabaseDriver.createDefault();
		format.render(sq);

		return format.getGeneratedSql();
	}

	/**
	 * Maps a java.sql.Types code to the type name stored in DataType columns, e.g. DOUBLE gives
	 * real and TIMESTAMP gives datetime; any unlisted code returns defaultName, which every caller
	 * passes as varchar.
	 */
	private static String sqlTypeName(int code, String defaultName) throws EvaluationException {
		switch (code) {
		case Types.TINYINT:
			return "tinyint";
		case Types.BIGINT:
			return "bigint";
		case Types.BINARY:
			return "binary";
		case Types.DECIMAL:
			return "decimal";
		case Types.INTEGER:
			return "int";
		case Types.SMALLINT:
			return "smallint";
		case Types.FLOAT:
			return "float";
		case Types.DOUBLE:
			return "real";
		case Types.VARCHAR:
			return "varchar";
		case Types.BOOLEAN:
			return "bool";
		case 66647:
			return "uuid";
		case Types.DATE:
			return "date";
		case Types.TIME:
			return "time";
		case Types.TIMESTAMP:
			return "datetime";

		}

		return defaultName;
	}

}
