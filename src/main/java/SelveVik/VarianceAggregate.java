/*
 * Accumulates the sum of squared deviations in one pass on top of the averaging aggregate, and
 * computeStdDev returns its square root.
 */
package SelveVik;

import java.math.BigDecimal;

public class VarianceAggregate extends AvgAggregate {
   public VarianceAggregate(AggregateFunction schema, ColumnDescriptor column, QueryExecutionContext context) {
      super(schema, column, context);
   }

   @Override
   protected CountingState resolveArgument(ElementList values, int index, boolean create) {
      // An index past the end of the list yields a fresh ValueNode, so a missing state starts
      // anew.
      return values.size() <= index ? new ValueNode() : (CountingState)values.elementAt(index);
   }

   // Updates the running mean and accumulates the product of the deviations before and after the update.
   @Override
   protected TreeNode2 computeValue(CountingState current, TreeNode2 value) throws Exception {
      ValueNode state = (ValueNode)current;
      long count = state.getCount() + 1L;
      TreeNode2 mean = state.getValue();
      // Traced for a state holding one value 2 (mean 2, sum 0) and a new value 4: count 2, delta
      // 2, new mean 3, new delta 1, product 2 added to the sum.
      TreeNode2 delta = TypeConstants.subtract(value, mean, this.getFrameMode());
      TreeNode2 newMean = TypeConstants.add(mean, TypeConstants.divide(delta, count), this.getFrameMode());
      state.setValue(newMean);
      TreeNode2 newDelta = TypeConstants.subtract(value, newMean, this.getFrameMode());
      Object left = delta.getData();
      Object right = newDelta.getData();
      TreeNode2 product;
      // When both deltas are BigDecimal the product stays exact; otherwise each side goes to
      // double, and any non-BigDecimal must be a Double or the cast fails.
      if (left instanceof BigDecimal && right instanceof BigDecimal) {
         product = new NullableIntValue(((BigDecimal)left).multiply((BigDecimal)right));
      } else {
         double leftValue = left instanceof BigDecimal ? ((BigDecimal)left).doubleValue() : ((Double)left).doubleValue();
         double rightValue = right instanceof BigDecimal ? ((BigDecimal)right).doubleValue() : ((Double)right).doubleValue();
         product = new NullableIntValue(Double.valueOf(leftValue * rightValue));
      }

      // A leaf current has no sum yet, so the product becomes the total; otherwise it is added to
      // the existing sum.
      Object total = current.isLeaf() ? product.getData() : TypeConstants.add(current, product, this.getFrameMode()).getData();
      current.setValue(total);
      current.increment();
      return current;
   }

   @Override
   protected Object toObjectValue(TreeNode2 node) {
      Object data = node.getData();
      return data;
   }

   protected Object computeStdDev(TreeNode2 node) {
      // A leaf means nothing was accumulated, giving null; a BigDecimal value is rooted as a
      // double, so the result has only double precision.
      if (node.isLeaf()) {
         return null;
      } else {
         Object data = node.getData();
         if (data instanceof BigDecimal) {
            BigDecimal root = new BigDecimal(Math.sqrt(((BigDecimal)data).doubleValue()));
            return root;
         } else {
            double root = Math.sqrt((Double)data);
            return root;
         }
      }
   }
}
