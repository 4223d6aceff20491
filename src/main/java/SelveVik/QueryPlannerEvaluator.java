package SelveVik;

/**
 * Evaluates query trees and chains by walking them with one QueryPlanner handler, which setup
 * creates and disables and each evaluation returns. setup must run before evaluateBase or
 * evaluateWith, since getHandler returns null until initHandler has run.
 */
public class QueryPlannerEvaluator extends AbstractEvaluator {

  private SessionApi handler;

  //
  // Constructors
  //

  QueryPlannerEvaluator(QueryExecutionContext params) {
    super(params);
  }

  //
  // Implementation
  //

  protected void initHandler(QueryExecutionContext dataConnection) {
    handler = new QueryPlanner(dataConnection);
    // The planner starts disabled; nothing in this class enables it again.
    setHandlerFlag(false);
  }

  public SessionApi getHandler() { return handler; }

  private void setHandlerFlag(boolean qe) {
    getHandler().setEnabled(qe);
  }

  //
  // Protected Methods
  //

  protected SessionApi resolveChain(Chain<QueryExecutionContext> myTree,
                                       QueryExecutionContext info) throws Exception {

    // Only chains that are TreeNodes are visited, through their results; any other chain gets the
    // handler back without a visit.
    if (myTree instanceof TreeNode)
      ( (TreeNode<QueryExecutionContext>) myTree).visitResults(getHandler());

    return getHandler();
  }

  protected SessionApi resolveTree(TreeNode<QueryExecutionContext> myTree,
                                       QueryExecutionContext info) throws Exception {

      myTree.visit(getHandler());

    return getHandler();
  }

  //
  // overrides
  //

  @Override
  protected void setup(Object context) {

    // The context must be a QueryExecutionContext, or the cast fails.
    initHandler(((QueryExecutionContext) context));
  }

  @Override
  protected Object evaluateBase(TreeNode myTree, Object info) throws Exception {

    // A non-QueryExecutionContext info fails this cast with ClassCastException.
    return resolveTree(myTree, ((QueryExecutionContext) info));
  }

  @Override
  protected Object evaluateWith(Chain myTree,
                             Object info) throws Exception {

    return resolveChain(myTree, (QueryExecutionContext) info);
  }
}
