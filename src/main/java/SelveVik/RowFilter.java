/*
 * Interface deciding whether a column matches, given a metadata reader and database metadata.
 */
package SelveVik;

public interface RowFilter {
   boolean matches( ColumnDescriptor column, MetadataReader reader, DatabaseMetaDataImpl metaData );
}
