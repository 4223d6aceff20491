/*
 * Rewrites column references that point at a derived table (a TableSource with a nested query)
 * into aliased expressions taken from that query's output entries. matches picks out a
 * NamedColumn, or a NodeSequence with at least one such operand, that names an output entry of the
 * nested query and belongs to this table when both sides carry an alias. combine then replaces
 * each such column through rewriteColumn. Name and alias comparisons ignore case.
 */
package SelveVik;

/**
 * A table alias rewriter.
 */
final class TableAliasRewriter implements Comparison {

    /**
     * The derived table whose nested query supplies the output entries; both isSourceColumn and
     * rewriteColumn read it.
     */
    private final TableSource table;

    /**
     * Instantiate a new <code>TableAliasRewriter</code> object.
     *
     * @param tree_ a <code>TableSource</code> parameter
     */
    public TableAliasRewriter(final TableSource tree_) {
        this.table = tree_;
    }

    /**
     * Indicates whether the specified component is a matching column
     * source reference.
     *
     * @param node_ a <code>AbstractNode</code> parameter
     * @param replace_ a <code>AbstractNode</code> parameter
     * @return a <code>boolean</code> value
     */
    @Override
    public boolean matches(final AbstractNode node_, final AbstractNode replace_) {
    	if (node_ instanceof NamedColumn) {
    		return isSourceColumn(node_);
    	} else if (node_ instanceof NodeSequence) {
            // A sequence matches when any one operand is a source column; only direct operands are
            // checked, since isSourceColumn rejects anything that is not a NamedColumn.
            AbstractNode[] operands = ((NodeSequence) node_).getNodes();
            for (int i = 0; i < operands.length; i++) {
                if (isSourceColumn(operands[i]))
                    return true;
            }
            return false;
    	} else {
			return false;
    	}
    }

    /**
     * Returns the associated component combined, rewritten or unaltered.
     *
     * @param node_ an <code>AbstractNode</code> parameter
     * @param replace_ an <code>AbstractNode</code> parameter
     * @return an <code>AbstractNode</code> value
     */
    @Override
    public AbstractNode combine(final AbstractNode node_, final AbstractNode replace_) {
        if (node_ instanceof NamedColumn) {
            return rewriteColumn((NamedColumn) node_, replace_);
        } else if (node_ instanceof NodeSequence) {
            AbstractNode[] operands = ((NodeSequence) node_).getNodes();
            AbstractNode replacement;
            for (int i = 0; i < operands.length; i++) {
                // Each operand is combined recursively and written back into the array from
                // getNodes, and node_ itself is returned rather than a new sequence.
                replacement = combine(operands[i], replace_);
                operands[i] = replacement;
            }
            return node_;
        } else {
            return node_;
        }
    }

    private boolean isSourceColumn(AbstractNode component_) {
        if (!(component_ instanceof NamedColumn))
            return false;

        NamedColumn cref = (NamedColumn) component_;
        // The alias check runs only when the column has an owner and the table has a non-blank
        // alias, so owner alias t against table alias T passes and owner alias u fails.
        if (cref.getOwner() != null) {
            if (StringUtil.hasText(table.getAlias())) {
                if (!StringUtil.equalsIgnoreCase(cref.getOwner().getAlias(),
                    table.getAlias()))
                    return false;
            }
        }
        BoundedRowSet qry = table.getNestedQuery();
        // The first entry whose namespace equals the column name returns true.
        for (NamedTypeBase d : qry.createEntries()) {
            if (
                StringUtil.equalsIgnoreCase(
                    cref.getName(),
                    d.getNamespace())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the rewritten table alias reference.
     *
     * @param ref_ a <code>NamedColumn</code> parameter
     * @param replace_ an <code>AbstractNode</code> parameter
     * @return an <code>AbstractNode</code> value
     */
    private AbstractNode rewriteColumn(NamedColumn ref_, AbstractNode replace_) {
        NamedTypeBase entry = null;
        BoundedRowSet qry = table.getNestedQuery();
        for (NamedTypeBase e : qry.createEntries()) {
            if (StringUtil.equalsIgnoreCase(
                ref_.getName(),
                e.getNamespace())) {
                entry = e;
                break;
            }
        }
        // A column naming no output entry is returned unchanged.
        if (null == entry)
            return ref_;

        // The matched entry is rewritten with ColumnRefRewriter against the same table before it
        // becomes the new expression.
        NamedTypeBase target = (NamedTypeBase) ConditionUtils.rewrite(entry, null, new ColumnRefRewriter(table));
        TableSource aliasClause = null;
        // A nested query with parameters, or a hidden one, uses the entry's own source node.
        // Otherwise the owner's alias is put on a new TableSource built from the root's schema,
        // table and name, and aliasClause stays null when there is no owner.
        if (qry.newParameters().size() > 0 || qry.isHidden()) {
            aliasClause = entry.getSourceNode();
        } else {
            aliasClause = ref_.getOwner();
            if (aliasClause != null) {
                TableSource root = qry.getRoot();
                aliasClause = TableSource
                    .builderOf(root.getSchema(), root.getTable(), root.getName())
                    .setAlias(aliasClause.getAlias())
                    .build();
            }
        }
        // The column keeps its own name as alias only when no replacement node was passed.
        String entryName = 
            (null != replace_ ? null : ref_.getColumnName());
        AliasBuilder builder = new AliasBuilder()
        	.setExpression(target)
        	.setDataType(aliasClause)
        	.setAlias(entryName);
        return builder.build();
    }
}
