package SelveVik;

import java.util.HashSet;
import java.util.Iterator;

/**
 * DISTINCT function that skips values which were already returned.
 */
public class DistinctFilter extends AbstractDelegatingCursor {
  private static TreeNode2 SKIP = StatusCode.NULL_VALUE;
  private HashSet<Object> seen;
  private boolean starSelect;
  private QueryExecutionContext context;
  
  public DistinctFilter(FunctionCallExpr expr, SqlExpression delegate) {
    super("DISTINCT", delegate);
    // When the delegate is itself a DISTINCT, seen stays null and wrapPrimary passes every
    // value through unfiltered.
    if (!(delegate instanceof DistinctFilter)) {
      seen = new HashSet<Object>();
    }
    this.setArgument(expr);
  }

  boolean isStarSelect() {
    return this.starSelect;
  }

  /** Forgets the values given so far (the aggregate starts another group of rows). */
  void reset() {
    if (seen != null)
      seen.clear();
  }

  @Override
  public void replaceChild(FlagHolder origChild, FlagHolder newChild) throws Exception {
    this.starSelect = (newChild != null) && (newChild instanceof SelectItem) && StringUtils.equalsIgnoreCase(((SelectItem) newChild).getText(), "*"); //special case for "distinct *"
    super.replaceChild(origChild, newChild);
  }

  @Override
  public void accept(QueryExecutionContext context) throws Exception {
    super.accept(context);
    this.context = context;
  }
  
  @Override
  public void setEnd(int newEnd) {
    if (getParent() != null)
      getParent().setEnd(newEnd);
  }
  
  @Override
  protected TreeNode2 computeValue(ElementList list) throws Exception { //star select needs to collect all results to build a row set
    // DISTINCT * gathers all elements into one row set instead of filtering values one by one.
    return this.starSelect ? collectDistinct(list) : super.computeValue(list);
  }
  
  private TreeNode2 collectDistinct(ElementList list) {
    DistinctRowSet result = new DistinctRowSet(this.context);
    Iterator it = list.iterator();
    while (it.hasNext()) {
      TreeNode2 elem = (TreeNode2)it.next();
      result.add(elem);
    }
    return result;
  }

  @Override
  protected TreeNode2 wrapPrimary(TreeNode2 lval) {
    if (seen == null)
      return lval;

    else if (lval == null || lval.isLeaf()) //null and leaf values are skipped
      return SKIP;

    else {
      TreeNode2 t = lval;
      try {
        // If conversion fails, the unconverted value is used as the comparison key.
        t = TypeConstants.convert(lval, lval.getDepth(), lval.getDeclaredType(), this.context);
      }
      catch (Exception e) {}
      // Duplicates are detected by equals/hashCode of getData(). Repeat values are replaced by
      // SKIP.
      if (seen.contains(t.getData())) {
        return SKIP;
      }
      else {
        seen.add(t.getData());
        return lval;
      }
    }
  }

  static class DistinctRowSet extends RowValueExpression implements UnflattenedList {
    public DistinctRowSet(QueryExecutionContext context) {
      super(context);
    }
    
    @Override
    public Object getData() {
      // The row set returns itself as its data, so each row set compares only as equal to itself.
      return this;
    }
  }
  
  @Override
  protected TreeNode2 wrapSecondary(TreeNode2 lval) {
    return lval;
  }
}
