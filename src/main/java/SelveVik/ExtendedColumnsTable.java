/*
 * Builds result-column metadata for an aliased table, taking type, size, precision and scale from
 * a converter resolved against the connection's host context. createRecord starts from the
 * superclass record and rebuilds it with those values. It then replaces the owner with the
 * converted value, so calling it changes the item as well as describing it.
 */
package SelveVik;

// Aliased table whose column descriptions are adjusted from the connection settings.
class ExtendedColumnsTable
	extends AliasedTable
{
	public ExtendedColumnsTable(ExpressionWrapper operand, SqlExpression aliasExpr, String alias)
	{
		// The operand's owner type must be a NamedValueRef, or this cast throws
		// ClassCastException.
		super((NamedValueRef)operand.getOwnerType(), aliasExpr, alias);
	}

	private ExtendedColumnsTable(ExtendedColumnsTable r)
            throws Exception
	{
		super(r);
	}

	@Override
	protected AbstractSelectItem copyInstance()
            throws Exception
	{
		return new ExtendedColumnsTable(this);
	}
	
	@Override
	protected ResultColumnInfo createRecord(String str, int i, int j, QueryExecutionContext co) throws Exception {
		ResultColumnInfo record = super.createRecord(str, i, j, co);

		ConnectionContext context = co.getSettings();
		// With a UCC source the base record is returned unchanged and the owner is not replaced.
		if (ExecModel.hasUccSource(context.getConnection()))
			return record;

		// create adopted descriptions
		ColumnValueConverter ce = new ColumnValueConverter(getBuffer().getValue());
		EvalContext evalContext = context.getHost();
		Location provider = ce.resolve(evalContext);

		// Every field of the base record is copied except the vendor data type, column size,
		// precision and scale, which come from the resolved provider.
		record = new ResultColumnInfo(record.getColumnName(),
				record.getCatalogName(),
				record.getSchemaName(),
				record.getTableName(),
				record.getSourceName(),
				record.getBaseColumnName(),
				record.getDisplayName(),
				ErrorCodeMapper.toVendor(provider.dataType),
				record.getSystemDataType(), provider.columnSize,
				provider.precision, provider.scale,
				record.isNullable(),
				record.isAutoIncrement(),
				record.isReadOnly(),
				record.isKey(),
				record.isUnique(),
				record.isHidden(),
				record.getDefaultValue(),
				record.getDescription(),
				record.getOrdinal(),
				NameValueUtil.toPairs((ColumnDescriptor) record));

		// Also replaces the item's value with the converted one as a side effect of building this
		// record.
		setOwner(ce.evaluate(evalContext, null));
		
		return record;
	}
}

// EOF
