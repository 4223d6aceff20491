package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Node that delegates its work to a single child node and wraps the
 * child's evaluation results.
 */
public abstract class AbstractDelegatingCursor extends AbstractNamedExpr {

    /** Current delegation */
    private FlagHolder current;

    /** The query node this cursor was built from (attach). */
    private AbstractNode source;

    /** The SQL type of the result, once set (setResultType); -99 until then. */
    private int resultType = -99;

    /** Cached return object */
    private List<FlagHolder> cache;

    /**
     * Constructor.
     *
     * @param name       the node name
     * @param expPostfix the expression passed to the parent node
     */
    protected AbstractDelegatingCursor(String name, SqlExpression expPostfix) {
        super(name,expPostfix);
    }

    /**
     * Current delegate expression node.
     *
     * @return the current expression node.
     */
    protected SqlExpression getDelegate() {
        return current;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceChild(FlagHolder oldNode, FlagHolder newNode)
            throws Exception {
        // oldNode is ignored; the child is always replaced. The cached child list is dropped so
        // getChildren rebuilds it.
        current = newNode;
        cache = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FlagHolder> getChildren() {
        // return with cached object if it exist
        if (cache != null) {
            return cache;
        }

        // return new object
        if (current != null) {
            cache = new ArrayList<FlagHolder>();
            cache.add(current);
        }
        return cache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAggregate() {
        return current.isAggregate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return current.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(QueryExecutionContext visitor)
            throws Exception {
        current.accept(visitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TreeNode2 computeValue(ElementList s)
            throws Exception {
        // Single-row and all-row evaluation are wrapped by different subclass hooks.
        return wrapPrimary(current.evaluate(s));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeNode2 evaluateAll(ElementList s)
            throws Exception {
        return wrapSecondary(current.evaluateAll(s));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultColumnInfo buildColumnInfo(int min, int hint) {
        // With no child, falls back to the default range for min, and hint is not used.
        return current == null ?
                createPlaceholder(min) : current.getRange(min, hint);
    }

    @Override
    public void attach(AbstractNode source) {
        this.source = source;
    }

    /** The function node the cursor evaluates (another name for attach). */
    protected void setArgument(AbstractNode argument) {
        attach(argument);
    }

    protected AbstractNode getSource() {
        return source;
    }

    /** Whether the cursor inverts the truth of its delegate. */
    public boolean isNegation() {
        return false;
    }

    /** Whether every row passes, whatever the delegate gives. */
    public boolean matchesAll() {
        return false;
    }

    /** Whether the delegate is, or sits inside, a window function. */
    public boolean hasSubquery() {
        return current != null && current.isInWindowFunction();
    }

    /** The name of the delegate subquery, null when there is none. */
    public String getSubqueryName() {
        return hasSubquery() ? current.getName() : null;
    }

    protected void setResultType(int type) {
        this.resultType = type;
    }

    @Override
    public int getResultType() {
        return resultType != -99 ? resultType : (current != null ? current.getResultType() : super.getResultType());
    }

    protected abstract TreeNode2 wrapPrimary(TreeNode2 src);

    protected abstract TreeNode2 wrapSecondary(TreeNode2 src);

}
