package SelveVik;

import java.util.Locale;
import java.util.Vector;

/**
 * Fills an in-memory table (an entry of the connection's CachingConnection) with the rows of an
 * INSERT or UPSERT, so the statement can then run as INSERT ... SELECT from that table. Values are
 * stored the way BulkBatchExecutor stores batch rows: binary values as they are, everything else as
 * text in the connection's date format and locale, with the insert null/empty options applied.
 */
class BulkRowsLoader {
	private final CacheConnectionBase connection;
	private final ColumnIndexMap table;
	/** The table column each statement column goes to, -1 when the table has no such column. */
	private int[] positions = new int[0];
	/** The SQL type of each statement column, from the matching target column. */
	private int[] sqlTypes = new int[0];

	public BulkRowsLoader(CacheConnectionBase connection, ColumnIndexMap table) {
		this.connection = connection;
		this.table = table;
	}

	/**
	 * Matches the statement columns to the table by name, ignoring case. tableColumns are the
	 * target's columns in the order of the statement columns (InsertCommand.matchColumns).
	 */
	public void setColumns(CloneableList<NamedTypeBase> columns, ColumnDescriptor[] tableColumns) {
		positions = new int[columns.size()];
		sqlTypes = new int[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i).getLocalName();
			positions[i] = table.indexOf(name);
			sqlTypes[i] = java.sql.Types.VARCHAR;
			if (tableColumns != null) {
				for (ColumnDescriptor column : tableColumns) {
					if (StringUtil.equalsIgnoreCase(name, column.getColumnName())) {
						sqlTypes[i] = column.getDataType();
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds one table row for each row of values (an AbstractNode[] per row, parameters already
	 * bound or named in params). Returns the number of rows added.
	 */
	public int loadRows(CloneableList<NamedTypeBase> columns, CloneableList rows, SqlParameterList params) throws Exception {
		CachingConnection store = connection.getCacheManager().getStore();
		DateFormatSpec dateFormat = connection.getDateFormatSpec();
		Locale locale = connection.getConversionSettings().getLocale();
		int flags = BulkQueryHelper.buildBatchFlags(connection, 1);
		int width = table.size();
		int count = 0;
		for (int k = 0; k < rows.size(); k++) {
			AbstractNode[] values = (AbstractNode[]) rows.get(k);
			Vector rowData = new Vector(width);
			rowData.setSize(width);
			for (int j = 0; j < values.length && j < positions.length; j++) {
				// The table was made from the matched columns only, so a name it lacks is left out,
				// as matchColumns leaves it out.
				if (positions[j] < 0) {
					continue;
				}
				Object value = valueOf(values[j], params);
				int type = sqlTypes[j];
				// Binary values are kept as they are; all others are stored as text.
				if (value != null && type != java.sql.Types.BINARY && type != java.sql.Types.VARBINARY && type != java.sql.Types.LONGVARBINARY) {
					value = TypedValue.format(value, null, dateFormat, locale);
				}
				rowData.set(positions[j], BulkQueryHelper.applyNullEmptyFlags(value, flags));
			}
			store.bindRows(table, columns, null, rowData, 1);
			count++;
		}
		return count;
	}

	/**
	 * A parameter marker takes the value of the parameter of the same name (a leading @ is ignored
	 * on either side); any other node its own value.
	 */
	private static Object valueOf(AbstractNode node, SqlParameterList params) throws Exception {
		if (node instanceof NamedValueRef && ((NamedValueRef) node).hasLabel() && params != null) {
			String label = ((NamedValueRef) node).getLabel();
			int offset = label.startsWith("@") ? 1 : 0;
			for (SqlParameter param : params) {
				if (param != null && param.getName() != null) {
					String name = param.getName();
					if (StringUtil.regionMatches(label, offset, name, name.startsWith("@") ? 1 : 0)) {
						return param.getValue();
					}
				}
			}
			throw ErrorBuilder.create(ErrorCategory.BULK, "Unable to bind the parameter: {0}.", new Object[] { label });
		}
		TypedValue value = node.getValue();
		return value == null || value.getValueType() == ValueType.NULL ? null : value.getValue();
	}
}
