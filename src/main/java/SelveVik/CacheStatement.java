package SelveVik;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Executes CACHE statements: transaction control, table renames and cache transfers.
 */
public class CacheStatement extends BaseStatement
{
	
	/** A map of the opened transaction names (upper case) and their data contexts. */
	public final static Hashtable<String, SessionOptions> transactions = new Hashtable<String, SessionOptions>();
	
	/** The cache options, built on init from the query. */
	public CacheWriteOptions options;
	
	/** An optional data context, set by the caller or taken from a named transaction. */
	private SessionOptions dataContext;
	
	/** An optional data access used for live queries. */
	private SessionOptions dataAccess;
	
	/** A transfer created and owned by this statement. */
	private PlanFactory bulkTransfer;
	
	/** Optional filter of the transferred rows. */
	private ThrowingConsumer baseFilter;
	
	/** Optional columns of the transfer. */
	private CloneableList<DdlColumnDefinition> columns;
	
	/** Column indexes of the source tables, by lower case table name. */
	private Hashtable<String, ColumnList> cacheTables = new Hashtable<String, ColumnList>();
	
	/** Closed flag (not used by this class). */
	private boolean closed = false;
	
	/** Do not release the temp entry after the query is executed. */
	private boolean keepTempTable = false;
	
	/**
	 * Create a default cache query.
	 */
	public CacheStatement()
	{
		this(true);
	}

	/**
	 * Creates a Cache query.
	 *
	 * @param isCache Indicates whether the CACHE command is checked on validation.
	 */
	public CacheStatement(boolean isCache)
	{
		this.cacheEnabled = isCache;
	}
	
	/**
	 * Set an optional data context.
	 *
	 * @param context the data context. 
	 */
	public void setDataContext(SessionOptions context)
	{
		dataContext = context;
	}
	
	/**
	 * Set an optional ThrowingConsumer.
	 *
	 * @param filter An optional filter.
	 */
	public void setFilter(ThrowingConsumer filter)
	{
		baseFilter = filter;
	}
	
	/**
	 * Set an optional list of columns.
	 *
	 * @param columnList An optional column list.
	 */
	public void setColumns(CloneableList<DdlColumnDefinition> columnList)
	{
		columns = columnList;
	}
	
	/**
	 * Binds a query object to the statement.
	 *
	 * @param queryObj The query object to bind.
	 */
	@Override
	public void setQueryAndBind(SqlStatement queryObj) throws Exception
	{
		super.setQueryAndBind(queryObj);
		// Binding a new query clears the options so the next init() parses them again from that
		// query.
		options = null;
	}

	/** {@inheritDoc} */
	@Override
	public void init()
	{
		super.init();
		initOptions();
	}
	
	/** {@inheritDoc} */
	@Override
	public void close() throws Exception
	{
		// Only a transfer created here is closed; a data context set by the caller or taken from a
		// named transaction belongs to someone else.
		if (bulkTransfer instanceof SessionOptions)
		{
			((SessionOptions)bulkTransfer).closeConnection();
		}
		bulkTransfer = null;
		
		if (keepTempTable)
		{
			releaseTempTable(options.catalogName);
		}
		
		super.close();
	}

	/** {@inheritDoc} */
	@Override
	public StatementHandle openSession() throws Exception
	{
		// Prepared statements run many times, so the temp entry must outlive each single
		// execution.
		keepTempTable = true;
		return super.openSession();
	}
	
	/** {@inheritDoc} */
	@Override
	public void validateStatement() throws Exception
	{
		super.validateStatement();
		
		if (cacheEnabled)
		{
			checkPermission(128, "CACHE");
		}
		
		if (this.statement == null)
		{
			throw ErrorFactory.create(ErrorCategory.STMT, "Invalid query [{0}].", "<NULL>");
		}
		
		if (this.statement.asCache() == null)
		{
			throw ErrorFactory.create(ErrorCategory.STMT, "Invalid query [{0}].", this.statement.getText());
		}
		
		CacheQuery tqb = this.statement.asCache();
		ResultNode root = tqb.getRootNode();
		if (root == null)
		{
			// Rename and transaction statements carry no root node and are valid without one.
			if (tqb.isRenameTable() || tqb.isTransactionStatement())
			{
				// no op
			}
			else
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "Invalid query [{0}].", this.statement.getText());
			}
		}
		else if (root instanceof SelectStatement || root instanceof BoundedRowSet)
		{
			// Options are built in init(), so validate() must run after init() or this dereference
			// fails.
			if (options.maxRows < 1)
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "Invalid batch size: [{0}]", options.maxRows);
			}
			// A transaction size of -1 is accepted; anything lower is rejected only when the
			// statement runs in its own transaction.
			if (options.autoCommit && options.fetchSize < -1)
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "Invalid transaction size: [{0}]", options.fetchSize);
			}
		}
		else if (!(tqb.getRootNode() instanceof RawTextStatement))
		{
			throw ErrorFactory.create(ErrorCategory.STMT, "Unsupported cache query: {0}", DatabaseDriver.create(session.getInfo()).toSql(root));
		}
	}
	
	/** Resolves the data context of the statement before it runs. */
	@Override
	protected void onExecute() throws Exception
	{
		CacheQuery tqb = this.statement.asCache();

		String transactionName = tqb.getTransactionName();
		
		// Transaction statements themselves need no context, since they manage the shared map
		// directly.
		if (!tqb.isTransactionStatement())
		{
			if (StringUtil.isEmpty(transactionName))
			{
				if (dataContext == null && bulkTransfer == null)
				{
					// With no transaction name and no caller context, a fresh context is created
					// and owned by this statement, and close() releases it; an existing owned
					// transfer is reused.
					SessionOptions nContext = session.openSession(true);
					bulkTransfer = (PlanFactory) nContext;
					nContext.open();
				}
			}
			else
			{
				// A named transaction must have been opened earlier by BEGIN; its context is
				// shared through the static map and is not closed here.
				dataContext = findTransaction(transactionName);
				if (dataContext == null)
				{
					throw ErrorFactory.create(ErrorCategory.STMT, "The transaction [{0}] does not exist.", transactionName);
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public ResultRowCursor executeQuery() throws Exception {
		CacheQuery tqb = registerQuery(this.statement.asCache());
		ResultNode root = tqb.getRootNode();
		String transactionName = tqb.getTransactionName();
		
		// Register a temp entry name for this execution.
		String tempName = createTempName();
		
		DebugLog.log("Execute Cache", new Object[]{this.statement.getText()});
		
		try
		{
			// Execute Cache Query
			if (tqb.isBeginTransaction())
			{
				return beginTransaction(transactionName);
			}
			else if (tqb.isCommitTransaction())
			{
				return commitTransaction(transactionName);
			}
			else if (tqb.isRollbackTransaction())
			{
				return rollbackTransaction(transactionName);
			}
			else if (tqb.isRenameTable())
			{
				return renameTable(tqb.getTargetTable(), tqb.getNewTableName());
			}
			else
			{
				if (root instanceof BoundedRowSet || tqb.getRootNode() instanceof RawTextStatement)
				{
					// Both a Request and a raw text root go through the cached select path; a
					// SelectStatement root is handled as a deleted-records query.
					return selectCached();
				}
				else if (root instanceof SelectStatement)
				{
					return getDeleted();
				}
				else
				{
					throw ErrorFactory.create(ErrorCategory.STMT, "Unsupported cache query: {0}", DatabaseDriver.create(session.getInfo()).toSql(tqb.getRootNode()));
				}
			}
		}
		finally
		{
			// Release temp table
			if (!keepTempTable)
			{
				releaseTempTable(tempName);
			}
		}
	}
	
	@Override
	protected ResultRowCursor wrapResult(ResultRowCursor resultSet) throws Exception
	{
		long recordCount = resultSet.getRowCount();	
		if (this.statement.asCache() != null)
		{
			session.log(1, LogCategory.CACHE, MetadataCacheMessages.format("Cache: {0} rows inserted or updated.", recordCount));
		}
		resultSet = super.wrapResult(resultSet);
		session.getResultState().setContext(this.rootNode, this.statement, resultSet);
		return resultSet;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void cancel() throws Exception
	{
		if (logger != null) logger.logMessage(4, LogCategory.SQL, "Cancel SQL: '{0}'.", statement.getText());
		if (dataAccess == null)
		{
			super.cancel();
		}
		else
		{
			if (statement != null)
			{
				cancelled = true;
				dataAccess.releaseStatement(prepared);
			}
		}
	}


	/**
	 * Init the cache options.
	 */
	private void initOptions()
	{
		// Options are parsed once per bound query; without a session nothing is built.
		if (options == null && session != null)
		{
			// Parse the cache options of the query.
			CacheOptions defaultOptions = null;
			try
			{
				defaultOptions = CacheOptions.parseOptions(session.getConnectionString(), buildNameMap(this.statement.asCache().getOptions()), null);
			}
			catch (Exception e)
			{
				throw SqlExceptions.toRuntimeException(ErrorFactory.createFromException(e, ErrorCategory.STMT));
			}
			
			// An empty temp table option falls back to a fixed default table name.
			if (StringUtil.isEmpty(defaultOptions.tempTableSuffix)) defaultOptions.tempTableSuffix = "cdata_c_temp";

			CacheQuery tqb = this.statement.asCache();
			if (tqb == null) tqb = new CacheQuery(null);
			ResultNode root = tqb.getRootNode();
			
			options = new CacheWriteOptions();
			
			// Full mode overrides the root-based choice and always selects mode 1.
			if (!tqb.isFullMode())
			{
				if (root instanceof BoundedRowSet || root instanceof RawTextStatement)
				{
					options.formatFlags = 3;
				}
				else if (root instanceof SelectStatement)
				{
					options.formatFlags = 4;
				}
				else
				{
					options.formatFlags = 0;
				}
			}
			else
			{
				options.formatFlags = 1;
			}
			
			// Global cache flags apply only when the query is not marked local-only and the
			// connection option enables them; otherwise the flags start at zero.
			if (!tqb.isLocalOnly() && defaultOptions.alterSchema)
			{
				options.schemaChangeFlags = 58;
			}
			else
			{
				options.schemaChangeFlags = 0;
			}
			
			// The case-insensitive bit is added on top of whichever base flags were chosen, from
			// either the query or the connection option.
			if (tqb.isCaseInsensitive() || defaultOptions.dropExisting) 
			{
				options.schemaChangeFlags |= 1;
			}
			
			options.parseFlags = 0;
			if (tqb.hasKeyword() || defaultOptions.withTruncate)
			{
				options.parseFlags |= 1;
			}
			if (defaultOptions.autoTruncateStrings)
			{
				options.parseFlags |= 2;
			}
			if (defaultOptions.replaceInvalidDatesWithNull)
			{
				options.parseFlags |= 4;
			}
			if (defaultOptions.autoTruncateBinary)
			{
				options.parseFlags |= 8;
			}
			
			// Skip-on-error wins over fail-on-error when both are set.
			if (defaultOptions.storesUpperCaseIdentifiers)
			{
				options.startOffset = 1;
			}
			else if (defaultOptions.storesLowerCaseIdentifiers)
			{
				options.startOffset = 2;
			}
			else
			{
				options.startOffset = 0;
			}
			
			options.strictMode = false;
			options.maxRows = defaultOptions.batchSize;
			options.fetchSize = defaultOptions.transactionSize;
			options.timeoutSeconds = defaultOptions.commandTimeout;
			options.catalogName = null;
			options.useCache = !defaultOptions.columnNameIncludeVowels;
			options.maxLength = defaultOptions.columnNameMaxSize;
			// A statement without a transaction name runs in its own automatic transaction; a
			// named one uses the shared context.
			options.autoCommit = StringUtil.isEmpty(tqb.getTransactionName());
			options.threadCount = defaultOptions.disableBackup ? 0 : 1;
			options.alterSchema = defaultOptions.alterSchema;
			options.ignoreErrors = defaultOptions.mergeAlways;
			options.truncateTable = defaultOptions.withTruncate;
			options.enabled = true;
			options.prefix = defaultOptions.tempTableSuffix;
			options.exclusions = defaultOptions.exclusions;
			options.startDate = defaultOptions.replicateStartDate;
			options.endDate = defaultOptions.replicateEndDate;
			options.schemaName = defaultOptions.incrementalCheckColumns == null || defaultOptions.incrementalCheckColumns.length == 0 ? null : defaultOptions.incrementalCheckColumns[0];
			options.comment = defaultOptions.deletionBehavior;
			options.columnName = defaultOptions.culture;
			
			options.includeCdcMeta = defaultOptions.includeCdcMeta;
			options.historyInsertOnly = defaultOptions.insertOnly;
			options.ascending = defaultOptions.useLocalDateTime;

			options.suffix = defaultOptions.destinationTimeZone;
			options.historyMode = defaultOptions.historyMode;
			// Each flag ends as 0 when the option is empty, 1 for a true value and 2 for a false
			// one; for example "true" gives 1 and "false" gives 2.
			try
			{
				// 0 = not set, 1 = true, 2 = false
				options.pageOffset = StringUtil.isEmpty(defaultOptions.mergeWithSourceKey)? 0 : StringUtil.parseBooleanStrict(defaultOptions.mergeWithSourceKey, false)? 1 : 2;
				options.retryCount = StringUtil.isEmpty(defaultOptions.createWithoutPrimaryKey)? 0 : StringUtil.parseBooleanStrict(defaultOptions.createWithoutPrimaryKey, false)? 1 : 2;
			}
			catch (Exception e)
			{
				// Leave the flags as they are when a value cannot be parsed.
			}
		}
	}

	/**
	 * Map each column name that matches a column to that column's underlying name.
	 *
	 * @param columns The database column list.
	 * @param columnNames The column names to map.
	 *
	 * @return The mapped column names.
	 */
	private static String[] mapNames(ColumnDescriptor[] columns, String[] columnNames)
	{
		// Names are rewritten in place and the same array is returned; names with no matching
		// column stay unchanged.
		if (columnNames == null) return null;
		
		for (int i=0; i < columnNames.length; i++)
		{
			int k=0;
			// Matching ignores case; for columns {Id, Name} with base names {ID_BASE, NAME_BASE},
			// the input {"name", "x"} becomes {"NAME_BASE", "x"}.
			while (!StringUtil.equalsIgnoreCase(columnNames[i], columns[k].getColumnName()))
			{
				k++;
				if (k >= columns.length) break;
			}
			if (k < columns.length)
			{
				columnNames[i] = columns[k].getBaseColumnName();
			}
		}
		
		return columnNames;
	}

	/**
	 * Run a name filter over the cache query.
	 *
	 * @param tqb The cache query to register.
	 *
	 * @return The same query.
	 *
	 * @throws Exception if an error occurs.
	 */
	private CacheQuery registerQuery(CacheQuery tqb) throws Exception
	{
		NameFilter visitor = new NameFilter();
		visitor.setCatalog(session.getDefaultCatalog());
		visitor.setSchema(session.getDefaultSchema());
		visitor.setFlags(7);
		visitor.rewrite(new SqlStatement(null, tqb, OpType.CACHE));
		
		return tqb;
	}

	/**
	 * Begin a transaction for a data context.
	 *
	 * @param transactionName The transaction to create.
	 *
	 * @return A status result set.
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor beginTransaction(String transactionName) throws Exception
	{
		if (StringUtil.isEmpty(transactionName)) throw ErrorFactory.create(ErrorCategory.STMT, "Transaction Id was missing.");

		// All access to the static map is synchronized on it so that check and insert happen
		// together and two sessions cannot open the same name.
		synchronized (transactions)
		{
			// Names are stored in upper case, so "tx1" and "TX1" refer to the same transaction.
			String name = StringUtil.toUpperCase(transactionName);
			if (transactions.containsKey(name))
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "Transaction [{0}] is already open.", transactionName);
			}
			else
			{
				SessionOptions bulkTransfer = session.openSession(true);
				bulkTransfer.open();
				bulkTransfer.setAutoCommit(false);
				// The context is opened with auto-commit off and registered; it stays open until a
				// COMMIT or ROLLBACK with the same name.
				transactions.put(name, bulkTransfer);
			}
		}

		if (logger != null) logger.logMessage(3, LogCategory.GENERAL, "The transaction '{0}' is opened.", transactionName);
		return (new ResultSetBuilder(session, null)).fetchLimit(0).getResultSet();
	}

	/**
	 * Commit a transaction for a data context.
	 *
	 * @param transactionName The transaction name to commit.
	 *
	 * @return A status result set
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor commitTransaction(String transactionName) throws Exception
	{
		if (StringUtil.isEmpty(transactionName)) throw ErrorFactory.create(ErrorCategory.STMT, "Transaction Id was missing.");

		synchronized (transactions)
		{
			String name = StringUtil.toUpperCase(transactionName);
			if (!transactions.containsKey(name))
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "The transaction [{0}] does not exist.", transactionName);
			}
			else
			{
				SessionOptions bulkTransfer = transactions.get(name);
				// The context is committed, closed and removed under the same lock, so no other
				// statement can pick it up in between.
				bulkTransfer.commit();
				bulkTransfer.closeConnection();
				transactions.remove(name);
			}
		}

		if (logger != null) logger.logMessage(3, LogCategory.GENERAL, "The transaction '{0}' is committed.", transactionName);
		return (new ResultSetBuilder(session, null)).fetchLimit(0).getResultSet();
	}

	/**
	 * Rollback a transaction for a data context.
	 *
	 * @param transactionName The transaction to roll back.
	 *
	 * @return A status result set
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor rollbackTransaction(String transactionName) throws Exception
	{
		if (StringUtil.isEmpty(transactionName)) throw ErrorFactory.create(ErrorCategory.STMT, "Transaction Id was missing.");

		synchronized (transactions)
		{
			String name = StringUtil.toUpperCase(transactionName);
			if (!transactions.containsKey(name))
			{
				throw ErrorFactory.create(ErrorCategory.STMT, "The transaction [{0}] does not exist.", transactionName);
			}
			else
			{
				SessionOptions bulkTransfer = transactions.get(name);
				// Rollback follows the same close-and-remove order as commit.
				bulkTransfer.rollback();
				bulkTransfer.closeConnection();
				transactions.remove(name);
			}
		}

		if (logger != null) logger.logMessage(3, LogCategory.GENERAL, "The transaction '{0}' is rollbacked.", transactionName);
		return (new ResultSetBuilder(session, null)).fetchLimit(0).getResultSet();
	}

	/**
	 * Renames a table on the database.
	 *
	 * @param innerTableName The name of the table to rename.
	 * @param newTableName The new table name.
	 *
	 * @return ResultRowCursor The result of the rename.
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor renameTable(TableSource innerTableName, String newTableName) throws Exception
	{
		if (innerTableName == null || StringUtil.isEmpty(innerTableName.getName()) || StringUtil.isEmpty(newTableName))
		{
			throw ErrorFactory.create(ErrorCategory.STMT, "Cannot rename table without original name and new name");
		}

		// Create the request
		RenameTableCommand command = new RenameTableCommand(TableSource.builder(newTableName).build());
		AlterTableStatement request = new AlterTableStatement(null);
		request.setAction(command);
		request.setRoot(innerTableName);

		DatabaseDriver writer = DatabaseDriver.create();
		writer.write(request);

		// The rename is written as an ALTER TABLE statement and run through the data access of
		// this statement.
		NamedHandle req = new NamedHandle(SqlStatement.fromText(writer.getText()), 1, null, null);

		if (logger != null) logger.logMessage(4, LogCategory.SQL, "Executing SQL: '{0}'.", req.getSource().getText());
		try
		{
			prepared = getDataAccess().prepareStatement(req);
			ResultRowCursor result = getDataAccess().fetchRows(prepared, new SqlParameterList(), 0);
			if (logger != null) logger.logMessage(3, LogCategory.SQL, "Executed SQL: '{0}'.", req.getSource().getText());
			return result;
		}
		catch (Exception e)
		{
			if (logger != null) logger.logMessage(1, LogCategory.GENERAL, "Error: " + StringUtil.getMessage(e));
			throw e;
		}
	}

	/**
	 * Executes a query live, through the data access when set, otherwise through a new statement.
	 *
	 * @param queryText The query text.
	 * @param parameters The query parameters.
	 * @param fetchSize The fetch size.
	 * @param isText Whether this is text query.
	 *
	 * @return ResultRowCursor The query result.
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor executeLive(String queryText, SqlParameterList parameters, int fetchSize, boolean isText) throws Exception
	{
		// Without a data access, a separate statement object is built and run; with one, the
		// prepared statement is kept in this.prepared so cancel() can reach it.
		if (dataAccess == null)
		{
			BaseStatement statement;
			if (isText)
			{
				statement = new PassThroughStatement();
				statement.setConnBase(session);
				statement.setQueryAndBind(new SqlStatement(queryText, null, OpType.UNPARSED));
				statement.setRootLevel(1);
				statement.init();
			}
			else
			{
				statement = new StatementBuilder().resolveColumn(session, 1, queryText);
				if (statement instanceof ViewQueryBase)
				{
					((ViewQueryBase)statement).setCacheMode(1);
				}
			}
			statement.setQueryTimeout(options.timeoutSeconds);
			statement.setFetchSize(fetchSize);
			return statement.execute(parameters);
		}
		else
		{
			if (isText)
			{
				this.prepared = dataAccess.prepareStatement(new NamedHandle(new SqlStatement(queryText, null, OpType.UNPARSED), 1));
			}
			else
			{
				this.prepared = dataAccess.prepareStatement(new NamedHandle(SqlStatement.fromText(queryText), 1));
			}
			this.prepared.setTimeout(options.timeoutSeconds);
			return dataAccess.fetchRows(this.prepared, parameters, fetchSize);
		}
	}
	
	/**
	 * Runs the source query and transfers its rows through the bulk transfer.
	 *
	 * @return ResultRowCursor A status resultset.
	 *
	 * @throws Exception if an error occurs.
	 */
	private ResultRowCursor selectCached() throws Exception
	{
		long startTime = System.currentTimeMillis();

		PlanFactory iTransfer = getBulkTransfer();
		CacheQuery tqb = this.statement.asCache();

		int fetchSize = this.fetchSize;
		ColumnList columnIndex = null;
		boolean olapExt = false;
		boolean mapColumnNames = true;

		ResultNode root = tqb.getRootNode();
		
		// Build the source query text
		String text = null;
		TableSource innerTableName = root.getRoot();
		String domainName = innerTableName==null ? null : StringUtil.toLowerCaseInvariant(innerTableName.toPlainName());
		if (root instanceof BoundedRowSet)
		{
			// Full or zero query mode forces a fetch size of 2 for the live query.
			if (options.formatFlags <= 1) fetchSize = 2;
			// Column names are mapped unless the query is a plain select with exactly one FROM
			// item that is not a compound select; only in that single-table case is the cached
			// table index handed to the mapped result.
			mapColumnNames = !(root instanceof SelectQuery) || ((SelectQuery)root).getFromItems().size() != 1 || root instanceof CompositeSelect;

			// Retrieve and cache table definitions
			if (!cacheTables.containsKey(domainName))
			{
				if (dataAccess == null)
				{
					cacheTables.put(domainName, new ColumnList(session.getColumns(innerTableName.getSchema(), innerTableName.getTable(), innerTableName.getName())));
				}
				else
				{
					cacheTables.put(domainName, new ColumnList(dataAccess.getColumns(innerTableName.getSchema(), innerTableName.getTable(), innerTableName.getName(), (String) null)));
				}
			}

			if (!mapColumnNames) columnIndex = cacheTables.get(domainName);

			// Generate a SELECT from original query
			DatabaseDriver writer = DatabaseDriver.create();
			writer.setOptions(session.getDialectOptions());
			writer.write(root);
			text = writer.getText();
		}
		else
		{
			text = ((RawTextStatement)root).getText();
			olapExt = true;
		}
		
		// Execute Source Query
		ResultRowCursor result = executeLive(text, params, fetchSize, olapExt);
		
		long execTime = System.currentTimeMillis();
		if (logger != null) logger.logMessage(2, LogCategory.CACHE, "Retrieving the live ResultSet is finished. Elapsed time: {0}ms", execTime - startTime);

		// Add ResultSet filters
		SanitizingCursor cursor = new SanitizingCursor(result);
		// When both raw and dynamic columns are requested, no column index is passed, so columns
		// come through as the source returns them.
		result = new CacheColumnsCursor(cursor, options.rawColumns && options.dynamicColumns ? null : columnIndex, columns, options, mapColumnNames);

		// Apply the filter, if any
		ThrowingConsumer baseFilter = buildFilter(iTransfer);
		if (baseFilter != null)
		{
			SqlStatement statement = new SqlStatement(text, root, OpType.SELECT);
			result = new CompositeResultSet(baseFilter, statement, result);
			// Key column names are rewritten to base column names only when a filter wraps the
			// result, because the filter layer may expose columns under names other than the ones
			// the options refer to.
			options.columns = mapNames(result.getColumns(), options.columns);
		}

		if (options.historyMode)
		{
			result = new CachePageSource(result, options.includeCdcMeta, options.schemaName, options.strictMode, true, options.syncMode);
		}
		else if (StringUtil.equalsIgnoreCase(options.comment, "SoftDelete"))
		{
			result = new ExtraRowResultSet(result);
		}
		
		long transTime = System.currentTimeMillis();
		if (logger != null) logger.logMessage(2, LogCategory.CACHE, "Transforming ResultSet is finished. Elapsed time: {0}ms", transTime - execTime);
		
		// Filter the rows with the source table's column index
		if (domainName != null && this.cacheTables.get(domainName) != null)
		{
			// Rows are checked against the column index cached for the source table, keyed by its
			// lower-case full name; with no source table name this step is skipped.
			result = new FilteredRowSet(result, this.cacheTables.get(domainName), options.columns, logger);
		}
		
		// Perform the bulk transfer
		try
		{
			// The trial row limit: CacheConnectionBase.none, from TrialVersionRowsLimit.
			int trialRows = StringUtil.parseIntOrDefault(session.none, 0);
			if (trialRows > 0)
			{
				result = new TrialLimitedResultSet(result, trialRows);
			}
			// This wrapper must be the outermost layer, after the optional row limit, so that it
			// sees every row the transfer actually reads.
			result = new MaxAggregateCursor(result, options);
			UpdateCounts results = iTransfer.plan(result, tqb.getTargetTable(), options);
			// The cast is valid because the result was wrapped in a MaxAggregateCursor just above;
			// its maximum value becomes the first column of the status row.
			return buildResult(results, session, ((MaxAggregateCursor)result).getMaxValue(), null);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logMessage(0, LogCategory.CACHE, "Cache failed: " + StringUtil.getMessage(e));
			throw e;
		}
		finally
		{
			try{if (result != null) result.close();}catch(Exception e){/* ignore */}

			long finalTime = System.currentTimeMillis();
			if (logger != null) logger.logMessage(2, LogCategory.CACHE, "Caching is finished. Elapsed time: {0}ms", finalTime - startTime);
		}
	}
	
	/**
	 * Get deleted records processing
	 * 
	 * @return An updated result from the bulk transfer.
	 * 
	 * @throws Exception if the process fails.
	 */
	public ResultRowCursor getDeleted() throws Exception
	{
		CacheQuery tqb = this.statement.asCache();

		ColumnDescriptor[] destinationColumns = null;
		try
		{
			// Read the destination table's columns
			TableSource destinationTableName = tqb.getTargetTable();
			destinationColumns = getDataAccess().getColumns(destinationTableName.getSchema(), destinationTableName.getTable(), destinationTableName.getName(), (String) null);
		}
		catch (Exception e)
		{
			destinationColumns = null;
		}
		
		// A missing or unreadable destination table is not an error; an empty status row is
		// returned instead.
		if (destinationColumns == null || destinationColumns.length == 0)
		{
			if (logger != null) logger.logMessage(2, LogCategory.CACHE, "Skipping GetDeleted: The Destination table does not exist.");
			return buildResult(new UpdateCounts(), session, null, null);
		}

		PlanFactory iTransfer = getBulkTransfer();
		SelectStatement selectQuery = (SelectStatement) tqb.getRootNode();
		
		DatabaseDriver writer = DatabaseDriver.create();
		writer.setOptions(session.getDialectOptions());
		writer.write(selectQuery);

		ResultRowCursor result = executeLive(writer.getText(), params, fetchSize, false);

		try
		{
			result = new MaxAggregateCursor(result, options);
	
			int headerRowStatus = options.formatFlags;
			// The lowest bit of the row flags is flipped only for this plan call and the saved
			// value is written back right after it, so later transfers on the same options see the
			// caller's setting; flipping twice with XOR gives back the original bit.
			options.formatFlags ^= 1; // invert the lowest flag bit while planning, then restore it
			UpdateCounts results = iTransfer.plan(result, tqb.getTargetTable(), options);
			options.formatFlags = headerRowStatus;
	
			return buildResult(results, session, ((MaxAggregateCursor)result).getMaxValue(), null);
		}
		catch (Exception e)
		{
			if (logger != null) logger.logMessage(0, LogCategory.CACHE, "Delete from Cache failed: " + StringUtil.getMessage(e));
			throw e;
		}
		finally
		{
			try{if (result != null) result.close();}catch(Exception e){/* ignore */}
		}
	}
	
	/**
	 * Register a temp entry name, unless the options already have one, and store it in the options.
	 * 
	 * @return The new name, or null if one was already set.
	 */
	private String createTempName()
	{
		if (StringUtil.isEmpty(options.catalogName))
		{
			String tempName = EntryRegistry.registerEntry(this, DateTime.now());
			EntryRegistry.setRunning(tempName, true);
			options.catalogName = tempName;
			return tempName;
		}
		return null;
	}

	/**
	 * Remove a registered temp entry.
	 *
	 * @param tempName The temp entry name to remove.
	 */
	private void releaseTempTable(String tempName)
	{
		if (StringUtil.isEmpty(tempName))
		{
			return;
		}
		EntryRegistry.removeEntry(tempName);
	}
	
	/**
	 * Returns the IBulkTransfer from the data context, or the owned transfer.
	 *
	 * @return The IBulkTransfer.
	 *
	 * @throws Exception if an error occurs.
	 */
	private PlanFactory getBulkTransfer() throws Exception
	{
		// A caller context is used only if it is also a transfer; it takes priority over the owned
		// transfer, and a context that is not a transfer fails rather than falling back.
		if (dataContext != null)
		{
			if (dataContext instanceof PlanFactory)
			{
				return (PlanFactory)dataContext;
			}
		}
		else if (bulkTransfer != null)
		{
			return bulkTransfer;
		}
		
		throw ErrorFactory.create(ErrorCategory.STMT, "Unable to cast the DataContext to IBulkTransfer");
	}
	
	/**
	 * Returns the data context, or the owned transfer as data access.
	 *
	 * @return The IDataAccess.
	 *
	 * @throws Exception if an error occurs.
	 */
	private SessionOptions getDataAccess() throws Exception
	{
		// The caller context takes priority; the owned transfer serves as data access only when it
		// is a SessionOptions.
		if (dataContext != null)
		{
			return dataContext;
		}
		else if (bulkTransfer instanceof SessionOptions)
		{
			return (SessionOptions)bulkTransfer;
		}
		throw ErrorFactory.create(ErrorCategory.STMT, "Unable to cast the Transfer to IDataAccess");
	}
	
	/**
	 * Get a transaction for a data context.
	 *
	 * @param transactionName The transaction to get.
	 *
	 * @return The data context, or null if there is none.
	 */
	private SessionOptions findTransaction(String transactionName)
	{
		SessionOptions bulkTransfer = null;
		
		if (StringUtil.isEmpty(transactionName)) return bulkTransfer;

		synchronized (transactions)
		{
			String name = StringUtil.toUpperCase(transactionName);
			if (!transactions.containsKey(name))
			{
				return null;
			}
			else
			{
				bulkTransfer = transactions.get(name);
			}
		}

		return bulkTransfer;
	}

	/**
	 * Builds the filter for the transferred rows.
	 *
	 * @param iTransfer The transfer.
	 *
	 * @return The filter, or null if there is none.
	 */
	private ThrowingConsumer buildFilter(PlanFactory iTransfer)
	{
		ThrowingConsumer baseFilter = this.baseFilter;
		// Column name normalization is added when a maximum identifier length is positive or
		// identifiers are normalized.
		boolean addSearchCondition = options.maxLength > 0 || options.useCache;
		boolean useForeignLikeCastType = iTransfer instanceof AbstractDbDataAccess;

		if (addSearchCondition || useForeignLikeCastType)
		{
			// Column name normalization options
			ParamBinder sandsOp = new ParamBinder();
			if (addSearchCondition)
			{
				sandsOp.setMaxIdentifierLength(options.maxLength);
				sandsOp.setNormalizeIdentifiers(options.useCache);
			}
			if (useForeignLikeCastType)
			{
				String pattern = null;
				// For SQL transfers the identifier pattern is read from the target; if the query
				// fails or returns nothing, normalization runs without a pattern.
				NamedHandle statement = new NamedHandle(SqlStatement.fromText("SELECT [VALUE] FROM [SYS_SQLINFO] WHERE [NAME] = 'IDENTIFIER_PATTERN'"), 1, null, null);
				ResultRowCursor result = null;
				StatementHandle cmd = null;
				try
				{
					cmd = ((AbstractDbDataAccess)iTransfer).prepareStatement(statement);
					result = ((AbstractDbDataAccess)iTransfer).fetchRows(cmd, null, 0);
					if (result.moveToPrevious())
					{
						pattern = (String)result.getValueAt(0, Types.VARCHAR);
					}
				}
				catch (Exception e)
				{
					// Ignore. We cannot get the identifier pattern to normalize the column name.
					if (logger != null) logger.logMessage(3, LogCategory.CACHE, " Unable to get the identifier pattern to normalize the column name, error: {0}", StringUtil.getMessage(e));
				}
				finally
				{
					try{if (result != null) result.close();}catch(Exception e){}
					try{if (cmd != null) cmd.reset();}catch(Exception e){}
				}
				if (!StringUtil.isEmpty(pattern)) sandsOp.setIdentifierPattern(pattern);
			}
			// The caller filter runs first, then normalization, then any filter held by the
			// transfer.
			baseFilter = baseFilter == null ? sandsOp : new CompositeHandler(baseFilter, sandsOp);
			if (useForeignLikeCastType && ((AbstractDbDataAccess)iTransfer).getColumnFilter() != null)
			{
				baseFilter = new CompositeHandler(baseFilter, ((AbstractDbDataAccess)iTransfer).getColumnFilter());
			}
		}
		return baseFilter;
	}
	
	/**
	 * Build a status resultset.
	 *
	 * @param results The results to build from.
	 * @param session The data source.
	 * @param lastModified The last record max time.
	 * @param lastPrimaryKey The last primary key.
	 *
	 * @return ResultRowCursor The status resultset.
	 *
	 * @throws Exception if an error occurs.
	 */
	private static ResultRowCursor buildResult(UpdateCounts results, CacheConnectionBase session, Object lastModified,
			String lastPrimaryKey) throws Exception
			{
		Vector<Object> row = new Vector<Object>();
		row.add(lastModified);
		row.add(Integer.valueOf(results.count));
		row.add(lastPrimaryKey);

		if (results.error != null)
		{
			// An error sets an empty error code and its message; without one both columns are
			// null.
			row.add("");
			row.add(StringUtil.getMessage(results.error));
		}
		else
		{
			row.add(null);
			row.add(null);
		}

		// The status row has five columns, in the same order as the values added to the row above.
		ColumnDescriptor[] columns = new ColumnDescriptor[5];
		int i = 0;

		columns[i++] = createColumn(i - 1, "LAST_RECORD_MAX_TIME", Types.TIMESTAMP, 0);
		columns[i++] = createColumn(i - 1, "AFFECTED_ROWS", Types.INTEGER, 0);
		columns[i++] = createColumn(i - 1, "LAST_PRIMARY_KEY", Types.VARCHAR, 2000);
		columns[i++] = createColumn(i - 1, "LAST_ERROR_CODE", Types.VARCHAR, 50);
		columns[i++] = createColumn(i - 1, "LAST_ERROR_MESSAGE", Types.VARCHAR, 2000);

		Vector<Vector> allRows = new Vector<Vector>();
		allRows.add(row);

		ArrayResultSet result = new ArrayResultSet(session, columns, allRows);
		result.setFetchSize(results.count);
		result.refresh();
		return result;
			}
	
	/**
	 * Creates a ColumnDescriptor from parameters passed.
	 *
	 * @param i The column index.
	 * @param name The column name.
	 * @param jdbcType The column jdbc type.
	 * @param stringLength The string length.
	 *
	 * @return ColumnDescriptor Result ColumnDescriptor.
	 */
	private static ResultColumnInfo createColumn(int i, String name, int jdbcType, int stringLength)
	{
		return new ResultColumnInfo(i, "", "", "", "", name, name, jdbcType, 0, stringLength, 0, 0,
				false, false, false, true, true, false,
				false, null, null, null);
	}
	
	/**
	 * Build a map from the lower case names to their values. 
	 *
	 * @param columns The named expressions to translate.
	 *
	 * @return The name translation.
	 */
	private static Hashtable<String, String> buildNameMap(CloneableList<NamedExpression> columns)
	{
		// Create a name translation
		if (columns != null && columns.size() > 0)
		{
			Hashtable<String, String> names = new Hashtable<String, String>();
			for (NamedExpression column : columns)
			{
				// Option names are stored in lower case; values are taken as literal strings.
				names.put(column.getName().toLowerCase(), column.getExpression().getValue().asString(""));
			}
			return names;
		}
		else
		{
			// null value means that there is no map
			return null;
		}
	}
	
}
