/*
 * Combines two row sets under one set operation. The filters (named values) of both sources are
 * gathered into this node's inherited filters list, and visitors walk the left source and then the
 * right. Table lookup, parameters, entries and the root all come from the left source alone. The
 * order list is kept here, apart from either source. A clone copies both sources and the order
 * list through their own clone methods, but shares the set operation object with the original.
 */
package SelveVik;

/**
 * A compound select of two row sets
 */
public class CompositeSelect extends BoundedRowSet {

    private SetOperation filter;
    private BoundedRowSet leftSource;
    private BoundedRowSet rightSource;
    private CloneableList<ResultColumn> orderBy = new CloneableList<>();

    public void setFilter(SetOperation u) {
        filter = u;
    }

    public SetOperation getFilter() {
        return filter;
    }

    public void setRightSource(BoundedRowSet rightSource) {
        this.rightSource = rightSource;

        // Add right query values
        if (this.rightSource != null) {
            if (this.rightSource.getFilters() != null) {
                // Each call appends the right source's filters after those of the left source.
                // Filters added by an earlier call are not removed.
                for (NamedValueRef cv : this.rightSource.getFilters()) {
                    filters.add(cv);
                }
            }
        }
    }

    public BoundedRowSet getLeftSource() {
        return leftSource;
    }

    public BoundedRowSet getRightSource() {
        return rightSource;
    }

    public CompositeSelect(BoundedRowSet s1, SqlNodeVisitor nv) {
        super(nv);

        // Add the first query
        leftSource = s1;

        // Add left query values
        if (leftSource != null) {
            if (leftSource.getFilters() != null) {
                // The left source's filters are copied when the node is built, so they always come
                // before any filters taken from the right source.
                for (NamedValueRef cv : leftSource.getFilters()) {
                    filters.add(cv);
                }
            }
        }
    }

    /**
     * Accept a visitor
     */
    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {
        // Process the sources in order
        if (leftSource != null) {
            // The left source is visited first, so a visitor sees all of its nodes before any node
            // of the right source.
            leftSource.accept(visitor);
        }
        if (rightSource != null) {
            rightSource.accept(visitor);
        }
    }

    @Override
    public TableSource findTable(String id) {
        // Only the left source is searched, so a table that appears only in the right source is
        // not found here.
        return leftSource.findTable(id);
    }

    /**
     * Create parameter columns
     */
    @Override
    public CloneableList<Argument> newParameters() {
        return getLeftSource().newParameters();
    }

    /**
     * Create the entries of the left source
     */
    @Override
    public CloneableList<NamedTypeBase> createEntries() {
        return leftSource.createEntries();
    }

    /**
     * Get a root node to the statement
     */
    @Override
    public TableSource getRoot() {
        return leftSource.getRoot();
    }

    /**
     * Attach specifications
     */
    @Override
    public void attachEntries(CloneableList<NamedTypeBase> specs) {
        getLeftSource().attachEntries(specs);
    }

    /**
     * Set order of the result block
     */
    @Override
    public void setRows(CloneableList<ResultColumn> orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * @return the orderBy
     */
    @Override
    public CloneableList<ResultColumn> getRows() {
        // An order list set to null yields a new empty list on each call, so callers can iterate
        // without a null check. Items added to that list are not kept.
        if (orderBy == null) {
            return new CloneableList<ResultColumn>();
        } else {
            return orderBy;
        }
    }

    /**
     * Clone this block
     */
    @Override
    public Object clone() {
        // Both arguments are null, so the constructor copies no filters; copyFrom then sets all
        // the state.
        CompositeSelect r = new CompositeSelect(null, null);
        r.copyFrom(this);
        return r;
    }

    @Override
    protected void copyFrom(ResultNode i) {
        super.copyFrom(i);
        CompositeSelect s = (CompositeSelect) i;
        // The order list is cloned, but the set operation is shared by reference with the
        // original.
        orderBy = (s.orderBy == null) ? null : (CloneableList<ResultColumn>) s.orderBy.clone();
        filter = s.filter;
        leftSource = (s.leftSource == null) ? null : (BoundedRowSet) s.leftSource.clone();
        rightSource = (s.rightSource == null) ? null : (BoundedRowSet) s.rightSource.clone();
    }
}
