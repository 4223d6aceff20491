/*
 * Moves a table to and from a backup copy inside transactions on the inherited connection.
 * executeWithHook, gated by flag 1, drops any old backup and renames the source to the backup
 * name, then sets stepFlags to 2. execute, gated by flag 2, drops the source and renames the
 * backup back, then sets stepFlags to 1. Both methods save auto-commit, roll back and rethrow on
 * any failure, and restore auto-commit in finally.
 */
package SelveVik;

class TableBackupAction extends TableBackupTask
{
	private boolean temporaryMode;

	public TableBackupAction(AbstractDbDataAccess accessProvider, boolean mode, ConnectionLogger m)
	{
		super(accessProvider, mode, m);

		temporaryMode = mode;
	}

	@Override
	public void executeWithHook(TableSource s, CacheWriteOptions succeedOrFail) throws Exception
	{
		if (!this.hasFlag(1))
		{
			return;
		}

		TableSource backupTable = super.createBackupTable(s);

		// The auto-commit setting is read before the transaction changes it so the finally block
		// can restore it.
		boolean autoCommit = connection.getAutoCommit();
		try
		{
			DbUtils.beginTransaction(connection, true, this.temporaryMode, messages);
			try
			{
				// Failing to drop a stale backup is only logged at level 5, because the backup may
				// simply not exist; the rename that follows is what must succeed.
				DbUtils.dropTable(connection, backupTable);
			}
			catch (Exception err)
			{
				if (messages != null)
				{
					messages.logMessage(5, LogCategory.TRANSFER.forConnection(connection.getUserConnectionId()), "Unable to drop the table '{0}' for backup. Error: {1}", s.getName(), StringUtil.getMessage(err));
				}
			}
			try
			{
				DbUtils.renameTable(connection, s, backupTable);
				// Set only once the rename has succeeded, before the commit.
				stepFlags = 2;
			}
			catch (Exception err)
			{
				if (messages != null)
				{
					messages.logMessage(2, LogCategory.TRANSFER.forConnection(connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
							"Unable to rename the table '{0}' for backup. Error: {1}", s.getName(), StringUtil.getMessage(err));
				}
				throw err;
			}
			DbUtils.commitTransaction(connection, true, this.temporaryMode, messages);
		}
		catch (Exception err)
		{
			DbUtils.rollbackTransaction(connection, true, this.temporaryMode, messages, err);
			throw err;
		}
		finally
		{
			DbUtils.setAutoCommit(connection, autoCommit);
		}
	}

	@Override
	public void execute(TableSource s) throws Exception
	{
		if (!this.hasFlag(2))
		{
			return;
		}

		TableSource backupTable;

		boolean autoCommit = connection.getAutoCommit();
		try
		{
			DbUtils.beginTransaction(connection, true, this.temporaryMode, messages);

			try
			{
				// Unlike the backup path, a failed drop here aborts the restore, because the
				// rename below needs the source name free.
				DbUtils.dropTable(connection, s);
			}
			catch (Exception err)
			{
				if (messages != null)
				{
					messages.logMessage(5, LogCategory.TRANSFER.forConnection(connection.getUserConnectionId()), "Unable to drop the table '{0}' for restoration. Error: {1}", s.getName(), StringUtil
							.getMessage(err));
				}
				throw err;
			}

			// The backup name is built here from the same source that executeWithHook used, so the
			// rename targets the table created there.
			backupTable = super.createBackupTable(s);

			try
			{
				DbUtils.renameTable(connection, backupTable, s);
				stepFlags = 1;
			}
			catch (Exception err)
			{
				if (messages != null)
				{
					messages.logMessage(2, LogCategory.TRANSFER.forConnection(connection.getUserConnectionId()),
							"Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", s.getName(), StringUtil.getMessage(err));
				}
				throw err;
			}

			DbUtils.commitTransaction(connection, true, this.temporaryMode, messages);
		}
		catch (Exception err)
		{
			DbUtils.rollbackTransaction(connection, true, this.temporaryMode, messages, err);
			throw err;
		}
		finally
		{
			DbUtils.setAutoCommit(connection, autoCommit);
		}
	}
}
