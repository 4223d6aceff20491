/*
 * Base for table tasks that can keep a backup copy of a table and drop it later. stepFlags records
 * progress bits and starts at 1; dropBackup acts only when bit 2 is set, drops the backup inside a
 * transaction and resets the flags to 1 on success.
 */
package SelveVik;

abstract class TableBackupTask {
  protected AbstractDbDataAccess connection;
  protected ConnectionLogger messages;
  protected int     stepFlags;
  protected TableSource backupTable;
  private boolean transactional;

  public TableBackupTask(AbstractDbDataAccess connection, boolean transactional, ConnectionLogger messages) {
    this.connection = connection;
    this.messages = messages;
    this.transactional = transactional;
    stepFlags = 1;
  }

  public abstract void executeWithHook(TableSource table, CacheWriteOptions options) throws Exception;
  public abstract void execute(TableSource table) throws Exception;

  public void dropBackup(TableSource table) {
    if (!this.hasFlag(2)) {
      return;
    }
    if (backupTable == null) {
      // The backup reference is built lazily from the table's schema and table, with its name plus
      // a fixed suffix.
      backupTable = createBackupTable(table);
    }

    try {
      // This value is handed back to setAutoCommit in the finally block, whatever the outcome.
      boolean autocommit = connection.isConnected();
      try {
        DbUtils.beginTransaction(connection, true, transactional, messages);
        DbUtils.dropTable(connection, backupTable);
        DbUtils.commitTransaction(connection, true, transactional, messages);
      } catch (Exception ex) {
        DbUtils.rollbackTransaction(connection, true, transactional, messages, ex);
        throw ex;
      } finally {
        DbUtils.setAutoCommit(connection, autocommit);
      }
      stepFlags = 1;
    } catch (Exception ex) {
      // Failures are logged and swallowed; stepFlags keeps bit 2, so a later call tries the drop
      // again.
      if (messages != null) {
        messages.logMessage(2, Messages.CONNECTION.threadId(connection.getUserConnectionId()),
                                                           "Unable to drop the backup table of '{0}'. Error: {1}",
                                                           table.toPlainName(), StringUtil.getMessage(ex));
      }
    }
  }

  public boolean hasFlag(int oDBI_NET_PRIVILEGES) {
    // Any overlapping bit counts: stepFlags 3 with flag 2 gives 3 & 2 = 2, so true.
    return (oDBI_NET_PRIVILEGES & stepFlags) > 0;
  }

  protected static TableSource createBackupTable(TableSource item) {
    String name = item.getName() + "_example_backup_table_";
    return TableSource.builderOf(item.getSchema(), item.getTable(), name).build();
  }
}
