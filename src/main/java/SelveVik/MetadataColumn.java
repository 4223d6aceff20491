package SelveVik;

/**
 * A column of a result set the driver's metadata calls return (TABLE_CAT, TABLE_SCHEM...), given by
 * name, size and JDBC type.
 */
public class MetadataColumn extends ColumnDescriptor
{
	public MetadataColumn(String name, int size, int type)
	{
		super(name, type, size);
	}
}
