/*
 * A CacheEligibilityChecker that accepts only select items that are NamedColumn and only plain
 * named tables. Conditions are recorded as Where clauses but still report false, and limit,
 * offset, grouping, having, joins, order-by and unions all return false.
 */
package SelveVik;

public class QueryVisitor extends CacheEligibilityChecker {
    protected RequestContext checkSelect(BoundedRowSet n) {
        // An enabled select marks completion as Partial before the parent check runs.
        if (n.isEnabled()) {
            completeWith(CompletionState.Partial);
        }
        return super.checkSelect(n);
    }

    protected boolean checkCondition(AbstractNode n, ResultReader context) {
        // The condition is recorded as a Where clause even though the method reports false.
        addClause(n, QueryClauseType.Where);
        return false;
    }

    protected boolean checkLimit(AbstractNode limit) {
        return false;
    }

    protected boolean checkOffset(AbstractNode offset) {
        return false;
    }

    protected boolean checkGrouping(AbstractNode n, ResultReader context) {
        return false;
    }

    protected boolean checkHaving(AbstractUpdateCommand n, ResultReader context) {
        return false;
    }

    protected boolean checkJoin(Argument ji, ResultReader context) {
        return false;
    }

    protected boolean checkOrderBy(ResultColumn oi, ResultReader p_context) {
        return false;
    }

    protected boolean checkSelectItem(NamedTypeBase expr, ResultReader context) {
        return expr instanceof NamedColumn;
    }

    protected boolean checkUnion(CompositeSelect unionInfo) {
        return false;
    }

    protected boolean checkTable(TableSource table) {
        // A table passes only when it has no nested query, no parent, and a name that SqlTypes
        // does not treat as a dummy.
        return (!table.hasNestedQuery()) && (!table.hasParent())
                && (!SqlTypes.isDummyName(table.getName()));
    }
}
