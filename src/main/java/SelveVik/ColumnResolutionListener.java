/*
 * Callback contract with two notifications: one passes a ColumnDescriptor, the other an error plus
 * a boolean array.
 */
package SelveVik;

public interface ColumnResolutionListener
{
	public abstract void generate(MetadataReader protocol, TableSource queue, NamedTypeBase record, ColumnDescriptor msg);
	
	public abstract void generateWithFlags(MetadataReader protocol, TableSource queue, NamedTypeBase record, CodedException2 error, boolean[] canceledTrade);
}
