package SelveVik;

import java.util.Hashtable;

/**
 * Evaluation context used while describing criteria expressions: columns come from the table of
 * known columns (keyed by lower-case table name), everything else from a SqlContext over the
 * connection settings and the query.
 */
class DefaultEvalContext extends EvalContext {
	private final SqlContext base;
	private final ResultNode query;
	private final TableSource rootNode;
	private final Hashtable<String, ColumnList> columnsByTable;

	public DefaultEvalContext(DatabaseMetaDataImpl settings, ResultNode query, TableSource rootNode, Hashtable<String, ColumnList> columnsByTable) {
		this.base = new SqlContext(settings, query, null);
		this.query = query;
		this.rootNode = rootNode;
		this.columnsByTable = columnsByTable;
		this.acceptDateTimeString = base.isAcceptDateTimeString();
	}

	@Override
	public ConnectionView getMetadataSource() {
		return base.getMetadataSource();
	}

	@Override
	public ValueAccessor getClientAccessor() {
		return base.getClientAccessor();
	}

	@Override
	public ValueAccessor getServerAccessor() {
		return base.getServerAccessor();
	}

	@Override
	public SqlTypeConverter getConverter() {
		return base.getConverter();
	}

	@Override
	public Callback2 getCallback() {
		return base.getCallback();
	}

	/**
	 * The table is the column's own source when it names one, else the query root; unknown tables
	 * and columns give null.
	 */
	@Override
	public ColumnDescriptor resolveColumn(NamedTypeBase column) throws Exception {
		TableSource table = column.getSourceNode() != null && query != null ? query.findTable(column.getSourceNode().getAlias()) : rootNode;
		if (table == null || columnsByTable == null) {
			return null;
		}
		ColumnList columns = columnsByTable.get(table.getDisplayName().toLowerCase());
		if (columns == null || !columns.containsColumn(column.getLocalName())) {
			return null;
		}
		return columns.getColumn(column.getLocalName());
	}

	@Override
	public Routine resolveFunction(FunctionCallExpr function) throws Exception {
		return base.resolveFunction(function);
	}

	@Override
	public Hashtable<String, Object> getSpecialValues() {
		return base.getSpecialValues();
	}

	@Override
	public void close() {
		base.close();
		super.close();
	}
}
