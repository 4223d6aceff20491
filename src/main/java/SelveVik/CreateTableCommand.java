/*
 * Runs a CREATE TABLE statement in one of two ways: it fills the "CreateUserTable.rsb" script with
 * the table and column definitions and runs it, or it passes the prepared statement to the meta
 * connection. validateStatement must run before executeQuery, because it sets generateOnCreate,
 * which picks the path. After either path, the schema cache can be reset, and a failure there is
 * only logged. The script loader is built lazily once and reused.
 */
package SelveVik;

import java.util.List;

/** CREATE statement */
class CreateTableCommand extends BaseStatement {

  private ScriptLoader scriptLoader;
  /**
   * Set only by validateStatement; while false, executeQuery sends the statement to the meta
   * connection.
   */
  private boolean generateOnCreate = false;

  @Override
  public ResultRowCursor executeQuery() throws Exception {
    NamedHandle namedHandler = new NamedHandle(statement, rootLevel, null, null);
    ResultRowCursor ret;
    if (generateOnCreate) {
      ret = createUserTable();
    }else{
       prepared = createSession(getMetaConnection(),  namedHandler);
    ret = getMetaConnection().fetchRows(prepared, params, flags);
    }
    

	// Runs after both paths; a reset failure is logged at level 3 and does not fail the CREATE.
	if (connection.getBooleanProperty(DriverProperty.ResetSchemaCacheOnDDL, false) == true) {
		
	    try {
	    	resetSchemaCache();
	    }catch (Exception ex) {
	       connection.log(3, Messages.GENERAL, "Resetting cache in CREATE TABLE statement is failed. Error: " + StringUtil.getMessage(ex));
	    }
	}

    
    return ret;
  }
  
  /** Validates the statement and reads the schema generation settings */
  @Override
  public void validateStatement() throws Exception {
	    super.validateStatement();

	    if (cacheEnabled) {
	      // Both permission checks apply only when cacheEnabled; the second also needs
	      // generateOnCreate.
	      checkPermission(1,"CREATE");
	    }
	    
	    String strValue = this.connection.getSetting("GenerateSchemaFiles");
	    boolean ignoreGenerate = this.connection.getBooleanSetting("_ignore_generateschemafiles", false);
	    
	    // Both conditions must hold, so GenerateSchemaFiles matching OnCreate still leaves this
	    // false when _ignore_generateschemafiles is true.
	    this.generateOnCreate = StringUtil.equalsIgnoreCaseDefault("OnCreate", strValue) && !ignoreGenerate;
	    if (generateOnCreate && cacheEnabled) {
	      checkPermission(2048, "CREATE SCHEMA");
	    }
  }
  
  private ResultRowCursor createUserTable() throws Exception {
	  CreateTableStatement createStatemet = this.statement.asCreate();
	  CloneableList<DdlColumnDefinition> columns = createStatemet.getColumns();
	  
	  ScriptLoader loader = getScriptLoader();
	  
	  PropertyEntry entry = loader.resolveFile("CreateUserTable.rsb");
	  
	  // With no resolvable script, nothing is created, yet an empty result set is still returned
	  // below.
	  if (entry != null) {
		  PendingCommandQueue queue = new PendingCommandQueue();

		  // The context is created first so its root can take every input; runScript runs only
		  // after all values are set.
		  ScriptContext context = loader.execute(null, queue);
		  
		  Attribute root = ((RssItemWrapper) context.getRoot()).getItem();
		  TableSource qname = createStatemet.getTable();
		  root.setValue("CreateNotExist", createStatemet.isIfNotExists() + "");
		  // Empty name parts fall back to the connection's default catalog or schema.
		  if (StringUtil.isEmpty(qname.getSchema())) {
			  root.setValue("CatalogName", this.connection.getDefaultCatalog());
		  } else {
			  root.setValue("CatalogName", qname.getSchema());
		  }
		  
		  if (StringUtil.isEmpty(qname.getTable())) {
			  root.setValue("SchemaName", this.connection.getDefaultSchema());
		  } else {
			  root.setValue("SchemaName", qname.getTable());
		  }
		  
		  root.setValue("TableName", qname.getName());
		  
		  
		  // Each column writes position i of every indexed list, so the lists stay aligned; for
		  // example, the second column writes index 1 in all eight lists. A null scale becomes an
		  // empty string, and an identity clause makes ColumnAutoIncrements "true".
		  for (int i = 0; i < columns.size(); i++) {
			  DdlColumnDefinition col = columns.get(i);
			  
			  root.setIndexedValue("ColumnNames#", col.name, i);
			  root.setIndexedValue("ColumnDataTypes#", col.sqlType, i);
			  root.setIndexedValue("ColumnSizes#", col.length, i);
			  root.setIndexedValue("ColumnScales#", ((col.scale == null) ? "" : col.scale) , i);
			  root.setIndexedValue("ColumnIsKeys#", col.primaryKey + "", i);
			  root.setIndexedValue("ColumnIsNulls#", col.nullable + "", i);
			  root.setIndexedValue("ColumnDefaults#", col.defaultValue, i);
			  root.setIndexedValue("ColumnAutoIncrements#", (col.identityClause != null) + "", i);
		  }
		  
		  root.setValue("location", this.connBase.getLocation());
		  
			loader.runScript(context, entry);

			List rows = queue.drain();
			
			int affected = 0;
			// Only the first queued row is read; a missing or unparsable AffectedTables counts as
			// 0, so no event is sent.
			if (rows.size() > 0) {
				ResultRow row = (ResultRow) rows.get(0);
				affected = StringUtil.parseInt(row.getValue("AffectedTables"), 0);
			}
		  
			if (affected > 0) {
				this.connBase.notifyEvent(qname.getSchema(), qname.getTable(), qname.getName());
			}
	  }
	  return new ResultSetBuilder(this.connBase, null).fetchLimit(0).getResultSet();
  }
  
  private ScriptLoader getScriptLoader() throws Exception {
	  if (this.scriptLoader == null) {
		  this.scriptLoader = new ScriptLoader(this.connection, getMetaConnection());
	  }
	  
	  return this.scriptLoader;
  }
}
