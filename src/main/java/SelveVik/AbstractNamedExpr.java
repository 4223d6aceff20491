/*
 * Base class for SQL expressions whose result comes from a subclass's computeValue, unless a
 * result was stored earlier with setCachedResult. The window, distinct and constant flags are read
 * from the parent expression, and each is false when there is no parent. Objects passed to attach
 * or addChild are kept in an identity list, which standsFor and standsForAny search. Structural
 * equality compares the SQL text without regard to case, then compares child expressions pairwise.
 * The column description is built once by the subclass and reused.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Base implementation for {@link SqlExpression}; most flags are taken
 * from the parent expression.
 *
 */
public abstract class AbstractNamedExpr extends NullableIntValue implements FlagHolder {
  /**
   * Source of every flag answer; may be null, in which case all flags report false.
   */
  private SqlExpression parent;
  /**
   * Objects this expression stands for, compared by identity in standsFor; separate from the
   * expression children returned by getChildren.
   */
  private ArrayList<Object> children = new ArrayList<Object>();
  private String sql;
  /**
   * When non-null, evaluate returns this and skips computeValue.
   */
  private TreeNode2 cachedResult = null;
  /**
   * Marker value passed into the column description; ResultColumnInfo decides what it means.
   */
  private static final int UNSET = -99;
  /**
   * Built on the first getRange call and reused afterwards.
   */
  private ColumnDescriptor columnInfo;

  protected AbstractNamedExpr(String sql, SqlExpression parent) {
    super(null);
    this.parent = parent;
    this.sql = sql;
  }

  public boolean isOpen() {
    return false;
  }

  public boolean isClosed() {
    return false;
  }

  /**
   * Helper for evaluating whether the child trees of ast1 and ast2 are the same
   *
   * @param ast1
   * @param ast2
   * @param executor
   * @return
   */
  public static boolean sameChildren(SqlExpression ast1, SqlExpression ast2, QueryExecutionContext executor) throws Exception {
    List childList1 = ast1.getChildren();
    List childList2 = ast2.getChildren();

    // Exactly one list is null, so the shapes differ.
    if((childList1 == null) ^ (childList2 == null)) {
      return false;
    }

    // After this check both lists are non-null.
    if(childList1 == null && childList2 == null) {
      return true;
    }

    if(childList1.size() != childList2.size()) {
      return false;
    }

    for(int i = 0; i < childList1.size(); i++) {
      // Children are matched by position; the first mismatch ends the comparison.
      if(!((FlagHolder) childList1.get(i)).matchesStructure((FlagHolder) childList2.get(i), executor)) {
        return false;
      }
    }

    return true;
  }

  protected ResultColumnInfo createPlaceholder(int pos) {
    String u = getName();
    // A null name becomes an empty string, so the placeholder's name columns are never null.
    if(u == null) {
      u = "";
    }

    return new ResultColumnInfo(pos, "", "", u, u, toSql(), getAlias(), UNSET, 0, 0, 0, 0, false, false,
                    false, true, true,
                    false, false, null, null, null);
  }

  public void setCachedResult(TreeNode2 result) {
    this.cachedResult = result;
  }

  @Override
  public TreeNode2 getResult() {
    return cachedResult;
  }

  @Override
  public void setEnd(int end) {
  }

  @Override
  public void setStart(int start) {
  }

  /** Positions are not kept here (the setters ignore them): no source position, as WindowOrderBy. */
  @Override
  public int getStart() {
    // Both start and end report MAX_VALUE because setStart and setEnd store nothing.
    return Integer.MAX_VALUE;
  }

  @Override
  public int getEnd() {
    return Integer.MAX_VALUE;
  }

  /**
   * Returns the column description, built once and cached.
   */
	@Override
	public ResultColumnInfo getRange(int nr, int type) {
		// Only the first call's nr and type shape the cached descriptor; later calls only pass
		// their nr to fromBase.
		if (columnInfo == null) {
			columnInfo = buildColumnInfo(nr,type);
		}
		return ResultColumnInfo.fromBase(nr, columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(), columnInfo.getColumnName(), columnInfo);
	}

  protected abstract ResultColumnInfo buildColumnInfo(int nr,int type);

  @Override
  public String getAlias() {
    return toSql();
  }

  @Override
  public String toSql() {
    return sql;
  }

  @Override
  public abstract String getName();

  @Override
  public SqlExpression getParent() {
    return parent;
  }

  @Override
  public boolean isConstant() {
    // Without a parent this is false; every flag method below follows the same rule.
    return getParent() != null && getParent().isConstant();
  }

  @Override
  public boolean isNested() {
    return getParent() != null && getParent().isNested();
  }

  @Override
  public boolean isDistinct() {
    return getParent() != null && getParent().isDistinct();
  }

  @Override
  public boolean isWindowed() {
    return getParent() != null && getParent().isWindowed();
  }

  @Override
  public boolean hasPartition() {
    return getParent() != null && getParent().hasPartition();
  }

  @Override
  public boolean hasOrderBy() {
    return getParent() != null && getParent().hasOrderBy();
  }

  @Override
  public boolean hasFrame() {
    return getParent() != null && getParent().hasFrame();
  }

  @Override
  public boolean isInWindowFunction() {
    return getParent() != null && getParent().isInWindowFunction();
  }

  public void addChild(Object u) {
    children.add(u);
  }

  /** The query node the expression stands for, matched by standsFor. */
  @Override
  public void attach(AbstractNode source) {
    addChild(source);
  }

  public void removeChild(Object u) {
    children.remove(u);
  }

  @Override
  public boolean standsFor(Object u) {
    // A null reference never matches, even if null was added as a child.
    if(u == null) {
      return false;
    }

    for(Iterator childIter = children.iterator();
        childIter.hasNext(); ) {
      // Uses ==, so an equal but distinct object does not count.
      if(u == childIter.next()) {
				return true;
			}
    }
    return false;
  }

  @Override
  public boolean standsForAny(List<Object> ui) {
    // True as soon as any element of the list is one of the stored objects.
    if(ui == null) {
      return false;
    }

    for(Iterator childIter = ui.iterator();
        childIter.hasNext(); ) {
      if(standsFor(childIter.next())) {
				return true;
			}
    }

    return false;
  }

  @Override
  public void setAlias(ItemStore u0) {

  }

  @Override
  public boolean matchesStructure(SqlExpression other, QueryExecutionContext executor) throws Exception {
    // The cheap text comparison runs before the recursive child comparison.
    if(!StringUtil.equalsIgnoreCase(toSql(), other.toSql())) {
      return false;
    }

    return sameChildren(this, other, executor);
  }

  @Override
  public void resolve() throws Exception {
  }

  @Override
  public TreeNode2 evaluate(ElementList currentData) throws Exception {
    // A stored result wins over fresh computation, whatever currentData holds.
    if(cachedResult != null) {
      return cachedResult;
    } else {
      return computeValue(currentData);
    }
  }

  protected abstract TreeNode2 computeValue(ElementList currentData) throws Exception;

  /** The leaf expressions under this one, in child order; a node without children is its own leaf. */
  @Override
  public SqlExpression[] getChildArray() {
    List<FlagHolder> children = getChildren();
    // Example: children A (no children) and B (children C and D) give [A, C, D].
    if (children == null || children.isEmpty())
      return new SqlExpression[] { this };
    List<SqlExpression> leaves = new ArrayList<SqlExpression>();
    for (FlagHolder child : children)
      leaves.addAll(Arrays.asList(child.getChildArray()));
    return leaves.toArray(new SqlExpression[leaves.size()]);
  }
}
