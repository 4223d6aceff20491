/*
 * Adapts an ISchemaDefinition to KeyLookup by forwarding name listing and lookup to it.
 */
package SelveVik;

import cdata.jdbc.xbase.ISchemaDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Key lookup backed by a schema definition.
 */
public class SchemaProvider implements KeyLookup
{
  private ISchemaDefinition schemas = null;

  public SchemaProvider(ISchemaDefinition schemas)
  {
    this.schemas = schemas;
  }

  @Override
  public List<String> getNames()
  {
    // A null definition gives an empty list here and null from lookup instead of failing.
    if (schemas == null) {
      return new ArrayList<String>();
    }
    return schemas.listSchemas();
  }

  @Override
  public String lookup(String providerName) throws Exception
  {
    if (schemas == null) {
      return null;
    }
    return schemas.getSchema(providerName);
  }
}
