package SelveVik;

/**
 * Turns a parsed query into a list of planned items for one connection.
 */
public interface ExecutorFactory
{
  public CloneableList<NamedTypeBase> plan( DatabaseMetaDataImpl a_Connection, SchemaLookup a_MetadataSource, ResultNode a_Query ) throws Exception;
}
