/*
 * Executes INSERT statements, and upserts in its multi-row paths, against a provider connection,
 * using one of four strategies. prepareRootNode validates and rewrites the statement and checks
 * table capabilities and column options for non-real databases. It then stores the strategy in
 * executionMode, and executeQuery dispatches on that value. A single statement runs directly.
 * Multi-row inserts go through a temporary bulk table, a batch executor, or one parameterized
 * statement per row. Several paths reset and fill the session's last-result-info table, and the
 * target's column metadata is cached after the first lookup.
 */
package SelveVik;

import java.util.List;
import java.util.Vector;

public class InsertCommand extends BaseStatement {
	/**
	 * Set by prepareRootNode from resolveBatchMode; it stays 0 until then, so calling executeQuery
	 * before preparation takes the single-statement path.
	 */
	protected int executionMode;
	/**
	 * The property read in resolveBatchMode to override the strategy that chooseBatchStrategy
	 * picked.
	 */
	protected DriverProperty insertOptimization;
	/**
	 * Set in init when OptimizationEtc contains PreBuildBatchParameters; executeBatchArray then
	 * clears each row's parameter list after handing it to the batch executor.
	 */
	protected boolean preBuildBatchParameters = false;
	protected int batchSize = 0;
	/**
	 * From SupportInsertWithoutCreateTable. When set, a failed metadata column lookup falls back
	 * to columns built from the statement itself; if that also fails, the original lookup error is
	 * thrown.
	 */
	protected boolean fallbackOnError = false;
	/**
	 * Whether prepareRootNode checks the target's capabilities (views, IsInsertable and the like) when
	 * the source is not a real database.
	 */
	protected boolean checkViews = true;
	/**
	 * Filled by the first fetchColumns call and never cleared here, so every later lookup reuses
	 * it.
	 */
	protected ColumnDescriptor[] cachedColumns;
	/**
	 * A statement kept open by wrapResult when flag 0x20 is set; close closes and clears it.
	 */
	protected ResultRowCursor pendingResult;

	public InsertCommand() {
		executionMode = 0;
		insertOptimization = DriverProperty.InsertOptimizationBehavior;
	}

	@Override
	public void init() {
		super.init();
		fallbackOnError = session.getBoolean(DriverProperty.SupportInsertWithoutCreateTable, false);
		String[] optimizationEtc = session.getStrings(DriverProperty.OptimizationEtc, (String[]) null);
		if (StringUtil.containsLike(optimizationEtc, "PreBuildBatchParameters")) {
			preBuildBatchParameters = true;
		}
	}

	@Override
	public void close() throws Exception {
		// The temporary source table exists only in batch modes, so it is dropped here as well as
		// after each run; a batch executor that keeps its tables clears trackParams.
		if (isBatchMode() || isInsertBatch()) {
			if (trackParams) {
				BulkRowsManager location = session.getBulkRows();
				TableSource resultTable = getBatchSource();
				if (resultTable != null) {
					if (location.tableExists(resultTable)) {
						location.dropTable(resultTable);
					}
				}
			}
		}
		if (pendingResult != null) {
			// Errors from closing are ignored so that super.close always runs.
			try {
				pendingResult.close();
			} catch (Exception localException) {
			}
			pendingResult = null;
		}
		super.close();
	}

	@Override
	public ResultRowCursor executeQuery() throws Exception {
		// 0: single statement, 1: bulk load through a temporary table, 3: batch manager, otherwise row by row
		if (executionMode == 0) {
			return runInsert();
		}
		if (executionMode == 1) {
			return executeBulkLoad();
		}
		if (executionMode == 3) {
			return executeBatchArray();
		}
		return executeRowByRow();
	}

	protected ResultRowCursor runInsert() throws Exception {
		ProviderConnection connection = this.getMetaConnection();
		ResultRowCursor result = null;
		try {
			// Reuses the already prepared statement when column parameters exist. Otherwise it
			// re-reads the root node and prepares a fresh handle, which stays in prepared for
			// later calls.
			if ((this.prepared != null) && (this.colParams != null)) {
				result = connection.fetchRows(this.prepared, params, this.flags);
			} else {
				rootNode = getRootNode();
				NamedHandle handle = new NamedHandle(this.statement, this.rootLevel, null, null);
				prepared = createSession(connection, handle);
				result = connection.fetchRows(this.prepared, params, this.flags);
			}
		} catch (Exception e) {
			// On failure, and only outside batch modes, records one failed row in the
			// last-result-info table before rethrowing. The row holds "false" first, the error
			// message third, "0" fifth, and nulls that pad it to the table's column count.
			if (session.getBoolean("UpdateLastResultInfo", false)) {
				if ((!isBatchMode()) && (!isInsertBatch())) {
					BulkRowsManager manager = session.getBulkRows();
					resetResultTable();
					int length = manager.getResultColumns().size();
					Vector columns = new Vector();
					columns.add("false");
					columns.add(null);
					columns.add(StringUtil.getMessage(e));
					columns.add(null);
					columns.add("0");
					while (columns.size() < length) {
						columns.add(null);
					}
					manager.updateRows(BulkRowsManager.LAST_RESULT_INFO_TABLE, columns);
				}
			}
			throw e;
		} finally {
			// Runs on both success and failure: in batch modes with trackParams set, the temporary
			// batch source table is dropped after every run.
			if ((this.trackParams) && ((this.isBatchMode()) || (this.isInsertBatch()))) {
				BulkRowsManager manager = session.getBulkRows();
				TableSource resultTable = getBatchSource();
				if (resultTable != null) {
					if (manager.tableExists(resultTable)) {
						manager.dropTable(resultTable);
					}
				}
			}
		}
		try {
			// Invalidates cached query results for the target table; if this throws, the fetched
			// result is closed before the exception propagates.
			refreshCache();
		} catch (Exception e) {
			if (result != null) {
				try {
					result.close();
				} catch (Exception localException1) {
				}
			}
			throw e;
		}
		return result;
	}

	@Override
	protected void preExecute() throws Exception {
		// normalizeEnabled carries a batch executor's retainResults flag (BulkBatchExecutor): while
		// results are retained, the result table keeps the rows of earlier runs.
		if (!this.normalizeEnabled) {
			if ((isBatchMode()) || (isInsertBatch())) {
				resetResultTable();
			}
		}
		super.preExecute();
	}

	@Override
	protected void beforeBind() throws Exception {
		// Passthrough queries skip statement validation, as in prepareRootNode.
		if (connSettings.isQueryPassthrough()) {
			return;
		}
		validateStatement();
	}

	@Override
	public void prepareRootNode() throws Exception {
		if (connSettings.isQueryPassthrough()) {
			return;
		}
		validateStatement();
		// When a rewrite changed the statement, the root node is read again so the checks below
		// see the rewritten target.
		if (rewriteQuery()) {
			rootNode = getRootNode();
		}
		// The capability and column-option checks apply only when the connection is not a real
		// database.
		if (!connSettings.isRealDb()) {
			if (checkViews) {
				checkTableCapabilities();
			}
		}
		String[] validateColumns = session.getStrings(DriverProperty.ValidateInsertColumns, (String[]) null);
		if (!connSettings.isRealDb()) {
			// Column validation runs only if ValidateInsertColumns lists at least one option;
			// validateColumnOptions interprets ReadOnly, Nullable and NotExists.
			if ((validateColumns != null) && (validateColumns.length > 0)) {
				SchemaLookup meta = getMetadataSource();
				ColumnDescriptor[] sourceColumns = fetchColumns(meta);
				validateColumnOptions(this.statement.asInsert(), sourceColumns, validateColumns);
			}
		}
		// The strategy is fixed after rewriting, so it reflects the final statement's shape and
		// row count.
		executionMode = resolveBatchMode();
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();
		// The permission check comes before the passthrough return, so passthrough queries are
		// checked too.
		if (this.cacheEnabled) {
			if (this.statement.asInsert() != null) {
				checkPermission(2, "INSERT");
			}
		}
		if (connSettings.isQueryPassthrough()) {
			return;
		}
		verifyQualifiers();
		// Batch mode is accepted only for bulk inserts; isBatchMode returns false in this class,
		// so this check can fail only where that method is overridden.
		if (isBatchMode() && !isBulkInsert()) {
			throw ErrorBuilder.create(ErrorCategory.STMT, "Batch operations are not supported.");
		}
	}

	@Override
	protected ResultRowCursor wrapResult(ResultRowCursor result) throws Exception {
		ResultRowCursor returned = super.wrapResult(result);
		Result state = session.getResultState();
		state.setContext(rootNode, this.statement, returned);
		// Outside batch modes, the last-result-info table is rebuilt with one row per result. Each
		// row holds "true" first and the state's index fifth; from the sixth table column on, it
		// holds the row's value for that column name.
		if (session.getBoolean("UpdateLastResultInfo", false)) {
			if ((!isBatchMode()) && (!isInsertBatch())) {
				resetResultTable();
				BulkRowsManager manager = session.getBulkRows();
				List list = state.getResults();
				for (int k = 0; k < list.size(); k++) {
					ResultRow row = (ResultRow) list.get(k);
					Vector columns = new Vector();
					columns.add("true");
					columns.add(null);
					columns.add(null);
					columns.add(null);
					columns.add(state.getIndex() + "");
					List rows = manager.getResultColumns();
					for (int j = 5; j < rows.size(); j++) {
						ColumnDescriptor column = (ColumnDescriptor) rows.get(j);
						columns.add(row.getValue(column.getColumnName()));
					}
					manager.updateRows(BulkRowsManager.LAST_RESULT_INFO_TABLE, columns);
				}
			}
		}
		// The row count is read before the cursor can be closed. With flag 0x20 the session's
		// statement is kept in pendingResult; otherwise the cursor is closed. The caller gets a
		// new result set built with the count as its fetch limit.
		int returnedRows = returned.getRowCount();
		if ((flags & 0x20) > 0) {
			pendingResult = state.getStatement();
		} else {
			returned.close();
		}
		return new ResultSetBuilder(session, null).fetchLimit(returnedRows).getResultSet();
	}

	@Override
	public boolean rewriteQuery() throws Exception {
		// Type coercion runs only for non-passthrough queries. With AllowNormalizeBitAsBool the
		// coercer also receives the target's column metadata, and a successful rewrite rebinds the
		// statement.
		if (!connSettings.isQueryPassthrough()) {
			ExpressionTypeCoercer cast = new ExpressionTypeCoercer(session);
			if (session.getBoolean("AllowNormalizeBitAsBool", false)) {
				cast.setColumnInfos(fetchColumns(getMetadataSource()));
			}
			if (cast.rewrite(this.statement)) {
				setQueryAndBind(this.statement);
			}
		}
		boolean cast = rewriteSource();
		NormalizeOptions opts = NormalizeOptions
				.of(isSupported() ? (String[]) connection.getPropertyValue(DriverProperty.NormalizationOptions)
						: NormalizeOptions.DEFAULT);
		normalizeWith(this.statement, opts);
		// The non-short-circuit | makes super.rewriteQuery run even when an earlier step already
		// reported a change; the result is true if any step changed the statement.
		cast = cast | opts.isChanged() | super.rewriteQuery();
		if (this.statement.getKind() == OpType.INSERT) {
			InsertStatement ins = this.statement.asInsert();
			if (!connSettings.isRealDb()) {
				// For a non-real database, an INSERT with neither a column list nor a SELECT
				// source gets its column list filled from the table definition.
				if (ins.getColumns().size() == 0) {
					if (ins.getSource() == null) {
						boolean changed = fillDefaultValues(ins);
						cast = cast | changed;
					}
				}
			}
		}
		return cast;
	}

	/**
	 * isBatchMode, getBatchSource and isInsertBatch return fixed values in this class, so the
	 * batch-only branches elsewhere run only when these are overridden.
	 */
	protected boolean isBatchMode() {
		return false;
	}

	protected TableSource getBatchSource() {
		return null;
	}

	protected boolean isBulkInsert() {
		// True when BatchOperationMode is General, ignoring case, or when the session's bulk
		// operations for this statement contain an entry like BULK_INSERT.
		return StringUtil.equalsIgnoreCase("General", session.getStringSetting(DriverProperty.BatchOperationMode))
				|| StringUtil.containsLike(session.resolveBulkOperations(this.statement.getTree()), "BULK_INSERT");
	}

	protected boolean isInsertBatch() {
		return false;
	}

	// An INSERT has no WHERE clause; UPDATE, DELETE and MERGE allow one.
	protected boolean isWhereForbidden() {
		return true;
	}

	/**
	 * Builds an INSERT ... SELECT that copies the listed columns from a temporary copy of the
	 * target; for columns a, b on T it yields roughly INSERT INTO T (a, b) SELECT a, b FROM the
	 * temporary copy of T.
	 */
	protected String buildInsertSql(CloneableList<NamedTypeBase> columnExpressions, ColumnDescriptor[] columns) throws Exception {
		DatabaseDriver dialect = DatabaseDriver.createDefault();
		String columnList = dialect.getSqlFromXqbs(columnExpressions);
		StringBuilder buffer = new StringBuilder();
		buffer.append("INSERT INTO ").append(dialect.getSqlFromRtb(rootNode));
		buffer.append(" (").append(columnList).append(") ");
		buffer.append("SELECT ").append(columnList);
		buffer.append(" FROM " + dialect.getSqlFromRtb(SqlTypes.createTempCopy(rootNode)));
		return buffer.toString();
	}

	/**
	 * Batch mode forces the single-statement path. Otherwise the insertOptimization setting,
	 * matched ignoring case, can override the computed mode: NONE gives 0, BULK 1, MULTIPLE 2 and
	 * BATCH_MANAGER 3. An empty or unrecognised value keeps the computed mode.
	 */
	protected int resolveBatchMode() throws Exception {
		if (isBatchMode()) {
			return 0;
		}
		SchemaLookup meta = getMetadataSource();
		ResultNode statement = this.statement.getTree();
		int mode = chooseBatchStrategy(meta, statement);
		String optimization = session.getStringSetting(insertOptimization);
		if (!StringUtil.isEmpty(optimization)) {
			if (StringUtil.equalsIgnoreCase(optimization, "NONE")) {
				mode = 0;
			} else if (StringUtil.equalsIgnoreCase(optimization, "BULK")) {
				mode = 1;
			} else if (StringUtil.equalsIgnoreCase(optimization, "MULTIPLE")) {
				mode = 2;
			} else if (StringUtil.equalsIgnoreCase(optimization, "BATCH_MANAGER")) {
				mode = 3;
			}
		}
		return mode;
	}

	/**
	 * Only an InsertStatement with two or more rows gets a multi-row strategy. General batch mode
	 * gives 3, a bulk insert gives 1, and anything else gives 2, which executeQuery runs row by
	 * row. Three VALUES rows with neither setting therefore give 2. Single-row inserts and other
	 * node kinds give 0.
	 */
	protected int chooseBatchStrategy(SchemaLookup meta, ResultNode statement) throws Exception {
		if (statement instanceof InsertStatement) {
			if (((InsertStatement) statement).getRows().size() <= 1) {
				return 0;
			}
			String mode = session.getStringSetting(DriverProperty.BatchOperationMode);
			if (StringUtil.equalsIgnoreCase("General", mode)) {
				return 3;
			}
			if (isBulkInsert()) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	protected void checkTableCapabilities() throws Exception {
		if (rootNode != null) {
			// An optional customizer supplies a suffix that is appended to each error message this
			// check raises.
			TextFormatter formatter = (TextFormatter) session.getObject(DriverProperty.TableCapabilityErrorCustomizer);
			String suffix = formatter == null ? null : formatter.formatName(session, this.statement, statement.getKind());
			// Unless AllowUpdateView is enabled, any matching view rejects the statement.
			if (!session.isEnabled(DriverProperty.AllowUpdateView)) {
				SchemaLookup meta = getMetadataSource();
				Table[] views = getTableMetadata(meta, "VIEW");
				if (views != null) {
					if (views.length > 0) {
						String message = "Views cannot be inserted, updated or deleted.";
						throw ErrorBuilder.create(ErrorCategory.STMT, appendMessage(message, suffix));
					}
				}
			}
			SchemaLookup meta = getMetadataSource();
			Table[] tables = getTableMetadata(meta, "TABLE");
			if (tables != null) {
				// The IsInsertable-style property is checked only when exactly one table matches,
				// with true as the default passed to parseBooleanStrict.
				if (tables.length == 1) {
					String property = null;
					String message = null;
					if (this.statement.getKind() == OpType.INSERT) {
						property = "IsInsertable";
						message = "INSERT";
					} else if (this.statement.getKind() == OpType.UPDATE) {
						property = "IsUpdateable";
						message = "UPDATE";
					} else if (this.statement.getKind() == OpType.DELETE) {
						property = "IsDeletable";
						message = "DELETE";
					} else if (this.statement.getKind() == OpType.UPSERT) {
						property = "IsUpsertable";
						message = "UPSERT";
					}
					// Statement kinds other than the four listed leave property null and skip the
					// check.
					if (property != null) {
						String value = tables[0].getProperty(property);
						if (!StringUtil.parseBooleanStrict(value, true)) {
							String[] params = new String[] { message, rootNode.getName() };
							throw ErrorBuilder.create(ErrorCategory.STMT, appendMessage(StringUtil
									.formatMessage("Unable to perform '{0}' operation on '{1}' table.", params), suffix));
						}
					}
				}
			}
		}
	}

	/**
	 * Trims both parts and joins them with one space. An empty message becomes a generic text and
	 * an empty suffix is dropped, so " Views cannot... " with suffix " More info. " gives "Views
	 * cannot... More info.".
	 */
	private String appendMessage(String message, String suffix) {
		if (StringUtil.isEmpty(message)) {
			message = "An unknown exception occurred.";
		}
		message = message.trim();
		if (StringUtil.isEmpty(suffix)) {
			return message;
		}
		suffix = suffix.trim();
		return message + " " + suffix;
	}

	protected int getBatchSize() {
		// Computed once from the session; if the computed value is 0, it is computed again on the
		// next call.
		if (batchSize == 0) {
			batchSize = BulkQueryHelper.buildBatchFlags(session, 1);
		}
		return batchSize;
	}

	@Override
	protected ColumnDescriptor[] fetchColumns(SchemaLookup meta) throws Exception {
		if (cachedColumns == null) {
			cachedColumns = meta.getColumns(rootNode.getSchema(), rootNode.getTable(), rootNode.getName());
		}
		return cachedColumns;
	}

	/**
	 * Renders the query tree to SQL, reparses it and makes it the current statement, and binds the
	 * parameters if any exist. It then prepares a new handle, replacing prepared, and fetches
	 * rows.
	 */
	protected ResultRowCursor executeSql(SqlStatement query, SqlParameterList parameters) throws Exception {
		ResultNode tree = query.getTree();
		String sql = DatabaseDriver.createDefault().getSqlFromOtb(tree);
		SqlStatement preparedQuery = SqlStatement.parse(sql);
		setQueryAndBind(preparedQuery);
		if (parameters != null) {
			if (parameters.size() > 0) {
				bindVariables(preparedQuery, parameters, connection.getDateFormat());
			}
		}
		ProviderConnection connection = getMetaConnection();
		NamedHandle handle = new NamedHandle(preparedQuery, getRootLevel(), null, null);
		prepared = createSession(connection, handle);
		return connection.fetchRows(prepared, parameters, flags);
	}

	/**
	 * Drops the last-result-info table if it exists and recreates it empty, so rows from earlier
	 * runs are gone.
	 */
	protected void resetResultTable() throws Exception {
		BulkRowsManager location = session.getBulkRows();
		if (location.tableExists(BulkRowsManager.LAST_RESULT_INFO_TABLE)) {
			location.dropTable(BulkRowsManager.LAST_RESULT_INFO_TABLE);
		}
		location.createResultsTable();
	}

	protected ResultRowCursor executeBatchRows(SqlStatement query, SqlParameterList parameters) throws Exception {
		resetResultTable();
		// The statement's own cursor is not used; per-row outcomes are read from the
		// last-result-info table instead.
		executeSql(query, parameters);
		BulkRowsManager manager = session.getBulkRows();
		FieldSource resultCursor = manager.openRowsCursor(BulkRowsManager.LAST_RESULT_INFO_TABLE);
		int affectedRows = 0;
		int iSuccess = resultCursor.indexOfName("Success");
		int iAffectedRows = resultCursor.indexOfName("AffectedRows");
		int iErrorMessage = resultCursor.indexOfName("ErrorMessage");
		int iErrorStatusCode = resultCursor.indexOfName("ErrorStatusCode");
		while (resultCursor.isReady()) {
			// A missing or unparsable AffectedRows value counts as 1, and a negative one also adds
			// 1; rows reporting 2, -1 and blank total 4.
			int rowAffectedRows = StringUtil.parseInt(resultCursor.nameAt(iAffectedRows), 1);
			boolean success = StringUtil.parseBooleanStrict(resultCursor.nameAt(iSuccess), false);
			// The first failed row aborts with a bulk error that carries its message, or a generic
			// one, and its status code, which defaults to BatchException.
			if (!success) {
				String errorStatusCode = resultCursor.nameAt(iErrorStatusCode);
				errorStatusCode = StringUtil.orDefault(errorStatusCode, "BatchException");
				String errorMessage = resultCursor.nameAt(iErrorMessage);
				if (StringUtil.isEmpty(errorMessage)) {
					errorMessage = "An unknown exception occurred.";
				}
				ErrorDetails details = new ErrorDetails.Builder().setCategory(ErrorCategory.BULK)
						.setMessage(errorMessage).putNonEmptyProperty("exception.code", errorStatusCode)
						.buildWithDefaultCategory();
				throw ErrorBuilder.fromDetails(details);
			}
			affectedRows += (rowAffectedRows < 0 ? 1 : rowAffectedRows);
		}
		return new ResultSetBuilder(session, null).fetchLimit(affectedRows).getResultSet();
	}

	/**
	 * Returns null without a root node; callers treat null like no match.
	 */
	protected Table[] getTableMetadata(SchemaLookup meta, String tableType) throws Exception {
		if (rootNode == null) {
			return null;
		}
		// The schema and catalog come from the root node, falling back to the connection defaults
		// with empty defaults turned into null. The root node's table part is passed as the
		// catalog.
		String schema = null;
		if (!StringUtil.isEmpty(rootNode.getSchema())) {
			schema = rootNode.getSchema();
		} else {
			schema = connection.getDefaultSchema();
			if (schema != null) {
				if (schema.length() == 0) {
					schema = null;
				}
			}
		}
		String catalog = null;
		if (!StringUtil.isEmpty(rootNode.getTable())) {
			catalog = rootNode.getTable();
		} else {
			catalog = connection.getDefaultCatalog();
			if (catalog != null) {
				if (catalog.length() == 0) {
					catalog = null;
				}
			}
		}
		if (StringUtil.equalsIgnoreCase(tableType, "TABLE")) {
			return meta.getTables(schema, catalog, rootNode.getName());
		}
		return meta.getViews(schema, catalog, rootNode.getName());
	}

	/**
	 * Expands wildcard select items in an INSERT ... SELECT source. The source is replaced, and a
	 * change reported, only when the rewritten select has no wildcards left.
	 */
	protected boolean rewriteSource() throws Exception {
		boolean changed = false;
		ResultNode node = this.statement.getTree();
		if (node instanceof InsertStatement) {
			if (((InsertStatement) node).getSource() != null) {
				if (ColumnRewriter.hasWildcardItems(((InsertStatement) node).getSource())) {
					SqlStatement rewrittenQuery = ColumnRewriter
							.rewriteWithContext(new SqlStatement(((InsertStatement) node).getSource()), this);
					changed = !ColumnRewriter.hasWildcardItems(rewrittenQuery.asSelect());
					if (changed) {
						((InsertStatement) this.statement.getTree()).setSource(rewrittenQuery.asSelect());
					}
				}
			}
		}
		return changed;
	}

	private ResultRowCursor executeBatchArray() throws Exception {
		BatchStatementExecutor manager = session.createBatchExecutor(this.statement.getTree());
		InsertStatementBase statement = this.statement.getKind() == OpType.INSERT ? (InsertStatementBase) this.statement.asInsert()
				: (InsertStatementBase) this.statement.asUpsert();
		CloneableList columns = statement.getColumns();
		ColumnDescriptor[] sourceColumns = null;
		// A failed metadata lookup is handled as described for fallbackOnError.
		try {
			sourceColumns = this.fetchColumns(getMetadataSource());
		} catch (Exception e) {
			if (fallbackOnError) {
				try {
					sourceColumns = this.buildColumnsFromRows(statement.getColumns());
				} catch (Exception ex) {
					throw e;
				}
			} else {
				throw e;
			}
		}
		// matchColumns keeps the statement's column order, so targetColumns[j] supplies the data
		// type for parameter @pj.
		ColumnDescriptor[] targetColumns = matchColumns(columns, sourceColumns);
		CloneableList rows = statement.getRows();
		// Builds one parameterized statement reused for every row, e.g. INSERT INTO T (a, b)
		// VALUES (@p0, @p1); the keyword comes from the statement, so upserts work too.
		StringBuilder query1 = new StringBuilder();
		query1.append(statement.getKeyword());
		query1.append(" INTO ");
		query1.append(rootNode.toPlainName());
		query1.append(" (");
		DatabaseDriver dialect = DatabaseDriver.createDefault();
		query1.append(dialect.getSqlFromXqbs(columns));
		query1.append(") VALUES (");
		for (int k = 0; k < columns.size(); k++) {
			if (k != 0) {
				query1.append(", ");
			}
			query1.append("@p" + k);
		}
		query1.append(")");
		SqlStatement query = SqlStatement.parse(query1.toString());
		int affectedRows = 0;
		int rowCount = rows.size();
		for (int k = 0; k < rowCount; k++) {
			SqlParameterList parameters = new SqlParameterList(rowCount);
			AbstractNode[] values = (AbstractNode[]) rows.get(k);
			for (int j = 0; j < values.length; j++) {
				Object value = values[j].getValue().getValue();
				SqlParameter parameter = new SqlParameter("@p" + j, targetColumns[j].getDataType(), value);
				parameters.add(parameter);
			}
			manager.executeWithParameters(null, query, parameters);
			// The row slot is set to null once it is queued, and the whole list is cleared
			// afterwards, so the statement's rows are consumed by this call.
			rows.set(k, null);
			if (preBuildBatchParameters) {
				parameters.clear();
			}
		}
		rows.clear();
		try {
			// After every row is queued, per-row errors are checked in order and the first one is
			// thrown; otherwise the counts are summed. The executor is reset in either case.
			int[] rowCounts = manager.getLengths();
			if (rowCounts != null) {
				for (int k = 0; k < rowCounts.length; k++) {
					Exception exception = manager.getError(k);
					if (exception != null) {
						throw exception;
					}
					affectedRows += rowCounts[k];
				}
			}
		} finally {
			manager.reset();
		}
		return new ResultSetBuilder(session, null).fetchLimit(affectedRows).getResultSet();
	}

	private ResultRowCursor executeBulkLoad() throws Exception {
		InsertStatementBase statement = this.statement.getKind() == OpType.INSERT ? (InsertStatementBase) this.statement.asInsert()
				: (InsertStatementBase) this.statement.asUpsert();
		TableSource table = this.rootNode;
		CloneableList columns = statement.getColumns();
		BulkRowsManager manager = session.getBulkRows();
		ColumnDescriptor[] sourceColumns = null;
		try {
			sourceColumns = fetchColumns(getMetadataSource());
		} catch (Exception e) {
			if (fallbackOnError) {
				try {
					sourceColumns = buildColumnsFromRows(columns);
				} catch (Exception ex) {
					throw e;
				}
			} else {
				throw e;
			}
		}
		try {
			// The temporary table uses the target's own TableSource and the matched columns; the
			// finally block drops it and reinitialises the manager whether or not loading
			// succeeds.
			manager.createTable(table, matchColumns(columns, sourceColumns));
			CacheManager cacheManager = session.getCacheManager();
			CachingConnection registry = cacheManager.getStore();
			ColumnIndexMap ttb = registry.getEntry(table, false);
			// fill the temporary table with the statement's rows, then copy them into the target
			BulkRowsLoader loader = new BulkRowsLoader(session, ttb);
			loader.setColumns(columns, sourceColumns);
			loader.loadRows(columns, statement.getRows(), params);
			// The copy runs through executeBatchRows, so the affected-row total comes from the
			// last-result-info table.
			return executeBatchRows(SqlStatement.parse(buildInsertSql(columns, null)), null);
		} finally {
			manager.dropTable(table);
			manager.init();
		}
	}

	private ResultRowCursor executeRowByRow() throws Exception {
		InsertStatementBase statement = this.statement.getKind() == OpType.INSERT ? (InsertStatementBase) this.statement.asInsert()
				: (InsertStatementBase) this.statement.asUpsert();
		CloneableList columns = statement.getColumns();
		ColumnDescriptor[] targetColumns = null;
		try {
			targetColumns = matchColumns(columns, this.fetchColumns(getMetadataSource()));
		} catch (Exception e) {
			if (fallbackOnError) {
				try {
					targetColumns = this.buildColumnsFromRows(columns);
				} catch (Exception ex) {
					throw e;
				}
			} else {
				throw e;
			}
		}
		CloneableList rows = statement.getRows();
		StringBuilder query1 = new StringBuilder();
		query1.append(statement.getKeyword());
		query1.append(" INTO ");
		query1.append(rootNode.toPlainName());
		query1.append(" (");
		DatabaseDriver dialect = DatabaseDriver.createDefault();
		query1.append(dialect.getSqlFromXqbs(columns));
		query1.append(") VALUES (");
		for (int k = 0; k < columns.size(); k++) {
			if (k != 0) {
				query1.append(", ");
			}
			query1.append("@p" + k);
		}
		query1.append(")");

		int affectedRows = 0;
		// Each row runs as its own statement, reparsed from the same text, and its cursor's row
		// count is added to the total. The cursor is closed even when reading the count fails. A
		// failing row propagates its error and later rows are not run.
		for (int k = 0; k < rows.size(); k++) {
			AbstractNode[] values = (AbstractNode[]) rows.get(k);
			SqlParameterList parameters = new SqlParameterList();
			for (int j = 0; j < values.length; j++) {
				Object value = values[j].getValue().getValue();
				SqlParameter parameter = new SqlParameter("@p" + j, targetColumns[j].getDataType(), value);
				parameters.add(parameter);
			}
			ResultRowCursor result = null;
			try {
				result = executeSql(SqlStatement.parse(query1.toString()), parameters);
				affectedRows += result.getRowCount();
			} finally {
				if (result != null) {
					result.close();
				}
			}
		}
		return new ResultSetBuilder(session, null).fetchLimit(affectedRows).getResultSet();
	}

	/**
	 * With FlexibleSchema, every statement column becomes a new descriptor from its name and
	 * namespace. Otherwise each column is matched against the table columns ignoring case, and a
	 * column with no match adds no entry.
	 */
	private ColumnDescriptor[] matchColumns(CloneableList<NamedTypeBase> columns, ColumnDescriptor[] tableColumns) {
		boolean flexibleSchema = session.getBoolean(DriverProperty.FlexibleSchema, false);
		ColumnList index = new ColumnList();
		for (NamedTypeBase column : columns) {
			if (flexibleSchema) {
				ColumnDescriptor info = new ColumnDescriptor(column.getLocalName(), column.getNamespace());
				index.addColumn(info);
			} else {
				for (ColumnDescriptor tableColumn : tableColumns) {
					if (StringUtil.equalsIgnoreCase(column.getLocalName(), tableColumn.getColumnName())) {
						index.addColumn(tableColumn);
					}
				}
			}
		}
		return index.buildIndex();
	}

	/**
	 * Builds descriptors from the statement alone: each column's SQL type comes from its parent
	 * expression's typed value, and its size is the factory's default for that type.
	 */
	private ColumnDescriptor[] buildColumnsFromRows(CloneableList<NamedTypeBase> columns) throws Exception {
		ColumnList index = new ColumnList();
		AbstractOpFactory mapper = session.getOpFactory();
		for (int k = 0; k < columns.size(); k++) {
			NamedTypeBase column = columns.get(k);
			TypedValue typedValue = column.getParentType().getTypedValue();
			String sourceName = column.getSourceNodeName();
			String columnName = column.getLocalName();
			ColumnDescriptor info = new ColumnDescriptor("", "", sourceName, columnName, typedValue.getSqlType(),
					mapper.getDefaultColumnSize(typedValue.getSqlType()));
			index.addColumn(info);
		}
		return index.buildIndex();
	}

	private void refreshCache() throws CodedException2 {
		// Removes the target's entry, keyed by its lower-cased name, from the query cache if one
		// exists; any failure is logged and not rethrown.
		try {
			CacheManager cacheManager = session.getCacheManager();
			QueryCacheDb cache = cacheManager.getQueryCache(false);
			if (cache != null) {
				cache.remove(StringUtil.toLowerCaseInvariant(rootNode.getName()));
			}
		} catch (Exception e) {
			String message = MessageBundle.format("Cache failed: {0}", new Object[] { StringUtil.getMessage(e) });
			session.log(4, Messages.SQL_CACHE, message);
		}
	}

	protected static void validateColumnOptions(InsertStatement query, ColumnDescriptor[] tableColumns,
			String[] validateColumns) throws Exception {
		// Each option is looked up ignoring case. Every inserted column is compared with the
		// matching table columns. ReadOnly rejects a read-only column. Nullable rejects a
		// non-nullable column whose value is a constant identical to TypedValue.nullValue().
		// NotExists rejects a name with no match.
		if (query != null) {
			if (tableColumns != null) {
				boolean checkReadOnly = StringUtil.indexOfIgnoreCase(validateColumns, "ReadOnly") > -1;
				boolean checkNullable = StringUtil.indexOfIgnoreCase(validateColumns, "Nullable") > -1;
				boolean checkExists = StringUtil.indexOfIgnoreCase(validateColumns, "NotExists") > -1;
				for (NamedTypeBase column : query.getColumns()) {
					boolean exists = false;
					for (ColumnDescriptor info : tableColumns) {
						if (StringUtil.equalsIgnoreCase(column.getLocalName(), info.getColumnName())) {
							exists = true;
							if (checkReadOnly) {
								if (info.isReadOnly()) {
									String message = "Column [{0}] could not be inserted. This column is read-only.";
									throw ErrorBuilder.create(ErrorCategory.STMT, message,
											new Object[] { column.getLocalName() });
								}
							}
							if (checkNullable) {
								if (!info.isNullable()) {
									if ((column.getParentType() != null)) {
										if (column.getParentType().isConstant()) {
											if ((column.getParentType()
													.getTypedValue() == (TypedValue.nullValue()))) {
												String message = "Column [{0}] could not be inserted. This column can`t be null.";
												throw ErrorBuilder.create(ErrorCategory.STMT, message,
														new Object[] { column.getLocalName() });
											}
										}
									}
								}
							}
						}
					}
					if (checkExists) {
						if (!exists) {
							String message = "Column [{0}] could not be inserted. This column doesn't exist.";
							throw ErrorBuilder.create(ErrorCategory.STMT, message,
									new Object[] { column.getLocalName() });
						}
					}
				}
			}
		}
	}

	protected static boolean isWritableColumn(ColumnDescriptor column) {
		// A column is writable only if it is neither auto-increment nor read-only.
		return (!column.isAutoIncrement()) && (column.isReadOnly() ? false : true);
	}

	protected boolean fillDefaultValues(InsertStatement insert) throws Exception {
		CloneableList columns = new CloneableList();
		boolean allowExprList = true;
		CloneableList rows = insert.getRows();
		// With several VALUES rows, all rows must have the same width and the new column list
		// holds names only; with one row, each name is paired with its value expression.
		if (rows.size() > 1) {
			int numberOfColumns = ((AbstractNode[]) rows.get(0)).length;
			for (int k = 0; k < rows.size(); k++) {
				int columnCount = ((AbstractNode[]) rows.get(k)).length;
				if (columnCount != numberOfColumns) {
					throw ErrorBuilder.create(ErrorCategory.STMT,
							"The number of columns for each row in a table value constructor must be the same.");
				}
			}
			allowExprList = false;
		}
		AbstractNode[] values = (AbstractNode[]) rows.get(0);
		// An empty first row leaves nothing to fill, and the method returns false.
		if (values.length > 0) {
			SchemaLookup meta = getMetadataSource();
			ColumnDescriptor[] tableColumns = fetchColumns(meta);
			AbstractNode[] exprs = (AbstractNode[]) rows.get(0);
			int k = 0;
			int j = 0;
			// Walks table columns and values together, skipping non-writable columns. For a table
			// (id auto-increment, a, b) with VALUES (1, 2), it gives a=1 and b=2 and ends with k
			// at 3.
			while ((k < tableColumns.length) && (j < exprs.length)) {
				ColumnDescriptor target = tableColumns[k];
				if (!isWritableColumn(target)) {
					k++;
				} else {
					String name = target.getColumnName();
					if (allowExprList) {
						columns.add(new NamedColumn(name, exprs[(j++)]));
					} else {
						columns.add(new NamedColumn(name));
					}
					k++;
				}
			}
			// Trailing non-writable columns are skipped so that they do not count as columns left
			// without a value.
			while ((k < tableColumns.length) && (!isWritableColumn(tableColumns[k]))) {
				k++;
			}
			// Fails when the value count differs from the columns built, or when writable table
			// columns remain; VALUES (1) against (a, b) stops with k at 1 of 2.
			if ((exprs.length != columns.size()) || (k != tableColumns.length)) {
				throw ErrorBuilder.create(ErrorCategory.STMT,
						"Column name or number of supplied values does not match table definition.");
			}
			insert.attachEntries(columns);
			return true;
		}
		return false;
	}
}
