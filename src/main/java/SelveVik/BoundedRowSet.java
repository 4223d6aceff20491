package SelveVik;

/**
* BoundedRowSet.java
*/
public abstract class BoundedRowSet extends ResultNode
{
    // PROPERTIES
    /// The lower bound for this segment.
    protected AbstractNode lowerBound;

    /// The upper bound for this segment.
    protected AbstractNode upperBound;

    /// A snapshot node, cloned when copying.
    protected AbstractNode snapshot;

    /// Whether this segment is enabled.
    protected boolean enabled = false;

    /// The tracked table.
    protected ColumnSet2 tracker;

    /// The max value node.
    protected AbstractNode maxValue;

    /// The expr binding of this segment.
    protected ExprBinding holder;

    /** Create a new instance of BoundedRowSet. */
    protected BoundedRowSet( SqlNodeVisitor database )
    {
        super( database );
    }

    /** Sets the rows for this query. */
    public abstract void setRows( CloneableList<ResultColumn> rows );

    /** Gets the rows for this query. */
    public abstract CloneableList<ResultColumn> getRows();


    /// Returns true if cache supports batch rows.
    /** The select items. */
    @Override
    public CloneableList<NamedTypeBase> getColumns() {
        return createEntries();
    }

    public CloneableList<NamedTypeBase> getSelectList() {
        return getColumns();
    }

    /** Whether a select item is a function call (an updatable result selects plain columns). */
    public boolean hasFunctions() {
        CloneableList<NamedTypeBase> items = getColumns();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (items.get(i) instanceof FunctionCallExpr)
                return true;
        }
        return false;
    }

    public void setColumns(CloneableList<NamedTypeBase> columns) {
        attachEntries(columns);
    }

    public boolean supportsBatch() {
        return false;
    }

    public void setReadOnly(boolean readonly) {
    	// Nothing to do by default.
    }
    
    /** Creates parameters for this query. */
    public CloneableList<Argument> newParameters()
    {
        return new CloneableList<Argument>();
    }

    /** Creates columns for this query. */
    public CloneableList<AbstractNode> newColumns()
    {
        return new CloneableList<AbstractNode>();
    }

    /** Returns whether this segment is cached. */
    public boolean isCached() {
        return false;
    }

    /** Sets the enabled flag. */
    public void setEnabled(boolean loopStarted)
    {
        enabled = loopStarted;
    }

    /** Returns the enabled flag. */
    public boolean isEnabled()
    {
        return enabled;
    }

    /** Sets the lower bound for this segment. */
    public void setLowerBound(AbstractNode snapshot)
    {
        lowerBound = snapshot;
    }

    /** Gets the lower bound for this segment. */
    public AbstractNode getLowerBound()
    {
        return lowerBound;
    }

    /** Sets the upper bound for this segment. */
    public void setUpperBound(AbstractNode snapshot)
    {
        upperBound = snapshot;
    }

    /** Gets the upper bound for this segment. */
    public AbstractNode getUpperBound()
    {
        return upperBound;
    }

    /** The GROUP BY items: the same as newColumns. */
    public CloneableList<AbstractNode> getGroupBy()
    {
        return newColumns();
    }

    /** The WHERE condition: the same as getFallback. */
    public AbstractUpdateCommand getCriteria()
    {
        return getFallback();
    }

    public void setCriteria(AbstractUpdateCommand condition)
    {
        attachFallback(condition);
    }

    /** ANDs a condition into the WHERE clause; with no WHERE clause it becomes the clause. */
    public void addCondition(AbstractUpdateCommand condition)
    {
        AbstractUpdateCommand where = getCriteria();
        setCriteria(where == null ? condition : new AndCondition(where, LogicalOp.And, condition));
    }

    /** The ORDER BY items: the same as getRows. */
    public CloneableList<ResultColumn> getOrderBy()
    {
        return getRows();
    }

    /** The LIMIT node: the upper bound. */
    public AbstractNode getLimit()
    {
        return upperBound;
    }

    public void setLimit(AbstractNode limit)
    {
        upperBound = limit;
    }

    /** The OFFSET node: the lower bound. */
    public AbstractNode getOffset()
    {
        return lowerBound;
    }

    public void setOffset(AbstractNode offset)
    {
        lowerBound = offset;
    }

    /** Sets the max value for this segment. */
    public void setMaxValue(AbstractNode maxNode) {
        maxValue = maxNode;
    }

    /** Gets the max value for this segment. */
    public AbstractNode getMaxValue() {
        return maxValue;
    }

    /**
     * Returns -1 when there is no lower bound or when resolving it throws.
     */
    public int getLowerIndex()
    {
        int index = -1;
        try 
        {
            if ( lowerBound == null )
            {
                return index;
            }

            return lowerBound.getValue().asInt( index );
        }
        catch ( Exception e ) {
            return index;
        }
    }

    /**
     * Returns -1 when there is no upper bound or when resolving it throws.
     */
    public int getUpperIndex()
    {
        int index = -1;
        try 
        {
            if ( upperBound == null )
            {
                return index;
            }

            return upperBound.getValue().asInt( index );
        }
        catch ( Exception e ) {
            return index;
        }
    }

    /** Get the tracked table. */
    public ColumnSet2 getTracker()
    {
        return tracker;
    }

    /** Sets the tracked table. */
    public void setTracker( ColumnSet2 tracked )
    {
        tracker = tracked;
    }

    /** Checks the entries of this node with RoutineParser.isProcedure. */
    public boolean isEmpty()
    {
        // The result comes from RoutineParser.isProcedure applied to createEntries().
        return RoutineParser.isProcedure( createEntries() );
    }

    /** Sets the holder for this spool. */
    public void setHolder( ExprBinding cached )
    {
        holder = cached;
    }

    /** Get the holder for this spool. */
    public ExprBinding getHolder()
    {
        return holder;
    }

    /** Assigns a set of properties to another instance. */
    @Override
    protected void copyFrom( ResultNode other )
    {
        // The base properties are copied first; other must be a BoundedRowSet or the cast throws.
        super.copyFrom( other );
        BoundedRowSet that = (BoundedRowSet)other;
        // Bounds and tracker are shared with the source; only snapshot is cloned, and maxValue and
        // holder are not copied.
        this.upperBound = that.upperBound;
        this.lowerBound = that.lowerBound;
        this.snapshot = ( that.snapshot == null ? null : (AbstractNode)that.snapshot.clone() );
        this.enabled = that.enabled;
        this.tracker = that.tracker;
    }
}

// end BoundedRowSet
