/*
 * Turns an array-valued column into a converter chosen by the connection's ArrayValueFormat
 * property. The static create method derives an element column from the array column, picks a date
 * or general value converter for that element type, and hands both to a format-specific subclass.
 * That subclass must implement parsing, formatting and reading of array text.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public abstract class ArrayDescriptor
{
	/**
	 * Holds the element column description given at construction; getConnection returns it.
	 */
	protected final ColumnDescriptor connectionHolder;

	protected final AbstractColumnConverter formatSource;

	protected final ColumnTypeConverter valueCodec;

	protected final DatabaseValueConverter typeMapper;

	protected ArrayDescriptor(ColumnDescriptor column, AbstractColumnConverter converter, DatabaseValueConverter mapper, ColumnTypeConverter resolver)
	{
		this.connectionHolder = column;
		this.formatSource = converter;
		this.typeMapper = mapper;
		this.valueCodec = resolver;
	}

	public static ArrayDescriptor create(ConnectionContext context, ColumnDescriptor column) throws Exception
	{
		// With no format configured the column is not treated as an array, and the caller gets
		// null instead of a descriptor.
		String format = context.getString(DriverProperty.ArrayValueFormat, (String) null);
		if (format == null)
			return null;
		List list = NameValueUtil.toPairs((StringLookup) column);
		// A non-empty ArrayValueTypeName replaces the SystemDataType entry in the copied column
		// attributes, so the element converter sees the element's type name.
		String typeName = column.getAttribute("ArrayValueTypeName");
		if (!StringUtil.isEmpty(typeName))
		{
			Hashtable overrides = new Hashtable();
			overrides.put("SystemDataType", typeName);
			list = NameValueUtil.merge(list, overrides);
		}
		ColumnTypeConverter resolver = (ColumnTypeConverter) context.getService(ColumnTypeConverter.class);
		int arrayType = StringUtil.toInt(column.getAttribute("ArrayValueType"));
		// The element spec copies every attribute of the array column except the type code, which
		// comes from ArrayValueType.
		ResultColumnInfo elementSpec = new ResultColumnInfo(
				column.getOrdinal(), column.getCatalog(), column.getSchema(), column.getTable(),
				column.getColumnLabel(), column.getColumnName(), column.getTypeName(),
				arrayType, column.getSize(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isDbGenerated(),
				column.isOwnedByDb(), column.isHidden(), column.isNullable(), column.isReadonly(), column.isPrimaryKey(),
				column.isAutoIncrement(), column.getRemarks(), column.getDefaultValue(),
				list);
		AbstractColumnConverter converter = null;
		// Type codes 91 to 93 (date, time, timestamp) get a date converter; every other code gets
		// the general value converter.
		switch (arrayType)
		{
		case java.sql.Types.DATE: // 91
		case java.sql.Types.TIME: // 92
		case java.sql.Types.TIMESTAMP: // 93
			converter = DateConverter.open(context, elementSpec);
			break;
		default:
			converter = ValueConverter.create(context, elementSpec);
			break;
		}
		// Only JSON, matched case-insensitively, is accepted, and parseArray runs before the
		// descriptor is returned; any other format raises a core error that names it.
		if (StringUtil.equalsIgnoreCase("JSON", format))
		{
			ArrayDescriptor descriptor = new JsonArrayDescriptor(elementSpec, converter, context.getValueConverter(), resolver);
			descriptor.parseArray();
			return descriptor;
		} else
		{
			throw ErrorBuilder.create(ErrorCategory.CORE, "The Array Value Format '" + format + "' is unsupported.");
		}
	}

	public abstract void parseArray() throws Exception;

	public abstract String formatArray(List<Object> values) throws Exception;

	public abstract List<Object> readArray(String text) throws Exception;

	public ColumnDescriptor getConnection()
	{
		return connectionHolder;
	}
}
