/*
 * Virtual system table "sys_indexes". init declares its ten columns. getRows reads the catalog,
 * schema and table filters, asks the source connection's getTablePrivileges for index details with
 * columns, primary keys and sort order included, and turns each returned ColumnInfo into one row.
 * Values are placed in the column order that init sets.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysIndexesTable extends AbstractSystemTable
{

    public SysIndexesTable() throws Exception
    {
        super( "sys_indexes" ) ;
    }

    @Override
    public void init() throws Exception
    {
        columns = new ColumnDescriptor[10] ;
        columns[0] = stringColumn( 0, "CatalogName", 255 ) ;
        columns[1] = stringColumn( 1, "SchemaName", 255 ) ;
        columns[2] = stringColumn( 2, "TableName", 512 ) ;
        columns[3] = stringColumn( 3, "IndexName", 255 ) ;
        columns[4] = stringColumn( 4, "ColumnName", 255 ) ;
        columns[5] = booleanColumn( 5, "IsUnique" ) ;
        columns[6] = booleanColumn( 6, "IsPrimary" ) ;
        columns[7] = integerColumn( 7, "Type" ) ;
        columns[8] = stringColumn( 8, "SortOrder", 255 ) ;
        columns[9] = integerColumn( 9, "Ordinal_Position" ) ;

        super.init() ;
    }

    @Override
    public List<ResultRow> getRows( ProviderConnection ctx, BoundedRowSet rs,
        SqlParameterList allColumns ) throws Exception
    {
        // This cast is outside the try, so a context of another type fails here with
        // ClassCastException.
        DatabaseMetaDataImpl md =
            ( DatabaseMetaDataImpl )( ( MetadataConnection )ctx ).getSourceConnection() ;
        String catalogName      = getFilterValue        ( rs, "CatalogName", allColumns ) ;
        String schemaName       = getFilterValue         ( rs, "SchemaName", allColumns ) ;
        String tableName        = getFilterValue          ( rs, "TableName", allColumns ) ;
        IndexQueryOptions options   = new IndexQueryOptions() ;
        options.uniqueOnly = false ;
        options.approximate = false ;
        options.withColumns = true ;
        options.withPrimaryKey = true ;
        options.withSortOrder = true ;
        ColumnInfo[] cols       = null ;

        try
        {
            cols = ( ( CacheConnectionBase )md ).getTablePrivileges(
                catalogName,
                schemaName,
                tableName,
                options ) ;
        }
        catch( Exception ex )
        {
            // Failures are rethrown only when shouldRethrow says so; otherwise cols stays null and
            // an empty list is returned.
            if( shouldRethrow( ctx, ex ) )
                throw ex ;
        }

        if( cols == null )
            return new ArrayList() ;

        List rows        = new ArrayList() ;
        ColumnDescriptor[] colMeta = selectColumns( columns, null ) ;
        HashMap metaMap     = buildColumnMap( colMeta ) ;

        for( int i = 0 ; i < cols.length ; i++ )
        {
            ColumnInfo col = cols[i] ;
            // setSize fills the vector with nulls so set can address indexes 0 to 9 directly; set
            // throws if colMeta has fewer than ten entries.
            Vector colVal        = new Vector( colMeta.length ) ;
            colVal.setSize ( colMeta.length ) ;
            colVal.set ( 0, col.getCatalog() ) ;
            colVal.set ( 1, col.getSchema() ) ;
            colVal.set ( 2, col.getTable() ) ;
            colVal.set ( 3, col.getIndexName() ) ;
            colVal.set ( 4, col.getColumnName() ) ;
            // Booleans and numbers are joined with "" so every cell is a string; true becomes
            // "true".
            colVal.set ( 5, col.isUnique() + "" ) ;
            colVal.set ( 6, col.isPrimaryKey() + "" ) ;
            colVal.set ( 7, col.getIndexType() + "" ) ;
            colVal.set ( 8, col.getSortOrder() ) ;
            colVal.set ( 9, col.getOrdinalPosition() + "" ) ;
            ItemAttributes fd        =
                    new ItemAttributes( false, metaMap, colVal, null ) ;
            RssItemWrapper sr     = new RssItemWrapper( new Attribute(
                "", fd ), true ) ;
            rows.add( sr ) ;
        }

        return rows ;
    }

}
