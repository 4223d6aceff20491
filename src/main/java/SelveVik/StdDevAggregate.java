/*
 * Extends SampleVarianceAggregate and changes only the final value, which comes from computeStdDev
 * on the accumulated node.
 */
package SelveVik;

public class StdDevAggregate extends SampleVarianceAggregate {
   public StdDevAggregate(AggregateFunction schema, ColumnDescriptor column, QueryExecutionContext connection) {
      super(schema, column, connection);
   }

   @Override
   protected Object toObjectValue(TreeNode2 node) {
      return this.computeStdDev(node);
   }
}
