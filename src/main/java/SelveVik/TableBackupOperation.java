/*
 * Saves a table's rows into a backup table and later restores them, each inside a database
 * transaction. executeWithHook, gated by hasFlag(1), creates the backup table, copies the original
 * rows into it and sets stepFlags to 2. execute, gated by hasFlag(2), empties the original table,
 * copies the backup rows back, drops the backup and sets stepFlags to 1. Both follow begin, steps,
 * commit; any exception rolls back and is rethrown, and finally always restores auto-commit.
 */
package SelveVik;

class TableBackupOperation extends TableBackupTask {
   /**
    * Passed to every begin, commit and rollback call; the same value also goes to the superclass.
    */
   private boolean transactionFlag;

   public TableBackupOperation(AbstractDbDataAccess dataAccess, boolean transactionFlag, ConnectionLogger logger) {
      super(dataAccess, transactionFlag, logger);
      this.transactionFlag = transactionFlag;
   }

   @Override
   public void executeWithHook(TableSource table, CacheWriteOptions options) throws Exception {
      if (this.hasFlag(1)) {
         // The backup table made here is passed to createTempTable, whose result replaces it as
         // the table used for copying and restoring.
         this.backupTable = this.createBackupTable(table);
         // Read before the transaction starts and passed to setAutoCommit in finally, on success
         // and failure alike.
         boolean wasConnected = super.connection.isConnected();

         try {
            DbUtils.beginTransaction(super.connection, true, this.transactionFlag, super.messages);

            try {
               this.backupTable = super.connection.createTempTable(table, this.backupTable, true, options);
            } catch (Exception e) {
               // Each step logs at level 2 only when a message sink exists, then rethrows so the
               // outer catch rolls the transaction back.
               if (super.messages != null) {
                  super.messages.logMessage(2, LogCategory.TRANSFER.forConnection(super.connection.getUserConnectionId()), "Unable to create the backup table of the '{0}' for backup. Error: {1}", table.toPlainName(), StringUtil.getMessage(e));
               }

               throw e;
            }

            try {
               // Copies the original rows into the backup table
               DbUtils.createTableFromColumns(super.connection, table, this.backupTable);
               // Set only after the copy succeeds; a failure leaves stepFlags as it was.
               super.stepFlags = 2;
            } catch (Exception e) {
               if (super.messages != null) {
                  super.messages.logMessage(2, LogCategory.TRANSFER.forConnection(super.connection.getUserConnectionId()), "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}", table.toPlainName(), StringUtil.getMessage(e));
               }

               throw e;
            }

            DbUtils.commitTransaction(super.connection, true, this.transactionFlag, super.messages);
         } catch (Exception e) {
            DbUtils.rollbackTransaction(super.connection, true, this.transactionFlag, super.messages, e);
            throw e;
         } finally {
            DbUtils.setAutoCommit(super.connection, wasConnected);
         }

      }
   }

   @Override
   public void execute(TableSource table) throws Exception {
      if (this.hasFlag(2)) {
         boolean wasConnected = super.connection.isConnected();

         try {
            DbUtils.beginTransaction(super.connection, true, this.transactionFlag, super.messages);

            try {
               // Truncation and copy-back run between one begin and one commit, so a failed copy
               // takes the rollback path after the truncate.
               DbUtils.truncateTable(super.connection, table);
            } catch (Exception e) {
               if (super.messages != null) {
                  super.messages.logMessage(2, LogCategory.TRANSFER.forConnection(super.connection.getUserConnectionId()), "Unable to clear rows of the original table '{0}'. Error: {1}", table.toPlainName(), StringUtil.getMessage(e));
               }

               throw e;
            }

            try {
               // Restores the rows from the backup table into the original table
               DbUtils.createTableFromColumns(super.connection, this.backupTable, table);
               // The backup is dropped before the commit, so a failed drop also rolls back, is
               // logged as a merge failure and leaves stepFlags unchanged.
               this.dropBackup(table);
               super.stepFlags = 1;
            } catch (Exception e) {
               if (super.messages != null) {
                  super.messages.logMessage(2, LogCategory.TRANSFER.forConnection(super.connection.getUserConnectionId()), "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}", table.toPlainName(), StringUtil.getMessage(e));
               }

               throw e;
            }

            DbUtils.commitTransaction(super.connection, true, this.transactionFlag, super.messages);
         } catch (Exception e) {
            DbUtils.rollbackTransaction(super.connection, true, this.transactionFlag, super.messages, e);
            throw e;
         } finally {
            DbUtils.setAutoCommit(super.connection, wasConnected);
         }

      }
   }
}
