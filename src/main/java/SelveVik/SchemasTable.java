/*
 * Backs the sys_schemas system table with catalog and schema name columns from the source
 * connection's schema metadata. getRows picks the query from the CatalogName filter and driver
 * capabilities, then turns each result into a row, with custom column definitions applied through
 * fillRow. Metadata errors give an empty list unless shouldRethrow says otherwise.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SchemasTable extends AbstractSystemTable {
	public SchemasTable(){
		super("sys_schemas");
	}

	@Override
	public void init() throws Exception{
		columns=new ColumnDescriptor[2];
		columns[0]=createColumn(0,"CatalogName",255);
		columns[1]=createColumn(1,"SchemaName",255);
		super.init();
	}
	
	@Override
	protected DriverProperty getConnectionProperty(){
		return DriverProperty.CustomizedSysSchemas;
	}

	@Override
	public List<ResultRow> getRows(ProviderConnection con,BoundedRowSet example,SqlParameterList parameters) throws Exception{
		NameList[]	catalogs=null;
		
		try {
			String			catalogFilter=getStringValue(example,"CatalogName",parameters);
			MetadataConnection	connection= (MetadataConnection)con;
			CacheConnectionBase	meta=(CacheConnectionBase)connection.getSourceConnection();
	
			// Filter-capable drivers get the filter directly; an empty filter, or one
			// processLikePattern returns true for, fetches all schemas; a literal naming another
			// catalog on a single-catalog driver yields none without querying.
			if (meta.supports(DriverProperty.SupportMetaQueryFilter)){
				catalogs=meta.getSchemas(catalogFilter,true);
			}else if ((StringUtil.isEmpty(catalogFilter)) || (StringUtil.processLikePattern(catalogFilter,(StringBuilder)null))){
				catalogs=meta.getSchemas(null,true);
			}else if ((!meta.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs,false)) && (!StringUtil.equalsIgnoreCase(catalogFilter,meta.getDefaultCatalog()))){
				catalogs=new NameList[0];
			}else{
				catalogs=meta.getSchemas(catalogFilter,true);
			}
		} catch (Exception e){
			if (shouldRethrow(con,e)) throw e;
		}
		
		List<ResultRow> rows=new ArrayList<ResultRow>();
		
		if (catalogs!=null){
			CustomSystemTableColumn[]	definitions=getColumnDefinitions(con);
			ColumnDescriptor[]	columns=buildColumnDescriptors(this.columns,definitions);
			HashMap<String,Integer> mapping=buildNameIndex(columns);
	
			for(NameList catalog:catalogs){
				Vector<Object>	row=new Vector<Object>(columns.length);
				// setSize pads with nulls so positions 0 and 1 and any custom columns can be set.
				row.setSize(columns.length);
				row.set(0,catalog.getName());
				row.set(1,catalog.getLabel());
				fillRow(definitions,row,catalog);

				rows.add(new RssItemWrapper(new Attribute("",new ItemAttributes(false,mapping,row,null)),true));
			}
		}
		
		return rows;
	}
}
