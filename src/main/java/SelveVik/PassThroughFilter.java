/*
 * A record step whose computed value is just the counting state passed in, with the input node
 * ignored.
 */
package SelveVik;

public class PassThroughFilter extends RecordBase {
  public PassThroughFilter(AggregateFunction function,
                           ColumnDescriptor accessor,
                           QueryExecutionContext ctx) {
    super(function, accessor, ctx);
  }

  @Override
  protected TreeNode2 computeValue(CountingState count,
                                                TreeNode2 inputNode) throws Exception {
    return count;
  }
}
