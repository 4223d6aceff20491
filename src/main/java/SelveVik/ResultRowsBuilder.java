/*
 * Reads a cursor's rows into a SafeKeyMap of cell groups, then turns them into lists of literal
 * values for predicates. validateResult rejects a cursor whose column count differs from
 * expectedType. buildResult collects rows up to the shouldFetch limit, and toPredicates writes
 * each leaf cell as NULL and every other cell as a string. It never produces IN-clause text.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class ResultRowsBuilder extends InFilterOperator {
   /**
    * Required column count for the cursor; it is passed on to every copy that createExecutor
    * makes.
    */
   private int expectedType;

   ResultRowsBuilder(SourceWrapper source, String sql, ConditionFilter filter, boolean flag, DataAccessModel session, QueryExecutionContext connection, InFilterOperator.LimitRewriter helper, int expectedType) {
      super(source, sql, filter, flag, session, connection, helper);
      this.expectedType = expectedType;
   }

   @Override
   protected AbstractSelectItem createExecutor(SourceWrapper source, String sql, SqlExpression context, boolean flag, DataAccessModel session, QueryExecutionContext connection) {
      // The context is cast to ConditionFilter, so any other SqlExpression fails with a
      // ClassCastException.
      return new ResultRowsBuilder(source, sql, (ConditionFilter)context, flag, session, connection, this.getHelper(), this.expectedType);
   }

   @Override
   protected boolean validateResult(ResultRowCursor cursor) throws Exception {
      return cursor.getColumnCount() == this.expectedType;
   }

   @Override
   protected TreeNode2 buildResult(ResultRowCursor cursor) throws Exception {
      if(cursor == null) {
         return null;
      } else {
         SafeKeyMap rows = new SafeKeyMap(this.getContext());
         ColumnDescriptor[] columns = cursor.getColumns();
         int fetched = 0;
         boolean hasRow = this.advanceCursor(cursor);

         while(hasRow && this.shouldFetch(fetched)) {
            boolean allNull = true;
            // Each row becomes one group of cells, and each cell keeps its column's data type and
            // the context's case-sensitivity.
            FluentOptionBuilder row = AbstractCompositeFilter.create(false, "", null, null, null);

            for(int column = 0; column < columns.length; ++column) {
               Object value = cursor.getObject(column);
               allNull = allNull && null == value;
               row.add(new NullableIntValue(value, columns[column].getDataType(), this.getContext().isCaseSensitive()));
            }

            hasRow = cursor.isAfterLast();
            // Rows made only of nulls are kept only when the operator asks for it.
            if(!allNull || this.isDistinctFrom()) {
               // fetched counts every kept row, and this is the number that shouldFetch limits.
               rows.addIfAbsent(row);
               ++fetched;
            }
         }

         this.setCursor(hasRow, cursor);
         return rows;
      }
   }

   @Override
   protected String buildInClause(boolean flag) throws Exception {
      throw ErrorChainFactory.create(new ErrorDetails(ErrorCategory.STMT, 0, "Method not supported"));
   }

   @Override
   protected List<List<AbstractNode>> toPredicates(TreeNode2 result) throws Exception {
      SafeKeyMap rows = (SafeKeyMap)result;
      List list = new ArrayList();

      for(TreeNode2 key : rows.keySet()) {
         FluentOptionBuilder group = (FluentOptionBuilder)key;
         List values = new ArrayList();

         for(TreeNode2 cell : group) {
            if(cell.isLeaf()) {
               // A leaf cell becomes the NULL literal. Every other cell becomes a STRING literal,
               // whatever the column type, with its text from toText.
               values.add(new NamedValueRef(new TypedValue(ValueType.NULL, "NULL")));
            } else {
               String text = this.getContext().openCursor(false).toText(cell.getData());
               values.add(new NamedValueRef(new TypedValue(ValueType.STRING, text)));
            }
         }

         list.add(values);
      }

      return list;
   }
}
