/*
 * Runs an UPDATE by first selecting the keys of the target rows and then applying the SET clause
 * to those rows. prepareRootNode validates the statement and stores an execution mode from the
 * inherited resolveBatchMode. executeQuery switches on that mode: 0 runs the inherited insert
 * path, 1 stages the key rows in a temporary table for a single UPDATE ... SELECT, and any other
 * value issues one UPDATE per row with a WHERE built from that row. chooseBatchStrategy returns
 * these same codes. As it does so it sets hasColumnRefs, which decides whether the key select also
 * returns the values of the SET clause's column references and functions. The planned key columns
 * are computed once and shared by every step.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reuses InsertCommand's batch framework for UPDATE. The overrides supply the update SQL, the
 * strategy codes and the bulk checks. The private executors turn a key-select cursor into row
 * updates.
 */
public class UpdateCommand extends InsertCommand {

	/**
	 * Set only by chooseBatchStrategy, when a SET entry is a column reference or a function call,
	 * and never cleared afterwards. executeQuery then runs executeBulkLoad and the two executors
	 * that bind SET values per row.
	 */
	private boolean hasColumnRefs;

	/**
	 * Cached by loadKeyColumns. Null means not yet planned, while an empty list marks a heap
	 * table.
	 */
	private CloneableList<NamedTypeBase> keyColumns;

	// The columns that find a target row: the key columns, or a heap table's row id
	protected CloneableList<NamedTypeBase> lookupKey;

	// The key select built by buildSelect; none for a heap table
	protected SqlStatement lookupSelect;

	/**
	 * Points the inherited insert-optimization setting key at the update setting, so
	 * executeBatchUpdate reads its BULK switch from there.
	 */
	public UpdateCommand() {
		super.insertOptimization = DriverProperty.UpdateOptimizationBehavior;
	}

	// Column extra property that marks a column as usable in the WHERE clause
	public static String validInWhereKey = "IsValidInWhere";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultRowCursor executeQuery() throws Exception {
		ResultRowCursor rs = null;
		// Mode 0 delegates entirely. Any other mode first runs a key select and passes its cursor
		// to an executor, and the finally block closes that cursor even when the executor throws.
		if (executionMode == 0) {
			return super.runInsert();
		} else {
			try {
				// With column references in SET, the cursor carries those values ahead of the
				// keys. Mode 1 stages them in a temporary table; any other mode updates row by row
				// with parameters.
				if (hasColumnRefs) {
					rs = executeBulkLoad();
					if (executionMode == 1) {
						return executeBatchUpdateCached(rs);
					}
					else
					{
						return executeBatchWithWhere(rs, null);
					}
				} else {
					// With only constant SET values, the cursor holds key values alone, either
					// from a derived table or from the full key select.
					rs = executeBatchArray();
					if (executionMode == 1) {
						return executeBatchUpdate(rs);
					}
					else
					{
						// A null values list means every row is read from the cursor.
						return executeRowByRow(rs, null);
					}
				}

			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}
	}

	@Override
	public void validateStatement() throws Exception {
		// The permission check runs only when the cache is enabled and the statement is an update.
		super.validateStatement();
		if (cacheEnabled) {
			if (this.statement.asUpdate() != null)
				checkPermission(4, "UPDATE");
		}
	}

	@Override
	public void prepareRootNode() throws Exception {
		// Under query passthrough none of these steps run, and executionMode keeps its current
		// value.
		if (!connSettings.isQueryPassthrough()) {
			// Get the columns from the clause and ensure they are valid.
			beforeBind();

			// Find the target of the statement.
			if (rewriteQuery()) {
				// rootNode is refreshed only when rewriteQuery reports a rewrite.
				rootNode = getRootNode();
			}

			// Check if table capabilities allow the operation
			if (!connSettings.isRealDb()) {
				// Table capabilities are checked only for non-real databases, and only when
				// checkViews is set.
				if (checkViews) {
					checkTableCapabilities();
				}
			}

			// Validate columns assigned value by the 'Update' command
			String[] validateMethods = session.getStrings(DriverProperty.ValidateUpdateColumns, new String[] { "ReadOnly" });
			// The setting defaults to ReadOnly alone, so the Nullable and NotExists checks run
			// only when named. getColumnMap must fill columnMap before validateUpdateColumns reads
			// it.
			if (!connSettings.isRealDb()) {
				if (validateMethods != null && validateMethods.length > 0) {
					getColumnMap();
					validateUpdateColumns(session, this.statement.asUpdate(), this.columnMap, validateMethods);
				}
			}

			// Connection.AllowNonKeyColumnInWhereClause.
			boolean allowNonKeyColumnInWhereClause = connection.getBoolean("AllowNonKeyColumnInWhereClause", true);
			// When non-key columns are barred from the WHERE, the statement is rewritten and
			// rebound only if ColumnAccessRewriter changed it. The method then returns before
			// resolveBatchMode, so executionMode is left untouched.
			if (!allowNonKeyColumnInWhereClause) {
				getColumnMap();
				ColumnAccessRewriter cf = new ColumnAccessRewriter(columnMap, getRootNode(), true);
				if (cf.rewrite(statement)) {
					setQueryAndBind(statement);
				}
				return;
			}

			// Find the optimal execution method.
			executionMode = resolveBatchMode();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean rewriteQuery() throws Exception {
		return super.rewriteQuery();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setQueryAndBind(SqlStatement statement) throws Exception {
		super.setQueryAndBind(statement);
	}

	// Batch methods
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isBatchMode() {
		// True only for an update drawing its rows from a SELECT source; getBatchSource applies
		// the same test and returns that source's root, else null.
		return (this.statement != null && this.statement.asUpdate() != null
				&& this.statement.asUpdate().getSelectSource() != null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TableSource getBatchSource() {
		if (this.statement != null && this.statement.asUpdate() != null
				&& this.statement.asUpdate().getSelectSource() != null)
			return this.statement.asUpdate().getSelectSource().getRoot();
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isBulkInsert() {
		// True when BatchOperationMode is General, or when the resolved bulk operations match
		// BULK_UPDATE as containsLike tests it.
		return (StringUtil.equalsIgnoreCase("General", session
				.getStringSetting(DriverProperty.BatchOperationMode))
				|| StringUtil.containsLike(
						session.resolveBulkOperations(this.statement.getTree()),
						"BULK_UPDATE"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String buildInsertSql(CloneableList<NamedTypeBase> nativeColumns,
			ColumnDescriptor[] columns) throws Exception {
		DatabaseDriver dc = DatabaseDriver.getInstance();
		String updateColumns = dc.formatColumns(nativeColumns);
		StringBuilder sb = new StringBuilder(updateColumns);
		// Each descriptor follows the formatted native columns in brackets, named by its source
		// name when set, so remapped columns keep their back-end name.
		for (ColumnDescriptor col : columns) {
			sb.append(
					", [")
					.append((!StringUtil.isNullOrEmpty(col.getSourceName()) ? col
							.getSourceName() : col.getName()))
					.append("]");
		}
		updateColumns = sb.toString();
		sb.setLength(0);

		// Build the update command
		// UPDATE target (columns) (SELECT columns FROM temporary table)
		String targetName = dc.toTableSql(rootNode);
		// With F the text formatColumns returns, a key descriptor id yields UPDATE target (F,
		// [id]) (SELECT F, [id] FROM the temporary copy), so target and source columns line up by
		// position.
		sb.append("UPDATE ").append(targetName)
				.append(" (")
				.append(updateColumns).append(") (SELECT ")
				.append(updateColumns).append(" FROM ")
				.append(dc.toTableSql(SqlTypes.createTempCopy(rootNode)))
				.append(")");
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int chooseBatchStrategy(SchemaLookup metadata, ResultNode rn)
			throws Exception {
		// Without a named target table drive row by row
		if (rootNode == null || StringUtil.isNullOrEmpty(rootNode.getName()))
			return 0;

		// When updates without a key are allowed, mode 0 is used unless the source lacks the in
		// capability and the WHERE holds an IN comparison reachable through AndCondition nodes.
		if (connection.getBooleanProperty(DriverProperty.AllowUpdatesWithoutKey, false))
			if (session.hasCapability("in")
					|| !containsInPredicate(rn.getWhere()))
				return 0;

		// If the evaluator reports Complete for the statement, mode 0 is used.
		QueryVisitor2 tcr = session.createQueryEvaluator();

		RequestContext rf = tcr.visitQueryRef(new NamedHandle(this.statement, this.rootLevel, null, null));
		if (CompletionState.Complete == rf.getServiceClient()) {
			return 0;
		}

		// Look for column references or functions in the SET clause;
		// a subquery value drives the statement row by row
		UpdateStatement multiCmd = this.statement.asUpdate();
		// The scan stops at the first column reference or function call. Only a subquery among the
		// entries before it forces mode 0.
		if (multiCmd != null) {
			CloneableList<NamedTypeBase> exprs = multiCmd.getSetClause();
			if (exprs != null) {
				for (int i = 0; i < exprs.size(); i++) {
					AbstractNode en = exprs.get(i).getNode();
					if (en instanceof NamedColumn || en instanceof FunctionCallExpr) {
						hasColumnRefs = true;
						break;
					} else if (en instanceof SourceWrapper) {
						return 0;
					}
				}
			}
		}
		// Determine the correct column selection
		CloneableList<NamedTypeBase> keys = loadKeyColumns();

		// A column whose IsValidInWhere extra parses as true, defaulting to false, may appear in
		// the WHERE beside the keys without leaving mode 0.
		CloneableList<NamedTypeBase> validInWhereCols = new CloneableList<NamedTypeBase>();
		for (ColumnDescriptor backendCol : fetchColumns(metadata))
		{
			String colName = backendCol.getName();
			if (StringUtil.parseBooleanStrict(backendCol.getExtra(validInWhereKey), false))
				validInWhereCols.add(new NamedColumn(colName, colName));
		}

		AbstractUpdateCommand cnd = rn.getWhere();
		// A constant-only update whose WHERE pins the keys with ANDed equalities stays in mode 0,
		// once checkIndexedColumns passes; that check may throw error 405.
		if (!hasColumnRefs
				&& keysMatchWhere(cnd, keys, validInWhereCols)) {
			getColumnMap();
			checkIndexedColumns(this.statement.asUpdate(), this.columnMap);
			return 0;
		}

		// Connection.BatchOperationMode
		if (StringUtil.equalsIgnoreCase("General", session
				.getStringSetting(DriverProperty.BatchOperationMode))) {
			return 2;
		}

		// Look to see if a batch mode is valid.
		if (isBulkInsert()) {
			return 1;
		}
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getBatchSize() {
		// Zero means not yet computed; the computed size is cached in the inherited batchSize
		// field.
		if (batchSize == 0)
			batchSize = BulkQueryHelper.buildBatchFlags(
					this.session, 2);
		return batchSize;
	}

	protected CloneableList<NamedTypeBase> loadKeyColumns() throws Exception {
		// Plans the keys once through the session's ExecutorFactory service. Later calls,
		// including those from isHeapTable and buildKeyCriteria, reuse the cached list.
		if (keyColumns == null) {
			ExecutorFactory driverFactory = (ExecutorFactory) session
					.getService(ExecutorFactory.class);
			keyColumns = driverFactory.plan(session, getMetadataSource(), statement.getTree());
		}
		return keyColumns;
	}

	protected String buildColumnsFromRows(CloneableList<NamedTypeBase> keys)
			throws Exception {
		// Renders the UPDATE with these SET entries and no condition, and executeRowByRow appends
		// its own WHERE. The driver is configured by setters, so they must run before getSql.
		UpdateStatement updateStmt = statement.asUpdate();

		DatabaseDriver xe = DatabaseDriver.getInstance();
		xe.setCommand(updateStmt);
		xe.setColumns(keys);
		xe.setCondition((AbstractUpdateCommand) null);

		return xe.getSql();
	}

	protected String buildKeySelectSql(CloneableList<NamedTypeBase> keys)
			throws Exception {
		// An empty key list is rejected here, so any caller that may meet a heap table has to test
		// isHeapTable first, as buildSelect does.
		if (keys.size() == 0)
			throw ErrorBuilder.create(ErrorCategory.STMT,
					"This update, delete or upsert operation requires a primary key.");
		AbstractUpdateCommand cond = statement.getTree()
				.getWhere();
		// Create a select statement using the supplied key columns and the
		// same FROM and WHERE clauses as the current statement.
		SelectQuery select = new SelectQuery(null);

		select.attachEntries(keys);
		
		UpdateStatement multiCmd = this.statement.asUpdate();
		// A statement with FROM items keeps them as the select's sources; otherwise the target
		// table alone is the source.
		if (multiCmd != null && multiCmd.getFromItems() != null && multiCmd.getFromItems().size() > 0) {
			select.setFromItems(multiCmd.getFromItems());

		} else {
			select.setRoot(rootNode);
		}
		if (cond != null) {
			// The statement's own WHERE is attached when present; without it the select covers the
			// whole source.
			select.attachFallback(cond);
		}

		DatabaseDriver xe = DatabaseDriver.getInstance();
		xe.setCommand((ResultNode) select);
		return xe.getSql();
	}

	@Override
	protected boolean isWhereForbidden() {
		return false;
	}

	/**
	 * Builds the select that finds the target rows, unless the statement was built in code.
	 */
	public void buildLookup() throws Exception {
		// For a statement built in code, lookupKey and lookupSelect are left as they were.
		if (!statement.isBuilt())
			buildSelect();
	}

	protected void buildSelect() throws Exception {
		lookupKey = loadKeyColumns();
		// buildKeySelectSql rejects an empty key list, so a heap table gets no key select here
		if (!isHeapTable())
			lookupSelect = SqlStatement.parse(buildKeySelectSql(lookupKey));
	}

	// A heap table has no key columns.
	protected boolean isHeapTable() throws Exception {
		return loadKeyColumns().size() == 0;
	}

	/**
	 * The row id of a heap table: the pseudo columns the table exposes (PseudoColumns).
	 */
	protected CloneableList<NamedTypeBase> getRowId() throws Exception {
		// Pseudo columns are taken in metadata order and named by their own name, and the list is
		// empty when the table exposes none.
		CloneableList<NamedTypeBase> rowId = new CloneableList<NamedTypeBase>();
		for (ColumnDescriptor col : fetchColumns(getMetadataSource())) {
			if (col.isPseudoColumn())
				rowId.add(new NamedColumn(col.getName(), col.getName()));
		}
		return rowId;
	}

	/**
	 * Recurses only through AndCondition nodes, whatever their logical operator, and returns true
	 * at the first IN comparison. Any other node ends its branch with false.
	 */
	private boolean containsInPredicate(AbstractNode cn) {
		if (cn instanceof AndCondition) {
			if (containsInPredicate(((AndCondition) cn).getLeft()))
				return true;
			if (containsInPredicate(((AndCondition) cn).getRight()))
				return true;
		} else if (cn instanceof ComparisonCondition
				&& ((ComparisonCondition) cn).getOperator() == CompareOp.IN) {
			return true;
		}

		return false;
	}

	// Array update

	private ResultRowCursor executeBatchArray() throws Exception {
		// Runs the key criteria with the parameters buildKeyCriteria chose: the statement's own
		// for the derived-table and key-select shapes, and only the matched labels for the
		// subquery shape.
		InCriteria crit = buildKeyCriteria();
		ResultRowCursor rs = executeSql(crit.getStatement(), crit.getParams());
		return rs;
	}

	private ResultRowCursor executeBulkLoad() throws Exception {
		// The select list holds the SET column references and function calls in SET order, then
		// the key columns qualified by their source tables. The executors split each row on that
		// order; for example, SET a=b, c=5, d=UPPER(e) with key id gives b, UPPER(e), id.
		CloneableList<NamedTypeBase> exps = new CloneableList<NamedTypeBase>();
		CloneableList<NamedTypeBase> sets = this.statement.asUpdate().getSetClause();
		for (int i = 0; i < sets.size(); i++) {
			AbstractNode en = sets.get(i).getNode();
			if (en instanceof NamedColumn)
				exps.add((NamedColumn) en);
			else if (en instanceof FunctionCallExpr) {
				exps.add((FunctionCallExpr) en);
			}
		}
		// Build a SELECT clause based on columns that make up the primary key
		for (ColumnDescriptor drvCol : fetchColumns(getMetadataSource())) {
			String columnName = drvCol.getName();
			// Only include key columns in the key select
			if (drvCol.isKeyColumn()) {
				// Each key column must resolve to a table among the statement's sources, or the
				// error names its table.
				TableSource joinBase = findSourceTable(drvCol);
				if (joinBase == null)
					throw ErrorBuilder.create(ErrorCategory.STMT,
							"The table [{0}] does not exist.", new Object[] { drvCol
									.getTableName() });
				exps.add(new NamedColumn(joinBase, columnName,
						columnName));
			}
		}
		SqlStatement sql = SqlStatement.parse(buildKeySelectSql(exps));
		return executeSql(sql, params);
	}

	/**
	 * With FROM items, the first item whose join tree holds the column's table wins, and null
	 * means none did. Without FROM items, only the target's tree is searched.
	 */
	private TableSource findSourceTable(ColumnDescriptor dc) {
		TableSource joinBase = null;
		CloneableList<TableSource> nodes = this.statement.asUpdate().getFromItems();

		if (nodes != null && nodes.size() > 0) {
			for (int i = 0; i < nodes.size(); i++) {
				joinBase = findTableInJoin((nodes.get(i)), dc);
				if (joinBase != null) {
					return joinBase;
				}
			}
			return null;
		} else {
			return findTableInJoin(this.rootNode, dc);
		}

	}

	/**
	 * Matches the table name ignoring case, then searches the filter's target and then the parent,
	 * depth first, returning the first hit.
	 */
	private TableSource findTableInJoin(TableSource joinBase, ColumnDescriptor dc) {
		if (joinBase == null) {
			return null;
		}
		if (StringUtil.equalsIgnoreCase(joinBase.getName(), dc.getTableName())) {
			return joinBase;
		}
		Argument join = joinBase.getFilter();
		TableSource rightBase = null;
		if (join != null && join.getTarget() != null) {
			rightBase = findTableInJoin(join.getTarget(), dc);
		}
		if (rightBase != null) {
			return rightBase;
		}
		if (joinBase.getParent() != null) {
			rightBase = findTableInJoin(joinBase.getParent(), dc);
		}
		if (rightBase != null) {
			return rightBase;
		}
		return null;
	}

	/**
	 * Pairs a parsed key-select statement with the parameter list it must run with.
	 */
	class InCriteria {

		private SqlStatement sql;

		private SqlParameterList parms;

		/**
		 * Create the criteria statement with the list of parameters.
		 */
		public InCriteria(SqlStatement sql, SqlParameterList parms) {
			this.sql = sql;
			this.parms = parms;

			return;
		}

		/**
		 * Return the criteria statement object.
		 */
		public SqlStatement getStatement() {
			return sql;
		}

		/**
		 * Return the bound parameters.
		 */
		public SqlParameterList getParams() {
			return parms;
		}
	}

	/**
	 * Chooses the key source from the shape of the WHERE. A single-key IN list, an IN subquery, or
	 * equalities that pin every key are turned into a targeted select. Anything else falls back to
	 * the full key select over the statement's sources.
	 */
	private UpdateCommand.InCriteria buildKeyCriteria() throws Exception {
		// Determine the correct column selection
		CloneableList<NamedTypeBase> keys = loadKeyColumns();

		AbstractUpdateCommand cond = this.statement.getTree().getWhere();
		if (cond != null) {
			if (cond instanceof ComparisonCondition
					&& ((ComparisonCondition) cond).getLeft() instanceof NamedColumn
					&& ((ComparisonCondition) cond).getOperator() == CompareOp.IN) {
				ComparisonCondition cc = (ComparisonCondition) cond;
				NamedColumn nc = (NamedColumn) cc.getLeft();
				// The IN shortcut needs exactly one key, and the IN column must be that key; a
				// composite key goes to the fallback.
				if (keys.size() == 1
						&& StringUtil.equalsIgnoreCase(nc.getName(), (keys
										.get(0)).getName())) {
					String columnName = keys.get(0).getName();
					AbstractNode rightExp = cc.getRight();
					// An IN list gives one derived-table row per item, so id IN (1,2,3) gives
					// three rows. A right side that is neither a list nor a subquery falls through
					// to the fallback.
					if (rightExp instanceof NodeSequence) {
						CloneableList<AbstractNode> valueLists = new CloneableList<AbstractNode>();
						for (AbstractNode exp : ((NodeSequence) rightExp).getNodes())
							valueLists.add(exp);
						return buildValuesDerivedTable(keys, valueLists);
					} else if (rightExp instanceof SourceWrapper)
						return buildSubQueryInCriteria(
								((SourceWrapper) rightExp), columnName);
				}
			} else if ((cond instanceof ComparisonCondition && ((ComparisonCondition) cond)
					.getOperator() == CompareOp.EQUAL)
					|| cond instanceof AndCondition) {
				// extractValueLists returns null unless every key gets a value in every OR branch,
				// in which case the fallback runs.
				CloneableList<AbstractNode> valueLists = extractValueLists(cond, keys);
				if (valueLists != null)
					return buildValuesDerivedTable(keys, valueLists);
			}
		}

		// Create a select statement using the supplied key columns and the same
		// FROM and WHERE clauses as the current statement.
		String sql = buildKeySelectSql(keys);
		return new InCriteria(SqlStatement.parse(sql), params);
	}

	/**
	 * Builds SELECT keys FROM a VALUES table named VALUES_DERIVED_TABLE, aliased like the target,
	 * with the key names as columns and one row per value list. It runs with the statement's
	 * parameters.
	 */
	private UpdateCommand.InCriteria buildValuesDerivedTable(CloneableList<NamedTypeBase> keys, CloneableList<AbstractNode> valueLists)
			throws Exception {
		SelectQuery select = new SelectQuery(null);
		CloneableList<AbstractNode> newKeys = new CloneableList<AbstractNode>();
		for (NamedTypeBase key : keys) {
			newKeys.add(new NamedColumn(key.getName()));
		}
		NameSpecPair values = new NameSpecPair("VALUES_DERIVED_TABLE",
				rootNode.getAlias(), valueLists, newKeys);
		select.setRoot(TableSource.builderOf(rootNode.getSchema(),
				rootNode.getTable(), "VALUES_DERIVED_TABLE")
				.setAlias(rootNode.getAlias()).setValue(
				values).build());
		select.attachEntries(keys);
		DatabaseDriver xe = DatabaseDriver.getInstance();
		xe.setCommand((ResultNode) select);
		return new InCriteria(SqlStatement.parse(xe.getSql()), params);
	}

	/**
	 * Selects the subquery's first column, renamed to the key column, from the subquery aliased
	 * with the target's name. An empty select list is an error.
	 */
	private UpdateCommand.InCriteria buildSubQueryInCriteria(
			SourceWrapper se, String columnName) throws Exception {
		BoundedRowSet request = se.getSource();
		CloneableList cols = se
				.getSource().getSelectList();
		if (cols == null || cols.size() == 0)
			throw ErrorBuilder.create(ErrorCategory.STMT,
					"There should be at least one column for the IN criteria.");

		SelectQuery select = new SelectQuery(null);
		CloneableList<NamedTypeBase> newCols = new CloneableList<NamedTypeBase>();
		newCols.add(new NamedColumn(((NamedTypeBase) cols.get(0))
						.getAlias(), columnName));
		select.attachEntries(newCols);
		select.setRoot(TableSource.nestedQueryBuilder(request).setAlias(
				rootNode.getName()).build());

		// This local list shadows the params field, so the criteria carry only parameters whose
		// labels the subquery's filters name. A label not found is an error unless
		// AllowUserVariables is true, in which case it stays unbound.
		SqlParameterList params = new SqlParameterList();

		CloneableList<NamedValueRef> namedValueRef = request.getFilters();
		if (namedValueRef != null)
			for (NamedValueRef ref : namedValueRef) {
				if (ref.hasLabel()) {
					SqlParameter vp = ConnectionStringParser.lookupParameter(this.params, ref.getLabel());
					if (vp == null) {
						if (!session.getBoolean("AllowUserVariables", false))
							throw ErrorBuilder.create(ErrorCategory.STMT,
									"Unable to bind the parameter: {0}.", new Object[] { ref
											.getLabel() });
					} else
						params.add(vp);
				}
			}
		return new InCriteria(SqlStatement.parse(DatabaseDriver.getInstance()
				.buildSql(select)), params);
	}

	// Statements without a FROM clause need a WHERE clause with at least one
	// indexed column, and every indexed column must exist; otherwise error 405.
	private static void checkIndexedColumns(ResultNode cmd,
			Hashtable<String, ColumnList> columns) throws Exception {
		// Null inputs, a FROM clause, or a table absent from the map (looked up by lower-cased
		// name) all skip the check.
		if (cmd == null || columns == null)
			return;
		boolean hasFrom = (cmd instanceof UpdateStatement && ((UpdateStatement) cmd)
				.getFromTables() != null)
				|| (cmd instanceof DeleteStatement && ((DeleteStatement) cmd)
						.getQuery() != null);
		if (hasFrom)
			return;
		if (cmd instanceof UpdateStatement || cmd instanceof DeleteStatement) {
			ColumnList table = columns.get(cmd.getTableName()
					.toLowerCase());
			if (table == null)
				return;
			if (cmd.getWhere() != null) {
				int counter = 0;
				boolean accept = true;
				int n = table.size();
				for (int i = 0; i < n; i++) {
					// Counts key columns and stops at the first one whose name the list does not
					// hold. A table with no key columns gives a count of 0 and error 405.
					if (table.getColumn(i).isKeyColumn()) {
						counter++;
						if (!table.columnExists(table.getColumnName(i))) {
							accept = false;
							break;
						}
					}
				}
				if (counter == 0 || !accept) {
					throw ErrorMessages.createException(405);
				}
			} else {
				throw ErrorMessages.createException(405);
			}
		}

	}

	private static void validateUpdateColumns(
			CacheConnectionBase connection, UpdateStatement se,
			Hashtable<String, ColumnList> columns, String[] validateMethods)
			throws Exception {
		// Validation is skipped when the update or the map is missing, when a FROM clause is
		// present, or when the lower-cased table name is not in the map.
		if (se == null || columns == null)
			return;
		// ignore this check if from keyword exist
		if (se.getFromTables() != null)
			return;

		ColumnList cols = columns.get(se.getTableName().toLowerCase());
		// no validation if cannot get the table name from the associated table
		// schema
		if (cols == null)
			return;

		// Each check runs only if its name appears in validateMethods, matched ignoring case.
		boolean doReadOnlyValidation = StringUtil.indexOfIgnoreCase(
				validateMethods, "ReadOnly") > -1;
		boolean doNullableValidation = StringUtil.indexOfIgnoreCase(
				validateMethods, "Nullable") > -1;
		boolean doNotExistsValidation = StringUtil.indexOfIgnoreCase(
				validateMethods, "NotExists") > -1;

		CloneableList<NamedTypeBase> updateColumns = se.getSetClause();
		for (NamedTypeBase updateColumn : updateColumns) {
			String columnName = updateColumn.getName();
			// colExists gates the ReadOnly and Nullable checks, so an unknown column is reported
			// only by NotExists. A read-only column still passes when the connection's
			// allowreadonlycolumnsinupdate is true.
			boolean colExists = cols.columnExists(columnName);
			// Throw exception if the update column's ReadOnly property is true
			if (doReadOnlyValidation && colExists
					&& cols.isReadOnly(columnName)
					&& !connection.getBoolean(
							"allowreadonlycolumnsinupdate", false))
				throw ErrorBuilder.create(ErrorCategory.STMT,
						"Column [{0}] could not be updated. This column is read-only.",
						new Object[] { columnName });

			// Throw exception if the update value is null when the update column
			// is not nullable
			if (doNullableValidation
					&& colExists
					&& !cols.getColumn(columnName).isNullable()
					&& ((updateColumn.getNode() instanceof ExpressionWrapper
							&& updateColumn.getNode()
									.getTypedValue() == TypedValue
									.nullValue()) || (updateColumn
							.getNode() instanceof FunctionCallExpr
							&& updateColumn.getNode()
									.isConstant() && updateColumn
							.getNode().getTypedValue() == TypedValue
							.nullValue()) || (updateColumn
							.getNode() instanceof NamedValueRef
							&& updateColumn.getNode()
									.isConstant() && updateColumn
							.getNode().getTypedValue() == TypedValue
							.nullValue()))) {
				// A null is caught only for a NULL literal, or for a constant function or value
				// reference whose value is the shared null instance, compared by identity.
				// Non-constant values are never rejected here.
				throw ErrorBuilder.create(ErrorCategory.STMT,
						"Column [{0}] could not be updated. This column can`t be null.",
						new Object[] { columnName });

			}

			// Throw exception if the update columns does not exists
			if (doNotExistsValidation && !colExists) {
				throw ErrorBuilder.create(ErrorCategory.STMT,
						"Column [{0}] could not be updated. This column doesn't exist.",
						new Object[] { columnName });
			}
		}

		return;
	}

	// if all logical operator in condition is same as op
	private static boolean allOperatorsMatch(AbstractNode oe, LogicalOp op) {
		// Checks the operator of every AndCondition node and treats any other node as a passing
		// leaf. For example, (a=1 AND b=2) OR c=3 fails for And.
		if (oe instanceof AndCondition) {
			if (((AndCondition) oe)
					.getOperator() != op)
				return false;
			return (allOperatorsMatch(
					((AndCondition) oe).getLeft(),
					op) && allOperatorsMatch(((AndCondition) oe).getRight(),
					op));
		} else
			return true;
	}

	// if all comparison operator in condition is same as op
	private static boolean allComparisonsMatch(AbstractNode oe,
											   CompareOp op) {
		// Comparison leaves must use op, while leaves of other kinds pass, so this says nothing
		// about non-comparison predicates.
		if (oe instanceof AndCondition) {
			return allComparisonsMatch(
					((AndCondition) oe).getLeft(),
					op)
					&& allComparisonsMatch(((AndCondition) oe).getRight(),
					op);
		} else if (oe instanceof ComparisonCondition
				&& ((ComparisonCondition) oe).getOperator() != op)
			return false;
		return true;
	}

	private static CloneableList<AbstractNode> extractValueLists(
			AbstractUpdateCommand cond, CloneableList<NamedTypeBase> keys) {
		// Accepts the lists only when each has one non-empty slot per key. For keys (a,b), WHERE
		// a=@1 AND b=@2 gives one list [@1,@2], while WHERE a=@1 alone leaves b empty and returns
		// null.
		CloneableList<AbstractNode> valueLists = new CloneableList<AbstractNode>();
		if (matchKeyEquality(cond, keys, valueLists)) {
			boolean filled = true;
			for (Iterator<AbstractNode> iter = valueLists.iterator(); iter.hasNext();) {
				AbstractNode[] values = ((NodeSequence) iter.next()).getNodes();
				if (values.length != keys.size()) {
					filled = false;
					break;
				} else {
					for (int i = 0, length = values.length; i < length; i++) {
						if (values[i] == null) {
							filled = false;
							break;
						}
					}
				}

				if (!filled)
					break;
			}

			if (filled)
				return valueLists;
		}
		return null;
	}

	private static boolean matchKeyEquality(AbstractUpdateCommand cond,
											CloneableList<NamedTypeBase> keys,
											CloneableList<AbstractNode> valueLists) {
		// Fills valueLists in place: each comparison writes its value into its key's slot of the
		// last list, and each OR side first opens a new list.
		if (cond == null || valueLists == null)
			return false;
		if (cond instanceof ComparisonCondition) {
			ComparisonCondition cc = (ComparisonCondition) cond;
			if (cc.getOperator() != CompareOp.EQUAL)
				return false;

			NamedTypeBase nc_ = null;
			AbstractNode value = null;
			// Only a column compared with a value reference, in either order, qualifies; a
			// literal, or a column on both sides, rejects the match.
			if (cc.getLeft() instanceof NamedColumn
					&& cc.getRight() instanceof NamedValueRef) {
				nc_ = (NamedTypeBase) cc.getLeft();
				value = cc.getRight();
			} else if (cc.getRight() instanceof NamedColumn
					&& cc.getLeft() instanceof NamedValueRef) {
				nc_ = (NamedTypeBase) cc.getRight();
				value = cc.getLeft();
			} else
				return false;

			// A column that is not a key returns false after the loop. A key whose slot is already
			// set in the current list, as in a=@1 AND a=@2, also returns false.
			for (int j = 0; j < keys.size(); j++) {
				if (StringUtil.equalsIgnoreCase(keys.get(j).getName(),
						nc_.getName())) {
					// Opens the first list when no OR has opened one yet.
					if (valueLists.size() == 0)
						valueLists.add(new NodeSequence(
								new AbstractNode[keys.size()]));
					AbstractNode[] values = ((NodeSequence) valueLists
							.get(valueLists.size() - 1)).getNodes();
					if (values[j] == null) {
						values[j] = value;
						return true;
					} else
						return false;
				}
			}
		} else if (cond instanceof AndCondition) {
			// Both sides of an AND must be an AND or a comparison, and both must match into the
			// same current list.
			if (((AndCondition) cond)
					.getOperator() == LogicalOp.And) {
				boolean leftValid = false;
				AbstractNode left = ((AndCondition) cond).getLeft();
				if (left instanceof AndCondition
						&& ((AndCondition) left)
								.getOperator() == LogicalOp.And) {
					leftValid = true;
				} else if (left instanceof ComparisonCondition) {
					leftValid = true;
				}

				boolean rightValid = false;
				AbstractNode right = ((AndCondition) cond).getRight();
				if (right instanceof AndCondition
						&& ((AndCondition) right)
								.getOperator() == LogicalOp.And) {
					rightValid = true;
				} else if (right instanceof ComparisonCondition) {
					rightValid = true;
				}

				if (leftValid && rightValid)
					return (matchKeyEquality((AbstractUpdateCommand) left, keys,
							valueLists) && matchKeyEquality(
							(AbstractUpdateCommand) right, keys, valueLists));
				else
					return false;
			} else if (((AndCondition) cond)
					.getOperator() == LogicalOp.Or) {
				// Each OR side that is an AND or a comparison gets its own list, so (a=@1 AND
				// b=@2) OR (a=@3 AND b=@4) yields two lists. A side that is itself an OR is not
				// matched and makes the result false.
				AbstractNode left = ((AndCondition) cond).getLeft();
				boolean leftSuccess = false;
				if (left instanceof AndCondition
						&& ((AndCondition) left)
								.getOperator() == LogicalOp.And) {
					valueLists.add(new NodeSequence(
							new AbstractNode[keys.size()]));
					leftSuccess = matchKeyEquality((AbstractUpdateCommand) left, keys, valueLists);
				} else if (left instanceof ComparisonCondition) {
					valueLists.add(new NodeSequence(
							new AbstractNode[keys.size()]));
					leftSuccess = matchKeyEquality((AbstractUpdateCommand) left, keys, valueLists);
				}

				boolean rightSuccess = false;
				AbstractNode right = ((AndCondition) cond).getRight();
				if (right instanceof AndCondition
						&& ((AndCondition) right)
								.getOperator() == LogicalOp.And) {
					valueLists.add(new NodeSequence(
							new AbstractNode[keys.size()]));
					rightSuccess = matchKeyEquality((AbstractUpdateCommand) right, keys, valueLists);
				} else if (right instanceof ComparisonCondition) {
					valueLists.add(new NodeSequence(
							new AbstractNode[keys.size()]));
					rightSuccess = matchKeyEquality((AbstractUpdateCommand) right, keys, valueLists);
				}

				return leftSuccess && rightSuccess;
			}
		}
		// Any other node type, or an AndCondition whose operator is neither And nor Or, is
		// rejected.
		return false;
	}

	private boolean keysMatchWhere(AbstractUpdateCommand cnd,
								   CloneableList<NamedTypeBase> keyCols, CloneableList<NamedTypeBase> updateCmdCols) {
		// Only a tree of ANDs over equalities qualifies. With no key columns it then succeeds
		// without inspecting the columns.
		if (!allOperatorsMatch(cnd, LogicalOp.And))
			return false;
		if (!allComparisonsMatch(cnd, CompareOp.EQUAL))
			return false;
		if (keyCols.size() == 0)
			return true;

		// mustCols is the lower-cased set of allowed columns, keys plus IsValidInWhere columns;
		// exprs holds every column NodeCollector finds in the WHERE.
		Hashtable<String, NamedTypeBase> mustCols = new Hashtable<String, NamedTypeBase>();
		for (NamedTypeBase key : keyCols) {
			mustCols.put(key.getName().toLowerCase(), key);
		}
		for (NamedTypeBase column : updateCmdCols)
		{
			mustCols.put(column.getName().toLowerCase(), column);
		}

		List cols = NodeCollector.collect(
				cnd);
		// A WHERE with no column references fails.
		if (cols == null || cols.size() == 0)
			return false;

		Hashtable<String, NamedTypeBase> exprs = new Hashtable<String, NamedTypeBase>();
		for (Iterator it = cols.iterator(); it.hasNext();) {
			NamedTypeBase expr = (NamedTypeBase) it.next();
			exprs.put(expr.getName().toLowerCase(), expr);
		}

		// Every key must appear, and every referenced column must be allowed. With keys {id} and
		// allowed {region}, WHERE id=@1 AND region=@2 passes. WHERE region=@2 fails because id is
		// missing, and WHERE id=@1 AND name=@2 fails because name is not allowed.
		for (NamedTypeBase keyCol : keyCols) {
			if (!exprs.containsKey(keyCol.getName().toLowerCase()))
				return false;
		}
		for (Enumeration<String> e = exprs.keys(); e.hasMoreElements();) {
			if (!mustCols.containsKey(e.nextElement()))
				return false;
		}

		return true;
	}

	private ColumnDescriptor[] matchColumns(CloneableList<NamedTypeBase> columns,
									   ColumnDescriptor[] csinfo) throws Exception {
		// Orders descriptors for the temporary table: SET-named non-key columns first, in
		// descriptor order, then the keys. Columns that are neither are dropped.
		List<ColumnDescriptor> keys = new ArrayList<ColumnDescriptor>();
		List<ColumnDescriptor> other = new ArrayList<ColumnDescriptor>();

		HashSet<String> names = new HashSet<String>();
		CloneableList<NamedTypeBase> primaryKeys = new CloneableList<NamedTypeBase>();

		// Keys come from the UPDATE or DELETE planner service when it yields a non-empty list;
		// otherwise each descriptor's own key flag decides.
		if (statement.getOperationType() == OpType.UPDATE) {
			ExecutorFactory driverFactory = (ExecutorFactory) session
					.getService(ExecutorFactory.class);
			if (driverFactory != null) {
				CloneableList<NamedTypeBase> planned = driverFactory.plan(session, getMetadataSource(), statement.getTree());
				if (planned != null) {
					primaryKeys = planned;
				}
			}
		} else if (statement.getOperationType() == OpType.DELETE) {
			KeyColumnProvider queryDriver = (KeyColumnProvider) session
					.getService(KeyColumnProvider.class);
			if (queryDriver != null) {
				CloneableList<NamedTypeBase> planned = queryDriver.execute(session, getMetadataSource(), statement.getTree());
				if (planned != null) {
					primaryKeys = planned;
				}
			}
		}
		if (primaryKeys.size() > 0) {
			for (NamedTypeBase primarykey : primaryKeys) {
				names.add(StringUtil.toLowerCaseInvariant(primarykey
						.getName()));
			}
		}

		// The key test runs first, so a key named in SET is placed with the keys. Descriptors
		// [id(key), name, age] with SET name give [name, id].
		outloop: for (ColumnDescriptor current : csinfo) {
			if (names.size() == 0) {
				if (current.isKeyColumn()) {
					other.add(current);
				} else if (columns != null) {
					for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
						NamedTypeBase col = (NamedTypeBase) iterator.next();
						if (col.getName().equalsIgnoreCase(
								current.getName())) {
							keys.add(current);
							continue outloop;
						}
					}
				}
			} else {
				if (names.contains(StringUtil
						.toLowerCaseInvariant(current.getName())))
					other.add(current);
				else if (columns != null) {
					for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
						NamedTypeBase col = (NamedTypeBase) iterator.next();
						if (col.getName().equalsIgnoreCase(
								current.getName())) {
							keys.add(current);
							continue outloop;
						}
					}
				}

			}
		}

		keys.addAll(other);
		return keys.toArray(new ColumnDescriptor[keys.size()]);

	}

	// update expects: SET clause values wherever found are bound by index
	// then subsequent key values are bound for use in the WHERE clause
	private void bindUpdateParams(CloneableList<NamedTypeBase> saetClause, ColumnDescriptor[] backendColumns, HashMap updateColumns, Vector bindParams) throws CodedException2 {
		// Builds executeBatchUpdate's template row: one value per SET entry at indices 0..n-1,
		// then each back-end column at the following index, whose value the cursor row appends.
		// SET names are lower-cased; back-end names are stored as given, preferring the source
		// name.
		int index = 0;
		if (saetClause != null) {
			DatabaseValueConverter vc = connection.getValueConverter();

			for (NamedTypeBase updateColumn : saetClause) {
				if (updateColumn.getNode() instanceof SourceWrapper) {
					throw ErrorBuilder.create(ErrorCategory.BULK,
							"SubQuery is not supported in a Update statement.");
				}
				// A constant becomes its converted text and a null constant becomes the marker
				// from applyNullEmptyFlags. For example, SET a=1, b=NULL with cursor column id
				// maps a to 0, b to 1 and id to 2.
				TypedValue tv = updateColumn.getValue();
				if (tv != null) {
					if (ValueType.NULL == tv.getValueType())
						bindParams.add(BulkQueryHelper.applyNullEmptyFlags(null, getBatchSize()));
					else
						bindParams.add(vc.toText(tv.getValue()));
				} else {
					// Not a constant value, e.g. a=a+1 or UPPER(a)
					bindParams.add("NULL");
				}
				// bind the column for reference. It will always go first
				updateColumns.put(updateColumn.getName()
						.toLowerCase(), index++);
			}
		}
		if (backendColumns != null) {
			for (ColumnDescriptor dc : backendColumns) {
				// use the native name for remappings
				updateColumns.put(
						(!StringUtil.isNullOrEmpty(dc.getSourceName()) ? dc
								.getSourceName() : dc.getName()), index++);
			}
		}
	}

	private void bindUpdateParamsByIndex(CloneableList<NamedTypeBase> clause,
										 ColumnDescriptor[] info, HashMap columns, Vector values) {
		// Fills a pre-sized vector: a constant goes into its SET slot, while a column reference or
		// function leaves the slot null for a cursor value. Keys are mapped after the clause; SET
		// a=b, c=5 with key id gives slots [null, "5", null].
		int index = 0;
		if (clause != null) {
			DatabaseValueConverter conv = connection
					.getValueConverter();
			for (int i = 0; i < clause.size(); i++) {
				NamedTypeBase cr = clause.get(i);
				columns.put(cr.getName().toLowerCase(), index++);

				// The index is recorded before the skip, so referenced columns still get their
				// position.
				if (cr.getNode() instanceof NamedColumn
						|| cr.getNode() instanceof FunctionCallExpr) {
					continue;
				}
				TypedValue tvt = cr.getValue();
				if (tvt != null) {
					if (ValueType.NULL == tvt.getValueType())

					{
						values.set(i, BulkQueryHelper.applyNullEmptyFlags(null, getBatchSize()));
					} else {
						values.set(i, conv.toText(tvt.getValue()));
					}
				} else {
					values.set(i, "NULL");
				}

			}
		}

		if (info != null) {
			for (ColumnDescriptor dc : info) {
				columns.put(dc.getName(), index++);
			}
		}
	}

	private CloneableList<NamedTypeBase> excludeKeyColumns(CloneableList<NamedTypeBase> clause, ColumnDescriptor[] info) {
		// Drops SET entries whose name matches, ignoring case, a key descriptor's source name, and
		// returns null instead of an empty list. The callers compare sizes, so for an UPDATE any
		// dropped entry, or an empty SET list, raises the key-column error.
		if (clause == null)
			return null;
		CloneableList<NamedTypeBase> newClause = new CloneableList<NamedTypeBase>();
		NamedTypeBase cr;
		for (int i = 0; i < clause.size(); i++) {
			cr = clause.get(i);
			String columnname = cr.getName();
			boolean isKeyColumn = false;
			outloop: for (ColumnDescriptor dc : info) {
				isKeyColumn = (dc.isKeyColumn()
						&& columnname.equalsIgnoreCase(dc
						.getSourceName()));
				if (isKeyColumn)
					break outloop;
			}
			if (!isKeyColumn)
				newClause.add(cr);
		}
		// If new clause is none empty return it, else return null.
		if (newClause.size() == 0)
			newClause = null;
		return newClause;
	}

	// Array update through the bulk rows manager: the rows are loaded into a
	// temporary table that the UPDATE statement selects from
	private ResultRowCursor executeBatchUpdate(ResultRowCursor rs)
			throws Exception {
		BulkRowsManager bulkRow = connection
				.getBulkRowsManager();
		try {
			// The cursor's columns decide which SET entries count as keys, and their values are
			// appended to every staged row.
			ColumnDescriptor[] csinfo = rs.getColumns();
			// A DELETE has no SET clause: its entries are an empty list
			CloneableList<NamedTypeBase> clause = statement.getTree().createEntries();

			// only delete can handle key column in clause
			if (!connection.getBooleanProperty(DriverProperty.AllowUpdateKeys, false)) {
				int size = clause.size();
				clause = excludeKeyColumns(clause, csinfo);
				if (statement.getOperationType() == OpType.UPDATE
						&& (clause == null || size != clause.size())) {
					throw ErrorBuilder
							.create(
									ErrorCategory.BULK,
									"Unable to update the key column, the data source does not allow it to be updated.");
				}
			}

			ColumnDescriptor[] backendColumns = session.getColumns(rootNode
							.getSchema(), rootNode.getTable(), rootNode.getName());
			// Keeps only SET columns and keys for the temporary table, SET columns first.
			backendColumns = matchColumns(clause, backendColumns);
			bulkRow.createTable(rootNode, backendColumns);

			DatabaseValueConverter bulkConv = connection
					.getValueConverter();

			HashMap columns = new HashMap();
			Vector bindParams = new Vector();
			bindUpdateParams(clause, csinfo, columns, bindParams);
			List<Object> row = new ArrayList<Object>();
			int xsize = 0;
			// Each cursor row is staged as a copy of the template followed by its values as text.
			// row keeps the raw values of the last row read.
			while (rs.isAfterLast()) {
				row.clear();
				ResultRow rd = RowFactory.createWriter();
				rd.setActive(true);
				Vector bindValues = (Vector) bindParams.clone();

				for (int i = 0; i < rs.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.add(value);
					value = bulkConv.toText(value);
					bindValues.add(value);
				}
				rd.setColumnIndex(columns);
				rd.setValues(bindValues);
				bulkRow.insertRows(rootNode, rd);
				xsize++;
			}

			// No target rows gives an empty result with a fetch limit of 0.
			if (xsize == 0) {
				return new ResultSetBuilder(connBase, null).fetchLimit(0).getResultSet();
			}

			boolean isBulkUpdate = StringUtil.equalsIgnoreCase(
					session.getStringSetting(super.insertOptimization),
					"BULK");

			// A single row without the BULK optimization is updated by executeRowByRow as its
			// first row, so the temporary table is dropped first.
			if (xsize == 1 && !isBulkUpdate) {
				bulkRow.dropTable(rootNode);
				return executeRowByRow(rs, row);
			}
			// Otherwise one UPDATE ... SELECT from the temporary copy applies every staged row.
			String sql = buildInsertSql(clause, csinfo);
			SqlStatement stmt = SqlStatement.parse(sql);
			return executeBatchRows(stmt, null);

		} finally {
			// The temporary table is dropped and the manager reset on every exit, whether by error
			// or by an early return.
			bulkRow.dropTable(rootNode);
			bulkRow.init();
		}
	}

	// Bulk update via bulk rows manager when the SET clause refers to columns
	// or functions; the key values fill the unbound slots of each row
	private ResultRowCursor executeBatchUpdateCached(ResultRowCursor rs)
			throws Exception {
		BulkRowsManager bulkRow = connection
				.getBulkRowsManager();
		try {
			// Keys come from the back-end descriptors here, and the template leaves holes for
			// cursor values instead of appending them.
			ColumnDescriptor[] columns = session.getColumns(rootNode
					.getSchema(), rootNode.getTable(), rootNode.getName());

			// The key columns of the target table
			ColumnDescriptor[] keyCols = keyColumnsOf(columns);

			CloneableList<NamedTypeBase> clause = statement.asUpdate().getSetClause();
			// only delete can handle key column in clause
			if (!connection.getBooleanProperty(DriverProperty.AllowUpdateKeys, false)) {
				int size = clause.size();
				clause = excludeKeyColumns(clause, keyCols);
				if (statement.getOperationType() == OpType.UPDATE
						&& (clause == null || size != clause.size())) {
					throw ErrorBuilder
							.create(
									ErrorCategory.BULK,
									"Unable to update the key column, the data source does not allow it to be updated.");
				}
			}

			ColumnDescriptor[] keys = matchColumns(clause, columns);

			bulkRow.createTable(rootNode, keys);
			DatabaseValueConverter bulkConv = connection
					.getValueConverter();

			HashMap updateColumns = new HashMap();
			Vector bindParams = new Vector();
			// One slot per SET entry plus one per key, matching executeBulkLoad's cursor: SET
			// column values first, then keys.
			bindParams.setSize(clause.size() + keyCols.length);
			bindUpdateParamsByIndex(clause, keyCols, updateColumns, bindParams);
			List<Object> row = new ArrayList<Object>();

			int xsize = 0;
			while (rs.isAfterLast()) {
				row.clear();
				ResultRow rd = RowFactory.createWriter();
				rd.setActive(true);
				Vector bindValues = (Vector) bindParams.clone();
				int index = 0;
				for (int i = 0; i < rs.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.add(value);
					String keyColumn = bulkConv.toText(value);

					// Each value, passed through applyNullEmptyFlags, fills the next empty slot
					// and skips constant SET slots. With slots [null, "5", null], a row (x, 7)
					// fills slot 0 with x and slot 2 with 7.
					while (bindValues.get(index) != null) {
						index++;
					}
					bindValues.set(index, BulkQueryHelper.applyNullEmptyFlags(keyColumn, getBatchSize()));
					index++;
				}
				rd.setColumnIndex(updateColumns);
				rd.setValues(bindValues);

				bulkRow.insertRows(rootNode, rd);
				xsize++;
			}

			if (xsize == 0) {
				return new ResultSetBuilder(connBase, null).fetchLimit(0).getResultSet();
			} else if (xsize == 1) {
				bulkRow.dropTable(rootNode);
				return executeBatchWithWhere(rs, row);
			}
			String sql = buildInsertSql(clause, keyCols);
			SqlStatement stmt = SqlStatement.parse(sql);
			return executeBatchRows(stmt, null);

		} finally {
			bulkRow.dropTable(rootNode);
			bulkRow.init();
		}
	}

	private ColumnDescriptor[] keyColumnsOf(ColumnDescriptor[] columns) {
		// Keeps the descriptors flagged as keys, in their given order.
		ColumnList conditionCols = new ColumnList();
		for (int i = 0; i < columns.length; i++) {
			ColumnDescriptor backendCol = columns[i];
			if (backendCol.isKeyColumn())
				conditionCols.add(backendCol);
		}
		return conditionCols.toColumnArray();
	}

	// Runs one UPDATE per cursor row and records the outcome of each row
	private ResultRowCursor executeRowByRow(ResultRowCursor rs, List<Object> values) throws Exception {
		// Key columns here are the cursor's own columns, and each row's WHERE names every one of
		// them.
		ColumnDescriptor[] xeColumns = rs.getColumns();
		// A DELETE has no SET clause: its entries are an empty list
		CloneableList<NamedTypeBase> clause = statement.getTree().createEntries();
		// only delete can handle key column in update clause
		if (!connection.getBooleanProperty(DriverProperty.AllowUpdateKeys, false)) {
			int size = clause.size();
			clause = excludeKeyColumns(clause, xeColumns);
			if (statement.getOperationType() == OpType.UPDATE
					&& (clause == null || size != clause.size())) {
				throw ErrorBuilder
						.create(
								ErrorCategory.STMT,
								"Unable to update the key column, the data source does not allow it to be updated.");
			}
		}
		String sql = buildColumnsFromRows(clause);

		// loop through each row of the cursor, build a statement and execute
		int index = 0;
		SqlParameterList cursorValues = params;
		List<Object[]> rows = new ArrayList<Object[]>();
		// A row handed over by executeBatchUpdate is processed before any rows left in the cursor.
		if (values != null && values.size() > 0) {
			rows.add(values.toArray());
		}
		while (rs.isAfterLast()) {
			Object[] row = new Object[xeColumns.length];// one row of a cursor
			for (int i = 0; i < xeColumns.length; i++) {
				row[i] = rs.getObject(i);
			}
			rows.add(row);
		}
		// Cleared before the loop, since each row records its outcome in the result table.
		resetResultTable();
		Exception lastException = null;
		for (int i = 0; i < rows.size(); i++) {
			StringBuilder add = new StringBuilder(sql).append(" WHERE ");

			SqlParameterList bindValues = new SqlParameterList();
			// Every row copies the statement's parameters and restarts numbering after them.
			int oldParamsBound = cursorValues.size();
			int paramNum = 1 + oldParamsBound;
			for (SqlParameter value : cursorValues) {
				bindValues.add(value);
			}
			// WHERE target.a=? AND target.b=? AND target.c=?
			String tbl = "";
			// Columns are qualified by the target's alias, else its name, else left bare.
			if (!StringUtil.isNullOrEmpty(rootNode.getAlias()))
				tbl = "[" + NameResolver.wrapName(rootNode.getAlias(), "[", "]") + "].";
			else if (!StringUtil.isNullOrEmpty(
					rootNode.getName())) {
				tbl = "[" + NameResolver.wrapName(rootNode.getName(), "[", "]") + "].";
			}
			Object[] row = rows.get(i);

			// With two statement parameters, row (7, null) over columns id and code gives id=@3
			// AND code IS NULL. A null takes no parameter number.
			for (int j = 0; j < rs.getColumnCount(); j++) {
				Object addedValue = row[j];
				if (j > 0)
					add.append(" AND ");
				add.append(tbl);
				add.append("[").append(
						NameResolver.wrapName(xeColumns[j].getSourceName(), "[", "]")).append(
						"]");// WHERE NULL is not allowed
				if (addedValue == null)
					add.append(" IS NULL");
				else {
					String name = Integer.valueOf(paramNum++).toString();
					bindValues.add(new SqlParameter(name,
							xeColumns[j].getDataType(), addedValue));
					add.append("=").append("@" + name);
				}
			}

			String sqlNew = add.toString();
			ResultRowCursor ars = null;
			int num = 0;
			Exception newEx = null;
			// A failing row does not stop the loop: the first exception is kept and thrown after
			// all rows have run. A negative row count adds nothing to the total.
			try {
				SqlStatement stmt = SqlStatement.parse(sqlNew);
				ars = executeSql(stmt, bindValues);
				num = ars.getRowCount();
				index += (num < 0) ? 0 : num;
			} catch (Exception e) {
				newEx = e;
				if (lastException == null)
					lastException = newEx;
			} finally {
				if (ars != null)
					ars.close();
			}
			// Record the outcome of this row
			BulkRowsManager bulkRow = connection.getBulkRowsManager();
			Vector valuesEx = new Vector();
			// The outcome begins with a success flag, error code, message, an empty slot and the
			// affected count as text; on success the middle three are null.
			if (newEx == null) {
				valuesEx.add("true");
				valuesEx.add(null);
				valuesEx.add(null);
				valuesEx.add(null);
				valuesEx.add(StringUtil.formatInt(num));
			} else {
				valuesEx.add("false");
				if (newEx instanceof CodedException2)
					valuesEx.add(SqlExceptions.getErrorCode((CodedException2) newEx));
				else
					valuesEx.add(null);
				valuesEx.add(SqlExceptions.getExceptionMessage(null, newEx));
				valuesEx.add(null);
				valuesEx.add(StringUtil.formatInt(num));

			}
			List bulkcols = bulkRow.getResultColumns();
			// Further result columns take the value of the same-named cursor column from the first
			// of the session's last results, but only when rows were affected; otherwise they stay
			// null.
			for (int i1 = valuesEx.size(); i1 < bulkcols.size(); i1++) {
				String v = null;
				if (num > 0 && xeColumns != null && xeColumns.length > 0) {
					List rowData = this.session.getResultState().getResults();
					if(rowData !=null && rowData.size()>0)
					{
						ResultRow conditionRd = (ResultRow) rowData.get(0);
						for (int j2 = 0; j2 < xeColumns.length; j2++) {
							if (StringUtil.equalsIgnoreCase(xeColumns[j2].getName(),
									((ColumnDescriptor) bulkcols.get(i1)).getName())) {
								v = conditionRd.getValue(xeColumns[j2].getName());
								break;
							}
						}
					}
				}
				valuesEx.add(v);
			}
			bulkRow.updateRows(BulkRowsManager.LAST_RESULT_INFO_TABLE, valuesEx);
		}
		// On success the fetch limit carries the total affected count.
		this.session.getResultState().setFlag(true);
		if (lastException != null) {
			throw lastException;

		} else {
			return new ResultSetBuilder(connBase, null).fetchLimit(index).getResultSet();
		}

	}

	private ResultRowCursor executeBatchWithWhere(ResultRowCursor rs, List<Object> values) throws Exception {
		// Passes SET column references and function values as per-row parameters instead of
		// staging them in a table.
		ColumnDescriptor[] backendColumns = session.getColumns(rootNode
				.getSchema(), rootNode.getTable(), rootNode.getName());

		ColumnDescriptor[] keyCols = keyColumnsOf(backendColumns);
		CloneableList<NamedTypeBase> clause = statement.asUpdate().getSetClause();
		// only delete can handle key column in update clause
		if (!connection.getBooleanProperty(DriverProperty.AllowUpdateKeys, false)) {
			int size = clause.size();
			clause = excludeKeyColumns(clause, keyCols);
			if (statement.getOperationType() == OpType.UPDATE
					&& (clause == null || size != clause.size())) {
				throw ErrorBuilder
						.create(
								ErrorCategory.STMT,
								"Unable to update the key column, the data source does not allow it to be updated.");
			}
		}
		ColumnList columns = new ColumnList(backendColumns);
		ColumnList keys = new ColumnList();
		// create an UPDATE statement
		// SET column = @num for each column reference or function
		SqlParameterList cursorValues = params;
		int oldParamsBound = cursorValues.size();
		int paramNum1 = 1 + oldParamsBound;
		CloneableList<NamedTypeBase> newClause = new CloneableList<NamedTypeBase>();
		// Each reference or function entry becomes a numbered parameter after the statement's own,
		// and its descriptor goes into keys, so cursor value j takes its type from keys position
		// j. Constants stay inline.
		for (int i = 0; i < clause.size(); i++) {
			NamedTypeBase cr = clause.get(i);
			if (cr.getNode() instanceof NamedColumn
					|| cr.getNode() instanceof FunctionCallExpr) {
				NamedValueRef vr = new NamedValueRef("@" + paramNum1, null);
				paramNum1++;
				newClause.add(new NamedColumn(cr.getSourceNode(), cr
						.getName(), cr.getAlias(), vr, cr.hasAlias()));
				// calculate the index
				int ind = columns.indexOf(cr.getName(), cr.getName());
				// An assigned column missing from the target's back-end columns is an error.
				if (ind == -1) {

					throw ErrorBuilder.create(ErrorCategory.STMT,
							"The column [{0}] does not exist.", new Object[] { cr.getName() });
				}
				keys.add(columns.getColumn(ind));
			} else {
				newClause.add(cr);
			}
		}
		DatabaseDriver cqueryCompiler = DatabaseDriver.getInstance();

		UpdateStatement udcmd = new UpdateStatement(null);
		udcmd.setRoot(rootNode);
		udcmd.attachEntries(newClause);
		String sql = cqueryCompiler.buildSql(udcmd);

		// for each cursor value WHERE col1=val1 AND col2=val2 AND col3=val3
		for (int i = 0; i < keyCols.length; i++)
			keys.add(keyCols[i]);
		int index = 0;
		// Setup the rowlist to parse
		List rowsArray = new ArrayList();
		// A single row handed over by executeBatchUpdateCached comes first.
		if (values != null && values.size() > 0) {
			rowsArray.add(values.toArray());
		}
		while (rs.isAfterLast()) {
			Object[] row = new Object[rs.getColumns().length];
			for (int i = 0; i < rs.getColumns().length; i++) {
				row[i] = rs.getObject(i);
			}
			rowsArray.add(row);
		}
		for (int i = 0; i < rowsArray.size(); i++) {

			StringBuilder add = new StringBuilder(sql).append(" WHERE ");

			SqlParameterList bindValues = new SqlParameterList();
			// numSetCols counts the SET parameters. With two statement parameters and two
			// reference entries, paramNum1 ends at 5, so 5 - 2 - 1 = 2: a row's first two values
			// bind @3 and @4, and its key values start at @5.
			int oldParamsBound1 = cursorValues.size();
			int paramNum = 1 + oldParamsBound1;

			// The number of SET parameters that should be bound
			int numSetCols = paramNum1 - cursorValues.size() - 1;
			for (SqlParameter value : cursorValues) {
				bindValues.add(value);
			}

			// WHERE target.a=? AND target.b=? AND target.c=?
			Object[] row = (Object[]) rowsArray.get(i);
			int j = 0;
			for (j = 0; j < numSetCols; j++) {
				Object addedValue = row[j];
				String name = Integer.valueOf(paramNum++)
						.toString();
				bindValues.add(new SqlParameter(name,
						keys.getColumn(j).getDataType(), addedValue));
			}
			// The remaining values, the keys, form the WHERE. The first carries no AND, names are
			// qualified by the descriptor's table name when it has one, and nulls become IS NULL.
			for (; j < rs.getColumnCount(); j++) {
				Object addedValue = row[j];
				if (j > numSetCols)
					add.append(" AND ");
				if (!StringUtil.isNullOrEmpty((keys.getColumn(j))
						.getTableName())) {
					add.append("[").append(
							NameResolver.wrapName(
									(keys.getColumn(j))
											.getTableName(), "[", "]"))
							.append("].");
				}
				add.append("[")
						.append(NameResolver.wrapName((keys.getColumn(j))
										.getName(), "[", "]")).append(
						"]");// WHERE NULL is not allowed
				if (addedValue == null)
					add.append(" IS NULL");
				else {
					String name = Integer.valueOf(paramNum++)
							.toString();
					bindValues.add(new SqlParameter(name,
							keys.getColumn(j).getDataType(), addedValue));
					add.append("=").append("@" + name);
				}
			}

			String sqlNew = add.toString();
			ResultRowCursor ars = null;
			// A failure here stops the loop and propagates, after the failed row's cursor is
			// closed.
			try {
				SqlStatement stmt = SqlStatement.parse(sqlNew);

				ars = executeSql(stmt, bindValues);
				index += ars.getRowCount();
			} finally {
				if (ars != null)
					ars.close();
			}
		}

		// The summed row counts become the fetch limit.
		return new ResultSetBuilder(connBase, null).fetchLimit(index).getResultSet();
	}
}
