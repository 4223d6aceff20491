/*
 * A window function that groups incoming values into buckets of `size` values, with a new bucket
 * started every `advanceInterval` values. The constructor rewrites the call's arguments with
 * normalizeArgs before the base class sees them. bindColumn then reads size and advance from
 * constant child expressions and checks them. Each evaluated value is passed to the newest Bucket,
 * which hands it down a linked chain of older buckets that are still open. A new bucket is pushed
 * on top whenever the current one signals that its advance point has been reached.
 */
package SelveVik;

import java.util.List;

class HoppingWindow extends WindowFunction {

  private int size = 1;
  private int advanceInterval = 1;
  private int offset = 0;
  private int maxArgs = 4;
  private Bucket state;

  /**
   * Accepts one to maxArguments arguments, and the first must be a named node. A nested "Duration"
   * call (any case) as the first argument returns the call unchanged. Otherwise at least two
   * arguments are needed, and the first is replaced by a string value holding its name. For
   * example, (col, 3, 1) becomes ("col", 3, 1). Every invalid shape throws error 393217.
   */
  private static FunctionCallExpr
                 normalizeArgs(FunctionCallExpr func,
                                                                int maxArguments)
                     throws Exception {

    CloneableList args =
        func.getArguments();

    if (args == null || args.size() > maxArguments ||
        args.size() < 1) {
      throw SqlExceptions
          .wrap(
                              new ErrorDetails(393217,
                                                     "Wrong parameters in function " +
                                                     func.getLocalName()));
    }

    AbstractNode arg1 =
        (AbstractNode) args.get(0);

    if (! (arg1 instanceof NamedTypeBase)) {
      throw SqlExceptions
          .wrap(
                              new ErrorDetails(393217,
                                                     "Wrong parameters in function " +
                                                     func.getLocalName()));
    }

    final String name = ( (NamedTypeBase) arg1).getLocalName();

    // A nested function as the first argument is allowed only when its name is "Duration" (any
    // case), and then the call is returned unchanged.
    if (arg1 instanceof FunctionCallExpr) {
      if (StringUtils
          .equalsIgnoreCase(name, "Duration")) {
        return func;
      }
      else {
        throw SqlExceptions
              .wrap(
                                  new ErrorDetails(393217,
                                                         "Wrong parameters in function " +
                                                         func.getLocalName()));
      }
    }
    else {
      if (args.size() < 2) {
        throw SqlExceptions
            .wrap(
                                new ErrorDetails(393217,
                                                       "Wrong parameters in function " +
                                                       func.getLocalName()));
      }
      CloneableList newArgs =
          new CloneableList();
      newArgs
          .add(
                               new NamedValueRef(ValueType.STRING,
                                                         name));
      for (int i = 1; i < maxArguments && i < args.size(); i++) {
        newArgs.add(args.get(i));
      }
      return new FunctionCallExpr(func
                                                                           .getLocalName(),
                                                                           newArgs);

    }
  }

  /**
   * Creates a hopping window.
   *
   * @param func FunctionCallExpr
   * @param phaseCount SqlExpression
   * @throws Exception
   */
  public HoppingWindow(FunctionCallExpr func,
                            SqlExpression phaseCount) throws
      Exception {
    // The public form allows up to 4 arguments and uses the name "HoppingWindow".
    this(func, phaseCount, 4, "HoppingWindow");
  }

  /**
   * Creates a window function that accepts up to n arguments.
   *
   * @param func FunctionCallExpr
   * @param phaseCount SqlExpression
   * @param n int
   * @param name String
   * @throws Exception
   */
  protected HoppingWindow(FunctionCallExpr func,
                               SqlExpression phaseCount, int n, String name) throws
      Exception {
    // normalizeArgs runs inside the super call, so the base class is built from the rewritten
    // argument list; maxArgs is stored only afterwards.
    super(normalizeArgs(func, n),
          name, phaseCount);
    maxArgs = n;
  }

  @Override
  protected ResultColumnInfo
      bindColumn(QueryExecutionContext c) throws Exception {
    ResultColumnInfo bucket =
        super.bindColumn(c);
    // Child 1 is the size argument. It must be a constant and not a leaf, otherwise binding fails.
    FlagHolder tmp = getChildren().get(1);

    if (!tmp.isConstant() || tmp.isLeaf()) {
      throw SqlExceptions
            .wrap(
                                new ErrorDetails(393217,
                                                       "Wrong " + getSpec().getLocalName() +
                                                       " parameter value"));
    }

    size = (Integer)tmp.
        getValue();
    // With only two children there is no advance argument, so advance equals size and the buckets
    // do not overlap.
    if (getChildren().size() == 2) {
      advanceInterval = size;
    }
    else {
      tmp = getChildren().get(2);
      if (!tmp.isConstant() || tmp.isLeaf()) {
        throw SqlExceptions
              .wrap(
                                  new ErrorDetails(393217,
                                                         "Wrong " + getSpec().getLocalName() +
                                                         " parameter value"));
      }
      advanceInterval = (Integer)tmp.getValue();
    }

    // Requires size > 0 and 1 <= advance <= size. For example, size 3 with advance 5 is rejected,
    // while size 3 with advance 1 is accepted.
    if (size <= 0 || advanceInterval > size || advanceInterval < 1) {
      throw SqlExceptions
            .wrap(
                                new ErrorDetails(393217,
                                                       "Wrong " + getSpec().getLocalName() +
                                                       " parameter value"));
    }

    return bucket;
  }

  @Override
  protected TreeNode2 evaluateWithArgs(List<TreeNode2> args,
                                                             Object v) throws Exception {

    // The first value, and any value for which the current bucket's add returns true, creates a
    // new empty bucket linked to the previous one. The value that triggered it is counted only by
    // the older buckets.
    if (state == null || state.add(v)) {
      state = new Bucket(null, size, advanceInterval,state);
    }
    return state;

  }

  /**
   * Evaluation without arguments yields no result.
   *
   * @param args a *List* of arguments
   * @exception Exception is thrown
   * @return always null
   */
  @Override
  protected TreeNode2 evaluateWithoutArgs(List<TreeNode2> args)
      throws Exception {
    return null;
  }

  public class Bucket
      extends AbstractNumberedItem {
    /**
     * Older bucket in the chain. It is cleared once this bucket closes or reaches its sliding-out
     * point.
     */
    private Bucket next;
    private Object value3;
    private int limit;
    private int advance;
    private int count = 0;
    private boolean emitted;

    public Bucket(Object v3, int sz,
                       int sliding, Bucket next) {
      this.value3 = v3;
      this.limit = sz;
      this.advance = sliding;
      // The previous bucket is linked only if it is non-null and its isNullable() is false.
      this.next = next != null && !next.isNullable() ? next :
          null;
    }

    private boolean isFull(Object nv) {
      return count >= limit;
    }

    /**
     * Returns true at most once per bucket: the first time count reaches advance.
     */
    private boolean shouldEmit(Object nv) {
      boolean emit =
          (!emitted &&
           count >= this.advance);
      if (emit) {
        emitted = true;
      }
      return emit;
    }

    private boolean isSlidingOut(Object nv) {
      return count >= limit - advance;
    }

    /**
     * Number of buckets in the chain from this one down. For example, three linked buckets give 3.
     */
    @Override
    public int getScale() {
      return next == null ? 1 :
          next.getScale() + 1;
    }

    /**
     * Walks `scale` links down the chain, returning null if the chain is shorter.
     */
    @Override
    public ScaledValue withScale(int scale) {
      return scale == 0 ? this :
          next == null ? null :
          next.
          withScale(scale - 1);
    }

    /**
     * The value is passed down the chain before this bucket's own checks, so every linked bucket
     * counts it. For example, with limit 4 and advance 2, the bucket emits and drops its link at
     * count 2, and closes at count 4.
     */
    public boolean add(Object nv) {
      count++;

      if (next != null) {
        next.add(nv);
      }

      if (isFull(nv)) {
        close();
      }

      if (isSlidingOut(nv)) {
        next = null;
      }

      return shouldEmit(nv);

    }

    /**
     * Closing cascades down the whole chain, then drops the link.
     */
    @Override
    public void close() {
      super.close();
      if (next != null) {
        next.close();
      }
      next = null;
    }
  }
}
