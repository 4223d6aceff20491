package SelveVik;

/**
 * Lists the key columns an UPDATE or DELETE uses to find the rows of its target.
 */
public interface KeyColumnProvider
{
  public CloneableList<NamedTypeBase> execute(DatabaseMetaDataImpl conn, SchemaLookup mds, ResultNode op) throws Exception;
}
