/*
 * Examines a SELECT statement once, when it is constructed, and exposes the result as a completion
 * level and a map from clause type to the nodes involved. The level starts at Partial, and analyze
 * lowers it to None as soon as it finds a union, an unpushable FROM source, any join, a WHERE
 * clause failing isPushableCondition, grouping, HAVING, ORDER BY, LIMIT or OFFSET. updateLevel
 * never raises the level from None, so the result is either Partial or None.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class PushdownAnalyzer implements RequestContext {
    private CompletionState level = CompletionState.Partial;

    /**
     * A key may map to an empty list when its clause was recorded with a null value, as for Union,
     * Having and the general Where entry.
     */
    Hashtable<QueryClauseType, List<Object>> clauses = new Hashtable<QueryClauseType, List<Object>>();

    /**
     * All analysis happens here, so the getters return fixed results.
     */
    public PushdownAnalyzer(NamedHandle reference) {
        analyze(reference);
    }

    @Override
    public CompletionState getServiceClient() {
        return level;
    }

    @Override
    public List<Object> getHeaders() {
        return null;
    }

    @Override
    public Hashtable<Object, Object> getProperties() {
        return null;
    }

    @Override
    public Hashtable<QueryClauseType, List<Object>> getAttributeMap() {
        return clauses;
    }

    private void analyze(NamedHandle context) {
        SqlStatement command = context.getSource();
        if (context == null || command.asSelect() == null)
            return;

        BoundedRowSet query = command.asSelect();

        // A union is recorded with no node. For a plain SELECT, each FROM item that is not
        // pushable is recorded, and other query kinds test only their root source.
        if (query instanceof CompositeSelect) {
            updateLevel(CompletionState.None);
            addClause(null, QueryClauseType.Union);
        } else if (query instanceof SelectQuery) {
            SelectQuery select = (SelectQuery) query;
            CloneableList from = select.getFromItems();
            for (Iterator it = from.iterator(); it.hasNext();) {
                TableSource scope1 = (TableSource) it.next();
                if (!isPushable(scope1)) {
                    updateLevel(CompletionState.None);
                    addClause(scope1, QueryClauseType.SubSelect);
                }
            }
        } else if (!isPushable(query.getRoot())) {
            updateLevel(CompletionState.None);
            addClause(query.getRoot(), QueryClauseType.SubSelect);
        }

        // Every join, whatever its type, sets the level to None.
        CloneableList joins = query.newParameters();
        for (Iterator it = joins.iterator(); it.hasNext();) {
            Argument join = (Argument) it.next();
            updateLevel(CompletionState.None);
            addClause(join, QueryClauseType.Join);
        }

        // A failing WHERE adds one entry with no node under Where. This is in addition to any IN
        // comparisons that isPushableCondition records itself.
        AbstractUpdateCommand where = query.getFallback();
        if (where != null) {
            if (!isPushableCondition(where)) {
                updateLevel(CompletionState.None);
                addClause(null, QueryClauseType.Where);
            }
        }

        if (query.newColumns() != null) {
            for (Iterator it = query.newColumns().iterator(); it.hasNext();) {
                AbstractNode group = (AbstractNode) it.next();
                updateLevel(CompletionState.None);
                addClause(group, QueryClauseType.Grouping);
            }
        }

        if (query instanceof SelectQuery) {
            SelectQuery select = (SelectQuery) query;
            if (select.getStartCondition() != null) {
                updateLevel(CompletionState.None);
                addClause(null, QueryClauseType.Having);
            }
        }

        if (query.getRows() != null) {
            for (Iterator it = query.getRows().iterator(); it.hasNext();) {
                ResultColumn order = (ResultColumn) it.next();
                updateLevel(CompletionState.None);
                addClause(order, QueryClauseType.OrderBy);
            }
        }

        if (query.getUpperBound() != null) {
            updateLevel(CompletionState.None);
            addClause(query.getUpperBound(), QueryClauseType.Limit);
        }

        if (query.getLowerBound() != null) {
            updateLevel(CompletionState.None);
            addClause(query.getLowerBound(), QueryClauseType.Offset);
        }
    }

    /**
     * A source is pushable unless it carries a nested query or a value.
     */
    private boolean isPushable(TableSource scope) {
        if (scope.hasNestedQuery())
            return false;

        if (scope.hasValue())
            return false;

        return true;
    }

    /**
     * An AND is pushable only if both sides are. The check stops at a failing left side, so the
     * right side is then never examined or recorded. A comparison is pushable when it is IN
     * against a NamedValueRef or NodeSequence, uses EQUAL or LIKE, or has the custom operator
     * PREDICT TRUE. Example: a comparison with any other operator fails.
     */
    private boolean isPushableCondition(AbstractUpdateCommand where) {
        if (where instanceof AndCondition) {
            AndCondition and = (AndCondition) where;
            AbstractNode left = and.getLeft();
            if (left instanceof AbstractUpdateCommand) {
                if (!isPushableCondition((AbstractUpdateCommand) left))
                    return false;
            }

            AbstractNode right = and.getRight();
            if (right instanceof AbstractUpdateCommand) {
                if (!isPushableCondition((AbstractUpdateCommand) right))
                    return false;
            }

            return true;
        }

        if (where instanceof ComparisonCondition) {
            ComparisonCondition comp = (ComparisonCondition) where;
            if (CompareOp.IN == comp.getOperator()) {
                AbstractNode right = comp.getRight();
                if (right instanceof NamedValueRef || right instanceof NodeSequence)
                    return true;

                // An IN against any other right-hand side is recorded under Where as the
                // comparison itself.
                addClause(comp, QueryClauseType.Where);
                return false;
            }

            if (CompareOp.EQUAL == comp.getOperator() || CompareOp.LIKE == comp.getOperator())
                return true;

            if ("PREDICT TRUE".equals(comp.getCustomOperator()))
                return true;

            return false;
        }

        // AbstractUpdateCommand kinds not handled here count as pushable.
        return true;
    }

    /**
     * None always takes effect. Partial is ignored once the level is None, and Complete applies
     * only when the level is already Complete.
     */
    private void updateLevel(CompletionState level) {
        if (level == CompletionState.Partial) {
            if (this.level == CompletionState.None)
                return;
        } else if (level == CompletionState.Complete) {
            if (this.level == CompletionState.None || this.level == CompletionState.Partial)
                return;
        }

        this.level = level;
    }

    /**
     * The list is created on the first use of a type, so the key exists even when value is null. A
     * null value is never stored in the list.
     */
    private void addClause(Object value, QueryClauseType type) {
        List<Object> values = null;

        if (!clauses.containsKey(type)) {
            values = new ArrayList<Object>();
            clauses.put(type, values);
        } else
            values = clauses.get(type);

        if (value != null)
            values.add(value);
    }
}
