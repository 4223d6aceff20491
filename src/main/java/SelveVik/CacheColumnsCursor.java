package SelveVik;

/**
 * The live result of a CACHE statement, with its columns described for the cache table. Rows and
 * values pass through unchanged; only the column descriptions change:
 * <ul>
 * <li>with the column index of the source table (a plain select of one table), a column found in
 * the index takes the table's own definition (type, size, key and other flags);</li>
 * <li>with mapColumnNames (joins, unions and other queries), a column is named by its label, the
 * name the query gives it, since base column names may repeat across tables;</li>
 * <li>a column named in the statement's column definitions takes the type, size and scale declared
 * there, and the key and NOT NULL constraints declared there.</li>
 * </ul>
 * Names match ignoring case unless the options ask for strict matching.
 */
class CacheColumnsCursor implements ResultRowCursor
{
	private final ResultRowCursor source;
	private final ColumnList columnIndex;
	private final CloneableList<DdlColumnDefinition> definitions;
	private final boolean strict;
	private final boolean mapColumnNames;
	private ColumnDescriptor[] columns;

	public CacheColumnsCursor(ResultRowCursor source, ColumnList columnIndex, CloneableList<DdlColumnDefinition> definitions, CacheWriteOptions options, boolean mapColumnNames)
	{
		this.source = source;
		this.columnIndex = columnIndex;
		this.definitions = definitions;
		this.strict = options != null && options.strictMode;
		this.mapColumnNames = mapColumnNames;
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		// Built once; the positions stay those of the source, so values need no mapping.
		if (columns == null)
		{
			ColumnDescriptor[] sourceColumns = source.getColumns();
			ColumnDescriptor[] mapped = new ColumnDescriptor[sourceColumns.length];
			for (int i = 0; i < sourceColumns.length; i++)
			{
				ColumnDescriptor column = sourceColumns[i];
				ColumnDescriptor base = column;
				if (columnIndex != null)
				{
					ColumnDescriptor tableColumn = findTableColumn(column.getColumnName());
					if (tableColumn != null)
					{
						base = tableColumn;
					}
				}
				String name = column.getColumnName();
				if (mapColumnNames && !StringUtil.isEmpty(column.getLabel()))
				{
					name = column.getLabel();
				}
				ColumnDescriptor result = ResultColumnInfo.fromBase(i, base.getTable(), column.getBaseColumnName(), name, column.getLabel(), base);
				DdlColumnDefinition definition = findDefinition(name);
				if (definition != null)
				{
					result = applyDefinition(i, result, definition);
				}
				mapped[i] = result;
			}
			columns = mapped;
		}
		return columns;
	}

	private ColumnDescriptor findTableColumn(String name) throws Exception
	{
		for (int i = 0; i < columnIndex.getColumnCount(); i++)
		{
			ColumnDescriptor tableColumn = columnIndex.getColumn(i);
			if (DbUtils.stringsEqual(tableColumn.getColumnName(), name, strict))
			{
				return tableColumn;
			}
		}
		return null;
	}

	private DdlColumnDefinition findDefinition(String name)
	{
		if (definitions != null)
		{
			for (DdlColumnDefinition definition : definitions)
			{
				if (definition != null && DbUtils.stringsEqual(definition.name, name, strict))
				{
					return definition;
				}
			}
		}
		return null;
	}

	/**
	 * The column with the declared type; a type name JDBC does not know keeps the column's type,
	 * and a size or scale that is not given keeps the column's.
	 */
	private static ColumnDescriptor applyDefinition(int index, ColumnDescriptor column, DdlColumnDefinition definition)
	{
		int type = AbstractDbDataAccess.getTypeCode(definition.sqlType);
		if (type == Integer.MIN_VALUE)
		{
			type = column.getDataType();
		}
		int size = StringUtil.parseIntOrDefault(definition.length, column.getColumnSize());
		int precision = StringUtil.parseIntOrDefault(definition.length, column.getPrecision());
		int scale = StringUtil.parseIntOrDefault(definition.scale, column.getScale());
		boolean nullable = definition.nullable && !definition.primaryKey;
		return new ResultColumnInfo(index, column.getCatalog(), column.getSchema(), column.getTable(), column.getSourceName(),
				column.getColumnName(), column.getDisplayName(), type, column.getSize(), size, precision, scale,
				column.isDbGenerated(), column.isOwnedByDb(), column.isHidden(), nullable, column.isReadonly(),
				column.isPrimaryKey() || definition.primaryKey, column.isAutoIncrementable(),
				column.getRemarks(), column.getDefaultValue(), column.getProperties());
	}

	@Override
	public boolean moveToPrevious() throws Exception
	{
		return source.moveToPrevious();
	}

	@Override
	public boolean isAfterLast() throws Exception
	{
		return source.isAfterLast();
	}

	@Override
	public boolean moveToPosition(int column) throws Exception
	{
		return source.moveToPosition(column);
	}

	@Override
	public void close() throws Exception
	{
		source.close();
	}

	@Override
	public Object getObject(int column) throws Exception
	{
		return source.getObject(column);
	}

	@Override
	public Object getValueAt(int column, int dataType) throws Exception
	{
		return source.getValueAt(column, dataType);
	}

	@Override
	public int getColumnCount()
	{
		return source.getColumnCount();
	}

	@Override
	public int getRowCount() throws Exception
	{
		return source.getRowCount();
	}

	@Override
	public void setListener(RowCursorListener listener)
	{
		source.setListener(listener);
	}
}
