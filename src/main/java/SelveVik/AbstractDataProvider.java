/*
 * Serves as the common base for data providers, passing statement preparation, parameter lookup
 * and release to an optional delegate provider and running everything else through a ScriptLoader
 * created on first use. executeQueryPage sets an operation code, may split the query with a
 * configured QuerySlicer, gets a page cursor from createCursor according to the paging mode, and
 * hands it to buildResultPage, which derives the schema and wraps the rows in a row set and result
 * cursor. getParameterValues turns procedure arguments into a Hashtable keyed by name. The
 * ignore-type list, dialect and script loader are per-instance state built lazily; the schema-file
 * lock starts from a static instance shared by every provider.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base class for data providers.
 */
public abstract class AbstractDataProvider implements RowCursorListener, ProviderConnection
{
	/**
	 * Lowercased type names read from the "ignoretypes" property; stays null until the first
	 * filterIgnoredType call fills it, and is never reloaded afterwards.
	 */
	private ArrayList<String> ignoreTypes = null;
	
	/**
	 * Cached by getDialect on first use.
	 */
	private ScriptRegistry dialect;
	
	/**
	 * Cached by getConnectionHelper; every script execution in this class goes through this one
	 * instance.
	 */
	private ScriptLoader requestHelper = null;
	
	/**
	 * Optional provider that is asked first for prepared statements and parameter sets; a null
	 * value makes those calls fall back to local behaviour.
	 */
	protected ProviderConnection delegate;
	
	protected ProviderContext properties;
	
	/**
	 * Connection context that most methods read properties, converters and caches from; visitNode
	 * can replace it after construction.
	 */
	protected DatabaseMetaDataImpl context;
	
	/**
	 * Falls back to Integer.MAX_VALUE when the "defaultlongvarcharcolumnsize" property is not set.
	 */
	protected int defaultLongVarCharSize;
	
	/**
	 * Static, so every provider instance starts from the same lock object unless
	 * getSchemaFilesLock switches to a per-instance one.
	 */
	public static LockWrapper generateSchemaFiles = new LockWrapper(1,"GenerateSchemaFiles");
	/**
	 * Lock chosen by getSchemaFilesLock on its first call and reused afterwards; null until then.
	 */
	LockWrapper schemaFilesLock;
	
  /**
	 * Initialize
	 * @param props Connection props
	 * @param aDelegate provider delegate
	 */
  protected AbstractDataProvider(ProviderContext props, ProviderConnection aDelegate)
	{
		properties = props;
		// The context comes from the properties' proxy, so props must be fully set up before a
		// provider is built.
		context = properties.getProxy();
		defaultLongVarCharSize = props.getIntProperty("defaultlongvarcharcolumnsize", Integer.MAX_VALUE);
		delegate = aDelegate; 
	}
	
  /**
	 * Set context on visiting attached database context
	 * @param src database context
	 */
  public void visitNode(ConnectionView src)
	{
		// src must be a DatabaseMetaDataImpl, otherwise the cast throws ClassCastException; later
		// calls then read properties from the new context.
		this.context = (DatabaseMetaDataImpl) src;
  }
	
  /**
	 * Returns the delegate provider
	 * @return delegate provider, may be null
	 */
  @Override
  public ProviderConnection reconnect()
	{
		// No new connection is made here; the caller gets the delegate as it stands, which may be
		// null.
		return delegate;
	}
	
  /**
	 * Prepare execution handle
	 * @param statement statement to execute
	 * @return execution handle
	 * @throws Exception error while preparing
	 */
  @Override
  public StatementHandle prepareStatement(final NamedHandle statement) throws Exception
	{
		// The delegate gets the first chance; a null delegate or a null handle from it both lead
		// to a local QueryStatement over the current context.
		StatementHandle result = null;
		if (delegate != null)
			result = delegate.prepareStatement(statement);
		
		if (null == result)
			result = new QueryStatement(context, statement);
		
		return result;
	}
	
  /**
	 * Execute prepared statement
	 * @param metadata execution handle
	 * @return execution result
	 * @throws Exception error while execution
	 */
  @Override
  public ColumnAndParameterSet getParameterSet(final StatementHandle metadata) throws Exception
	{
		// Without a delegate no parameter set is available and null is returned.
		if (delegate != null)
		{
			return delegate.getParameterSet(metadata);
		}
		return null;
  }
	
  /**
	 * Pass the next page token of a buffered cursor to its row set
	 * @param o buffered cursor
	 * @throws Exception error while passing the token
	 */
  @Override
  public void accept(final Object o) throws Exception
	{
		// Objects of any other type are ignored.
		if (o instanceof BufferedRowCursor)
		{
			BufferedRowCursor cursor = (BufferedRowCursor)o;
			// A cursor without a source page cursor leaves its row set untouched.
			ResultPageCursor rs = cursor.getSource();
			if (null != rs)
			{
				// The token text read from the page cursor is stored in a fresh row under
				// "NextPageToken" and installed as the context of the cursor's delegate, which
				// must be an AbstractRowSet for the cast to succeed.
				ResultRow columns = RowFactory.createWriter();
				columns.set("NextPageToken", rs.readText());
				
				((AbstractRowSet) cursor.getDelegate()).setContext(columns);
			}
		}
	}
	
  /**
	 * Retrieve schema records
	 * @param fileName name of the file to retrieve schema from
	 * @param isRSD flag is Schema must be in RSD format
	 * @return schema records
	 * @throws Exception error while retrieve records
	 */
	public List<ResultRow> getSchemaRecords(String fileName,boolean isRSD) throws Exception
	{
		// The "@info" option set to "1" goes with the request built from the schema file path.
		Hashtable opts = new Hashtable();
		opts.put("@info","1");
		// For example a name of "orders" with isRSD true resolves to the location joined with
		// "orders.rsd".
		CallContext request = CallContext.ofOperation(getSchemaFilePath(fileName,isRSD),opts);
		ScriptLoader helper  = getConnectionHelper();
		PendingCommandQueue responseTask = new PendingCommandQueue();
		// The payload of the request is the resolved path string, so the cast to String relies on
		// ofOperation storing it there.
		PropertyEntry schemaInfo = helper.resolveFile((String)request.getPayload());
		// When the file cannot be resolved no script is run, and the result is whatever the
		// untouched queue drains.
		if (null != schemaInfo)
		{
			ScriptContext response = helper.execute(request,responseTask);
			helper.runScript(response, schemaInfo);
		}
		// Rows pushed into the queue while the script runs are collected here in one list.
		return responseTask.drain();
	}
	
  /**
	 * Connection DB context
	 * @return database context
	 */
  public ConnectionView getContext()
	{
		return context;
	}
	
  /**
	 * Release statement
	 * @param aStmtParams statement to release
	 * @throws Exception error while release the statement options
     */
    @Override
    public void releaseStatement(StatementHandle aStmtParams) throws Exception {
	// Without a delegate there is nothing to release and the call does nothing.
	if (delegate != null)
	    delegate.releaseStatement(aStmtParams);
    }
	
  /**
	 * Lock used while generating schema files
	 * @return schema files lock
	 */
  protected LockWrapper getSchemaFilesLock()
	{
		// The choice is made once per instance; later changes in the shared lock's error state are
		// not seen.
		if (schemaFilesLock == null)
		{
			// If the shared lock has recorded an error, this instance uses its own lock whose name
			// is prefixed with the "FileLockLocation" property instead.
			if (generateSchemaFiles.getError() != null)
			{
				schemaFilesLock = new LockWrapper(1,context.getProperty("FileLockLocation")+"GenerateSchemaFiles");
			} else
			{
				schemaFilesLock = generateSchemaFiles;
			}
		}
		return schemaFilesLock;
	}
	
  /**
	 * get schema file path
	 * @param name schema file name
	 * @param isRSD true for the .rsd extension, false for .rsb
	 * @return schema file path
	 */
  protected String getSchemaFilePath(String name,boolean isRSD)
	{
		// A name that already has any dot is taken as carrying its own extension; otherwise ".rsd"
		// or ".rsb" is appended depending on isRSD.
		String result = null;
		if (name.indexOf('.')>=0)
		{
			result=joinPath(context.getLocation(),name);
		}else
		{
			// For example "orders" with isRSD false gives the joined path ending in "orders.rsb",
			// while "orders.txt" is joined unchanged.
			result=joinPath(context.getLocation(),name)+(isRSD?".rsd":".rsb");
		}
		return result;
	}
	
  /**
	 * Retrieve file with table schema
	 * @param table table name
	 * @param aScriptKind kind of script
	 * @return file with table schema
	 */
  protected PropertyEntry findTableInfo(String table, int aScriptKind)  throws CodedException2
	{
		// Lookup is done by the script loader using both the table name and the script kind.
		PropertyEntry result = getConnectionHelper().resolveFile(table,aScriptKind);
		return result;
	}
	
	/**
	 * Statement type 4 is treated as a procedure call: the name comes from a CALL node, then an
	 * EXEC label, then an "SpName" property whose table source has at least three columns; any
	 * other type uses the label of the statement tree. Each path ends with an empty string when
	 * nothing matches.
	 */
	protected static String getTableOrProcName(NamedHandle aQuery,int aStatementType) throws Exception
	{
		SqlStatement statement = aQuery.getSource();
		if (aStatementType == 4)
		{
			if(statement.asCall() != null)
				return statement.asCall().getProcedureName();
			else if (statement.asExec() != null)
				return statement.asExec().getLabel();
			else if (aQuery.getProperties() != null && aQuery.getProperties().containsKey("SpName"))
			{
				TableSource nameStruct = (TableSource) aQuery.getProperties().get("SpName");
				// An "SpName" entry with fewer than three columns is skipped and the method
				// returns the empty string.
				if (nameStruct.getColumns().length >= 3)
					return nameStruct.getName();
			}
				
			return "";
				
		}else
		{
			if (statement.getTree() != null)
				return statement.getTree().getLabel();
			else
				return "";
		}
	}
	
  /**
	 * Filter noises types
	 * @param type type name 
	 * @return type name, or null if the type is ignored
	 */
  protected String filterIgnoredType(String type)  throws CodedException2
	{
		// The input type is returned unchanged unless the configured list names it or contains
		// "*".
		String result = type;
		// The list is built only once; a missing or empty property leaves it empty so that every
		// type passes through.
		if (ignoreTypes == null)
		{
			ignoreTypes = new ArrayList<String>();
			String ignoreTypesValue = context.getProperty("ignoretypes");
			if (null != ignoreTypesValue && !ignoreTypesValue.equals(""))
			{
				// Entries are lowercased here and the type is lowercased at lookup, so matching
				// ignores case: with "Date,Time" configured, "DATE" yields null and "int" is
				// returned as is.
				ignoreTypesValue = ignoreTypesValue.toLowerCase();
				try
				{
					// Any failure while splitting is rethrown as a coded error that quotes the
					// lowercased property value.
					String[] tmp = StringUtil.split(ignoreTypesValue,',');
					for (int i=0;i<tmp.length;i++)
						ignoreTypes.add(tmp[i]);
				}catch (Exception e)
				{
					throw ErrorBuilder.createFromException(ErrorCategory.RSB, e, 
															"Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].",ignoreTypesValue);
				}
			}
		}
		// A "*" entry makes every type ignored.
		if (ignoreTypes.size() > 0 && 
				(ignoreTypes.contains("*") || ignoreTypes.contains(type.toLowerCase())))
		{
			result = null;
		}
		if (null == result)
			result = null;
		return result;
	}
	
  /**
	 * Retrieve dialect
	 * @return dialect for provider
	 */
  protected ScriptRegistry getDialect()  throws CodedException2
	{
		// The dialect is resolved once and cached for the instance.
		if (dialect == null)
		{
			String dialectName = null;
			// Connections that support multiple schemas always use "xBase"; others use their
			// schema name, with "xBase" as the fallback when it is empty.
			if (context.hasCapability(DriverProperty.SupportsMultipleSchemas))  
				dialectName = "xBase";
			else
			{
				dialectName = context.getSchema();
				if (StringUtil.isEmpty(dialectName))
					dialectName = "xBase";
			}
			dialect = ScriptRegistry.forName(dialectName);
		}
		return dialect;
	}
	
  /**
   * Retrieve parameter values for a given query
   * @param query query with parameters
   * @param aQueryParams parameters supplied with the query
   * @param aParamsResolver resolver of the procedure parameters, looked up when null
   * @return array with key-value pairs for the parameters
   * @throws CodedException2 exception while parsing parameters 
   */
  protected Hashtable getParameterValues(NamedHandle query,SqlParameterList aQueryParams,ColumnIndexResolver aParamsResolver)  throws CodedException2
	{
		// Only procedure queries (kind 4 or a procedure statement) add entries; any other query
		// returns an empty Hashtable.
		SqlStatement statement = query.getSource();
		Hashtable resources = new Hashtable();
		
		if (query.getKind() == 4 ||
			statement.isProcedure())
		{
			TableSource procDetails = null;
			
			// CALL and EXEC statements take the procedure from the tree root; other procedure
			// statements parse their text as a name.
			if (statement.asCall() != null ||
				statement.asExec() != null)
			{
				procDetails = statement.getTree().getRoot();
			}
			else
			{
				TableSource procBuilder = null;
				String spName = statement.getText();
				try
				{
					// If parsing fails, procBuilder stays null and the whole text becomes a
					// single-name table source, which the null check below keeps from being
					// overwritten.
					procBuilder = RoutineParser.parseName(new SqlTokenReader(spName));
				}catch (Exception e)
				{
					procDetails = TableSource.builder(spName).build();
				}
			  if (procDetails == null)
					procDetails = TableSource.builderOf(procBuilder.getSchema(),procBuilder.getTable(),procBuilder.getName()).build();
			}
			// When no resolver is supplied, the procedure's columns are fetched from the context;
			// failures are logged and rethrown as a coded error carrying the original message.
			if (aParamsResolver == null)
			{
				try
				{
					ProcedureColumn[] params = context.getProcedureColumns(procDetails.getSchema(),procDetails.getTable(),procDetails.getName());
					aParamsResolver = new ColumnIndexResolver(params);
				}catch (Exception e)
				{
					context.getLogger().log(0, Messages.DEFAULT_SOURCE, e);	
					throw ErrorBuilder.createFromException(ErrorCategory.RSB, e,
						"Getting ProcedureParameters failed. Error:{0}", StringUtil.getMessage(e));
				}
			}
			// Positionally the text converter lands in the converter parameter of
			// putNamedParameter and putParameter, and the value converter in their dataConverter
			// parameter.
			DatabaseValueConverter dataConverter    = context.getTextConverter();
			DatabaseValueConverter converter = context.getValueConverter();
			// With a parsed tree, arguments are read from the tree; without one they come from the
			// supplied parameter list.
			if (query.getSource().getTree() != null)	// construct parameter table
			{
				if (query.getSource().getKind() == OpType.EXEC)
				{
					// Each EXEC entry's value comes from its parent reference; a named entry has a
					// leading '@' removed and is matched by name, for example "@id" becomes "id",
					// while an unnamed one is matched by position.
					CloneableList sinkColumns = query.getSource().getTree().createEntries();
					CloneableList columns = sinkColumns;
					for (int i = 0; i < columns.size(); i++)
					{
						NamedTypeBase param = (NamedTypeBase)columns.get(i);
						Object value = ((NamedValueRef)param.getParentType()).getRaw();
						String key = param.getLocalName();
						// This local, like the ones in the loops below, holds a ProcedureColumn
						// and shadows the context field within its block.
						ProcedureColumn context = null;
						if (key != null)
						{
							key = StringUtil.trimLeading(key,'@');
							context = findParameter(aParamsResolver,key);
						}else
							context = aParamsResolver.getItem(i);
						putNamedParameter(resources,key,value,context,dataConverter,converter);
					}
				}else if (query.getSource().getKind() == OpType.CALL)
				{
					// CALL arguments are the tree's filters; a labeled one is matched by name, an
					// unlabeled one by position with its value taken as a string.
					CloneableList parameters = query.getSource().getTree().getFilters();
					for (int i=0;i<parameters.size();i++)
					{
						NamedValueRef param = (NamedValueRef)parameters.get(i);
						Object value = param.getRaw();
						String key = null;
						ProcedureColumn context = null;
						if (param.hasLabel())
						{
							key = param.getLabel();
							if (key != null)
								key = StringUtil.trimLeading(key,'@');
							context = findParameter(aParamsResolver, key);
						}else
						{
							value = param.getValue().asString((String)null);
							context = aParamsResolver.getItem(i);
						}
						// A CALL argument with no matching procedure column stops processing with
						// an error naming the label, or the zero-based position when unlabeled.
						if (context == null)
						{
							if (param.hasLabel())
							{
								throw ErrorBuilder.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.", param.getLabel());
							}
							else
							{
								throw ErrorBuilder.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.",i);
							}
						}
						putParameter(resources,value,context,dataConverter,converter);
						
					}
					
				}else 
				throw ErrorBuilder.create(ErrorCategory.RSB, "Retrieving SP args is failed. Query: " + query.getSource().getText());
			}else
			{
				if (aQueryParams != null)
				{
					for (SqlParameter current : aQueryParams)
					{
						String key = current.getName();
						Object value = current.getValue();
											
						ProcedureColumn context = null;
					
						// Names such as "ids#2" are matched on the part before '#', here "ids",
						// while the full name stays the key; a '#' at position 0 leaves the name
						// unsplit.
						int pos = key.indexOf("#");
						if(pos > 0)
							context = findParameter(aParamsResolver, current.getName().substring(0,pos));
						else
							context = findParameter(aParamsResolver, current.getName());
				
						String paramName = key;
						putNamedParameter(resources, paramName, value, context, dataConverter, converter);
					}
				}
			}
		}
		
		return resources;
	}
	
  /**
	 * Parse HTTP methods for $httpMethods from a string of comma-separated methods 
	 * @param httpMethods a string of comma-separated HTTP methods
	 * @return bit mask of the parsed methods
	 * @throws Exception error while parsing
	 */
	protected int parseHttpMethods(final String httpMethods) throws Exception
	{
		// Each recognised name sets one bit: get 1, post 2, merge 4, delete 8, getdeleted 0x10,
		// compared ignoring case. For example "GET,delete" gives 9; unknown names add nothing.
		int result = 0;
		// A null split result leaves the mask at 0.
		String[] methods = StringUtil.split(httpMethods,true,",",true);
		if (null != methods)
		{
			for (String method :methods)
			{
				if (StringUtil.equalsIgnoreCase(method,"get"))
				{
					result |=1;
				}else
	
				if (StringUtil.equalsIgnoreCase(method,"post"))
				{
					result |=2;
				}else
	
				if (StringUtil.equalsIgnoreCase(method,"merge"))
				{
					result |=4;
				}else
	
				if (StringUtil.equalsIgnoreCase(method,"delete"))
				{
					result |=8;
				}else
				
				if (StringUtil.equalsIgnoreCase(method,"getdeleted"))
				{
					result |=0x10;
				}
				
			}
		}
		return result;
	}
	
  /**
	 * Check that the DML operation of a statement is allowed
	 * @param aStatement statement to check
	 * @param operationCodes bit mask of the allowed operations
	 * @throws Exception error while checking
	 */
	protected void checkOperationAllowed(SqlStatement aStatement,int operationCodes) throws Exception
	{
		// When the context supplies a TableCapabilityErrorCustomizer, its text for this statement
		// is appended to every error message below.
		TextFormatter formatter = (TextFormatter) context.getProperty(DriverProperty.TableCapabilityErrorCustomizer);
		String capabilityFromCustomValue = formatter == null ? null : formatter.formatName((CacheConnectionBase) context, aStatement, aStatement.getKind());
		
		// A mask of exactly 1 (get only) rejects any INSERT, UPSERT, UPDATE or DELETE.
		if ( (aStatement.asInsert() != null) || (aStatement.asUpsert() != null) || (aStatement.asUpdate() != null) || (aStatement.asDelete() != null) )
		{
			if (operationCodes == 1)
			{
				throw ErrorBuilder.create(ErrorCategory.RSB, formatMessage("Views cannot be updated.", capabilityFromCustomValue));
			}
		}
		// A mask of 0 skips all remaining checks, including the customizer check at the end.
		if (operationCodes == 0)
			return;
		if (aStatement.asInsert() != null)
		{
			// INSERT needs bit 2, UPDATE bit 4 and DELETE bit 8; for example a mask of 3 allows
			// INSERT but rejects UPDATE.
			if ((operationCodes&2) == 0)
			{
				throw ErrorBuilder.create(ErrorCategory.RSB, formatMessage("Unable to perform '{0}' operation on '{1}' table.", capabilityFromCustomValue),
										"INSERT",aStatement.getTree().getLabel());
				
			}
		}else if (aStatement.asUpdate() != null)
		{
			if ((operationCodes&4) == 0)
			{
				throw ErrorBuilder.create(ErrorCategory.RSB, formatMessage("Unable to perform '{0}' operation on '{1}' table.", capabilityFromCustomValue),
												"UPDATE",aStatement.getTree().getLabel());
			}
		}else if (aStatement.asDelete() != null)
		{
			if ((operationCodes&8) == 0)
			{
				throw ErrorBuilder.create(ErrorCategory.RSB, formatMessage("Unable to perform '{0}' operation on '{1}' table.", capabilityFromCustomValue),
												"DELETE",aStatement.getTree().getLabel());
			}
		}
		// Whenever the customizer produced non-null text, the statement is rejected even when the
		// mask bits allowed it.
		if (capabilityFromCustomValue != null)
			throw ErrorBuilder.create(ErrorCategory.RSB, formatMessage("Unable to perform '{0}' operation on '{1}' table.", capabilityFromCustomValue),
										String.valueOf(aStatement.getKind()),aStatement.getTree().getLabel());
		
	}
	
	/**
	 * The custom text is appended after a space, or directly if it already starts with one: "Views
	 * cannot be updated." with "x" gives "Views cannot be updated. x".
	 */
	private String formatMessage(String message, String customValue)
	{
		 if (StringUtil.isEmpty(customValue))
			return message;
		
		if (customValue.startsWith(" "))
			return message + customValue;
		
		return message + " " + customValue;
	}
	
  /**
   * Create a cursor
   * @param request execution handle
   * @param query query to execute
   * @param aQueryParams query parameters
   * @param aFetchMode fetch mode
   * @param table_name table name
   * @param params system parameters
   * @return result cursor
   * @throws Exception exception while query execution 
   */
  protected ResultRowCursor executeQueryPage(StatementHandle request,NamedHandle query, SqlParameterList aQueryParams,
                int aFetchMode, String table_name, Hashtable params) throws Exception
  {
	  // Operation codes: procedures 0, INSERT or UPSERT 1, UPDATE or MERGE 2, DELETE 3, GETDELETED
	  // 4; any other statement keeps 0.
	  int opType = 0;
	  int statementType = query.getKind();
	  SqlStatement statement = query.getSource();
	  if (statementType == 4 || statement.isProcedure())
			opType = 0;
	  else if (statement.getKind() == OpType.UPDATE || 
					statement.getKind() == OpType.MERGE)
					opType = 2;
	  else if (statement.getKind() == OpType.INSERT ||
				statement.getKind() == OpType.UPSERT)
			  opType = 1;
	  else if (statement.getKind() == OpType.DELETE)
			opType = 3;
	  else if (statement.getKind() == OpType.GETDELETED)
			opType = 4;
	  
	  ResultPageCursor rs = null;
	  try
	  {
		  // The query is normalised with the connection's options before any cursor is made; the
		  // context must be a CacheConnectionBase for this cast.
		  NamedHandle preparedQuery = QueryUtils.prepare(query, ((CacheConnectionBase) this.context).getNormalizeOptions());
		  // A configured QuerySlicer class is instantiated by reflection for each call; its
		  // rewrite may split the query into several.
		  Class cls = (Class) this.context.getProperty(DriverProperty.QuerySlicer);
		  
		  ArrayRewriter rewriter = cls == null ? null : (ArrayRewriter)cls.newInstance();
		  
		  if (rewriter == null)
			  rs = createCursor(request, preparedQuery, aQueryParams, aFetchMode, opType, table_name, params);
		  else
		  {
			  NamedHandle[] queries = rewriter.rewrite(this.context, preparedQuery);
			  // A null or empty rewrite falls back to one cursor over the prepared query;
			  // otherwise a FailoverCursor gets all rewritten queries.
			  if (queries == null || queries.length == 0)
				  rs = createCursor(request, preparedQuery, aQueryParams, aFetchMode, opType, table_name, params);
			  else
				  rs = new FailoverCursor(this, request, queries, aQueryParams, aFetchMode, opType, table_name, params);
			  
		  }
		  return buildResultPage(query, aFetchMode,rs);
	  }catch(Exception e)
	  {
		  // A cursor created before the failure, including one handed to buildResultPage, is
		  // closed before the exception is rethrown.
		  if (rs != null) rs.close();
		  throw e;
	  }
  }
	
	/**
	 * Builds the result for a page cursor: it picks the rows (a cursor page or a column list),
	 * derives the table schema from result parameters, the SELECT or GETDELETED statement, or
	 * stops early for other statements with only a row count, and finally wraps the row set in a
	 * paging result set.
	 */
	protected ResultRowCursor buildResultPage(NamedHandle query, int aFetchMode,ResultPageCursor rs) throws Exception
	{
		SqlStatement statement = query.getSource();
		boolean canUseInfoSchema = false;
		// INFORMATION_SCHEMA queries return the opened MultiResultCursor directly unless the
		// cursor is sequential; then building continues with schema columns taken from the cursor.
		if (QueryUtils.isInformationSchemaQuery(query, this.context)) // INFORMATION_SCHEMA
		{
			MultiResultCursor result = new MultiResultCursor(this.context, rs, query);
			result.open();
			if(!(rs instanceof SequentialPagedCursor))
				return result;
			canUseInfoSchema = true;
		}											
		TableSource mainTable = getResultTable(statement, query.getKind());
		if (mainTable == null)
			mainTable = TableSource.builder("DUMMY").build();
		
		int affectedRows = -1;
		
		List columns = null;
		ResultCursor data = null;
		
		// A ResultSetHandle delivers rows as pages: the current page is used when one exists, and
		// only a sequential cursor without error supplies a column list instead.
		if (rs instanceof ResultSetHandle)
		{
			if (rs.hasNext())
			{
				data = ((ResultSetHandle)rs).getCurrentPage();
			}
			if (data == null)
			{
				if (rs.getError() == null)
				{
					if (rs instanceof SequentialPagedCursor)
						columns = rs.getColumns();
				}
			}
		}else
			columns = rs.getColumns();
		
		// After a cursor error the rows become an empty list, and UPDATE, INSERT or DELETE
		// statements with a tree report 0 affected rows instead of -1.
		if (rs.getError() != null)
		{
			columns = new ArrayList();
			if (statement.getTree() != null && 
				(statement.asUpdate() != null || 
				 statement.asInsert() != null || 
				 statement.asDelete() != null))					
			{
				affectedRows = 0;
			}
		}
		
		// The processor comes from the AffectedRowsTracker class when configured, else a
		// RowCountResolver.
		SecurityProcessor securityCheck = start();
		
		// Last-result queries end here: the cursor is closed and a row set holding only the
		// affected-row count is returned.
		MemoryRowSet minimalResult = tryCreateMinimalResult(query, mainTable, securityCheck);
		
		if (minimalResult != null)
		{
			rs.close();
			return minimalResult;
		}
		
				
		List parameters = rs.getParameters();
		
		// For the sequential INFORMATION_SCHEMA case the parameters are the cursor's columns whose
		// "@isschema" value is not empty.
		if (canUseInfoSchema)
		{
			List meta = rs.getColumns();
			parameters = new ArrayList();
			for (int i = 0; i < meta.size(); i ++)
				if (!StringUtil.isEmpty(((ResultRow) meta.get(i)).get("@isschema")))
					parameters.add(meta.get(i));
		}
		
		// Affected rows are counted only when there are column rows; otherwise the value stays -1,
		// or 0 after an error.
		if (columns != null && columns.size() > 0)
		{
			affectedRows = securityCheck.processWithIssues(context, query, columns);
		}
		
		boolean ignoreTypeErrors = false;
		BoundedRowSet table;
		Hashtable mappings = null;
		CriteriaResolver columnResolver;
		
		ignoreTypeErrors = context.getBoolean(DriverProperty.FlexibleSchema, false);

		
		if (parameters != null && parameters.size() > 0)
		{
			// Result parameters, when present, define the schema directly and are resolved by
			// index.
			ColumnDescriptor[] resultColumns = SchemaBuilder.buildColumns(context, mainTable.getName(), parameters);
			table =SchemaBuilder.buildSchema(resultColumns, mainTable, false, statement.getTree());
			columnResolver = new IndexedLookup(table.getColumns(),resultColumns);
		}else
		{
			if (statement.asSelect() != null)
			{
				mappings = context.describeTable(statement.getTree()); // construct the schema
				// A SELECT with an empty column list is rewritten through the schema filter using
				// the described mappings and the context's pseudo columns.
				if(statement.asSelect().isEmpty())
				{
					SqlStatement rewriteStatement = ColumnRewriter.rewriteWithSchemaFilter(statement, mappings, null, context.getPseudoColumns());
					table = rewriteStatement.asSelect();
				}else
					table = statement.asSelect();
			}else if (statement.asGetDeleted() != null)
			{
				ignoreTypeErrors = true;
				mappings = context.describeTable(statement.getTree()); // construct the schema
				// The first row's "DELETEBY" value chooses the selected columns: "Id,Ts" on table
				// "Orders" becomes "SELECT [Id], [Ts] FROM [Orders]".
				StringBuilder deleteByColumns = new StringBuilder();
				// columns may be null here when the cursor supplied page data, so the list is
				// checked before it is read.
				if (columns != null && columns.size() > 0)
				{
					String strValue = ((ResultRow)columns.get(0)).get("DELETEBY");
					if (!StringUtil.isEmpty(strValue))
					{
						String [] deleteBy = StringUtil.split(strValue, true, ',');
						
						for (String attr: deleteBy)
						{
							if (deleteByColumns.length() > 0)
								deleteByColumns.append(", ");
							
							deleteByColumns.append("[").append(attr).append("]");	
						}
					}						
				}
				
				String tableName = mainTable.getName();
				
				if (deleteByColumns.length() > 0)
				{
					String selectColumns = deleteByColumns.toString();
					
					table = SqlStatement.parse("SELECT " + selectColumns + " FROM [" + tableName +"]").asSelect();
				}else
				{
					// Without DELETEBY columns the schema comes from the mappings entry keyed by
					// the lowercased table name.
					ColumnList columnList = (ColumnList) mappings.get(tableName.toLowerCase());
					table = SchemaBuilder.tableSchemaWithMapping(columnList, tableName, true, statement.getTree()).asSelect();
				}
			}
			else
			{
				// Statements other than SELECT and GETDELETED only refresh the schema cache and
				// return an empty-column row set carrying the affected-row count; the cursor is
				// closed first since no rows are read from it.
				updateSchemaCache(mainTable, columns, affectedRows, query.getAlias());
				
				ResultNode mapping = null;
				List extParams = null;				
				
				rs.close();
				
				AbstractRowSet result = new MemoryRowSet(this.context, mapping, extParams);
				result.setRowCount(affectedRows);		
				result.defineColumns(new CloneableList<NamedTypeBase>());
				
				return result;
			}
			columnResolver = new RequestRouter(this.context, table, mappings, ignoreTypeErrors);
		}			
			
			
		AbstractRowSet result;
		// A page from the cursor is wrapped directly; otherwise the column rows are held in memory
		// with the naming options taken from the context.
		if (data != null)
		{
			result = new CursorResult(this.context, table, data);
		}else 
		{
			result = new MemoryRowSet(this.context, table, columns);						
			boolean roAdoFullColumnNameOption = context.getBoolean(DriverProperty.ADOOpsFullColumnNameForJoins, false);
			boolean useAliasNamePrefix =  context.getBoolean(DriverProperty.ADOOpsTableAliasAsPrefix, true);
			
			((MemoryRowSet)result).setRawNames(roAdoFullColumnNameOption);
			((MemoryRowSet)result).setUseAlias(useAliasNamePrefix);
			((MemoryRowSet)result).setQualifiedNames(statement.getTree() == null ? false : statement.getTree().isReadOnly());
					
		}		
		result.setColumnResolver(columnResolver);
		result.setRowCount(affectedRows);
		result.setIgnoreTypes(context.getProperty("ignoretypeerrors"));
		result.initialize(mappings);
		
		// Page caching is off (-1) unless the fetch mode uses it, then MaxCachePageCount applies
		// with a default of 5.
		int cacheSize = -1;
		if(RowModes.usesPageCache(aFetchMode))
		{
			cacheSize = context.getInt(DriverProperty.MaxCachePageCount, 5);
		}
		ResultSetBuilder builder = new ResultSetBuilder(this.context, result).applyPaging(rs, cacheSize);
		ResultRowCursor ret = builder.getResultSet();
		// This provider, whose accept method handles BufferedRowCursor objects, becomes the
		// result's listener.
		ret.setListener(this);
		
		return ret;
	}
	
	/**
	 * Returns null for every query except a last-result query, where the affected rows are
	 * computed and the schema cache is refreshed from the bulk rows of the last result info table.
	 */
	private MemoryRowSet tryCreateMinimalResult(NamedHandle query, TableSource mainTable, SecurityProcessor securityCheck) throws Exception
	{
		if (null != query && null != query.getSource() && QueryUtils.isLastResultQuery(query.getSource().getTree()))
		{
			MemoryRowSet result = new MemoryRowSet(this.context, null, null);			
			
			int affectedRows = securityCheck.process(this.context, query);
			
			result.setRowCount(affectedRows);
			
			updateSchemaCache(mainTable, java.util.Arrays.asList(context.getBulkRows().fetchRows(BulkRowsManager.LAST_RESULT_INFO_TABLE)), affectedRows, query.getAlias());
		
			return result;
		}
		
		return null;
		
	}
	

	/**
	 * Type 4 parses the statement text as a procedure name and keeps it only when at least three
	 * columns were parsed; other types use the tree root. Anything else yields a "DUMMY" table.
	 */
	private TableSource getResultTable(SqlStatement query, int statementType) throws Exception
	{
		if (statementType == 4)
		{
			TableSource procDetails = RoutineParser.parseName(new SqlTokenReader(query.getText()));
			if (procDetails.getColumns().length >= 3)
				return TableSource.builder(procDetails.getName()).build();
		}else
		{
			if (query.getTree() != null)
				return query.getTree().getRoot();
		}
		return TableSource.builder("DUMMY").build();								
	}
	
	/**
	 * Passes the table, alias, native columns and row count to the context's schema cache.
	 */
	private void updateSchemaCache(TableSource mainTable, List nativeColumns, int affectedRows, String alias) throws CodedException2
	{
		Result cache = context.getSchemaCache();
		cache.update(mainTable, alias,nativeColumns, affectedRows);
	}
	
  /**
	 * Execute a SQL statement and retrieve raw data as a list
	 * @param context execution handle
	 * @param query SQL statement for execution
	 * @param options query parameters
	 * @param fetchMode fetch mode
	 * @param params SQL parameters
	 * @param extensions system parameters
	 * @param operationCode operation code
	 * @param visitor kind of the call
	 * @return raw records
	 * @throws Exception error in driver
	 */
  protected List<ResultRow> fetchRawRecords(StatementHandle context,NamedHandle query,SqlParameterList options, int fetchMode, Object params,Hashtable extensions, int operationCode, ServiceCallType visitor) throws Exception
  {
		// The context parameter here is the execution handle and shadows the field, so the
		// connection context is reached through this.context.
		List result = null;
		PendingCommandQueue responseTask = new PendingCommandQueue();
		CallContext request = new CallContext(context,query,options,fetchMode,params,operationCode,visitor,extensions);
		RecordSource response = newResponseTask(getConnectionHelper().execute(request,responseTask),params,extensions);

		// Opening the retrying statement runs the request and records errors instead of throwing
		// them.
		RetryingStatement cachedRows = new RetryingStatement(this.context, response);
		cachedRows.open();		
		List errors = cachedRows.getRecordedErrors();
			
		// Only the first recorded error is thrown; the others are dropped.
		if (errors.size() > 0)
		{
			throw (CodedException2)errors.get(0);
		}
		
		// Records are read from the response source only after the open succeeded without recorded
		// errors.
		result = response.readRecords();
		
		return result;
	}
	
	/**
	 * Only null is replaced by the connection's catalog; an empty string is returned as given.
	 */
	protected String getCatalogOrDefault(String catalog)
	{
		if (catalog == null)
			catalog = this.context.getCatalog();
		return catalog;
	}
	/**
	 * Only null is replaced by the connection's schema; an empty string is returned as given.
	 */
	protected String getSchemaOrDefault(String schema)
	{
		if (schema == null)
			schema = this.context.getSchema();
		return schema;
	}
	
	
	/**
	 * A trailing slash is stripped before a trailing "db.rsc" is removed, then the parts are
	 * joined with one '/': "base/" and "t.rsd" give "base/t.rsd", and an empty first part gives
	 * "t.rsd".
	 */
	protected static String joinPath(String path1, String path2)
	{
		if (path1.endsWith("/"))
			path1 = path1.substring(0, path1.length()-1);
		
		if (path1.endsWith("db.rsc"))
			path1 = path1.substring(0, path1.length()-"db.rsc".length());
		
		// A second part starting with '/' is appended as is, so "base" and "/t.rsd" give
		// "base/t.rsd".
		if (path2.startsWith("/"))
			return path1+path2;
		else
		{
			if (StringUtil.isEmpty(path1))
				return path2;
			else return path1+"/"+path2;
		}
	}
	
	/**
	 * The list holds flat key/value pairs; an existing key, matched ignoring case, has its value
	 * replaced, otherwise the pair is appended. For example ["Timeout","30"] with "timeout" and
	 * "60" becomes ["Timeout","60"].
	 */
	protected static void putKeyValue(List<String> props,String key,String value)
	{
		// An empty key or empty value leaves the list unchanged.
		if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value))
		{
			return;
		}
			
		if (props == null)
		{
			props = new ArrayList<String>();
		}
		int index = indexOfKey(props,key);
		
		if ( index > -1 )
			props.set(index + 1, value);
		else
		{
			props.add(key);
			props.add(value);
		}
	}
	
	/**
	 * Only even positions are compared, so a value equal to the key is never mistaken for a key;
	 * -1 means not found.
	 */
	protected static int indexOfKey(List<String> props, String aKey)
	{
		int count = props.size();
		for (int i = 0; i < count; i = i + 2 )
		{
			if (aKey.equalsIgnoreCase(props.get(i)))
				return i;
		}
		
		return -1;
	}
	
/**
 * Create a record source for the given script context
 */
	public RecordSource newResponseTask(ScriptContext localRequest,Object aQueryParams,Hashtable sysParams) throws CodedException2
	{
		// The plain record source is built without a type builder.
		return new ResultIterator(getConnectionHelper(),localRequest,aQueryParams,sysParams,null);
	}

	public RecordSource newApiResponse(ScriptContext localRequest, Object aQueryParams, NamedHandle query, Hashtable sysParams, Visitor typeBuilder) throws CodedException2
	{
		// UseNewHttpApi selects a ResultIterator; otherwise the IteratorPageProvider also receives
		// the query.
		if(context.getBoolean(DriverProperty.UseNewHttpApi, false))
			return new ResultIterator(getConnectionHelper(),localRequest,aQueryParams,sysParams,typeBuilder);
		else
			return new IteratorPageProvider(getConnectionHelper(),localRequest,aQueryParams,sysParams,query,typeBuilder);
	}
	
	/**
	 * A mode with the FIRST bit runs the request without a queue and pages in parallel; any other
	 * mode runs it with a queue and returns a PagedCursor.
	 */
	ResultPageCursor createCursorByMode(int mode, CallContext request) throws CodedException2
    {
		if ((mode & FetchMode.FIRST) > 0)
		{
			ScriptContext first = getConnectionHelper().execute(request,null);
			return new ParallelPagedCursor(this, context, first, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
		}
		else
		{
			PendingCommandQueue responseTask = new PendingCommandQueue();
			ScriptContext localRequest = getConnectionHelper().execute(request,responseTask);
			return new PagedCursor(this, (CacheConnectionBase) context, localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
			
		}
	}	
	
	
  /**
	 * Create a Cursor for query results
	 * @param context execution handle
	 * @param query query Statement
	 * @param options query parameters
	 * @param fetchMode fetch mode
	 * @param operationCode operation code
	 * @param aQueryParams table name
	 * @param sysParams system parameters
	 * @return cursor instance
	 * @throws CodedException2 error in driver
	 */
  public ResultPageCursor createCursor(StatementHandle context,NamedHandle query,SqlParameterList options, int fetchMode, int operationCode,String aQueryParams,Hashtable sysParams)
	throws CodedException2
	{
		// Every cursor from this method is built from a table-data call context.
		CallContext request = new CallContext(context,query,options,fetchMode,aQueryParams,operationCode,ServiceCallType.CALL_TABLE_DATA,sysParams);
		try
		{
			// A configured PageProviderFactory class overrides all built-in cursor choices; an
			// exception is rethrown only when ErrorBuilder says it should propagate, otherwise the
			// paging mode decides.
			Class recordSetFactory = (Class) this.context.getProperty(DriverProperty.PageProviderFactory);
			QueryFactory pageProviderFactory = recordSetFactory == null ? null : (QueryFactory)recordSetFactory.newInstance();
			
			if (pageProviderFactory != null)
			{
				ScriptContext localRequest = getConnectionHelper().execute(request,new PendingCommandQueue());
				
				return pageProviderFactory.create(this, this.context, localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
			}
			
		}catch(Exception e)
		{
			if (ErrorBuilder.shouldPropagate(e))
				throw ErrorBuilder.wrap((Throwable) e);
		}
		
		// The mode comes from the PagingMode property, NONE_MODE by default, computed for this
		// handle; the checks below run in order, so LAST wins over MEMORY and FORWARD_ONLY.
		int mode = ((FetchMode)this.context.getPropertyOrDefault(DriverProperty.PagingMode,FetchMode.NONE_MODE)).computeMode(this.context, context);
		if ((mode & FetchMode.LAST) > 0)
		{
			PendingCommandQueue responseTask = new PendingCommandQueue();
			ScriptContext localRequest = getConnectionHelper().execute(request,responseTask);
			return new SequentialPagedCursor(this, this.context, localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
		}
		else if ((mode & FetchMode.MEMORY) > 0)
		{
			// Memory mode executes the request twice: once for the native cursor made with
			// FetchMode.NONE and once for a parallel forward-paging cursor, and combines both.
			PagedResultSet recordSetNative = (PagedResultSet) createCursorByMode(FetchMode.NONE, request);
			
			ScriptContext localRequest = getConnectionHelper().execute(request,null);
			ParallelPagedCursor recordSetOnForwardPaging = new ParallelPagedCursor(this,this.context,localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
			
			return new MemoryModeCursor((CacheConnectionBase) this.context, recordSetNative, recordSetOnForwardPaging);
		}
		else if ((mode & FetchMode.FORWARD_ONLY) > 0)
		{
			PendingCommandQueue responseTask = new PendingCommandQueue();
			ScriptContext localRequest = getConnectionHelper().execute(request,responseTask);
			// Forward-only INFORMATION_SCHEMA queries use a PagedCursor; other forward-only
			// queries use a TimedQueryResult.
			if (QueryUtils.isInformationSchemaQuery(query, this.context))
				return new PagedCursor(this, (CacheConnectionBase) this.context, localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
			else
				return new TimedQueryResult(this, this.context, localRequest, request.getParameters(), request.getAccount(), request.getOperation(), request.getPayload(), request.getTimeout());
		}
		// A mode with none of LAST, MEMORY or FORWARD_ONLY set is handed to createCursorByMode.
		return createCursorByMode(mode, request);
	}
	
	/**
	 * Instantiates the AffectedRowsTracker class by reflection; any failure in doing so, or no
	 * class set, gives a RowCountResolver.
	 */
	private SecurityProcessor start()
	{
		try
		{
			Class cls = (Class) this.context.getProperty(DriverProperty.AffectedRowsTracker);
			if (cls != null)
				return (SecurityProcessor) cls.newInstance();
		}
		catch(Exception e)
		{
			
		}
		return new RowCountResolver();
	}

  /**
	 * Retrieve internal request helper
	 * @return script loader associated with this abstract provider
	 */
  public ScriptLoader getConnectionHelper()
	{
		// Created on first use with this provider's properties and the provider itself, then
		// reused.
		if (requestHelper == null)
		{
			this.requestHelper = new ScriptLoader(properties, this);
		}
		return requestHelper;
	}
	
	/**
	 * Stores the value under the parameter's own name by passing a null key.
	 */
	private void putParameter(Hashtable parameters,Object value, ProcedureColumn parameter,DatabaseValueConverter converter, DatabaseValueConverter dataConverter) throws CodedException2
	{
		putNamedParameter(parameters, null, value, parameter, converter, dataConverter);
	}
	
	/**
	 * Stores one argument as text, stream or array entries; a null value adds nothing.
	 */
	private void putNamedParameter(Hashtable parameters,String key,Object value,ProcedureColumn parameter, DatabaseValueConverter converter, DatabaseValueConverter dataConverter) throws CodedException2
	{		
		if (value == null)
			return;
		
		Object finalValue = null;
		int paramType       = Types.VARCHAR;
		String name   = key;
		int precision       = 0;
		
		// Without a procedure column the value is treated as VARCHAR with precision 0 and stored
		// under the given key; with one, type and precision come from the column and its name is
		// used when no key is given.
		if (parameter != null)
		{
			paramType       = parameter.getRetries();
			precision       = parameter.getPageSize();
			name = key != null ? key : parameter.getNonce();
		}
		
		if (value instanceof String)
		{
			String stringVal = null;
			// Strings for DECIMAL, DOUBLE, FLOAT or TIMESTAMP are converted and turned back into
			// text; a null conversion keeps the original string.
			if(Types.DECIMAL==paramType || Types.DOUBLE==paramType || Types.FLOAT==paramType || Types.TIMESTAMP==paramType)
			{
				try
				{
					finalValue = dataConverter.convert((String)value, paramType, precision);
					if (finalValue!= null)
						stringVal = converter.toText(finalValue);
					else
						stringVal = (String)value;
					
				}catch(Exception e)
				{
					throw e;
				}
			}
			else 
				stringVal = (String)value;	
			
			parameters.put(name, stringVal);

		}else if(value instanceof ResultRow)
		{
			ResultRow tmp = (ResultRow) value;
			// Array rows are spread into numbered keys: three items under "ids" become "ids#1",
			// "ids#2" and "ids#3", which getParameterValues later matches by the part before '#'.
			int itemsCount = tmp.getIntValue("array_value");
			for (int i=0;i<itemsCount;i++)
			{
				parameters.put(name+"#"+(i+1),tmp.getValueWithDefault("array_value",i));
			}
		}else if (value instanceof InputStream)
		{
			// Input and output streams are stored as the objects themselves, not converted.
			parameters.put(name,value);
		}else if (value instanceof OutputStream)
		{
			parameters.put(name,value);
		}
		else
		{
			// Other values are stored as the converter's text form.
			parameters.put(name, converter.toText(value));
		}
	}
	
	private ProcedureColumn findParameter(ColumnIndexResolver columnIndexResolver,String paramName) throws CodedException2
	{
		int index = columnIndexResolver.findIndex(paramName);
        // A negative index from the resolver means the name is unknown, and null is returned.
        return index > -1 ?columnIndexResolver.getItem(index):null;
    }
}
