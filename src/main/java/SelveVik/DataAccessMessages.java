/*
 * Shared message catalogue for data-access errors and log text, keyed by the message template
 * itself. resolve swaps a key for its table text, but only for the default language. The static
 * format and createException helpers pass the single INSTANCE to MessageFormatter, so their text
 * goes through that lookup. Each value keeps the same numbered placeholders as its key.
 */
package SelveVik;

import java.util.Hashtable;

public class DataAccessMessages
  implements PropertyResolver
{
  /**
   * Public, static and not final, so the instance that format and createException use can be
   * reassigned by any caller.
   */
  public static DataAccessMessages INSTANCE = new DataAccessMessages();
  /**
   * Hashtable accepts no null keys or values, so every entry added here must be non-null.
   */
  private Hashtable<String, String> messages = null;

  /**
   * Protected, so only subclasses and classes in this package can build another table besides
   * INSTANCE.
   */
  protected DataAccessMessages()
  {
    this.messages = new Hashtable();

    // This is the one entry whose text differs from its key, capitalizing Connection; every other
    // entry maps a template to itself.
    this.messages.put("The '{0}' connection is not opened", "The '{0}' Connection is not opened");
    this.messages.put("The IDataConnection must be set.", "The IDataConnection must be set.");
    this.messages.put("The '{0}' connection open failed: {1}", "The '{0}' connection open failed: {1}");
    this.messages.put("The '{0}' data type is not supported.", "The '{0}' data type is not supported.");
    this.messages.put("The query string is empty.", "The query string is empty.");
    // Multi-line entries are split only for layout; the key and the value are still the same
    // string.
    this.messages.put("The merge operation is not supported in {0} data base.", 
      "The merge operation is not supported in {0} data base.");
    this.messages.put("The drop table operation is not supported in {0} data base.", 
      "The drop table operation is not supported in {0} data base.");
    this.messages.put("The create temp table operation is not supported in {0} data base.", 
      "The create temp table operation is not supported in {0} data base.");
    this.messages.put("'{0}' operation is not supported in '{1}' database.", 
      "'{0}' operation is not supported in '{1}' database.");
    this.messages.put("Failed to create the temp table '{0}'. Error message: [{1}].", 
      "Failed to create the temp table '{0}'. Error message: [{1}].");
    this.messages.put("Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].", 
      "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].");
    this.messages.put("Executed query: DROP TABLE [{0}].", 
      "Executed query: DROP TABLE [{0}].");
    this.messages.put("Failed to drop table [{0}]. Error message: [{1}].", 
      "Failed to drop table [{0}]. Error message: [{1}].");
    this.messages.put("The value [{0}] for column [{1}] is not suitable for type: [{2}].", 
      "The value [{0}] for column [{1}] is not suitable for type: [{2}].");
    this.messages.put("Prepared Parameters: {0}.", "Prepared Parameters: {0}.");
    this.messages.put("[Parameter Column:{0}, DataType:{1}, Value:{2}]", "[Parameter Column:{0}, DataType:{1}, Value:{2}]");
    this.messages.put("Started transaction", "Started transaction");
    this.messages.put("Ended transaction", "Ended transaction");
    this.messages.put("Executing merge from [{0}] to [{1}]", 
      "Executing merge from [{0}] to [{1}]");
    this.messages.put("Cache server or cache driver does not support batch operations. Using single statements.", 
      "Cache server or cache driver does not support batch operations. Using single statements.");
    this.messages.put("Column name '{0}' does not match the name '{1}' found in the cache.", 
      "Column name '{0}' does not match the name '{1}' found in the cache.");
    this.messages.put("Column {0} datatype '{1}' does not match the datatype found in the cache.", 
      "Column {0} datatype '{1}' does not match the datatype found in the cache.");
    this.messages.put("Column {0} size ({1}) does not match the column size found in the cache ({2}).", 
      "Column {0} size ({1}) does not match the column size found in the cache ({2}).");
    this.messages.put("Data time [{0}] does not fall within the expected range.", 
      "Data time [{0}] does not fall within the expected range.");
    this.messages.put("The data type {0} is not supported in DDL statement.", 
      "The data type {0} is not supported in DDL statement.");
    this.messages.put("Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.", 
      "Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.");
    this.messages.put("The '{0}' system table does not support.", "The '{0}' system table does not support.");
    this.messages.put("The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.", 
      "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.");
    this.messages.put("Azure Synapse does not support merging with column counts over 1020.", 
      "Azure Synapse does not support merging with column counts over 1020.");
    this.messages.put("Columns of merge statement cannot be null or empty.", 
      "Columns of merge statement cannot be null or empty.");
    this.messages.put("Column criteria of merge statement cannot be null or empty", 
      "Column criteria of merge statement cannot be null or empty");
  }

  @Override
  public String resolve(String scope, String name)
  {
    // Any scope other than the default language returns name untouched, and a null scope throws
    // NullPointerException from equals.
    if (scope.equals(MessageFormatter.defaultLanguage)) {
      String newname = this.messages.get(name);

      // Only a mapped value that passes the StringUtil.isEmpty check replaces the passed-in name.
      if (!StringUtil.isEmpty(newname)) {
        name = newname;
      }

    }

    return name;
  }

  public static String format(String text, Object... params)
  {
    // Formats through INSTANCE, so the text is looked up here before MessageFormatter receives it
    // with params.
    return MessageFormatter.format(INSTANCE, text, params);
  }

  public static FunctionException createException(String code, String text, Object... params)
  {
    // The code gets the DataAccess suffix first, so code E1 becomes the resource name
    // E1DataAccess.
    return MessageFormatter.createException(INSTANCE, toResourceName(code), text, params);
  }

  private static String toResourceName(String code)
  {
    return code + "DataAccess";
  }
}
