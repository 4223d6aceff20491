package SelveVik;

import java.util.List;

/**
 * The common contract for SQL expression nodes: tree navigation, source positions, evaluation,
 * aliasing and matching. The window and frame queries report features of this node or of its
 * parents.
 */
public interface SqlExpression extends Matcher2
{
    public String toSql();
    public SqlExpression getParent();
    public void replaceChild(FlagHolder rExpr1, FlagHolder rExpr2) throws Exception;
    public List<FlagHolder> getChildren();
    public boolean isAggregate();
    public boolean isConstant();
    public boolean isNested();
    public boolean isDistinct();
    public boolean isWindowed();
    public boolean hasPartition();
    public boolean hasOrderBy();

    /** Whether this node is the PARTITION BY list of a window (WindowOrderBy); plain expressions are not. */
    default boolean isPartitionBy() {
        return false;
    }

    /** Whether this node is the ORDER BY list of a window (WindowOrderBy); plain expressions are not. */
    default boolean isOrderBy() {
        return false;
    }
    public boolean hasFrame();
    public boolean isInWindowFunction();
    public void setAlias(ItemStore store);
    public String getName();
    public String getAlias();
    public int getStart();
    public void setStart(int st);
    public int getEnd();
    public void setEnd(int et);
    public ResultColumnInfo getRange(int start, int end);
    public void accept(QueryExecutionContext visitor) throws Exception;
    public TreeNode2 evaluate(ElementList header) throws Exception;
    public TreeNode2 evaluateAll(ElementList header) throws Exception;
    public SqlExpression[] getChildArray();
    /**
     * Compares structure with another expression, using the visitor for context.
     */
    public boolean matchesStructure(SqlExpression other, QueryExecutionContext visitor) throws Exception;
    public TreeNode2 getResult();
    public void resolve() throws Exception ;

    /**
     * The query node the expression was built from; an expression that keeps it (a delegating
     * cursor) overrides this, plain ones have nothing to keep.
     */
    default void attach(AbstractNode source) {
    }

    /** The SQL type of the expression's value, as its column description gives it. */
    default int getResultType() {
        return getRange(0, 0).getDataType();
    }
   }
