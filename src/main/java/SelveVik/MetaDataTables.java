/*
 * Keeps one metadata table of 14 columns and, for each ObjectType (catalog, schema, table,
 * procedure, function), three prebuilt templates: a select, a delete and an insert. The get*
 * methods copy a template's root, entries, fallback condition and row setting into a new
 * statement, then AND on an equality or IN condition for each non-null argument. Some of them bind
 * arguments as named parameters and others embed them as string literals. The read* methods turn
 * cursor rows into result objects by column position. They pass the first row's CreateTime to
 * checkExpired and parse ExtraInfo with a JsonConverter.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

class MetaDataTables extends AbstractQueryProvider {
	/**
	 * Select templates, one per ObjectType. The get* queries take their root, entries, fallback
	 * and rows from these, and the read* methods depend on the order of their column lists.
	 */
	private final SelectQuery catalogQuery;
	private final SelectQuery schemaQuery;
	private final SelectQuery tableQuery;
	private final SelectQuery procedureQuery;
	private final SelectQuery functionQuery;
	/**
	 * Delete templates, each built only from an ObjectType value; the get*Names and get*Objects
	 * methods extend their fallback condition.
	 */
	private final DeleteStatement catalogFilter;
	private final DeleteStatement schemaFilter;
	private final DeleteStatement tableFilter;
	private final DeleteStatement procedureFilter;
	private final DeleteStatement functionFilter;
	private final InsertStatement catalogColumns;
	private final InsertStatement schemaColumns;
	private final InsertStatement tableColumns;
	private final InsertStatement procedureColumns;
	private final InsertStatement functionColumns;

	public MetaDataTables(TableSource root) {
		// The 14 passed here equals the number of column definitions added below.
		super.init(root, 14);
		columnList.add(newColumnDef("Index", "INTEGER", "10"));
		columnList.add(newColumnDef("CatalogName", "VARCHAR", "512"));
		columnList.add(newColumnDef("SchemaName", "VARCHAR", "512"));
		columnList.add(newColumnDef("Name", "VARCHAR", "512"));
		columnList.add(newColumnDef("Type", "VARCHAR", "50"));
		columnList.add(newColumnDef("Properties", "VARCHAR", "512"));
		columnList.add(newColumnDef("Remark", "TEXT", "5000"));
		columnList.add(newColumnDef("IsHidden", "BIT", "5"));
		columnList.add(newColumnDef("Description", "TEXT", "5000"));
		columnList.add(newColumnDef("ExtraInfo", "TEXT", "10000"));
		columnList.add(newColumnDef("ObjectType", "VARCHAR", "50"));
		// CreateTime is the only column defined without a size argument.
		columnList.add(newColumnDef("CreateTime", "TIMESTAMP", null));
		columnList.add(newColumnDef("Version", "VARCHAR", "50"));
		columnList.add(newColumnDef("Edition", "VARCHAR", "50"));
		// Select positions are CreateTime 0, Name 1, ExtraInfo 2, ObjectType 3. readCatalogs reads
		// positions 0 to 2.
		catalogQuery = buildSelect(new String[] { "CreateTime", "Name", "ExtraInfo", "ObjectType" },
				new String[] { "ObjectType" }, new String[] { "CATALOG" }, new String[] { "Index" });
		catalogFilter = buildWhere(new String[] { "ObjectType" }, new String[] { "CATALOG" });
		// Binds @p0 to Index, @p1 to Name, @p2 to ExtraInfo and @p3 to CreateTime. ObjectType is
		// fixed to CATALOG, so callers supply four values.
		catalogColumns = buildInsert(
				new String[] { "Index", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
				new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"), "CATALOG",
						new NamedValueRef("@p3"), version, edition });
		// Positions are CreateTime 0, CatalogName 1, Name 2, ExtraInfo 3, which matches what
		// readSchemas reads.
		schemaQuery = buildSelect(new String[] { "CreateTime", "CatalogName", "Name", "ExtraInfo", "ObjectType" },
				new String[] { "ObjectType" }, new String[] { "SCHEMA" }, new String[] { "Index" });
		schemaFilter = buildWhere(new String[] { "ObjectType" }, new String[] { "SCHEMA" });
		// Five placeholders: @p0 Index, @p1 CatalogName, @p2 Name, @p3 ExtraInfo, and @p4
		// CreateTime, which comes after the fixed SCHEMA literal.
		schemaColumns = buildInsert(
				new String[] { "Index", "CatalogName", "Name", "ExtraInfo", "ObjectType", "CreateTime", "Version",
						"Edition" },
				new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"),
						new NamedValueRef("@p3"), "SCHEMA", new NamedValueRef("@p4"), version, edition });
		// Positions 0 to 8 run CreateTime through ExtraInfo and are read by readTables; ObjectType
		// at position 9 is not read there.
		tableQuery = buildSelect(new String[] { "CreateTime", "CatalogName", "SchemaName", "Name", "Type", "Properties",
				"Remark", "IsHidden", "ExtraInfo", "ObjectType" },
				new String[] { "ObjectType" }, new Object[] { "TABLE" }, new String[] { "Index" });
		tableFilter = buildWhere(new String[] { "ObjectType" }, new Object[] { "TABLE" });
		// @p0 to @p8 fill Index through ExtraInfo in order, TABLE fills ObjectType, and @p9 fills
		// CreateTime, giving ten caller values.
		tableColumns = buildInsert(
				new String[] { "Index", "CatalogName", "SchemaName", "Name", "Type", "Properties",
						"Remark", "IsHidden", "ExtraInfo", "ObjectType", "CreateTime",
						"Version", "Edition" },
				new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"),
						new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"),
						new NamedValueRef("@p6"), new NamedValueRef("@p7"), new NamedValueRef("@p8"), "TABLE",
						new NamedValueRef("@p9"), version, edition });
		// Positions 0 to 6 are CreateTime, CatalogName, SchemaName, Name, Type, Description,
		// ExtraInfo, as read by readProcedures.
		procedureQuery = buildSelect(new String[] { "CreateTime", "CatalogName", "SchemaName", "Name", "Type",
				"Description", "ExtraInfo" }, new String[] { "ObjectType" },
				new Object[] { "PROCEDURE" }, new String[] { "Index" });
		procedureFilter = buildWhere(new String[] { "ObjectType" }, new Object[] { "PROCEDURE" });
		// @p0 to @p6 fill Index through ExtraInfo, and @p7 fills CreateTime after the PROCEDURE
		// literal.
		procedureColumns = buildInsert(
				new String[] { "Index", "CatalogName", "SchemaName", "Name", "Type", "Description",
						"ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
				new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"),
						new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"),
						new NamedValueRef("@p6"), "PROCEDURE", new NamedValueRef("@p7"), version, edition });
		// Same column layout as the procedure select; only the ObjectType value differs.
		functionQuery = buildSelect(new String[] { "CreateTime", "CatalogName", "SchemaName", "Name", "Type",
				"Description", "ExtraInfo" }, new String[] { "ObjectType" },
				new Object[] { "FUNCTION" }, new String[] { "Index" });
		functionFilter = buildWhere(new String[] { "ObjectType" }, new Object[] { "FUNCTION" });
		// Same placeholder layout as procedureColumns, with FUNCTION as the fixed ObjectType.
		functionColumns = buildInsert(
				new String[] { "Index", "CatalogName", "SchemaName", "Name", "Type", "Description",
						"ExtraInfo", "ObjectType", "CreateTime", "Version", "Edition" },
				new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"),
						new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"),
						new NamedValueRef("@p6"), "FUNCTION", new NamedValueRef("@p7"), version, edition });
	}

	/**
	 * Wraps the catalog select template as it is; no catalog, schema or name conditions are added.
	 */
	public PreparedQuery newLookupQuery() {
		return new PreparedQuery(new SqlStatement(catalogQuery), new SqlParameterList(0));
	}

	/**
	 * Builds a new SelectQuery from the schema template's parts, so the conditions added here
	 * attach to this query and not to the shared template.
	 */
	public PreparedQuery getSchemas(String catalog) {
		SelectQuery query = new SelectQuery(null);
		query.setRoot(schemaQuery.getRoot());
		query.attachEntries(schemaQuery.createEntries());
		SqlParameterList parameters = new SqlParameterList();
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		// Only this method checks the template's fallback for null before adding it to the chain.
		if (schemaQuery.getFallback() != null)
			conditions.add(schemaQuery.getFallback());
		// A null catalog adds no condition. For "main", the query gets CatalogName = @CatalogName,
		// and the parameter CatalogName is bound to "main".
		if (catalog != null) {
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef("@CatalogName")));
			parameters.add(new SqlParameter("CatalogName", catalog));
		}
		// The conditions are joined with AND, for example ObjectType filter AND CatalogName =
		// @CatalogName.
		query.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		query.setRows(schemaQuery.getRows());
		// The bound parameters reach the PreparedQuery through collectFilter, together with the
		// assembled query.
		return new PreparedQuery(new SqlStatement(query), collectFilter(query, parameters));
	}

	/**
	 * Unlike getSchemas and getTables, the arguments are embedded as STRING literals, so the
	 * parameter list is empty.
	 */
	public PreparedQuery getProcedures(String catalog, String schema, String procedure) {
		SelectQuery query = new SelectQuery(null);
		query.setRoot(procedureQuery.getRoot());
		query.attachEntries(procedureQuery.createEntries());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(procedureQuery.getFallback());
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		if (schema != null)
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, schema)));
		if (procedure != null)
			conditions.add(new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, procedure)));
		query.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		query.setRows(procedureQuery.getRows());
		return new PreparedQuery(new SqlStatement(query), new SqlParameterList(0));
	}

	/**
	 * Each non-null argument adds an equality against a named parameter and binds a matching
	 * SqlParameter, so the conditions and parameters stay in step.
	 */
	public PreparedQuery getTables(String catalog, String schema, String table, String[] types) {
		SelectQuery query = new SelectQuery(null);
		query.setRoot(tableQuery.getRoot());
		query.attachEntries(tableQuery.createEntries());
		SqlParameterList parameters = new SqlParameterList();
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(tableQuery.getFallback());
		if (catalog != null) {
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef("@CatalogName")));
			parameters.add(new SqlParameter("CatalogName", catalog));
		}
		if (schema != null) {
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef("@SchemaName")));
			parameters.add(new SqlParameter("SchemaName", schema));
		}
		if (table != null) {
			conditions.add(
					new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL, new NamedValueRef("@Name")));
			parameters.add(new SqlParameter("Name", table));
		}
		// A null or empty types array adds no Type filter. One entry gives Type = @Type.
		// {"TABLE","VIEW"} gives Type IN (@Type0, @Type1) with Type0 = "TABLE" and Type1 = "VIEW".
		if (types != null && types.length != 0) {
			if (types.length == 1) {
				conditions.add(
						new ComparisonCondition(new NamedColumn("Type"), CompareOp.EQUAL, new NamedValueRef("@Type")));
				parameters.add(new SqlParameter("Type", types[0]));
			} else {
				AbstractNode[] values = new AbstractNode[types.length];
				for (int i = 0; i < types.length; ++i) {
					values[i] = new NamedValueRef("@Type" + i);
					parameters.add(new SqlParameter("Type" + i, types[i]));
				}
				conditions.add(new ComparisonCondition(new NamedColumn("Type"), CompareOp.IN, new NodeSequence(values)));
			}
		}
		query.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		// The template's row setting is carried over, so the filtered query keeps the same row
		// setting as the plain template.
		query.setRows(tableQuery.getRows());
		return new PreparedQuery(new SqlStatement(query), collectFilter(query, parameters));
	}

	/**
	 * Mirrors getProcedures but starts from the function template, embedding non-null arguments as
	 * STRING literals.
	 */
	public PreparedQuery getFunctions(String catalog, String schema, String function) {
		SelectQuery query = new SelectQuery(null);
		query.setRoot(functionQuery.getRoot());
		query.attachEntries(functionQuery.createEntries());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(functionQuery.getFallback());
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		if (schema != null)
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, schema)));
		if (function != null)
			conditions.add(new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, function)));
		query.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		query.setRows(functionQuery.getRows());
		return new PreparedQuery(new SqlStatement(query), new SqlParameterList(0));
	}

	/**
	 * Wraps the catalog delete template unchanged, so it is limited only by its ObjectType.
	 */
	public PreparedQuery newFilterQuery() {
		return new PreparedQuery(new SqlStatement(catalogFilter), new SqlParameterList());
	}

	/**
	 * Delete counterpart of getSchemas; a non-null catalog is embedded as a literal instead of
	 * being bound as a parameter.
	 */
	public PreparedQuery getSchemaNames(String catalog) {
		DeleteStatement statement = new DeleteStatement(null);
		statement.setRoot(schemaFilter.getRoot());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(schemaFilter.getFallback());
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		statement.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		return new PreparedQuery(new SqlStatement(statement), new SqlParameterList());
	}

	/**
	 * Here the Type condition is added before the catalog, schema and name conditions, unlike in
	 * getTables. Each type value is embedded as a STRING literal, and several values become an IN
	 * list.
	 */
	public PreparedQuery getTableObjects(String catalog, String schema, String table, String[] types) {
		DeleteStatement statement = new DeleteStatement(null);
		statement.setRoot(tableFilter.getRoot());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(tableFilter.getFallback());
		if (types != null && types.length != 0) {
			if (types.length == 1) {
				conditions.add(new ComparisonCondition(new NamedColumn("Type"), CompareOp.EQUAL,
						new NamedValueRef(ValueType.STRING, types[0])));
			} else {
				AbstractNode[] values = new AbstractNode[types.length];
				for (int i = 0; i < types.length; ++i) {
					values[i] = new NamedValueRef(ValueType.STRING, types[i]);
				}
				NodeSequence valueList = new NodeSequence(values);
				conditions.add(new ComparisonCondition(new NamedColumn("Type"), CompareOp.IN, valueList));
			}
		}
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		if (schema != null)
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, schema)));
		if (table != null)
			conditions.add(new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, table)));
		statement.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		return new PreparedQuery(new SqlStatement(statement), new SqlParameterList());
	}

	/**
	 * Extends the procedure delete template with a literal equality for each non-null catalog,
	 * schema or name.
	 */
	public PreparedQuery getProcedureObjects(String catalog, String schema, String procedure) {
		DeleteStatement statement = new DeleteStatement(null);
		statement.setRoot(procedureFilter.getRoot());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(procedureFilter.getFallback());
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		if (schema != null)
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, schema)));
		if (procedure != null)
			conditions.add(new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, procedure)));
		statement.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		return new PreparedQuery(new SqlStatement(statement), new SqlParameterList());
	}

	/**
	 * Extends the function delete template with a literal equality for each non-null catalog,
	 * schema or name.
	 */
	public PreparedQuery getFunctionObjects(String catalog, String schema, String function) {
		DeleteStatement statement = new DeleteStatement(null);
		statement.setRoot(functionFilter.getRoot());
		List<AbstractNode> conditions = new ArrayList<AbstractNode>();
		conditions.add(functionFilter.getFallback());
		if (catalog != null)
			conditions.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, catalog)));
		if (schema != null)
			conditions.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, schema)));
		if (function != null)
			conditions.add(new ComparisonCondition(new NamedColumn("Name"), CompareOp.EQUAL,
					new NamedValueRef(ValueType.STRING, function)));
		statement.attachFallback(SqlTypes.combineChain(conditions, LogicalOp.And));
		return new PreparedQuery(new SqlStatement(statement), new SqlParameterList());
	}

	/**
	 * Each call returns a new SqlStatement around the same shared insert template.
	 */
	public SqlStatement getCatalogColumns() {
		return new SqlStatement(catalogColumns);
	}

	public SqlStatement getSchemaColumns() {
		return new SqlStatement(schemaColumns);
	}

	public SqlStatement getTableColumns() {
		return new SqlStatement(tableColumns);
	}

	public SqlStatement getProcedureColumns() {
		return new SqlStatement(procedureColumns);
	}

	public SqlStatement getFunctionColumns() {
		return new SqlStatement(functionColumns);
	}

	/**
	 * Maps each row's Name and ExtraInfo positions to a CatalogEntry, parsing ExtraInfo as JSON.
	 */
	public CatalogEntry[] readCatalogs(ResultRowCursor cursor) throws Exception {
		List<CatalogEntry> result = new ArrayList<CatalogEntry>();
		JsonConverter converter = new JsonConverter();
		boolean first = true;
		while (cursor.isAfterLast()) {
			// checkExpired sees only the first row's CreateTime. With no rows it is never called
			// and the result is an empty array.
			if (first) {
				checkExpired(cursor.getValueAt(0, Types.TIMESTAMP));
				first = false;
			}
			String name = (String) cursor.getValueAt(1, Types.VARCHAR);
			String extraInfo = (String) cursor.getValueAt(2, Types.VARCHAR);
			result.add(new CatalogEntry(name, converter.parse(extraInfo)));
		}
		return result.toArray(new CatalogEntry[result.size()]);
	}

	/**
	 * Reads CatalogName, Name and ExtraInfo from positions 1 to 3 of the schema select into
	 * NameList objects.
	 */
	public NameList[] readSchemas(ResultRowCursor cursor) throws Exception {
		List<NameList> result = new ArrayList<NameList>();
		JsonConverter converter = new JsonConverter();
		boolean first = true;
		while (cursor.isAfterLast()) {
			if (first) {
				checkExpired(cursor.getValueAt(0, Types.TIMESTAMP));
				first = false;
			}
			String catalogName = (String) cursor.getValueAt(1, Types.VARCHAR);
			String name = (String) cursor.getValueAt(2, Types.VARCHAR);
			String extraInfo = (String) cursor.getValueAt(3, Types.VARCHAR);
			result.add(new NameList(catalogName, name, converter.parse(extraInfo)));
		}
		return result.toArray(new NameList[result.size()]);
	}

	/**
	 * Reads positions 1 to 8 of the table select into Table objects.
	 */
	public Table[] readTables(ResultRowCursor cursor) throws Exception {
		List<Table> result = new ArrayList<Table>();
		JsonConverter converter = new JsonConverter();
		boolean first = true;
		while (cursor.isAfterLast()) {
			if (first) {
				checkExpired(cursor.getValueAt(0, Types.TIMESTAMP));
				first = false;
			}
			String catalogName = (String) cursor.getValueAt(1, Types.VARCHAR);
			String schemaName = (String) cursor.getValueAt(2, Types.VARCHAR);
			String name = (String) cursor.getValueAt(3, Types.VARCHAR);
			String type = (String) cursor.getValueAt(4, Types.VARCHAR);
			String properties = (String) cursor.getValueAt(5, Types.VARCHAR);
			String remark = (String) cursor.getValueAt(6, Types.VARCHAR);
			// IsHidden is unboxed from a Boolean, so this column must hold a non-null value for
			// every row read.
			boolean hidden = ((Boolean) cursor.getValueAt(7, Types.BOOLEAN)).booleanValue();
			String extraInfo = (String) cursor.getValueAt(8, Types.VARCHAR);
			result.add(new Table(catalogName, schemaName, name, type, properties, remark, hidden,
					converter.parse(extraInfo)));
		}
		return result.toArray(new Table[result.size()]);
	}

	/**
	 * Reads positions 1 to 6 of the procedure select into RoutineMetadata objects.
	 */
	public RoutineMetadata[] readProcedures(ResultRowCursor cursor) throws Exception {
		List<RoutineMetadata> result = new ArrayList<RoutineMetadata>();
		JsonConverter converter = new JsonConverter();
		boolean first = true;
		while (cursor.isAfterLast()) {
			if (first) {
				checkExpired(cursor.getValueAt(0, Types.TIMESTAMP));
				first = false;
			}
			String catalogName = (String) cursor.getValueAt(1, Types.VARCHAR);
			String schemaName = (String) cursor.getValueAt(2, Types.VARCHAR);
			String name = (String) cursor.getValueAt(3, Types.VARCHAR);
			String type = (String) cursor.getValueAt(4, Types.VARCHAR);
			String description = (String) cursor.getValueAt(5, Types.VARCHAR);
			String extraInfo = (String) cursor.getValueAt(6, Types.VARCHAR);
			result.add(new RoutineMetadata(catalogName, schemaName, name, type, description, converter.parse(extraInfo)));
		}
		return result.toArray(new RoutineMetadata[result.size()]);
	}

	/**
	 * Reads the same positions as readProcedures, because the function select has the same column
	 * layout.
	 */
	public RoutineMetadata[] readFunctions(ResultRowCursor cursor) throws Exception {
		List<RoutineMetadata> result = new ArrayList<RoutineMetadata>();
		JsonConverter converter = new JsonConverter();
		boolean first = true;
		while (cursor.isAfterLast()) {
			if (first) {
				checkExpired(cursor.getValueAt(0, Types.TIMESTAMP));
				first = false;
			}
			String catalogName = (String) cursor.getValueAt(1, Types.VARCHAR);
			String schemaName = (String) cursor.getValueAt(2, Types.VARCHAR);
			String name = (String) cursor.getValueAt(3, Types.VARCHAR);
			String type = (String) cursor.getValueAt(4, Types.VARCHAR);
			String description = (String) cursor.getValueAt(5, Types.VARCHAR);
			String extraInfo = (String) cursor.getValueAt(6, Types.VARCHAR);
			result.add(new RoutineMetadata(catalogName, schemaName, name, type, description, converter.parse(extraInfo)));
		}
		return result.toArray(new RoutineMetadata[result.size()]);
	}
}
