package SelveVik;

/**
 * A comparison that rewrites the column in the query with the defined column or scalar value of the outer query.
 */
final class ColumnRefRewriter implements Comparison {

    /**
     * The outer query whose columns and alias replace the inner references.
     */
    private final TableSource schemaContext;
    private TableAliasRewriter cachedRewriter;

    /**
     * Constructor.
     *
     * @param schemaContext the outer query
     */
    public ColumnRefRewriter(TableSource schemaContext) {
        this.schemaContext = schemaContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(AbstractNode item1, AbstractNode item2) {
        // A NOT NULL test on a COUNT call is never rewritten.
        if (item1 instanceof NotNullCriteria
                && item2 instanceof FunctionCallExpr
                && StringUtil.equalsIgnoreCase("COUNT", ((FunctionCallExpr) item2).getFunctionName())) {
            return false;
        }
        return item1 instanceof NamedColumn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractNode combine(AbstractNode item1, AbstractNode item2) {

        // Special handling with grouping columns.
        if (schemaContext.getNestedQuery().newColumns().size() > 0
                || AggregateChecker.containsAggregate(schemaContext.getNestedQuery().createEntries())) {
            // Leave the column reference intact.
            return item1;
        }
        final NamedColumn col = (NamedColumn) item1;
        String tableAlias = schemaContext.getAlias();
        // When item2 is present, the column is kept and only the outer alias is attached; the
        // search by name below is skipped.
        if (item2 != null) {
            return new AliasBuilder().setExpression(col)
                                         .setDataType(
                                                 TableSource
                                                         .withName(tableAlias)
                                                         .build())
                                               .build();
        }
        // Else use the column with the same name of the outer query.
        for (NamedTypeBase other : schemaContext.getNestedQuery().createEntries()) {
            if (StringUtil.equalsIgnoreCase(col.getNamespace(), other.getNamespace())) {
                if (other instanceof FunctionCallExpr) {
                    if (cachedRewriter == null) {
                        cachedRewriter = new TableAliasRewriter(schemaContext);
                    }
                    return ConditionUtils.rewrite(col, item2, cachedRewriter);
                }
                // use the column in the field list of the outer query
                return new AliasBuilder().setExpression(other)
                                                   .setDataType(
                                                           TableSource
                                                                   .withName(tableAlias)
                                                                   .build())
                                                   .build();
            }
        }
        // No outer column has the same name, so the column keeps its own expression under the
        // outer alias.
        return new AliasBuilder().setExpression(col)
                                           .setDataType(
                                                   TableSource
                                                           .withName(tableAlias)
                                                           .build())
                                           .build();

    }

}
