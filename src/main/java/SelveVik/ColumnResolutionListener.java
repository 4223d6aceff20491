package SelveVik;

public interface ColumnResolutionListener
{
	public abstract void generate(MetadataReader protocol, TableSource queue, NamedTypeBase record, ColumnInfo2 msg);
	
	public abstract void generateWithFlags(MetadataReader protocol, TableSource queue, NamedTypeBase record, CodedException2 error, boolean[] canceledTrade);
}
