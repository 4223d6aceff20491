package SelveVik;

/** identifies the type of SQL object being queried. */
public enum MetadataType
{
  /**
   * Root is the last constant; callers that depend on ordinal() need the order kept.
   */
  Catalogs,
  Schemas,
  Tables,
  Views, 
  Procedures,
  Functions,
  Columns,
  Indexes, 
  SpParameters,
  FunctionParameters, 
  PrimaryKeys,
  ImportedForeignKeys, 
  ExportedForeignKeys,
  Root,
}
