/*
 * Resolves an array of names for a catalog, schema and table lookup, given the metadata object
 * making the call and the select node.
 */
package SelveVik;

public interface SchemaNameProvider {
    String[] resolveNames(DatabaseMetaDataImpl p_caller,
            ResultNode p_selectUnit, String p_catalog, String p_schema,
            String p_table);
}
