/*
 * Callback interface through which catalog metadata arrives one object at a time. Each method
 * receives the names, counts and definition text for one kind of schema object. onStart takes no
 * arguments.
 */
package SelveVik;

public interface MetadataSink
{
  void onIndex(String oriTable, String table, int columns, String indexList);

  void onKey(String pkColumns, String skColumns, String fkColumns);

  void onStart();

  void onUniqueIndex(String oriTable, String table, int columns, String indexList);

  void onColumn(int index, String columnName);

  void onTable(String table, String remarks);

  void onView(String viewName, String definition, String importedKeyNames, String exportedKeyNames);
  
  void onProcedure(String name, String schema, String remarks);

  void onTrigger(String name, String table, String statement);

  void onSchema(String name);

  void onSequence(String seqName, String startValue, String incValue, String minValue);
 
  /**
   * onRoutine passes the routine's text and name together with an argument count, a start
   * position, a delimiter and an int of options.
   */
  void onRoutine(int args, String funcName, int startPos,
                String delim, String r, String body, String specificFuncName, int opts);
}
