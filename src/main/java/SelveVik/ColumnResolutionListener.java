package SelveVik;

public interface ColumnResolutionListener
{
	public abstract void generate(MetadataReader protocol, QueryNode2 queue, NamedTypeBase record, ColumnInfo2 msg);
	
	public abstract void generateWithFlags(MetadataReader protocol, QueryNode2 queue, NamedTypeBase record, CodedException2 error, boolean[] canceledTrade);
}
