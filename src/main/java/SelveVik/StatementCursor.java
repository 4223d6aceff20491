/*
 * Presents a batch of statements as one row cursor, forwarding row and column calls to the result
 * cursor of the current statement. Exceptions from the moving and reading calls are wrapped as
 * CORE errors. poll moves to the next statement: it closes the current cursor and statement,
 * advances the batch, executes the new statement with the batch parameters and takes over its
 * cursor. With no cursor yet, most accessors return false, null, 0 or -1, while getObject,
 * getValueAt and setListener need one.
 */
package SelveVik;

public class StatementCursor implements Pollable, ResultRowCursor {
   private StatementBatch statement;
   private ResultRowCursor cursor;

   public StatementCursor(StatementBatch statement, ResultRowCursor cursor) throws CodedException2 {
      this.statement = statement;
      this.cursor = cursor;
   }

   @Override
   public boolean poll() throws CodedException2 {
      // Both current resources are closed before advancing, so the previous result set is released
      // even when no further statement follows.
      try {
         if (this.cursor != null) {
            this.cursor.close();
         }

         if (this.statement.getCurrent() != null) {
            this.statement.getCurrent().close();
         }

         // A cancelled batch, or one with no further statement, ends the walk with false and
         // leaves the closed cursor in place.
         if (!this.statement.isCancelled() && this.statement.advance()) {
            BaseStatement current = this.statement.getCurrent();
            if (current == null) {
               throw ErrorBuilder.create(ErrorCategory.CORE, "No statement to execute.");
            } else {
               ResultRowCursor next = current.execute(this.statement.getParams());
               // A statement that yields no cursor also ends the walk.
               if (next == null) {
                  return false;
               } else {
                  this.cursor = next;
                  return true;
               }
            }
         } else {
            return false;
         }
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public boolean isDone() {
      // Done only while the current cursor is an ObjectSource.
      return this.cursor != null && this.cursor instanceof ObjectSource;
   }

   @Override
   public boolean moveToPrevious() throws CodedException2 {
      try {
         return this.cursor == null ? false : this.cursor.moveToPrevious();
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public boolean isAfterLast() throws CodedException2 {
      try {
         return this.cursor == null ? false : this.cursor.isAfterLast();
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public boolean moveToPosition(int column) throws CodedException2 {
      try {
         return this.cursor == null ? false : this.cursor.moveToPosition(column);
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public void close() throws CodedException2 {
      try {
         if (this.cursor != null) {
            this.cursor.close();
         }

         if (this.statement != null) {
            this.statement.close();
         }

      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public ColumnDescriptor[] getColumns() throws CodedException2 {
      try {
         return this.cursor == null ? null : this.cursor.getColumns();
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public Object getObject(int column) throws CodedException2 {
      try {
         return this.cursor.getObject(column);
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public Object getValueAt(int row, int column) throws Exception {
      try {
         return this.cursor.getValueAt(row, column);
      } catch (Exception e) {
         throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
      }
   }

   @Override
   public int getColumnCount() {
      return this.cursor != null ? this.cursor.getColumnCount() : 0;
   }

   @Override
   public int getRowCount() throws Exception {
      // No cursor reads as -1 rows here but as 0 columns in getColumnCount.
      return this.cursor != null ? this.cursor.getRowCount() : -1;
   }

   @Override
   public void setListener(RowCursorListener listener) {
      // The listener goes to the current cursor only; a cursor taken over by a later poll does not
      // receive it.
      this.cursor.setListener(listener);
   }

   public ResultRowCursor getCursor() {
      return this.cursor;
   }
}
