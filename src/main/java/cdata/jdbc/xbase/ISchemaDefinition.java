package cdata.jdbc.xbase;

import java.util.List;

/**
 * Supplies table schema definitions to the driver by name, in place of schema files.
 */
public interface ISchemaDefinition {
  /**
   * The names of the schemas this definition can supply.
   */
  public List<String> listSchemas();

  /**
   * The definition text of the named schema, or null when there is none.
   */
  public String getSchema(String name) throws Exception;
}
