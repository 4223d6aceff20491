/*
 * Mutable cache settings: a name list, catalog and schema support flags, a name-list provider, and
 * four fill states that reset returns to Empty.
 */
package SelveVik;

class MetadataCacheConfig {
	
	public String[] names;
	public boolean supportsMultipleCatalogs;
	public boolean supportsMultipleSchemas;
	public NameListProvider expression;
	
	public FillState tableFillLevel = FillState.Empty;
	public FillState highStart = FillState.Empty;
	public FillState lowEnd = FillState.Empty;
	public FillState highEnd = FillState.Empty;
	
	public void reset(){
		this.tableFillLevel = FillState.Empty;
		this.highStart = FillState.Empty;
		this.lowEnd = FillState.Empty;
		this.highEnd = FillState.Empty;
	}

}
