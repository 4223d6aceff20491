/*
 * Answers metadata requests for catalogs, schemas, tables, columns, procedures and procedure
 * parameters by reading table scripts (.rsd) and procedure scripts (.rsb) through a ScriptLoader,
 * and merges the results with those of an optional delegate provider. For tables and columns,
 * delegate entries are appended only when their lower-cased catalog.schema.name key is not already
 * present. Delegate procedures and parameters are appended without that check. fetchRows finds the
 * script behind a statement through findScriptInfo, which caches it under "@scriptinfo" in the
 * statement's properties. It then builds the parameter table, checking stored-procedure arguments
 * by name or position, runs the script, and falls back to the delegate when no script applies. The
 * EnabledScriptTypes and MetadataSources settings choose which script sources are searched, and
 * void transaction and connection calls only act when a delegate is set.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.sql.DatabaseMetaData;

public class MetadataProvider extends AbstractDataProvider implements QueryVisitor2, MetadataChangeListener, MetadataStatement {
	  /**
	   * Read once in the constructor from the driver property; listTables and getStandardTables
	   * use it to decide whether a requested catalog may stand in for a table that declares no
	   * catalog of its own.
	   */
	  private boolean supportsMultipleCatalogs;
	  /**
	   * Same rule as supportsMultipleCatalogs, applied to schema names.
	   */
	  private boolean supportsMultipleSchemas;
	  /**
	   * Shared by all instances and filled lazily by initInfoKeys; isInfoKey reads it, so
	   * initInfoKeys must have run first because the array starts out null.
	   */
	  private static String[] infoKeys;
	  
	  /**
	   * The ConnectionView is cast to ProviderContext for the superclass and for reading both
	   * driver flags, so it must implement ProviderContext; each flag defaults to false when
	   * unset.
	   */
	  public MetadataProvider(ConnectionView mds, ProviderConnection connection) {
	    super((ProviderContext)mds, connection);
	    supportsMultipleCatalogs = ((ProviderContext)mds).getBoolean(DriverProperty.SupportsMultipleCatalogs, false);
	    supportsMultipleSchemas = ((ProviderContext)mds).getBoolean(DriverProperty.SupportsMultipleSchemas, false);
	  }
	  
	  @Override
	  public boolean isConnected() throws Exception {
	    if (delegate != null) 
	      return delegate.isConnected();
	    else
	      return true;
	  }

	  @Override
	  public void setAutoCommit(boolean enable) throws Exception {
	    if (delegate != null)
	      delegate.setAutoCommit(enable);
	  }

	  @Override
	  public void flushBatch() throws Exception {
	    if (delegate != null)
	      delegate.flushBatch();
	  }
	  
	  @Override
	  public void resetSession() throws Exception {
	    if (delegate != null)
	      delegate.resetSession();
	  }
	  
	  @Override
	  public void abort() throws Exception {
		  if (delegate != null)
		      delegate.abort();	  
	  }
	  
	  @Override
	  public void setFetchSize(int fetchSize) throws Exception {
		  if (delegate != null)
			  delegate.setFetchSize(fetchSize);	  
	  }

	  @Override
	  public void clearWarnings() throws Exception {
	    // do nothing
	  }
	  
	  @Override
	  public CatalogEntry[] getCatalogs() throws Exception {
		  if (delegate != null)
			  return delegate.getCatalogs();
		  throw ErrorBuilder.create(ErrorCategory.RSB, 
				  					"Invalid object name '{0}'.", new Object[] {"Catalog"});
	  }
	  
	  @Override
	  public NameList[] getSchemas(String catalogName) throws Exception {
		  if (delegate != null)
			  return delegate.getSchemas(catalogName);
		  throw ErrorBuilder.create(ErrorCategory.RSB, 
				  					"Invalid object name '{0}'.", new Object[] {"Schema"});
	  }	  
	  
	  @Override
	  public ColumnDescriptor[] getColumns(String catalogName, String schemaName, String tableName, String columnPattern) throws Exception {
	    if (context.getConversionSettings().isEnabled() && delegate != null)
	      return delegate.getColumns(catalogName, schemaName, tableName, columnPattern);
	    // An empty GenerateSchemaFiles value and a true _ignore_generateschemafiles both count as
	    // "Never", and then the schema-files lock is not taken.
	    String genFileType = context.getSetting("GenerateSchemaFiles");
	    boolean ignoreGenerate = context.getBooleanSetting("_ignore_generateschemafiles", false);
	    if (StringUtil.isEmpty(genFileType) || ignoreGenerate) 
	      genFileType = "Never";
	    boolean locked = false;
	    // The lock is taken only while schema-file generation is on and the lock has a cache.
	    // locked records this so that the finally block ends exactly the lock it began, even when
	    // a script throws.
	    if (!StringUtil.equalsIgnoreCaseDefault("Never", genFileType) && getSchemaFilesLock().getCache() != null) {
	    	getSchemaFilesLock().begin();
		    locked = true;	  	    	
	    }
	    ScriptLoader scriptLoader = null;
	    List<ColumnDescriptor> list = null;
	    Hashtable<String,ColumnDescriptor> columnsByKey = null;
	    try {
	    	// Bitmask from enabledScriptTypes; for example, 5 when file and customized scripts are
	    	// enabled.
	    	int scriptFlags = enabledScriptTypes();
	    	if (tableName == null) {
	  	      // A scan of all table scripts happens only when the QueryFullMetadata property lists
	  	      // "Columns". Otherwise list stays null and the method falls through to the delegate
	  	      // alone.
	  	      String[] namesProp = (String[])context.getProperty(DriverProperty.QueryFullMetadata);
	  	      int tablesIndex = StringUtil.indexOfIgnoreCase(namesProp, "Columns");
	  	      if (tablesIndex > -1) {
	  	        scriptLoader = getConnectionHelper();
	  	        list = new ArrayList<ColumnDescriptor>();
	  	        List<ResultRow> scripts = scriptLoader.listObjects();
	  	        for (ResultRow res:scripts) {
	  	          String scriptFile = res.getValue("rsb:filename");
	  	          // Only table scripts (.rsd, in any case) describe columns; procedure scripts are
	  	          // passed over.
	  	          if (!StringUtil.endsWith(scriptFile, ".rsd", true))
	  	            continue;
	  	          PropertyEntry pe = scriptLoader.resolveFile(scriptFile, scriptFlags);
	  	          if (pe == null) 
	  	            continue;
	  	  		  // Internal scripts are filtered twice: here by the marker in the entry's
	  	  		  // description, and below by other:isinternal on the first info row.
	  	  		  if (isInternalScript(pe))
	  				  continue;		
	  	          List<ResultRow> rows = scriptLoader.getObjectInfo(pe);
	        	  if (rows != null && rows.size() > 0 && 
	        			  !StringUtil.parseBooleanStrict(rows.get(0).getValue("other:isinternal"), false)) {        		  
					 String catalog = rows.get(0).getValue("other:catalog");
					 String schema = rows.get(0).getValue("other:schema");
					 String table = rows.get(0).getValue("info:name");
					 // A script is dropped only when both the requested and the declared value are
					 // non-empty and differ. An empty value on either side matches anything, so a
					 // request for catalog "Sales" keeps a script that declares no catalog.
					 if ((!StringUtil.isEmpty(catalogName) && !StringUtil.isEmpty(catalog) && !StringUtil.equalsIgnoreCase(catalogName, catalog)) ||
					     (!StringUtil.isEmpty(schemaName) && !StringUtil.isEmpty(schema) && !StringUtil.equalsIgnoreCase(schemaName, schema)))
						continue;						 
					 addColumns(catalog, schema, table, rows, list);
	        		 if (list.size() > 0) {
	        		    // The lookup table is rebuilt from the whole list after each script. After
	        		    // the loop it holds a key for every script column, and it is null only
	        		    // when no script produced a column.
	        		    columnsByKey = new Hashtable<String,ColumnDescriptor>();
	        		    for (ColumnDescriptor ci: list)
	        		    	columnsByKey.put(columnKey(ci), ci);
	        		 }
	  	          }
	  	        }
	  	      }
	  	    } else {
	  	      StringBuilder sb = new StringBuilder();
	  	      // For example, tableName "Orders" resolves the file "Orders.rsd".
	  	      sb.append(tableName).append(".").append("rsd");
	  	      scriptLoader = getConnectionHelper();
	  	      PropertyEntry pe = scriptLoader.resolveFile(sb.toString(), scriptFlags);
	  	      if (pe != null && !isInternalScript(pe)) {
	  	    	  List<ResultRow> rows = scriptLoader.getObjectInfo(pe);
	        	  if (rows != null && rows.size() > 0 && 
	        			  !StringUtil.parseBooleanStrict(rows.get(0).getValue("other:isinternal"), false)) {
					 String catalog = rows.get(0).getValue("other:catalog");
					 String schema = rows.get(0).getValue("other:schema");
					 // A script without its own schema takes the requested schema, so its columns
					 // report the schema the caller asked for.
					 if (StringUtil.isEmpty(schema))
						 schema = schemaName;
					 // Inverse of the scan filter: accepted when either side is empty or both
					 // agree ignoring case. A mismatch falls through to the delegate.
					 if ((StringUtil.isEmpty(catalogName) || StringUtil.isEmpty(catalog) || StringUtil.equalsIgnoreCase(catalogName, catalog)) &&
					     (StringUtil.isEmpty(schemaName) || StringUtil.isEmpty(schema) || StringUtil.equalsIgnoreCase(schemaName, schema))) {
						List<ColumnDescriptor> arr = new ArrayList<ColumnDescriptor>();	
	  	    	    	addColumns(catalog, schema, tableName, rows, arr);
	  	    	    	ColumnDescriptor[] results = new ColumnDescriptor[arr.size()];
	  	    	    	// Returns the script's columns without consulting the delegate; the
	  	    	    	// finally block still releases the lock on the way out.
	  	    	    	return arr.toArray(results);
					 }
	  	          } 
	  	      }
	  	    }
	    } finally {
	    	if (locked)
	    		getSchemaFilesLock().end();   	
	    }
	    ColumnDescriptor[] delegateColumns = null;
	    if (delegate != null) 
	      delegateColumns = delegate.getColumns(catalogName, schemaName, tableName, columnPattern);
	    // Script columns come first, and delegate columns whose columnKey a script already
	    // produced are dropped. For example, a script column Sales/dbo/Orders/Id hides a delegate
	    // column sales/DBO/orders/ID, since both give "sales.dbo.orders.id".
	    if (list != null && list.size() > 0) {
	      if (delegateColumns != null && delegateColumns.length > 0) {
	        for (ColumnDescriptor ci:delegateColumns) {
	        	if (columnsByKey != null) {
		            if (!columnsByKey.containsKey(columnKey(ci)))
		            	list.add(ci);	        		
	        	} else {
	        		list.add(ci);
	        	} 
	        }
	      }
	      ColumnDescriptor[] results = new ColumnDescriptor[list.size()];
	      return list.toArray(results);
	    } else if (delegateColumns == null)
	      return new ColumnDescriptor[0];
	    return delegateColumns;
	  }
	  
	  @Override
	  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		  if (delegate != null)
			  return delegate.getPrimaryKeys(catalog, schema, table);
		  else
			  return null;
	  }	  

	  @Override
	  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int unique) throws Exception {
		  if (delegate != null)
			  return delegate.getForeignKeys(catalog, schema, table, unique);
		  else
			  return null;

	  }	  
	  
	  @Override
	  public ColumnInfo[] getIndexes(String catalog, String schema, String procedure) throws Exception {
		  if (delegate != null)
			  return delegate.getIndexes(catalog, schema, procedure);
		  return new ColumnInfo[0];
	  }	  

	  @Override
	  public RoutineMetadata[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
	    ProcedureCollection parameters = new ProcedureCollection();
	    // Computed once, by the first script that needs it, and reused for every later script.
	    NameList[] schemas = null;
	    if (enabledScriptTypes() != 0) {
	    	ScriptLoader scriptLoader = getConnectionHelper();
	    	List<ResultRow> result = scriptLoader.listObjects();
	    	int flags = enabledScriptTypes();
	    	// When this flag is set and both catalog and schema are given, each procedure is
	    	// reported under the requested pair alone rather than under every matching schema.
	    	boolean isRedShiftStored = context.getBoolean(DriverProperty.UseInputCatAndScheInProcedures, false) ;
	    	for (ResultRow res:result) {
	    		String scriptFile = res.getValue("rsb:filename");
	    		if (!StringUtil.endsWith(scriptFile, ".rsb", true))
	    			continue;	    
	    		PropertyEntry pe = scriptLoader.resolveFile(scriptFile, flags);
	    		if (pe == null)
	    			continue;
	    		RsbScriptHandler rsb = scriptLoader.buildScriptObject(pe);
	    		Operation oinfo = rsb.scriptBlock.getResult();
	    		if (oinfo == null)
	    			continue;
	    		String tableName = null;
	    		// Scripts resolved with flag value 2 are named after their operation title with
	    		// spaces removed, so "Get Orders" becomes "GetOrders". Other scripts are named
	    		// after the file name without its extension.
	    		if (2 == pe.flags) {
	    			tableName = oinfo.title.replace(" ", "");
	    		} else {
	    			tableName = stripExtension(scriptFile);
	    		}
	  	        boolean isPseudoTable = isHiddenTable(oinfo);
	    		List<String> columns = new ArrayList<String>();
	  	        // columns is a flat key, value, key, value list, and the same list object is
	  	        // passed to every row this script adds.
	  	        putKeyValue(columns, "IsCDataProvided", "true");

	  	        String spType = getTableProperty(oinfo, "StoredProcedureType");
	  	        if (!StringUtil.isEmpty(spType)) {
	  		        putKeyValue(columns, "StoredProcedureType", spType);
	  	        }    		
	  	        
	  	        List<ResultRow> propRows = scriptLoader.getObjectInfo(pe);
	  	        // Summary rows are skipped. The first output row named "*" marks the procedure as
	  	        // having wildcard output and ends the scan.
	  	        for (ResultRow rr:propRows) {
	  	        	String ptype = rr.getValue("info:type");
	  	        	if (ptype != null && ptype.equalsIgnoreCase("summary"))
	  	        		continue;
	  	    		if (StringUtil.equalsIgnoreCase(ptype, "output") && "*".equals(rr.getValue("info:name"))) {
	  	    			putKeyValue(columns, "WildcardOutput", "true");
	  	    			break;
	  	    		}
	  	        }
	  	        boolean isDefSchem = true;
		    		// A procedure name filter that does not match sets isDefSchem to false, so
		    		// this script adds no rows in the schema loop or in the explicit
		    		// catalog/schema branch below.
		    		if (procedureName != null && !StringUtil.equalsIgnoreCase(procedureName, tableName)) {
		    			isDefSchem = false;
		    		}
		    		String procedureDescription = null;
		    		if (!StringUtil.isEmpty(oinfo.description)) {
		    			procedureDescription = oinfo.description;
		    		}
		    		if (isRedShiftStored && (!StringUtil.isEmpty(catalogName) && !StringUtil.isEmpty(schemaName))) {
		    			if (isDefSchem)
		    				parameters.add(new RoutineMetadata(catalogName, schemaName, tableName, "PROCEDURE", isPseudoTable, procedureDescription, columns));	    			
		    		}
		    		else {
		    			if (schemas == null)
		    				schemas = getSchemasFor(catalogName, schemaName);
		    			for (NameList nameList: schemas) {
		    				String cat = nameList.getName();
		    				String sch = nameList.getLabel(); 
		    				if (isDefSchem)
		    					parameters.add(new RoutineMetadata(cat, sch, tableName, "PROCEDURE", isPseudoTable, procedureDescription, columns));
		    			}		    			
		    		}
	    	}
	    	// Only the script rows are sorted; delegate rows are appended after this and stay at
	    	// the end.
	    	parameters.sort();
	    }
	    List<RoutineMetadata> list = parameters.getRows();
	    if (delegate != null) {
	    	RoutineMetadata[] results = delegate.getProcedures(catalogName, schemaName, procedureName);
	    	if (results != null) {
	    		for (RoutineMetadata rt: results)
	    			list.add(rt);
	    	}
	    }
	    RoutineMetadata[] result = new RoutineMetadata[list.size()];
	    return list.toArray(result);   
	  }	  
	  
	 
	  @Override
	  public ProcedureColumn[] getProcedureParameters(String catalogName, String schemaName, String tableName) throws Exception {
	    ScriptLoader scriptLoader = null;
	    List<ProcedureColumn> list = new ArrayList<ProcedureColumn>();
	    scriptLoader = getConnectionHelper();
	    if (SchemaTypeUtils.isSystemTable(tableName)) {
		    StringBuilder sb = new StringBuilder();
		    sb.append(tableName).append(".").append("rsb");
		    PropertyEntry pe = scriptLoader.resolveFile(sb.toString(), 2);
		    if (pe != null) {
		    	List<ResultRow> plist = scriptLoader.getObjectInfo(pe);
		    	if (plist != null) {
		    		addProcedureParams(catalogName, schemaName, tableName, plist, list);
		    		ProcedureColumn[] ret = new ProcedureColumn[list.size()];
		    		return list.toArray(ret);  
		    	}
	        }
	    }
	    int flags = enabledScriptTypes();
	    if (tableName == null) {
		    List<ResultRow> result = scriptLoader.listObjects();
		    for (ResultRow res:result) {
		      String scriptFile = res.getValue("rsb:filename");
		      if (!StringUtil.endsWith(scriptFile, ".rsb", true))
		        continue;
		      PropertyEntry pe = scriptLoader.resolveFile(scriptFile, flags);
		      if (pe != null) {
		        OperationRef sb = scriptLoader.buildScriptObject(pe).scriptBlock;
		        Operation oi = sb.getResult();
		        // With no operation result the name is empty for flag-2 scripts, and the file name
		        // without its extension otherwise.
		        String tname = ((oi != null) ? oi.title : "");
		        String procedureName;
		        if (2 == pe.flags) {
                      procedureName = tname.replace(" ", "");
                } else {
                      procedureName = stripExtension(scriptFile);
                }
		        // Hidden scripts contribute no parameters.
		        if (oi != null && isHiddenTable(oi))
		        	continue;
		        List<ResultRow> plist = scriptLoader.getObjectInfo(pe);
		        // The same catalog/schema pairs are computed for each script, and each pair gets
		        // its own set of parameter entries from addProcedureParams.
		        NameList[] schemas = getSchemasFor(catalogName, schemaName);
		        if (plist != null)
		        {
		          for (NameList schema: schemas) {
		              String catName = schema.getName();
		              String schName = schema.getLabel();
		              addProcedureParams(catName, schName, procedureName, plist, list);
		          }	
		        }
		      }
		    }
	    } else {
		    StringBuilder sb = new StringBuilder();
		    sb.append(tableName).append(".").append("rsb");
		    PropertyEntry pe = scriptLoader.resolveFile(sb.toString(), flags);
		    if (pe != null) {
		    	List<ResultRow> plist = scriptLoader.getObjectInfo(pe);
		    	if (plist != null) {
		    		addProcedureParams(catalogName, schemaName, tableName, plist, list);
		    		ProcedureColumn[] ret = new ProcedureColumn[list.size()];
		    		return list.toArray(ret);  
		    	}
	        }
	    }
	    ProcedureColumn[] delegateColumns = null;
	    if (delegate != null) 
	      delegateColumns = delegate.getProcedureParameters(catalogName, schemaName, tableName);
	    if (list != null && list.size() > 0) {
	      if (delegateColumns != null && delegateColumns.length > 0) {
	        for (ProcedureColumn ri:delegateColumns)
	        	list.add(ri);
	      }
	      ProcedureColumn[] ret = new ProcedureColumn[list.size()];
		  return list.toArray(ret);   
	    } else if (delegateColumns == null)
	      return new ProcedureColumn[0];
	    return delegateColumns;
	  }
	  
	  
	  @Override
	  public RoutineMetadata[] getFunctions(String catalogName, String schemaName, String tableName) throws Exception {
		if (delegate != null)
			return delegate.getFunctions(catalogName, schemaName, tableName);
		else
			return new RoutineMetadata[0];
	  }
	  

	  @Override
	  public ProcedureColumn[] getFunctionParameters(String parentCatalog,  String parentSchema, String parentTable) throws Exception {
		if (delegate != null)	
			return delegate.getFunctionParameters(parentCatalog, parentSchema, parentTable);
		else
			return new ProcedureColumn[0];
	  }

	  @Override
	  public Table[] getTables(String catalog, String schema, String name, String[] tableTypeFilters) throws Exception{
		if (context.getConversionSettings().isEnabled() && delegate != null)
			return delegate.getTables(catalog , schema, name, tableTypeFilters);
		else {
			return listTables(catalog , schema, name, tableTypeFilters);
		}
	  }    
	  
	  @Override
	  public ResultRowCursor fetchRows(StatementHandle pstat, SqlParameterList params, int count) throws Exception  {
	    NamedHandle query = pstat.getStatistics();
	    SqlStatement q = query.getSource();
	    if (!CommandTypes.isSchemaQueryType(count) && !context.skipsParameterBinding() && !context.getBooleanSetting("AllowUserVariables", false) )
	      ParameterBinder.bind(q, params, context.getDateFormats());
	    ResultRow info = findScriptInfo(query);
	    if (info != null) {
	      // The statement is checked against the methods the script declares before any values are
	      // gathered.
	      int enabledMethods = parseHttpMethods(info.getValue("rsb:methods"));
	      checkOperationAllowed(q, enabledMethods);
	      boolean validateCriteria = true;
	      String scriptType = info.getValue("info:scripttype");
	      // An .rsd script with no methods attribute copies each set:name entry into the query
	      // properties under the part after the colon; an entry with several values becomes a
	      // String array. For example, set:Region with values East and West gives Region =
	      // {"East","West"}. Criteria are then not validated and the script is not run here.
	      if (StringUtil.equalsIgnoreCase("rsd", scriptType)) {
	        String methods = info.getValue("rsb:methods");
	        if (StringUtil.isEmpty(methods)) {
	          try {
	           Hashtable props = query.getProperties();
	           String[] keys = info.getKeys("set:*");
	           for (String key:keys) {
	        	 String pname = key;
	        	 int pos = key.indexOf(":");
	        	 if (pos != -1)
	        		pname = key.substring(pos + 1);
	             int size = info.countValues(key);
	             Object pval;
	             if (size > 1) {
	            	String[] arr = new String[size]; 
	            	for (int i = 0; i < size; i++) {
	            		arr[i] = info.getValueAt(key, i);
	            	}
	            	pval = arr;
	             } else {
	            	pval = info.getValue(key);
	             }
	             props.put(pname, pval);
	           }
	          } catch (Exception ex) {
	          }
	          validateCriteria = false;
	        } 
	      }
	      if (validateCriteria) {
	    	Hashtable pq = null;
	        // Scripts the context lets run freely get an empty parameter table, unless the
	        // statement is a procedure call.
	        if (context.allowsAnyScript(query) && !isProcedureQuery(query)) {
	          pq = new Hashtable();
	        } else {
	          // Plain queries collect their criteria values from the query and its parameters.
	          // Blank values are skipped unless the RequiresInputArgs driver property is true; the
	          // two branches differ only in that setting.
	          if (query.getKind() != 4 && !q.isProcedure()) {
	            CriteriaValueCollector pc = null;
	            if (context.getBoolean(DriverProperty.RequiresInputArgs, false) == true) {
	                pc = new CriteriaValueCollector(context);	          
	            } else {
	                pc = new CriteriaValueCollector(context);
	                pc.setSkipBlankValues(true);
	            }
	            pq = pc.collectValues(query, params);
	          } else {
	            // For procedure calls whose handler is a StoredProcedureCommand, its
	            // output-parameter resolver is used. Unless ValidateStoredProcedureParameters is
	            // false, the call's arguments are checked against that resolver before the values
	            // are gathered.
	            ColumnIndexResolver cir = null;
	            if (pstat instanceof QueryStatement) {
	              BaseStatement stat = ((QueryStatement)pstat).getHandler();
	              if (stat != null && stat instanceof StoredProcedureCommand) {
	                cir = ((StoredProcedureCommand)stat).getOutputParams();
	                if (context.getBooleanSetting("ValidateStoredProcedureParameters", true)) {
	                  validateProcedureParams(cir, (StoredProcedureCommand) ((QueryStatement)pstat).getHandler(), params);
	                }
	              }
	            }
	            pq = getParameterValues(query, params, cir);
	          }
	        }
	        // info:scriptname holds the file name chosen by findScriptInfo, such as "Orders.rsd".
	        return super.executeQueryPage(pstat, query, params, count, info.getValue("info:scriptname"), pq);
	      }
	    }
	    if (this.delegate != null)
	      return delegate.fetchRows(pstat, params, count);
	    else {
	      // Without a delegate, procedure calls get their own error only while parameter
	      // validation is on. Otherwise a missing script gives the table error, with a generic
	      // message when no name can be read.
	      if (isProcedureQuery(query) && context.getBooleanSetting("ValidateStoredProcedureParameters", true)) {
	        String procedureName = getTableOrProcName(query, query.getKind());
	        throw ErrorBuilder.create(ErrorCategory.RSB, "<{0}> is not a valid stored procedure.", new Object[] { procedureName });
	      }
	      else if (info == null) {
	        String tableName = getTableOrProcName(query, query.getKind());
	        if (StringUtil.isEmpty(tableName))
	          throw ErrorBuilder.create(ErrorCategory.RSB, "The table is invalid.");
	        throw ErrorBuilder.create(ErrorCategory.RSB, "<{0}> is not a valid table.", new Object[] { tableName });
	      }
	      // Reached only when script info exists but the script was not run here.
	      return null;
	    }
	  }
	  
	  @Override
	  public void commit() throws Exception {
	    if (delegate != null)
	      delegate.commit();
	  }
	  
	  @Override
	  public void rollback() throws Exception {
	    if (delegate != null)
	      delegate.rollback();
	  }
	  
	  @Override
	  public void closeConnection() throws Exception {
	    if (delegate != null)
	      delegate.closeConnection();
	  }
	  
	  @Override
	  public RequestContext visitQuery(NamedHandle h) throws Exception {
		// Wraps the handle in a QueryStatement so that the table-reference rules below apply to it
		// as well.
		return visitTableRef(new QueryStatement(context, h));
	  }	  
	  

	  @Override
	  public RequestContext visitTableRef(StatementHandle h) throws Exception {
		ResultRow info = findScriptInfo(h.getStatistics());
	    if (info != null && StringUtil.parseBooleanStrict(info.getValue("other:ispseudotable"), false)) {
	        return new ParseResultInfo(CompletionState.None);
	    }
	    return ((ConnectionContext) context).createQueryEvaluator().visitTableRef(h);
	  }
	  
	  @Override
	  public RequestContext visitQueryRef(NamedHandle h) throws Exception {
		QueryVisitor2 visitor = ((ConnectionContext) context).createQueryEvaluator();
		if (visitor != null) 
			return visitor.visitQueryRef(h);
		else
			return new ParseResultInfo(CompletionState.None);	
	  }
	  
	  @Override
	  public void invoke(String scriptName) throws Exception {
	    if (delegate instanceof MetadataStatement)
	      ((MetadataStatement)delegate).invoke(scriptName);
	  }
	  
	  @Override
	  public void start() throws Exception {
		ScriptLoader helper = getConnectionHelper();
		PropertyEntry pe = helper.resolveFile("ClearCache.rsb", 2);
		if (pe != null)
		{
			Hashtable ht = new Hashtable();
		    PendingCommandQueue stmt = new PendingCommandQueue();
		    ScriptContext cstmt = helper.execute(CallContext.ofOperation("ClearCache", ht), stmt);
		    helper.runScript(cstmt, pe);
		}
	  }
	  
	  @Override
	  public void stop() throws Exception {
	    
	  }
	  
	  @Override
	  public void handle(TableSource nameParts) throws Exception {
	    
	  }

	  /**
	   * Returns the script name to use for the given table name, or null to use the default name.
	   */
	  protected String describeEvent(TableSource nameParts) {
	    return null;
	  }
	  
	  /**
	   * A script counts as internal only when its description contains the exact text
	   * other:isinternal="true"; other spacing or quoting is not recognised.
	   */
	  private boolean isInternalScript(PropertyEntry pe) {
		 if (StringUtil.isEmpty(pe.description))
			return false;
		 return pe.description.contains("other:isinternal=\"true\"");
	  } 
	  
	  /**
	   * A stored procedure call: statement kind 4 or a procedure statement, the test
	   * SysScriptConnection.fetchRows makes.
	   */
	  private static boolean isProcedureQuery(NamedHandle h) {
		return h.getKind() == 4 || h.getSource().isProcedure();
	  }

	  private ResultRow findScriptInfo(NamedHandle h) throws Exception {
		ResultRow info = null;
	    Hashtable props = h.getProperties();
	    if (props != null && props.containsKey("@scriptinfo")) {
	      info = (ResultRow)props.get("@scriptinfo");
	    } else {
		      SqlStatement q = h.getSource();
		      int kind = h.getKind();
		      String name = null;
		      if (q.getTree() != null)
		    	name = describeEvent(q.getTree().getTable());
		      String tableName = (name == null) ? getTableOrProcName(h, kind) : name;
		      boolean rsdFlag = (kind == 1 && !q.isProcedure().booleanValue());
		      // For example, table name Orders with kind 1 and no procedure gives "Orders.rsd" and
		      // a row built by toScriptInfo; any other statement looks for "Orders.rsb" and gets a
		      // fresh row from RowFactory.createWriter.
		      String tn = tableName + "." + (rsdFlag ? "rsd" : "rsb");
		      ScriptLoader helper = getConnectionHelper();
		      PropertyEntry pe = helper.resolveFile(tn, enabledScriptTypes());
		      if (pe != null) {
		        if (rsdFlag) {
		          RsbScriptHandler rsb = helper.buildScriptObject(pe);
		          if (rsb != null)
		            info = toScriptInfo(rsb);
		        } else {
		          info = RowFactory.createWriter();
		        }
		        if (!StringUtil.isEmpty(info.getValue("other:catalog")) && !StringUtil.isEmpty(q.getTree().getTable().getSchema())
		        		&& !StringUtil.equalsIgnoreCase(info.getValue("other:catalog"), q.getTree().getTable().getSchema()))
		        	info = null;
		        else if (!StringUtil.isEmpty(info.getValue("other:schema")) && !StringUtil.isEmpty(q.getTree().getTable().getTable())
		        		&& !StringUtil.equalsIgnoreCase(info.getValue("other:schema"), q.getTree().getTable().getTable()))		        	
		        	info = null;	        	
		      }
		      if (info != null) {
		        // fetchRows reads these two values to run the script and to decide whether set:
		        // handling applies.
		        info.setValue("info:scriptname", tn);
		        info.setValue("info:scripttype", rsdFlag ? "rsd" : "rsb");	       
		        // The properties table is created on demand so that the cache also works for
		        // statements that had none.
		        if (props == null) {
		            props = new Hashtable();
		            h.setProperties(props);
		        }
		        props.put("@scriptinfo", info);
		      }
	    }
	    return info;
	  }
	  
	  /**
	   * Converts a script's attribute rows into ColumnDescriptor entries appended to ciList. Columns
	   * are numbered from 0 in the order they are added. The summary row sets the API version and
	   * whether the table is a view, which makes every later column read-only.
	   */
	  private void addColumns(String catalogName, String schemaName, String table, List<ResultRow> rows, List<ColumnDescriptor> ciList) throws CodedException2 {
		// index counts only the rows that become columns, so skipped rows leave no gaps.
		// apiversion stays -1 until a summary row is seen, which makes earlier rows use the
		// lenient type factory.
		int index = 0; 
		int apiversion = -1; 
		boolean isView = false;
	    boolean normalize = context.getBooleanSetting("Normalizeschema", false);
		AbstractOpFactory opFactory = context.getOpFactory();
	    for (int i = 0; i < rows.size(); i++) {
	      String array = "false";
	      ResultRow rr = rows.get(i);
	      boolean in = false;
	      String type = rr.getValue("info:type").toUpperCase();
	      if (type.equals("SUMMARY")) {
	    	// The version comes from the first row's other:version, not from the summary row
	    	// itself; a value of 20 or more selects the strict createType below.
	    	apiversion = StringUtil.parseInt(rows.get(0).getValue("other:version"), -1);
	    	// tableTypeFor throws for an unsupported methods list, which fails the whole column
	    	// listing.
	    	String method = tableTypeFor(rr.getValue("info:methods"));
	        if (StringUtil.equalsIgnoreCase("VIEW", method))
	        	isView = true;
	      }	      
	      else if (type.equals("OUTPUT") || 
	    	  type.equals("DATA") || 
	          (type.equals("INPUT") && (in = true))) {
	        String col = rr.getValue("info:name");
	        if (col.equalsIgnoreCase("rows@next"))
	          continue;
	        // A trailing # marks an array column, so "Tags#" becomes column "Tags" with IsArray
	        // true.
	        if (col.endsWith("#")) {
	          col = col.substring(0, col.length() - 1);
	          array = "true";
	        } 
	        String colTypeStr = rr.getValue("info:datatype");
	        if (StringUtil.isEmpty(colTypeStr))
	          colTypeStr = "string";
	        String references = rr.getValue("info:references");
	        boolean hasReferences = (!StringUtil.isEmpty(references));
	        boolean isKey = StringUtil.parseBooleanStrict(rr.getValue("info:iskey"), false);
	        boolean isReadOnly = isView || StringUtil.parseBooleanStrict(rr.getValue("info:isreadonly"), false);
	        // Nullability defaults to the opposite of the key flag, so a key column without
	        // info:isnullable is reported as not nullable.
	        boolean isNullable = StringUtil.parseBooleanStrict(rr.getValue("info:isnullable"), !isKey);
	        boolean isDbGenerated = StringUtil.parseBooleanStrict(rr.getValue("info:isdbgenerated"), false);
	        String remarks = rr.getValue("info:description");
	        if (remarks == null || remarks.length() <= 0)
	          remarks = col;	
	        String colTypeName = filterIgnoredType(colTypeStr);
	        String sizeStr = rr.getValue("info:columnsize");
	        // longvarchar columns use defaultLongVarCharSize. For other types, a missing size
	        // becomes -1, and a size that does not parse also falls back to -1.
	        int colSize = StringUtil.equalsIgnoreCase("longvarchar", colTypeStr) ? defaultLongVarCharSize 
	        		    : sizeStr == null ? -1 :  StringUtil.parseInt(sizeStr, -1);
	        int colTypeCode;
	        int dcolSize;
	        int decimalDigits;
	        int radix;
	        // When filterIgnoredType returns null, the declared type still drives the type check
	        // and the display size. The column is nevertheless reported with type name "string"
	        // and zero decimal digits and radix.
	        if (colTypeName == null) {
              int typeCode = SchemaTypeUtils.typeCodeFor(colTypeStr);
              Location td;
              try {
                if (apiversion >= 20)
                  td = opFactory.createType(typeCode, Integer.valueOf(colSize), rr.getValue("info:precision"), rr.getValue("info:scale"),
                		  isKey || hasReferences);
                else
                  td = opFactory.createTypeLenient(typeCode, Integer.valueOf(colSize), rr.getValue("info:precision"), rr.getValue("info:scale"),
                		  isKey || hasReferences);
              } catch (Exception ex) {
                throw ErrorBuilder.wrap(ex, ErrorCategory.RSB);
              }
              decimalDigits = 0;
              radix = 0;
              colTypeName = "string";
              dcolSize = opFactory.getColumnDisplaySize(typeCode, td.columnSize, td.scale, colTypeName, isKey || hasReferences);
              // unknown types are reported as VARCHAR
              colTypeCode = 12;
	        } else {
	          colTypeCode = SchemaTypeUtils.typeCodeFor(colTypeName);
	          Location td;
	          try {
	            if (apiversion >= 20)
	              td = opFactory.createType(colTypeCode, Integer.valueOf(colSize), rr.getValue("info:precision"), rr.getValue("info:scale"),
	            		  isKey || hasReferences);
	            else
	              td = opFactory.createTypeLenient(colTypeCode, Integer.valueOf(colSize), rr.getValue("info:precision"), rr.getValue("info:scale"),
	            		  isKey || hasReferences);
	          } catch (Exception ex) {
	            throw ErrorBuilder.wrap(ex, ErrorCategory.RSB);
	          }
	          // The factory's precision is reported as decimal digits and its scale as radix.
	          dcolSize = td.columnSize;
	          decimalDigits = td.precision;
	          radix = td.scale;
	        }	     
	        // If normalizeschema is true, check the value of the attribute normalized.
	        if (normalize) {
	          String n = rr.getValue("info:normalized");
	          if (!StringUtil.isEmpty(n)) {
	            // Only a value that parses as false skips the row; a missing value keeps it.
	            if (!StringUtil.parseBooleanStrict(n, true))
	              continue;
	          }
	        }
	        if (context.isUpperCaseNames())
	           col = col.toUpperCase();	
	        List<String> cols = new ArrayList<String>();
	        // hidden fields
	        putKeyValue(cols, "IsArray", array);
	        putKeyValue(cols, "info:type", type);
			if (in)
				putKeyValue(cols, "IsPseudoColumn", "true");
			//Add "other" attribute if it is found and put it at the last
			String other = rr.getValue("info:other");
			if (other != null) {
				putKeyValue(cols, "other", other);
			}	
	        //Add "alias" attribute if it is found and put it at the last
	        String aliasValue = rr.getValue("info:alias");
		    if (aliasValue != null) 
		    	putKeyValue(cols,"alias",aliasValue);
		    //Add "required" attribute if it is found and put it at the last
		    String requiredValue = rr.getValue("info:required");
			if(requiredValue != null) 
		    	putKeyValue(cols,"required",requiredValue);
/*BEGIN ADD INFO PROPERTY COLUMNS IF ANY*/
		initInfoKeys();
		// Every info: key outside infoKeys is copied under its full name, with several values
		// joined by commas; two info:tag values "a" and "b" become "a,b". info:alias and
		// info:required are not in that list, so they appear both under their short names above
		// and again here.
		String[] infos = rr.getKeys("info:*");		
		for (int i1 = 0; i1 < infos.length; i1++) {
			if (!isInfoKey(infos[i1])) {
				String name = infos[i1];
				String value;
				int size = rr.countValues(infos[i1]);
				if (size > 1) {
				   StringBuilder vsb = new StringBuilder();
				   for (int j = 0; j < size; j++) {
					if (vsb.length() > 0)
						vsb.append(",");	
					vsb.append(rr.getValueAt(infos[i1], j));	
				   }
				  value = vsb.toString();	
				} else {
				   value = rr.getValue(infos[i1]);	
				}
				putKeyValue(cols, name, value);
			}
		}
/*END ADD INFO PROPERTY COLUMNS IF ANY*/ 
	    String[] others = rr.getKeys("other:*");	
	    // Every other: attribute is copied under its full key.
	    for (int j = 0; j < others.length; j++) {	    
	    	putKeyValue(cols, others[j], rr.getValue(others[j]));  	
	    }
	   	    
			// add catalog name
			if (StringUtil.isEmpty(catalogName)) {
				// The parameter itself is reassigned, so once defaulted, the context catalog is
				// used for every later row as well; the schema below works the same way.
				catalogName = context.getCatalog();
			}			
			// add schema name
			if (StringUtil.isEmpty(schemaName)) {
				schemaName = context.getSchema();
			}						
			int len = SchemaTypeUtils.binaryFormat(colTypeName);
			boolean isWritable = isKey && isReadOnly;
			// The post-increment numbers the first column 0.
			ciList.add(new ColumnDescriptor(index++,catalogName,schemaName, table, col, colTypeCode, len, dcolSize, decimalDigits, radix, isDbGenerated, isWritable, false, isNullable, isReadOnly, isKey, false, remarks, references,
					cols));
	      }
	    }
	  }
	  
	  private String stripExtension(String fileName) {
		// Cuts at the last dot, so "a.b.rsd" gives "a.b". A name with no dot, or whose only dot is
		// its first character such as ".rsd", is returned unchanged.
		int pos = fileName.lastIndexOf('.');
		if (pos > 0)
			return fileName.substring(0, pos);
		return fileName;
	  }
	  
	  private boolean isHiddenTable(Operation oi) throws CodedException2 {
		boolean hidden = false;
		// Keys are compared ignoring case and every key is visited, so when several keys differ
		// only in case, the last one enumerated decides; Hashtable does not define that order.
		if (oi.otherValues != null && oi.otherValues.size() > 0) {
			Enumeration en = oi.otherValues.keys();
			for (; en.hasMoreElements(); ) {
				String name = (String)en.nextElement();
				String value = (String)oi.otherValues.get(name);
				if (StringUtil.equalsIgnoreCase("IsHidden", name))
					hidden = StringUtil.parseBooleanStrict(value, false);
			}
		}
		return hidden;
	  }
	  
	  private String getTableProperty(Operation oi, String propertyName) throws CodedException2 {
		// Returns the value of the first key equal to propertyName ignoring case, or null when
		// there is none.
		if (oi.otherValues != null && oi.otherValues.size() > 0) {
			Enumeration en = oi.otherValues.keys();
			for (; en.hasMoreElements(); ) {
				String name = (String)en.nextElement();
				if (StringUtil.equalsIgnoreCase(propertyName, name))
					return (String)oi.otherValues.get(name);
			}
		}
		return null;
	  }
	  
	  protected void addProcedureParams(String catalogName, String schemaName, String procedureName, List<ResultRow> rows, List<ProcedureColumn> params) throws CodedException2 {
		// A summary row renames the procedure to its info:title without spaces for the rows that
		// follow it; rows before it keep procedureName. Parameters are numbered from 0, and
		// summary rows take no number.
		String procName = procedureName;
		int index = 0;
		for (ResultRow rr : rows) {
			String type = rr.getValue("info:type");
			if (type != null && type.equalsIgnoreCase("summary")) {
				procName = StringUtil.replace(rr.getValue("info:title"), " ", "");
				continue;
			}
			String name = rr.getValue("info:name");
			String dataType = rr.getValue("info:datatype");
			String description = rr.getValue("info:description");
			String array = "false";
			boolean isNullable = StringUtil.parseBooleanStrict(rr.getValue("info:isnullable"), true);
			boolean isRequired = StringUtil.parseBooleanStrict(rr.getValue("info:required"), false);
			boolean isSensitive = StringUtil.parseBooleanStrict(rr.getValue("info:issensitive"), false);
			// A trailing # marks an array parameter, as it does for columns.
			if (name.endsWith("#")) {
				name = name.substring(0, name.length() - 1);
				array = "true";
			}
			String size = rr.getValue("info:columnsize");
			// A missing or empty size is passed on as the text "2000".
			if (size == null || size.length() <= 0)
				size = "2000";
			String paramType;
			// Input rows become IN. Every other row takes other:paramType and falls back to
			// RESULT_COLUMN when that is empty.
			if (StringUtil.equalsIgnoreCaseDefault(type, "input")) {
				paramType = "IN";
			} else {
				String declaredType = rr.getValue("other:paramType");
				paramType = StringUtil.isEmpty(declaredType) ? "RESULT_COLUMN" : declaredType;
			}
			List<String> attrs = new ArrayList<String>();
			putKeyValue(attrs, "IsArray", array);
			putKeyValue(attrs, "IsCDataProvided", "true");
			String streamInput = rr.getValue("info:streaminput");
			if (!StringUtil.isEmpty(streamInput))
				putKeyValue(attrs, "StreamInput", streamInput);
			String streamOutput = rr.getValue("info:streamoutput");
			if (!StringUtil.isEmpty(streamOutput))
				putKeyValue(attrs, "StreamOutput", streamOutput);
			if (StringUtil.equalsIgnoreCase("output", type))
				putKeyValue(attrs, "IsResultOutput", "true");
			// A parameter named "*" is marked hidden.
			if (name.equals("*"))
				putKeyValue(attrs, "IsHidden", "true");
			// The values are read from info:value#1 up to info:value#n and joined by commas; a
			// count of 3 gives "v1,v2,v3".
			int valueCount = rr.countValues("info:value");
			if (valueCount > 0) {
				StringBuilder vsb = new StringBuilder();
				vsb.setLength(0);
				for (int j = 1; j <= valueCount; j++) {
					if (j > 1)
						vsb.append(",");
					vsb.append(rr.getValue("info:value#" + j));
				}
				putKeyValue(attrs, "values", vsb.toString());
			}
			String defaultValue = rr.getValue("info:default");
			if (defaultValue != null)
				putKeyValue(attrs, "default", defaultValue);
			String[] others = rr.getKeys("other:*");
			for (int j = 0; j < others.length; j++) {
				putKeyValue(attrs, others[j], rr.getValue(others[j]));
			}
			// The context catalog replaces an empty catalog, or any catalog when multiple catalogs
			// are not supported. Because the parameter is reassigned, the replacement carries over
			// to later rows; the schema follows the same rule.
			if (StringUtil.isEmpty(catalogName) || !context.getBoolean(DriverProperty.SupportsMultipleCatalogs, false))
				catalogName = context.getCatalog();
			if (StringUtil.isEmpty(schemaName) || !context.getBoolean(DriverProperty.SupportsMultipleSchemas, false))
				schemaName = context.getSchema();
			params.add(SchemaTypeUtils.newParameter(catalogName, schemaName, procName, name, paramType, isNullable, isRequired, isSensitive,
					dataType, size, null, description, index++, attrs));
		}
	  }
	  
	  // List the user defined tables in the data source
	  private Table[] listTables(String catalogName, String schemaName, String name, String[] tableTypeFilters) throws Exception {	
	    // Builds the table list in three layers. Script tables come first, then built-in standard
	    // tables not already present, and these are sorted together. Delegate tables not already
	    // present are appended after the sort. tablesByKey carries the lower-cased keys across all
	    // three layers.
	    ScriptLoader scriptLoader = getConnectionHelper();
	    int flags = enabledScriptTypes();
	    // built-in scripts are left out here; the standard tables list adds them back below
	    int scriptFlags = flags & ~2;	    
	    // With flags 7, the mask above is 5, so only file and customized scripts are listed here.
	    List<ResultRow> result = scriptLoader.listObjectsOfType(scriptFlags);
	    Hashtable<String, Table> tablesByKey = new Hashtable<String, Table>();
	    TableMetaDataList list = new TableMetaDataList();
	    for (ResultRow res:result) {
	      String scriptFile = res.getValue("rsb:filename");
	      if (!StringUtil.endsWith(scriptFile, ".rsd", true))
	        continue;
	      PropertyEntry pe = scriptLoader.resolveFile(scriptFile, scriptFlags);
	      if (pe != null) {
	    	  if (isInternalScript(pe))
	    		  continue;	
		      OperationRef sb = scriptLoader.buildScriptObject(pe).scriptBlock;
		      Operation oi = sb.getResult();
		      if (oi != null) {
			    String tableName;
		    	if (2 == pe.flags)
			      tableName = oi.title.replace(" ", "");
		    	else
			      tableName = stripExtension(scriptFile);
		        boolean isPseudoTable = false;
		        List<String> cols = new ArrayList<String>();  
	            String catName = null;
	            String schName = null;	
	      		String desc = null;
	      		if (oi.otherValues != null && oi.otherValues.size() > 0) {
	      			// The mere presence of an "isinternal" key, compared exactly, drops the script
	      			// whatever its value.
	      			if (oi.otherValues.containsKey("isinternal"))
	      				continue;
	      	        Enumeration en = oi.otherValues.keys();      	      		
	      	        // IsHidden, catalog, schema and tabletype are taken out as table fields; every
	      	        // other key is kept as an attribute named "other:" plus the key.
	      	        for (; en.hasMoreElements(); ) {
	      	       	    String key = (String)en.nextElement();
	      	       	    String value = (String)oi.otherValues.get(key);
	      	       	    if (StringUtil.equalsIgnoreCase("IsHidden", key)) {
	      	       	    	isPseudoTable = StringUtil.parseBooleanStrict(value, false);
	      	       	    } else if (StringUtil.equalsIgnoreCase("catalog", key)) {
	      	       	    	catName = value;
	      	       	    } else if (StringUtil.equalsIgnoreCase("schema", key)) {
	      	       	    	schName = value;
	      	       	    } else if (StringUtil.equalsIgnoreCase("tabletype", key)) {
	      	       	    	desc = value;
	      	       	    } else {
	      	       	    	putKeyValue(cols, "other:" + key, value);
	      	       	    }
	      	       	}							
	      		}
	    	    // Scripts resolved with flag 1 record their label as the Location attribute.
	    	    if (pe.flags == 1)
	    	      putKeyValue(cols, "Location", pe.label);   
	    	    // Without a tabletype, the type comes from the methods list: "GET" gives VIEW, and
	    	    // "GET,POST" gives TABLE.
	    	    if (StringUtil.isEmpty(desc))
	    	    	desc = tableTypeFor(oi.methods);
	    	    // Type filters are matched with containsLike, while the name must match exactly,
	    	    // ignoring case.
	    	    if ((tableTypeFilters != null &&  !StringUtil.containsLike(tableTypeFilters, desc)) ||
	    	       (name != null && !StringUtil.equalsIgnoreCase(name, tableName)))
	    	      continue;   
	    	    // Method bits 2, 4 and 8 add IsInsertable, IsUpdateable and IsDeletable pairs to
	    	    // the attribute list.
	    	    int httpMethod = parseHttpMethods(oi.methods);
	    	    if ((httpMethod & 2) != 0) {
	    	        cols.add("IsInsertable");
	    	        cols.add("true");
	    	    }
	    	    if ((httpMethod & 4) != 0) {
	    	        cols.add("IsUpdateable");            
	    	        cols.add("true");
	    	    }
	    	    if ((httpMethod & 8) != 0) {
	    	        cols.add("IsDeletable");
	    	        cols.add("true");
	    	    }
	    	    String properties = (StringUtil.isEmpty(oi.properties)) ? null : oi.properties;
	    	    String description = (StringUtil.isEmpty(oi.description)) ? "" : oi.description;
	    	    String typeName = desc;
                String ctlg = context.getCatalog();
			    String sch = context.getSchema();
			    String tableCatalog = null;
			    // Catalog precedence: the script's own catalog, then the requested catalog when
			    // multiple catalogs are supported, then the context catalog. The schema follows
			    // the same order below.
			    if (!StringUtil.isEmpty(catName)) 
			    		tableCatalog = catName;
			    else {
			    	if (this.supportsMultipleCatalogs && !StringUtil.isEmpty(catalogName))
			    		tableCatalog = catalogName;
			    	else
			    		tableCatalog = ctlg;
			    }
			    String tableSchema = null;
			    if (!StringUtil.isEmpty(schName)) 
			    	tableSchema = schName;		    
			    else {
			    	if (this.supportsMultipleSchemas && !StringUtil.isEmpty(schemaName))
			    		tableSchema = schemaName;
			    	else
			    		tableSchema = sch;
			    }	
				// A table whose resolved catalog or schema differs from a non-empty request is
				// dropped; a script declaring catalog "A" is dropped for a request of "B".
				if (!StringUtil.isEmpty(catalogName) && !StringUtil.equalsIgnoreCase(
						tableCatalog, catalogName))
					continue;
				if (!StringUtil.isEmpty(schemaName) && !StringUtil.equalsIgnoreCase(
						tableSchema, schemaName))
					continue;
				Table tb = new Table(tableCatalog, tableSchema, tableName, typeName, properties, description,
				  							  isPseudoTable, cols);
				tablesByKey.put(tableKey(tb), tb);
				list.add(tb);
	      }
	    }
	  }
	  //BEGIN ADD BUILTIN TABLES FILE TABLES
	  if ((flags & 2) != 0) {
		  Table[] builtinTables = getStandardTables(catalogName, schemaName, name, tableTypeFilters);	
		  if (builtinTables != null) {
			  for (Table t:builtinTables) {
				 if (!tablesByKey.containsKey(tableKey(t))) {
					list.add(t);	
				    tablesByKey.put(tableKey(t), t);
				 }
			  }
		  }
	  }
	  //END ADD BUILTIN TABLES FILE TABLES
      list.sort();
	  // Delegate tables are added after sorting, so they stay at the end in the delegate's own
	  // order.
	  List<Table> mergedList = list.getRows();
	  if (delegate != null) {
		  Table[] tables = delegate.getTables(catalogName, schemaName, name, tableTypeFilters);
		  if (tables != null)  {
		    for (Table mt:tables) {
		      if (!tablesByKey.containsKey(tableKey(mt))) {
		    	 mergedList.add(mt);
		    	 tablesByKey.put(tableKey(mt), mt);
		      }
		    }
		  }
	  }
	  Table[] mergedTables = new Table[mergedList.size()];
	  return mergedList.toArray(mergedTables);	    
	}

	/**
	 * Builds Table entries from the dialect rows. Element 0 of a row is the table type and the
	 * rest are key, value pairs, so {"VIEW","title","Accounts","other:ishidden","true"} gives a
	 * hidden VIEW named Accounts. Every entry carries IsStandardTable true.
	 */
	private Table[] getStandardTables(String catalogName, String schemaName, String name, String[] tableTypeFilters) throws Exception {
	    TableMetaDataList list = new TableMetaDataList();
	    String catName = context.getCatalog();
	    String schName = context.getSchema();	   
	    List<String[]> standRows = getDialect().getColumns();
	    for (String[] srow:standRows) {
	    	String tableName = srow[0];
	    	String tblName = null;
	    	String tblCat = null;
	    	String tblSch = null;
	    	String remarks = "";
	    	String properties = "";
	    	boolean isPseudoTable = false;
		    boolean isInternal = false;	    	
	    	List<String> cols = new ArrayList<String>();
	    	cols.add("IsStandardTable");
	    	cols.add("true");
	    	// Each row must have an odd length, since each key at an odd index reads its value
	    	// from the next index.
	    	for (int i = 1; i < srow.length; i += 2) {
	    		String k = srow[i];
	    		String v = srow[i + 1];
		        if (StringUtil.equalsIgnoreCase(k, "title"))
		           tblName = v;
		        else if (StringUtil.equalsIgnoreCase(k, "prop"))
		           properties = v;
		        else if (StringUtil.equalsIgnoreCase(k, "desc"))
		           remarks = v;
		        else if (StringUtil.equalsIgnoreCase(k, "description"))
			           remarks = v;
		        else if (StringUtil.equalsIgnoreCase(k, "other:catalog"))
			           tblCat = v;
		        else if (StringUtil.equalsIgnoreCase(k, "other:schema"))
			           tblSch = v;			    
		        else if (StringUtil.equalsIgnoreCase(k, "other:ishidden"))
		      	       isPseudoTable = StringUtil.parseBoolean(v, false);	
		        else if (StringUtil.equalsIgnoreCase(k, "other:isinternal")) {
		      	       // The break stops reading any further pairs; the row is dropped below in
		      	       // any case.
		      	       isInternal = StringUtil.parseBoolean(v, false);
		      	       break;	      		  
		        }
		        // The chain above does not skip this check, so other:catalog, other:schema and
		        // other:ishidden are also kept as attributes.
		        if (StringUtil.startsWith(k, "other:", true)) {
		            cols.add(k);
		        	cols.add(v);
		        }		        
	    	}
	    	if (isInternal)
	    		continue;
	    	// Uses the same catalog and schema precedence as listTables.
	    	if (StringUtil.isEmpty(tblCat)) {
	    		if (this.supportsMultipleCatalogs && !StringUtil.isEmpty(catalogName))
	    			tblCat = catalogName;
	    		else
	    			tblCat = catName;
	    	}	
	    	if (StringUtil.isEmpty(tblSch)) {
	    		if (this.supportsMultipleSchemas && !StringUtil.isEmpty(schemaName))
	    			tblSch = schemaName;
	    		else
	    			tblSch = schName;
	    	}		    	
		    if (!StringUtil.isEmpty(catalogName) && !StringUtil.equalsIgnoreCase(tblCat, catalogName))
		        continue;
			if (!StringUtil.isEmpty(schemaName) && !StringUtil.equalsIgnoreCase(tblSch, schemaName))
			  continue;	
			if (name != null && !StringUtil.equalsIgnoreCase(tblName, name))
			  continue;	
		    // Type filters are matched against element 0, the table type.
		    if (tableTypeFilters != null && !StringUtil.containsLike(tableTypeFilters, tableName))
		      continue;	    	
	    	list.add(new Table(tblCat, tblSch, tblName, tableName, properties, remarks, isPseudoTable, cols));
	    }
	    return list.toArray();	    
	  }	  
      
	  /**
	   * Joins the non-empty parts with dots and lower-cases the result, so catalog "Sales", an
	   * empty schema, table "Orders" and column "Id" give "sales.orders.id".
	   */
	  private static String columnKey(ColumnDescriptor ci) {
	    StringBuilder buff = new StringBuilder();
	    if (!StringUtil.isEmpty(ci.getCatalog())) 
	      buff.append(ci.getCatalog() + ".");
	    if (!StringUtil.isEmpty(ci.getSchema())) 
	      buff.append(ci.getSchema() + ".");
	    if (!StringUtil.isEmpty(ci.getTable())) 
	      buff.append(ci.getTable() + ".");
	    if (!StringUtil.isEmpty(ci.getColumnName())) 
	      buff.append(ci.getColumnName());
	    return buff.toString().toLowerCase();
	  }

	  /**
	   * Prefers the InternalTableName property over the display name. For example, catalog "C", no
	   * schema and name "Orders" give "c.orders".
	   */
	  private static String tableKey(Table tb) {
	    StringBuilder buff = new StringBuilder();
	    if (!StringUtil.isEmpty(tb.getCatalog())) 
	      buff.append(tb.getCatalog() + ".");
	    if (!StringUtil.isEmpty(tb.getSchema())) 
	      buff.append(tb.getSchema() + ".");
	    String physicalName;
	    if ((physicalName = tb.getProperty("InternalTableName")) == null)
	    	physicalName = tb.getName();
	    buff.append(physicalName);
	    return buff.toString().toLowerCase();
	  }	  
	  
	  /**
	   * An empty list gives TABLE, a single "GET" gives VIEW, and any other single method throws.
	   * A comma list must contain GET, otherwise it throws. It then gives VIEW unless POST, MERGE
	   * or DELETE appear: "GET,POST" gives TABLE, while "GET,PUT" and "GET,GETDELETED" give VIEW.
	   */
	  private static String tableTypeFor(String methods) throws CodedException2 { 
		String method = methods;
		if (StringUtil.isEmpty(method))
			return "TABLE";
		boolean isQueryTable = false;
		if (!method.contains(",")) {
			if (method.equalsIgnoreCase("GET"))
			   isQueryTable = true;
			else
			   throw ErrorBuilder.create(ErrorCategory.RSB, 
					   "Invalid method {0} found in the script.", new Object[] {method});
		} else {
			// Tokens are split on commas and spaces, so "GET, POST" yields two tokens.
			String[] httpMethods = StringUtil.tokenize(methods, true, ", ");
			boolean isHasGET = false;
	        boolean isHasGETDELETED = false; 
	        boolean isHasPOST = false;
	        boolean isHasMERGE = false;
			boolean isHasDELETE = false;
	        for (String hm: httpMethods) {
		        if (hm.equalsIgnoreCase("GET"))
		    		isHasGET = true;
		    	else if (hm.equalsIgnoreCase("GETDELETED"))
		    		isHasGETDELETED = true;
		    	else if (hm.equalsIgnoreCase("POST"))
		    		isHasPOST = true;
		    	else if (hm.equalsIgnoreCase("MERGE"))
		    		isHasMERGE = true;
		    	else if (hm.equalsIgnoreCase("DELETE"))
		    		isHasDELETE = true;
		    }
	        if (!isHasGET)
	        	throw ErrorBuilder.create(ErrorCategory.RSB, 
			  		   "Invalid method {0} found in the script.", new Object[] {method});  
	        if (!(isHasPOST || isHasMERGE || isHasDELETE))
	        	isQueryTable = true;
		}		
		if (isQueryTable)
			return "VIEW";
		return "TABLE";
	  }
	  
	  // 1 = file scripts, 2 = built-in scripts, 4 = customized scripts
	  private int enabledScriptTypes() {
		// An empty setting enables all three types (7). Otherwise each listed name sets its bit,
		// so "FILE,CUSTOMIZED" gives 1 | 4 = 5, and names that are not recognised give 0.
		String scriptTypes = context.getSetting("EnabledScriptTypes");
		int flags = 0;
		if (StringUtil.isEmpty(scriptTypes))
			flags = 7;
		else {
			String[] result = StringUtil.split(scriptTypes, ",");
			if (StringUtil.indexOfIgnoreCase(result, "FILE") > -1)
				flags |= 1;
			if (StringUtil.indexOfIgnoreCase(result, "BUILDIN") > -1)
				flags |= 2;
			if (StringUtil.indexOfIgnoreCase(result, "CUSTOMIZED") > -1)
				flags |= 4;
		}
		// MetadataSources "User" overrides the result with 5, which enables file and customized
		// scripts and leaves out built-in ones.
		String file = context.getSetting("MetadataSources");
		if (StringUtil.equalsIgnoreCase(file, "User"))
			flags = 5;
		return flags;
	  }

	  private static boolean isInfoKey(String key) {
		  // Compares ignoring case against the list built by initInfoKeys.
		  for (int i = 0; i < infoKeys.length; i++) {
			  if (StringUtil.equalsIgnoreCase(infoKeys[i], key))
				  return true;
		  }
		  return false;
	  }
	  
	  /**
	   * Lazily fills the shared list of "info:" keys that addColumns maps to ColumnDescriptor fields
	   * itself and so does not repeat as extra properties.
	   */
	  private static void initInfoKeys() {
			if (infoKeys == null) 
				infoKeys = new String[]{"info:type","info:name","info:datatype","info:iskey","info:isreadonly","info:isnullable", "info:description", "info:columnsize","info:scale","info:references"};		
	  }	  
	  
	  private static ResultRow toScriptInfo(RsbScriptHandler rsb) throws CodedException2 {
	    // Copies the operation's name, methods, properties and description into rsb: keys, and its
	    // other values into other: keys. It then adds a set:name entry for each set element found
	    // directly under an OperationRef child of the root; fetchRows reads these entries back.
	    ResultRow info = RowFactory.createWriter();
	    Operation oi = rsb.scriptBlock.getResult();
	    if (oi != null) {
	      info.setValue("rsb:opname", oi.operationName);
	      info.setValue("rsb:methods", oi.methods);
	      info.setValue("rsb:properties", oi.properties);
	      info.setValue("rsb:description", oi.description);
	      if (oi.otherValues != null && oi.otherValues.size() > 0) {
	        Enumeration e = oi.otherValues.keys();
	        for (; e.hasMoreElements(); ) {
	          String key = (String)e.nextElement();
	          info.setValue("other:" + key, (String)oi.otherValues.get(key));
	        }
	      } 
	    }
	    if (rsb.root != null) {
	      for (int i = 0; i < rsb.root.getChildCount(); i++) {
	        XmlElement child = rsb.root.getChild(i);
	        if (child != null && child.handler instanceof OperationRef) {
	          for (int j = 0; j < child.getChildCount(); j++) {
	            XmlElement node = child.getChild(j);
	            if (node != null && node.handler instanceof XmlSetElement) {
	              String name = null;
	              String value = null;
	              for (Object na : node.attributes) {
	                if (na instanceof XmlAttribute2) {
	                  XmlAttribute2 attr = (XmlAttribute2)na;
	                  if (StringUtil.equalsIgnoreCase("attr", attr.getName())) {
	                    name = attr.getValue();
	                    continue;
	                  } 
	                  if (StringUtil.equalsIgnoreCase("value", attr.getName()))
	                    value = attr.getValue(); 
	                } 
	              } 
	              // A set element needs a non-empty attr and a non-null value; an empty value text
	              // is still recorded.
	              if (!StringUtil.isEmpty(name) && value != null) 
	                info.setValue("set:" + name, value); 
	            } 
	          } 
	        } 
	      } 
	    }
	    return info;
	  }
	  
	  /**
	   * Returns the catalog/schema pairs that match the given names exactly, ignoring case; a null
	   * name matches anything. Which branch runs depends on whether multiple catalogs, multiple
	   * schemas, both or neither are supported.
	   */
	  private NameList[] getSchemasFor(String catalogNamePattern, String schemaNamePattern) throws Exception {
	    List<NameList> schemaList = new ArrayList<NameList>();
	    String catName = context.getCatalog();
	    String schName = context.getSchema();
	    if (context.supports(DriverProperty.SupportsMultipleCatalogs) && 
	        context.supports(DriverProperty.SupportsMultipleSchemas)) {
	      CatalogEntry[] catList = context.getCatalogs();
	      // A null catalog list gives a single pass with a null catalog name, so schemas are
	      // fetched for a null catalog and the catalog name is not checked.
	      int catSize = ((catList == null) ? 1 : catList.length);
	      for (int i = 0; i < catSize; i++) {
	        String catalogName = null;
	        if (catList != null) {
	          catalogName = catList[i].getName();
	          if (catalogNamePattern != null && !StringUtil.equalsIgnoreCase(catalogNamePattern, catalogName))
	            continue;
	        } 
	        NameList[] schList = context.getSchemas(catalogName);
	        for (int j = 0; schList != null && j < schList.length; j++) {
	          NameList name = schList[j];
	          String schemaName = name.getLabel();
	          if (schemaNamePattern != null && !StringUtil.equalsIgnoreCase(schemaNamePattern, schemaName))
	            continue;
	          // Schema entries that lack a catalog name get the catalog they were listed under.
	          if (name.getName() == null)
	            name = NameList.withNames(name, catalogName, name.getLabel()); 
	          schemaList.add(name);
	        } 
	      } 
	    } else if (context.supports(DriverProperty.SupportsMultipleCatalogs)) {
	      // With multiple catalogs alone, each matching catalog is paired with the context schema.
	      CatalogEntry[] catList = context.getCatalogs();
	      if (catList != null && catList.length > 0) {
	        for (CatalogEntry cat:catList) {
	          if ((catalogNamePattern == null || StringUtil.equalsIgnoreCase(catalogNamePattern, cat.getName())) && 
	              (schemaNamePattern == null || StringUtil.equalsIgnoreCase(schemaNamePattern, schName)))
	            schemaList.add(new NameList(cat.getName(), schName, null)); 
	        } 
	      }
	    } else if (context.supports(DriverProperty.SupportsMultipleSchemas)) {
	      // With multiple schemas alone, the schemas of the context catalog are listed, provided
	      // the catalog name matches.
	      NameList[] schList = context.getSchemas(catName);
	      for (int j = 0; schList != null && j < schList.length; j++) {
	    	  if (catalogNamePattern == null || StringUtil.equalsIgnoreCase(catalogNamePattern, catName)) {
	    		  NameList name = schList[j];
	    		  if (name.getName() == null)
	    			  name = NameList.withNames(name, catName, name.getLabel());  
	    		  String schemaName = name.getLabel();
		          if (schemaNamePattern == null || StringUtil.equalsIgnoreCase(schemaNamePattern, schemaName))
			            schemaList.add(name);
	    	  }
	      } 
	    } else {
	        // With neither supported, at most one pair is returned: the context catalog with the
	        // context schema.
	        if ((catalogNamePattern == null || StringUtil.equalsIgnoreCase(catalogNamePattern, catName)) && 
		          (schemaNamePattern == null || StringUtil.equalsIgnoreCase(schemaNamePattern, schName)))
		            schemaList.add(new NameList(catName, schName, null)); 
	    }
	    NameList[] schemas = new NameList[schemaList.size()];
		return schemaList.toArray(schemas);
	  }	  
	  
	  private static int indexOfParam(List<ProcedureColumn> list, String name) {
	    // Finds the first entry whose getTimeout equals procedureColumnIn or procedureColumnInOut
	    // and whose getNonce matches the name after StringUtil.stripRsbSuffix, ignoring case;
	    // returns -1 when there is none.
	    String pname = StringUtil.stripRsbSuffix(name);
	    for (int i = 0; i < list.size(); i++) {
	      ProcedureColumn cip = list.get(i);
	      if ((cip.getTimeout() == DatabaseMetaData.procedureColumnIn || cip.getTimeout() == DatabaseMetaData.procedureColumnInOut) && StringUtil.equalsIgnoreCase(cip.getNonce(), pname)) 
	    	  return i;
	    } 
	    return -1;
	  }
	  
	  private static int nextParamIndex(List<ProcedureColumn> list, int previous) {
	    // Returns the first IN or IN/OUT entry at or after previous, skipping result columns, or
	    // -1 when there is none.
	    for (int i = previous; i < list.size(); i++) {
	      ProcedureColumn cip = list.get(i);
	      if (cip.getTimeout() == DatabaseMetaData.procedureColumnIn || cip.getTimeout() == DatabaseMetaData.procedureColumnInOut) 
	    	  return i;
	    } 
	    return -1;
	  }	  
	  
	  private static void checkRequiredParams(String name, List<ProcedureColumn> list) throws Exception {
	    // Of the IN and IN/OUT entries still unmatched, array parameters are exempt; any other
	    // entry with isCompressed true and no default value raises an error naming the parameter
	    // and the procedure.
	    for (int i = 0; i < list.size(); i++) {
	      ProcedureColumn cip = list.get(i);
	      if ((cip.getTimeout() == DatabaseMetaData.procedureColumnIn || cip.getTimeout() == DatabaseMetaData.procedureColumnInOut) && !StringUtil.parseBooleanStrict(cip.getValue("IsArray"), false)) {
	        boolean required = cip.isCompressed();
	        if (required && cip.getValue("default") == null)
	          throw ErrorBuilder.create(ErrorCategory.RSB, 
	        		  "The parameter [{0}] is required to have a value in order to execute [{1}].", 
	        		  new Object[] {cip.getNonce(), name});
	      } 
	    } 
	  }
	  
	  private static <T> void applyNamedParams(String name, ColumnIndexResolver cir, List<T> args, boolean checkExists) throws Exception {
	    // Every argument must carry a name. A matched non-array parameter moves from sqlParams to
	    // tempParams, so a second argument with the same name finds it there and passes. An array
	    // parameter stays and can match again. An unknown name fails only when checkExists is
	    // true, and whatever remains is then checked for required values.
	    List<ProcedureColumn> sqlParams = new ArrayList<ProcedureColumn>(cir.getParams());
	    List<ProcedureColumn> tempParams = new ArrayList<ProcedureColumn>();
	    if (args == null)
	      args = new ArrayList<T>();
	    for (int j = 0; j < args.size(); j++) {
	      T arg = args.get(j);
	      String cname = null;
	      if (arg instanceof NamedTypeBase) {
	        NamedTypeBase call = (NamedTypeBase)arg;
	        cname = call.getName();
	      } else if (arg instanceof SqlParameter) {
	        SqlParameter pair = (SqlParameter)arg;
	        cname = pair.getName();
	      } 
	      if (StringUtil.isEmpty(cname))
	        throw ErrorBuilder.create(ErrorCategory.RSB, 
		        		  "Cannot mix named and positional EXEC parameters"); 
	      int paramIndex = indexOfParam(sqlParams, cname);
	      if (paramIndex < 0) {
	        if (checkExists)
	          if (indexOfParam(tempParams, cname) < 0)
	            throw ErrorBuilder.create(ErrorCategory.RSB, 
	              "The parameter '{0}' does not exist.", new Object[] { cname });  
	      } else if (!StringUtil.parseBooleanStrict(sqlParams.get(paramIndex).getValue("IsArray"), false)) {
	        tempParams.add(sqlParams.get(paramIndex));
	        sqlParams.remove(paramIndex);
	      } 
	    } 
	    checkRequiredParams(name, sqlParams);	    
	  }	  
	  
	  private static <T> void applyPositionalParams(String name, ColumnIndexResolver cir, List<T> args, boolean checkExists, boolean rejectNamedParams) throws Exception {
	    // Arguments take the IN and IN/OUT parameters in order. For example, with parameters a, b
	    // (array) and c and three arguments: a is removed, b is used but kept, and c is removed,
	    // leaving only b, which the required check exempts. A surplus argument fails when
	    // checkExists is true, named by its zero-based position if it has no name.
	    List<ProcedureColumn> sqlParams = new ArrayList<ProcedureColumn>(cir.getParams());
	    if (args == null)
	      args = new ArrayList<T>();
		int paramIndex = 0;
		for (int j = 0; j < args.size(); j++) {
			T arg = args.get(j);
			String cname = null;
			if (arg instanceof NamedTypeBase) {
				NamedTypeBase call = (NamedTypeBase)arg;
				cname = call.getName();
			} else if (arg instanceof NamedValueRef) {
				NamedValueRef cr = (NamedValueRef)arg;
				cname = cr.getLabel();
			} else if (arg instanceof SqlParameter) {
				SqlParameter pair = (SqlParameter)arg;
				cname = pair.getName();
			} 
			// Named arguments are rejected here for EXEC-style calls and parameter lists;
			// CallStatement filters pass false and may carry names.
			if (rejectNamedParams && !StringUtil.isEmpty(cname))
		        throw ErrorBuilder.create(ErrorCategory.RSB, 
			        		  "Cannot mix named and positional EXEC parameters"); 
			int nextIndex = nextParamIndex(sqlParams, paramIndex);
			if (nextIndex < 0) {
				if (checkExists) {
			        throw ErrorBuilder.create(ErrorCategory.RSB, 
		              "The parameter '{0}' does not exist.", new Object[] { (cname == null) ? j + "" : cname });
				}  
			} else if (!StringUtil.parseBooleanStrict(sqlParams.get(nextIndex).getValue("IsArray"), false)) {
				// Removing the entry shifts the list left, so paramIndex stays on the same slot
				// for the next argument.
				sqlParams.remove(nextIndex);
				paramIndex = nextIndex;
			} else {
				// An array parameter is kept in the list and the search moves past it, so it takes
				// exactly one argument in this order.
				paramIndex = nextIndex + 1;
			}
		}
		checkRequiredParams(name, sqlParams);		
	  }
	  
	  private static void validateProcedureParams(ColumnIndexResolver cir, StoredProcedureCommand spc, SqlParameterList params)  throws Exception {
		ResultNode stmt = spc.getQuery().getTree();
	    // All parameters must report the same schema, through getUser, as the first one; a
	    // procedure found in several schemas fails here. When the resolver is empty, the loop does
	    // not run.
	    String schemaName = (cir.size() > 0) ? ((ProcedureColumn)cir.get(0)).getUser() : null;
	    for (ProcedureColumn cip:cir.getParams()) {
	      String user = cip.getUser();
	      if (!StringUtil.equalsIgnoreCase(schemaName, user))
	        throw ErrorBuilder.create(ErrorCategory.RSB, 
	        		  "Ambiguous stored procedure reference found in multiple schemas, please specify schema name for procedure [{0}].", 
	        		  new Object[] { (stmt == null) ? spc.getProcName().getName() : stmt.getLabel() }); 
	    } 
	    // A ProcedureCall is treated as named or positional according to its first argument, with
	    // mixing caught inside the apply methods. A CallStatement is always positional, and any
	    // other statement uses the bound SqlParameterList. A star parameter on the command turns
	    // off the unknown-parameter checks.
	    if (stmt instanceof ProcedureCall) {
	      CloneableList<NamedTypeBase> arr = ((ProcedureCall) stmt).getArguments();
	      boolean paramsAreNamed = true;
	      if (arr.size() > 0)
	        paramsAreNamed = !StringUtil.isEmpty(arr.get(0).getName()); 
	      if (paramsAreNamed) {
	        applyNamedParams(stmt.getLabel(), cir, arr, !spc.isStarParam());
	      } else {
	        applyPositionalParams(stmt.getLabel(), cir, arr, !spc.isStarParam(), true);
	      } 
	    } else if (stmt instanceof CallStatement) {
	      CloneableList<NamedValueRef> arr = stmt.getFilters();
	      applyPositionalParams(stmt.getLabel(), cir, arr, !spc.isStarParam(), false);
	    } else {
	      boolean paramsAreNamed = true;
	      if (params != null && params.size() > 0)
	        paramsAreNamed = !StringUtil.isEmpty(params.get(0).getName()); 
	      if (paramsAreNamed) {
	        applyNamedParams(spc.getProcName().getName(), cir, params, !spc.isStarParam());
	      } else {
	        applyPositionalParams(spc.getProcName().getName(), cir, params, !spc.isStarParam(), true);
	      } 
	    } 
	    
	  }	  
}
