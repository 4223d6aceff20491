/*
 * Wraps the batch executor found on the session's connection chain and adds checks, auto-commit
 * handling and logging around it. Each added statement is validated once per distinct query text,
 * then passed to the delegate. At log level 2 or more, it is also indexed by operation type for a
 * per-table summary. getLengths runs the delegate, optionally inside a temporary manual
 * transaction, and then clears tracking and advances the batch counter. Without a delegate, every
 * call does nothing or returns empty or zero results.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class GeneralBatchExecutor implements BatchStatementExecutor
{
	private static SqlParameterList LOGGER = new SqlParameterList();
	private CacheConnectionBase session;
	private BatchStatementExecutor delegate;
	private Hashtable<String, String> processed;
	/**
	 * Starts at 1 and rises after each getLengths call. It is passed to the batch capability check
	 * for each statement.
	 */
	int batchCount = 1;
	private boolean autoCommitDisabled;
	private ConnectionLogger log;
	private int logLevel;
	private HashMap<OpType, ArrayList<IndexedProcedure>> pendingOps = new HashMap<>();

	public GeneralBatchExecutor(CacheConnectionBase session)
	{
		this.session = session;
		this.processed = new Hashtable<>();
		try
		{
			this.delegate = GeneralBatchExecutor.findDelegate(session);
		}
		catch (Exception e)
		{
		}

		// When this property is on, which is the default, getLengths turns auto-commit off around
		// the batch so the batch commits or rolls back as one unit.
		this.autoCommitDisabled = this.session.warnIfDeprecated("DisableAutoCommitInBatch", this.session.getBooleanProperty(DriverProperty.DisableAutoCommitInBatch, true));
		this.logLevel = this.session.getLogLevel();
		this.log = this.session.getLogger();
		if (this.log != null && this.logLevel >= 2)
		{
			this.pendingOps = new HashMap<>();
		}
	}

	private void recordOperation(SqlStatement statement)
	{
		// The new statement's result index is the delegate's count minus one. This call must
		// therefore come after the delegate has accepted the statement.
		int position = this.delegate.getCount() - 1;
		OpType op = statement.getOperationType();
		TableSource root = statement.getParsedQuery() == null ? null : statement.getParsedQuery().getRoot();
		if (!this.pendingOps.containsKey(op))
		{
			this.pendingOps.put(op, new ArrayList());
		}
		this.pendingOps.get(op).add(new IndexedProcedure(position, root));
	}

	@Override
	public void execute(StatementHandle cur, SqlStatement query) throws Exception
	{
		if (this.delegate != null)
		{
			// The check runs before the statement reaches the delegate, so a rejected statement is
			// never added.
			this.trackStatement(query);
			if (this.log != null && this.logLevel >= 4)
			{
				StringBuilder message = new StringBuilder();
				message.append("Executing general addbatch operation.");
				message.append(" Query:");
				message.append(query.getParsedQuery().toString());
				message.append(".");
				this.session.getLogger().logMessage(4, Messages.LOG_SOURCE, message.toString());
			}
			this.delegate.execute(cur, query);
			// Operations are recorded only when a logger exists at level 2 or more. These entries
			// are what logBatchSummary later reads.
			if (this.log != null && this.logLevel >= 2)
			{
				this.recordOperation(query);
			}
		}
	}

	@Override
	public void executeWithParameters(StatementHandle cur, SqlStatement query, SqlParameterList params) throws Exception
	{
		if (this.delegate != null)
		{
			this.trackStatement(query);
			if (this.log != null && this.logLevel >= 4)
			{
				StringBuilder message = new StringBuilder();
				message.append("Executing general addbatch operation.");
				message.append(" Query:");
				message.append(query.getParsedQuery() == null ? query.getQueryText() : query.getParsedQuery().toString());
				message.append(".");
				this.session.getLogger().logMessage(4, Messages.LOG_SOURCE, message.toString());
			}
			this.delegate.executeWithParameters(cur, query, params);
			if (this.log != null)
			{
				if (this.logLevel >= 4)
				{
					StringBuilder message = new StringBuilder();
					message.append("Inserted data. Parameters:");
					for (int i = 0; i < params.size(); ++i)
					{
						if (i != 0)
						{
							message.append(",");
						}
						SqlParameter parameter = params.get(i);
						Object value = parameter.getValue();
						if (value == null)
						{
							message.append("[null]");
						}
						else if (ProviderBase.nullMarker.equals(value))
						{
							message.append("EXPLICIT_NULL");
						}
						else
						{
							message.append(parameter.formatUs());
						}
					}
					message.append(".");
					this.session.getLogger().logMessage(4, Messages.LOG_SOURCE, message.toString());
				}
				if (this.logLevel >= 2)
				{
					this.recordOperation(query);
				}
			}
		}
	}

	@Override
	public void reset() throws Exception
	{
		// Clearing the seen-query set makes the next batch re-check every query text.
		this.processed.clear();
		if (this.delegate != null)
		{
			this.delegate.reset();
		}
		if (this.pendingOps != null)
		{
			this.pendingOps.clear();
		}
	}

	@Override
	public int[] getLengths() throws Exception
	{
		boolean restore = false;
		try
		{
			// Auto-commit is switched off only if it is currently on. A failure here is logged,
			// and the batch then runs in the current mode.
			if (this.autoCommitDisabled && this.isAutoCommit())
			{
				// setAutoCommit always returns true, so restore is true exactly when auto-commit
				// was switched off here.
				restore = this.setAutoCommit(false);
			}
		}
		catch (Exception e)
		{
			this.session.log(2, Messages.LOG_SOURCE, e.getMessage());
		}
		try
		{
			int[] result = new int[0];
			if (this.delegate != null)
			{
				result = this.delegate.getLengths();
				// The commit happens only for the transaction opened here. A batch already inside
				// a caller's transaction is left uncommitted.
				if (restore)
				{
					this.session.commit();
				}
			}
			if (this.log != null && this.logLevel >= 2)
			{
				this.logBatchSummary();
			}
			return result;
		}
		catch (Exception e)
		{
			try
			{
				if (restore)
				{
					this.session.rollback();
				}
			}
			catch (Exception rb)
			{
				if (this.log != null)
				{
					this.log.logMessage(1, Messages.LOG_SOURCE, rb.getMessage());
				}
			}
			// A rollback failure is only logged, so the original batch error is the one that gets
			// wrapped and thrown.
			throw ErrorBuilder.wrap(e, ErrorCategory.BULK);
		}
		finally
		{
			// This runs on success and on failure alike. The tracked operations are dropped, the
			// batch number advances, and auto-commit is turned back on if it was turned off here.
			if (this.pendingOps != null)
			{
				this.pendingOps.clear();
			}
			++this.batchCount;
			if (restore)
			{
				this.setAutoCommit(true);
			}
		}
	}

	/**
	 * For each operation type, entries are grouped by table name and one line is logged per group
	 * with its count, summed affected rows and failures. Example: inserts on A, B, A give two
	 * lines, A with 2 operations and B with 1.
	 */
	private void logBatchSummary()
	{
		Enumeration<OpType> keyEnum = StringUtil.keysEnumeration(this.pendingOps);
		while (keyEnum.hasMoreElements())
		{
			OpType op = keyEnum.nextElement();
			ArrayList<IndexedProcedure> procs = this.pendingOps.get(op);
			boolean[] processed = new boolean[procs.size()];
			int operations = 0;
			int affectedRows = 0;
			int failures = 0;
			String oper = op.toString();
			for (int i = 0; i < procs.size(); ++i)
			{
				if (processed[i])
				{
					continue;
				}
				IndexedProcedure proc = procs.get(i);
				String table = proc.procedure == null ? "UNKNOWN TABLE" : proc.procedure.toPlainName();
				// The inner scan starts at i, so the current entry counts itself. The flags stop
				// an entry from being counted in a second group.
				for (int j = i; j < procs.size(); ++j)
				{
					if (processed[j])
					{
						continue;
					}
					IndexedProcedure jproc = procs.get(j);
					String jtable = jproc.procedure == null ? "UNKNOWN TABLE" : jproc.procedure.toPlainName();
					if (!jtable.equals(table))
					{
						continue;
					}
					processed[j] = true;
					++operations;
					// The delegate's per-index value is summed here as the affected-row count.
					// Each index that has an error is logged and counted as a failure.
					affectedRows += this.getFieldType(jproc.index);
					if (this.getError(jproc.index) != null)
					{
						this.session.getLogger().logMessage(1, Messages.LOG_SOURCE, "Executing batch failed. Error: " + StringUtil.toDisplayString(this.getError(jproc.index)));
						++failures;
					}
				}
				String message = MessageBundle.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", oper, table, operations, affectedRows, failures);
				this.session.log(2, Messages.LOG_SOURCE, message);
			}
		}
	}

	@Override
	public int getFieldType(int i)
	{
		if (this.delegate != null)
		{
			return this.delegate.getFieldType(i);
		}
		return 0;
	}

	@Override
	public Exception getError(int i)
	{
		if (this.delegate != null)
		{
			return this.delegate.getError(i);
		}
		return null;
	}

	@Override
	public int getCount()
	{
		if (this.delegate != null)
		{
			return this.delegate.getCount();
		}
		return 0;
	}

	private static BatchStatementExecutor findDelegate(CacheConnectionBase session) throws Exception
	{
		// Walks the chain returned by reconnect until it reaches an object that is itself a batch
		// executor. It returns null when the chain ends first.
		ProviderConnection ops = session.getContext();
		while (ops != null)
		{
			if (ops instanceof BatchStatementExecutor)
			{
				return (BatchStatementExecutor) ops;
			}
			ops = ops.reconnect();
		}
		return null;
	}

	private boolean isAutoCommit() throws Exception
	{
		return this.session.isAutoCommit();
	}

	private boolean setAutoCommit(boolean value) throws Exception
	{
		this.session.setAutoCommit(value);
		return true;
	}

	private void trackStatement(SqlStatement query) throws Exception
	{
		if (query == null || query.getQueryText() == null)
		{
			return;
		}
		// Query text is the key, so a statement repeated with different parameters is checked only
		// once per batch.
		if (this.processed.containsKey(query.getQueryText()))
		{
			return;
		}
		BulkQueryHelper.canExecuteBatch(query, this.session, this.batchCount);
		this.processed.put(query.getQueryText(), "true");
	}
}
