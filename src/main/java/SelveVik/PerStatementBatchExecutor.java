/*
 * Queues insert, update, delete and upsert statements with their parameter lists, then runs them
 * one at a time on a single connection when getLengths is called. Before a statement is queued,
 * executeWithParameters can rewrite its update or insert node under a bit-flag policy set through
 * onPair. The policy can turn nulls into empty strings or back, or drop the column. For each
 * statement, getLengths records the affected-row count and any coded error, appends a status row
 * to the connection's last-result-info table, gathers returned rows and logs per-table summaries.
 * The first getLengths after construction or clearResults needs a non-empty queue, because output
 * columns are loaded from its first statement.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Executes bulk statements in batch mode.
 */
public class PerStatementBatchExecutor implements RangeCallback, Listener, ResultProvider, BatchStatementExecutor {
	/**
	 * Marker that applyPolicy returns to mean drop this column; callers test for it by identity,
	 * so no ordinary value can be mistaken for it.
	 */
	private static Object sentinel = new Object();
	
	private CacheConnectionBase database;
	private ArrayList<SqlStatement> statements;
	/**
	 * Rows affected per queued statement, index-aligned with statements; each getLengths rebuilds
	 * it and reset leaves it intact.
	 */
	private int[] affectedRows;
	private ArrayList<SqlParameterList> parameterSets;
	/**
	 * Coded error per statement from the last getLengths; null where the statement succeeded or
	 * never ran.
	 */
	private CodedException2[] batchErrors;
	
	/**
	 * Used only for statements with an insert node, and only when the update branch has not
	 * already taken the statement; set by onPair key 1.
	 */
	private int nullPolicy; // bit 1 (0x1): NULLtoEmpty; bit 2 (0x2): EmptyToNULL; bit 3 (0x4): NULLtoDelete; bit 4 (0x8): EmptyToDelete
	/**
	 * Used for statements with an update node and checked before nullPolicy; set by onPair key 2,
	 * with the same bit layout that applyPolicy reads.
	 */
	private int emptyStringPolicy; // bit 1 (0x1): NULLtoEmpty; bit 2 (0x2): EmptyToNULL; bit 3 (0x4): NULLtoDelete; bit 4 (0x8): EmptyToDelete
	
	/**
	 * Writable columns of the first statement's table; their values are appended to each status
	 * row.
	 */
	private ColumnDescriptor[] outputColumns;
	private boolean collectResults = true;
	/**
	 * Set by loadColumns and cleared only by clearResults, so output columns and the results table
	 * carry over across batches until then.
	 */
	private boolean columnsLoaded;
	/**
	 * Created lazily, so it stays null until a statement affects rows while collectResults is on.
	 */
	private List<ResultRow> results; 
	private Hashtable<String, String> properties;
	
	/**
	 * Constructor
	 * @param database the connection the statements are executed on
	 */
	public PerStatementBatchExecutor(CacheConnectionBase database) {
		this.database = database;
		nullPolicy = 0;
		emptyStringPolicy = 0;
		statements = new ArrayList<SqlStatement>();
		parameterSets = new ArrayList<SqlParameterList>();
	}
	

	/**
	 * Key 1 replaces nullPolicy and key 2 replaces emptyStringPolicy with the given bit mask; any
	 * other key is ignored.
	 */
	@Override
	public void onPair(int key, int value) {
		if (1 == key) {
			nullPolicy = value;
		} else if (2 == key) {
			emptyStringPolicy = value;
		}
	}
	
	/**
	 * Adds a statement to the batch
	 * @param bulkStatement the bulk statement (not used)
	 * @param queryObject the statement to add
	 */
	@Override
	public void execute(StatementHandle bulkStatement, SqlStatement queryObject) throws Exception {
		executeWithParameters(bulkStatement, queryObject, null);
	}


	/**
	 * A rewrite goes into a copy of the node made on first need, and the statement is rebuilt
	 * around that copy, but changed parameter values are written into the SqlParameter objects of
	 * paramLookup itself.
	 */
	@Override
	public void executeWithParameters(StatementHandle bulkStatement, SqlStatement queryObject, SqlParameterList paramLookup) throws Exception {
		// bulkStatement object is not used in the batch executor

		// If the current query has any empty strings or nulls apply the empty string handling logic
		ResultNode adjustSource = null;
		int policy = 0;
		// The update check comes first, so a statement with both nodes and a nonzero
		// emptyStringPolicy is never adjusted by nullPolicy.
		if (this.emptyStringPolicy > 0 && queryObject.getUpdate() != null) {
			adjustSource = queryObject.getUpdate();
			policy = this.emptyStringPolicy;
		} else if (this.nullPolicy > 0 && queryObject.getInsert() != null) {
			adjustSource = queryObject.getInsert();
			policy = this.nullPolicy;
		}
		if (adjustSource != null) {
			ResultNode res = null;
			CloneableList<NamedTypeBase> entries = adjustSource.createEntries(); 
			for (int i = 0; i < entries.size(); i++) {
				NamedTypeBase ce = entries.get(i);
				// A value-reference entry takes its value from the parameter named by its label;
				// entries with no matching parameter are left alone.
				if (ce.getParentType() instanceof NamedValueRef) {
					SqlParameter ci = findEntry(paramLookup, (NamedValueRef)ce.getParentType());
					if (ci == null) {
						continue;
					}
					
					Object val = ci.getValue();
					Object newVal = applyPolicy(val, policy);
					// applyPolicy returns the same reference when no rule fires, so this identity
					// test is true only for a rewrite.
					if (newVal != val) {
						if (res == null) {
							res = copyStatement(adjustSource);
						}
						
						// Dropping removes both the reference's filter and the entry from the
						// copy, so the column disappears from the rebuilt statement.
						if (newVal == sentinel) {
							res.getFilters().remove((NamedValueRef)ce.getParentType());
							res.createEntries().remove(ce);
						} else {
							ci.setValue(newVal);
						}
					}
				} else if (!(ce.getParentType() instanceof NamedColumn)) {
					TypedValue cv = ce.getParentType().getConstant();
					if (cv == null) {
						// no constant value; this column is skipped
						continue;
					}
					
					// A NULL-typed constant is treated as Java null. Example: under policy 0x1 it
					// becomes "", and an empty-string constant replaces the entry below.
					Object val = ValueType.NULL == cv.getValueType() ? null : cv.getValue();
					Object newVal = applyPolicy(val, policy);
					if (newVal != val) {
						if (res == null) {
							res = copyStatement(adjustSource);
						}
						
						TypedValue newCon;
						if (newVal == sentinel) {
							if (ce.getParentType() instanceof NamedValueRef) {
								res.getFilters().remove((NamedValueRef)ce.getParentType());
							}
							res.createEntries().remove(ce);
						} else {
							// A change from applyPolicy here can only be null or "", so any other
							// value leaves the entry untouched.
							if (newVal == null) {
								newCon = TypedValue.nullValue();
							} else if ("".equals(newVal)) {
								newCon = TypedValue.emptyString();
							} else {
								continue;
							}
							
							NamedColumn newCE = new NamedColumn(ce.getSourceNode(), ce.getName(), new NamedValueRef(newCon));
							// The entry is located in the copy itself, because after a removal in
							// the copy the source index can refer to a different column.
							CloneableList<NamedTypeBase> copyEntries = res.createEntries();
							for (int k = 0; k < copyEntries.size(); k++) {
								if (copyEntries.get(k) == ce) {
									copyEntries.set(k, newCE);
									break;
								}
							}
						}
					}
				}
			}
			
			// The rebuilt statement keeps the original text and kind; only the node is swapped.
			if (res != null) {
				queryObject = new SqlStatement(queryObject.getText(), res, queryObject.getKind());
			}
		}

		// statements and parameterSets stay parallel, so index i of each belongs to the same
		// statement; the parameter list may be null.
		this.statements.add(queryObject);
		this.parameterSets.add(paramLookup);
	}
	
	/**
	 * Resets the internal data structures specific to bulk statement execution
	 * @exception Exception
	 */
	@Override
	public void reset() throws Exception {
		// Only the queues are cleared; affectedRows, batchErrors, results and output columns
		// remain until the next getLengths or clearResults.
		statements.clear();
		parameterSets.clear();
	}
	
	/**
	 * Executes the bulk statements in batch mode and returns the number of affected rows per statement
	 * @return integer array of affected rows
	 * @exception Exception
	 */
	@Override
	public int[] getLengths() throws Exception{
		int size = this.statements.size();
		affectedRows = new int[size];
		this.batchErrors = new CodedException2[size];
		
		// Output columns come from the first queued statement only; on an empty queue this get(0)
		// throws IndexOutOfBoundsException.
		if (!this.columnsLoaded) {
			SqlStatement statement = this.statements.get(0);
			this.loadColumns(statement);
		}
		
		// One command object per kind is created on first need and reused for later statements of
		// that kind; each use reconfigures it through setQuery and init.
		BaseStatement sqlUpsert = null;
		BaseStatement sqlInsert = null;
		BaseStatement sqlUpdate = null;
		BaseStatement sqlDelete = null;
		
		for (int i = 0; i < size; i++) {
			BaseStatement sql = null;
			boolean isInsert = false;
			SqlStatement statement = this.statements.get(i);
			SqlParameterList paramValues = this.parameterSets.get(i);
			
			// The checks run in this order, so a statement is run as the first kind found. A
			// statement with none of them leaves sql null, keeps 0 rows and no error, and writes
			// no status row.
			if (statement.getInsert() != null) {
				if (sqlInsert == null) {
					sqlInsert = new InsertCommand();
					sqlInsert.setRootLevel(1);
					sqlInsert.setConnBase(this.database);
				}
				sql = sqlInsert;
				isInsert = true;
			} else if (statement.getUpdate() != null) {
				if (sqlUpdate == null) {
					sqlUpdate = new UpdateCommand();
					sqlUpdate.setConnBase(this.database);
				}
				sql = sqlUpdate;
			} else if (statement.getDelete() != null) {
				if (sqlDelete == null) {
					sqlDelete = new DeleteCommand();
					sqlDelete.setConnBase(this.database);
				}
				sql = sqlDelete;
			} else if (statement.getUpsert() != null) {
				if (sqlUpsert == null) {
					sqlUpsert = new BulkUpsertOperation();
					sqlUpsert.setConnBase(this.database);
				}
				sql = sqlUpsert;
			}
			
			
			ResultRowCursor rs = null;
			if (sql != null) {
				sql.setRootLevel(1);
				sql.setSessionVars(this.properties);
				sql.setQuery(statement);
				sql.init();
				
				// execute
				try {
					try {
						rs = sql.execute(paramValues);
						this.affectedRows[i] = rs.getRowCount();
						
						// An insert that touches no rows counts as a failure even though no
						// exception was thrown.
						if (isInsert && this.affectedRows[i] == 0) {
							this.batchErrors[i] = new FunctionException("SimulationDbBatch", "The affectedRows for Input statement is zero.");
						}
					} catch (CodedException2 ex) {
						// Only CodedException2 is caught per statement; any other exception leaves
						// getLengths after the cursor is closed, and the remaining statements do
						// not run.
						this.affectedRows[i] = 0;
						this.batchErrors[i] = ex;
					}

					List lookupResult = null;
					if (this.affectedRows[i] > 0) {
						lookupResult = this.database.getResultState().getResults();
						
						if (this.collectResults && lookupResult != null) {
							if (this.results == null) {
								this.results = new ArrayList<ResultRow>();
							}
							results.addAll(lookupResult);
						}
					}
					
					// record the result of this statement
					BulkRowsManager table = this.database.getBulkRowsManager();
					// Status row layout: success flag as text, error code, message, a null slot,
					// and the affected count as text; a failure reports "0".
					Vector toAdd = new Vector();
					if (this.batchErrors[i] == null) {
						toAdd.add("true");
						toAdd.add(null);
						toAdd.add(null);
						toAdd.add(null);
						toAdd.add(StringUtil.formatInt(this.affectedRows[i]));
					} else {
						toAdd.add("false");
						toAdd.add(this.batchErrors[i].getErrorCode());
						toAdd.add(StringUtil.getMessage(this.batchErrors[i]));
						toAdd.add(null);
						toAdd.add("0");
					}
					
					// Add any output columns to the table here
					if (this.outputColumns != null && this.outputColumns.length > 0) {
						// The row is padded with nulls up to the table's current column count
						// before output values are appended, and those values come only from the
						// first returned row.
						int length = table.withLastResultInfo((ColumnDescriptor[])null).length;
						
						while (toAdd.size() < length) {
							toAdd.add(null);
						}
						
						if (lookupResult != null && lookupResult.size() > 0) {
							ResultRow row = (ResultRow) lookupResult.get(0);
							for (int j = 0; j < this.outputColumns.length; j++) {
								toAdd.add(row.getValue(this.outputColumns[j].getColumnName()));
							}
						}
					}
					
					table.updateRows(BulkRowsManager.LAST_RESULT_INFO_TABLE, toAdd);
				} finally {
					// close the result
					if (rs != null) {
						// Close errors are swallowed so they neither hide an execution exception
						// nor stop the loop.
						try {
							rs.close();
						} catch (Exception ex) {
							// ignored
						}
					}
				}
			}
		}
		
		if (this.database.getLogLevel() >= 2) {
			logBatchSummary(OpType.INSERT);
			logBatchSummary(OpType.UPDATE);
			logBatchSummary(OpType.DELETE);
			logBatchSummary(OpType.UPSERT);
		}
		
		return this.affectedRows;
	}
	
	/**
	 * Groups statements of one operation kind by table name, ignoring case, and logs one summary
	 * per table with its operation count, summed affected rows and failures; each failure's
	 * message is also logged at level 1. Example: insert Orders, update Items, insert orders give
	 * one INSERT summary on [Orders] with two operations.
	 */
	private void logBatchSummary(OpType type) {
		boolean[] updated = new boolean[this.statements.size()];
		String actionName = "UNKNOWN";
		switch (type) {
			case INSERT: {
				actionName = "INSERT";
				break;
			}
			
			case UPDATE: {
				actionName = "UPDATE";
				break;
			}
			
			case DELETE: {
				actionName = "DELETE";
				break;
			}
			
			case UPSERT: {
				actionName = "UPSERT";
				break;
			}
		}
		
		for (int i = 0; i < this.statements.size(); i++) {
			// updated marks statements already counted or of another kind, so each statement is
			// counted in at most one summary.
			if (!updated[i]) {
				SqlStatement q = this.statements.get(i);
				OpType opType = q.getOpType();
				if (opType != type) {
					updated[i] = true;
				} else {
					String tableName;
					if (q.getCommand().getRoot() != null) {
						tableName = q.getCommand().getTableName();
					} else {
						tableName = "UNKNOWN TABLE";
					}
					
					String lowerTableName = tableName.toLowerCase();
					
					int operations = 0;
					int affected = 0;
					int failure = 0;
					// The scan can start at i because every earlier statement is already marked.
					for (int j = i; j < this.statements.size(); j++) {
						if (!updated[j]) {
							q = this.statements.get(j);
							String compareTo;
							if (q.getCommand().getRoot() != null) {
								compareTo = q.getCommand().getTableName().toLowerCase();
							} else {
								compareTo = "unknown table";
							}
							
							if (lowerTableName.equals(compareTo)) {
								updated[j] = true;
								operations++;
								affected += this.affectedRows[j];
								if (this.batchErrors[j] != null) {
									this.database.getLogger().logMessage(1, LogCategory.BATCH, "Executing batch failed. Error: " + StringUtil.getMessage(this.batchErrors[j]));
									failure++;
								}
							}
						}
					}
					
					String message = MessageBundle.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", actionName, tableName, operations, affected, failure);
					this.database.log(2, LogCategory.BATCH, message);
				}
			}
		}
	}
	
	/**
	 * Get number of affected rows 
	 * @return number of affected rows
	 */
	@Override
	public int getFieldType(int i) {
		// Returns 0 before any run, or when i is at or beyond the size of the last batch.
		return (this.affectedRows != null && i < this.affectedRows.length) ? this.affectedRows[i] : 0;
	}
	
	/**
	 * Get error object for a statement in batch mode 
	 * @return FunctionException object
	 */
	@Override
	public Exception getError(int i) {
		// Null when statement i succeeded, never ran, or lies beyond the last batch.
		return (this.batchErrors != null && i < this.batchErrors.length) ? this.batchErrors[i] : null;
	}
	
	/**
	 * Get the number of input statements 
	 * @return number of input statements
	 */
	@Override
	public int getCount() {
		return (this.statements != null) ? this.statements.size() : 0;
	}
	
	/**
	 * Builds a new insert or update node with the same owner, root and fallback. It puts the
	 * source's entry references into a new list and the filter references into the new node's
	 * filter list. Any other node kind is returned itself.
	 */
	private static ResultNode copyStatement(ResultNode source) {
		ResultNode target;
		if (source instanceof InsertStatement) {
			target = new InsertStatement(source.getOwner());
		} else if (source instanceof UpdateStatement) {
			target = new UpdateStatement(source.getOwner());
		} else {
			// other command types are not copied
			return source;
		}
		
		int count = source.createEntries().size();
		CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
		for (int i = 0; i < count; i++) {
			columns.add(source.createEntries().get(i));
		}
		
		CloneableList<NamedValueRef> filters = target.getFilters();
		count = source.getFilters().size();
		for (int i = 0; i < count; i++) {
			filters.add(source.getFilters().get(i));
		}

		target.attachEntries(columns);
		target.setRoot(source.getRoot());
		target.attachFallback(source.getFallback());
		
		return target;
	}
	
	/**
	 * Delete bits are checked before conversion bits: with policy 0x5 a null yields the sentinel,
	 * and with 0x1 it yields "". With 0x2 an empty string yields null. Any other value, or a value
	 * no set bit applies to, comes back as the same reference.
	 */
	private Object applyPolicy(Object val, int policy) {
		if (policy > 0) {
			if (val == null) {
				if ((policy & 0x4) > 0) {
					return sentinel; // delete this column statement
				} else if ((policy & 0x1) > 0) {
					val = "";
				}
			} else if ("".equals(val)) {
				if ((policy & 0x8) > 0) {
					return sentinel; // delete this column statement
				} else if ((policy & 0x2) > 0) {
					val = null;
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Does nothing; statements are queued only through execute and executeWithParameters.
	 */
	@Override
	public void handle(SqlStatement queryObject) throws Exception {
	}

	@Override
	public void finish() throws Exception {
		// Finishing clears the queued statements but keeps results and output columns; clearResults
		// clears those.
		this.reset();
	}
	
	@Override
	public void setActive(boolean value) {
		// Turning collection off stops later runs from adding rows but keeps the rows already
		// gathered.
		this.collectResults = value;
	}
	
	@Override
	public void clearResults() {
		this.results = null;
		this.outputColumns = null;
		// Resetting the flag makes the next getLengths reload output columns and rebuild the
		// last-result-info table.
		this.columnsLoaded = false;
	}
	
	@Override
	public List<ResultRow> listItems() {
		// Returns the collected list itself, or null if nothing has been collected since
		// construction or clearResults.
		return this.results;
	}
	
	private void loadColumns(SqlStatement statement) throws Exception {
		ColumnList sourceColumns = loadOutputColumns(statement, this.database);
		this.outputColumns = sourceColumns.toColumnArray();

		BulkRowsManager rsColl = this.database.getBulkRowsManager();
		// Any existing last-result-info table is dropped first, so the recreated table is built
		// for the columns just loaded.
		if (rsColl.tableExists(BulkRowsManager.LAST_RESULT_INFO_TABLE)) {
			rsColl.dropTable(BulkRowsManager.LAST_RESULT_INFO_TABLE);
		}
		
		rsColl.createResultsTableWithColumns(this.outputColumns);
		
		this.columnsLoaded = true;
	}

	
	
	// The parameter bound to a value reference: its label names it, with or without the leading @.
	private static SqlParameter findEntry(SqlParameterList parameters, NamedValueRef ref) {
		// Returns null when there are no parameters, the reference has no label, or no name
		// matches; the first match wins.
		if (parameters == null || ref == null || !ref.hasLabel()) {
			return null;
		}
		String name = ref.getLabel();
		// The offsets make the label and each parameter name compare from their first character
		// after any leading @.
		int offset = name.startsWith("@") ? 1 : 0;
		for (SqlParameter param : parameters) {
			if (param != null && param.getName() != null) {
				String parameterName = param.getName();
				if (StringUtil.regionMatches(name, offset, parameterName, parameterName.startsWith("@") ? 1 : 0)) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps only the writable columns of the statement's root table, in the order the connection's
	 * column index lists them.
	 */
	private static ColumnList loadOutputColumns(SqlStatement statement, CacheConnectionBase database) throws CodedException2 {
		TableSource tbl = statement.getCommand().getRoot();
		ColumnList targetColumns = new ColumnList();
		ColumnList sourceColumns = database.getColumnIndex(tbl.getSchema(), tbl.getTable(), tbl.getName());
		for (int i = 0; i < sourceColumns.size(); i++) {
			ColumnDescriptor cd = sourceColumns.getColumn(i);
			if (cd.isWritable()) {
				targetColumns.add(cd);
			}
		}
		
		return targetColumns;
	}


}
