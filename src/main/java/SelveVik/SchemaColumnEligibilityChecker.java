/*
 * Checks whether a select may be cached, narrowing the base checks. A comparison qualifies only as
 * an EQUAL test on one of a fixed list of schema column names. OR conditions, other comparisons,
 * grouping, HAVING, ORDER BY and joins are all rejected. Rejected conditions are recorded with
 * addPendingItem, and a HAVING clause with addClause. checkSelect then turns a None result into
 * Partial, keeping the headers, attribute map and properties of the base evaluation.
 */
package SelveVik;

/**
 * This class is the content eligibility checker which only allow conditions about the result reader schema columns.
 * 
 */
public final class SchemaColumnEligibilityChecker extends CacheEligibilityChecker {
    /**
     * Only the local name on the left side of an EQUAL comparison is looked up here, so TABLE_NAME
     * = 'x' can pass, while 'x' = TABLE_NAME or TABLE_NAME > 'x' is recorded as pending and fails.
     */
    private static final String[] schemaColumnNames = {"TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_SCHEMA", "REFERENCED_TABLE_SCHEMA", "ROUTINE_SCHEMA",
            "SPECIFIC_SCHEMA", "SPECIFIC_NAME", "db"};

    @Override
    protected RequestContext checkSelect(BoundedRowSet select) {
        ParseResultInfo evaluation = (ParseResultInfo)super.checkSelect(select);
        // Only the None state is replaced; any other state from the base class is returned as it
        // is.
        if (evaluation.getServiceClient() == CompletionState.None) {
            // turn a None state into Partial, keeping the rest of the evaluation.
            ParseResultInfo partial = new ParseResultInfo(CompletionState.Partial);
            partial.setItems(evaluation.getHeaders());
            partial.setKeyedLists(evaluation.getAttributeMap());
            partial.setProperties(evaluation.getProperties());
            evaluation = partial;
        }
        return evaluation;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkCondition(AbstractNode condition, ResultReader reader) {
        if (condition instanceof AndCondition) {
            // An Or node is rejected as a whole and recorded as pending. Any other AndCondition is
            // left to the base class.
            if (((AndCondition)condition).getOperator() == LogicalOp.Or) {
                // don't allow or clause.
                this.addPendingItem(condition);
                return false;
            }
            return super.checkCondition(condition, reader);
        } else if (condition instanceof ComparisonCondition) {
            ComparisonCondition node = (ComparisonCondition)condition;
            if (node.getLeft() instanceof NamedTypeBase) {
                String name = ((NamedTypeBase)node.getLeft()).getLocalName();
                if (node.getOperator() == CompareOp.EQUAL && StringUtil.containsString(schemaColumnNames, name, true)) {
                    return true;
                }
            }        
            // Every comparison that does not match the rule above is recorded before returning
            // false.
            this.addPendingItem(condition);
            return false;
        } else {
            return super.checkCondition(condition, reader);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkGrouping(AbstractNode grouping, ResultReader reader) {
        // Grouping never qualifies, whatever the argument.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkHaving(AbstractUpdateCommand having, ResultReader reader) {
        // A missing HAVING passes; any present HAVING is recorded as a Having clause and makes the
        // select ineligible.
        if (null == having) {
            // allow null.
            return true;
        }
        this.addClause(having, QueryClauseType.Having);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkOrderBy(ResultColumn orderby, ResultReader reader) {
        // ORDER BY, and below it joins, are rejected unconditionally.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkJoin(Argument join, ResultReader reader) {
        return false;
    }
}
