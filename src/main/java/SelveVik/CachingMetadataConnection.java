/*
 * Caches column and routine metadata under a key made from catalog, schema and name, and asks the
 * superclass only on a cache miss. Nothing is ever removed, so metadata that changes after the
 * first lookup is not seen through this instance.
 */
package SelveVik;

import java.util.Hashtable;

public class CachingMetadataConnection extends CatalogAdapter {
    private final Hashtable<String, ColumnList> columnCache;
    private final Hashtable<String, ProcedureColumn[]> procedureCache;

    public CachingMetadataConnection(DatabaseMetaDataImpl connection) {
        super( connection );
        columnCache = new Hashtable<String, ColumnList>();
        procedureCache = new Hashtable<String, ProcedureColumn[]>();
    }

    @Override
    public ColumnDescriptor[] getColumns( String catalog, String schema, String table ) throws Exception {
        String key = SharedMetadataCache.makeKey( catalog, schema, table );
        if( columnCache.containsKey( key ) ) {
            ColumnList columnInfos = columnCache.get( key );
            // A hit returns what buildIndex makes from the stored ColumnList, while a miss returns
            // the superclass array itself.
            return columnInfos.buildIndex();
        } else {
            ColumnDescriptor[] result = super.getColumns( catalog, schema, table );
            columnCache.put( key, new ColumnList( result ) );
            return result;
        }
    }

    @Override
    public ProcedureColumn[] getRoutines( String catalog, String schemaPattern, String procedurePattern ) throws Exception {
        String key = SharedMetadataCache.makeKey( catalog, schemaPattern, procedurePattern );
        if( procedureCache.containsKey( key ) ) {
            // The stored routine array is handed back as the same instance on every hit, so a
            // caller that changes it changes what later callers get.
            return procedureCache.get( key );
        } else {
            ProcedureColumn[] result = super.getRoutines( catalog, schemaPattern, procedurePattern );
            procedureCache.put( key, result );
            return result;
        }
    }
}
