/*
 * Holds an OR of alternatives on a single RowKey column, where each CandidateList element is a
 * group of ComparisonTerm values that toSqlWhere joins with AND. orWith concatenates the groups of
 * two conditions, andWith pairs every group of one condition with every group of the other, and
 * applyRule handles a missing second operand. In ValuePropagation mode the surviving groups are
 * resolved against the column using the metadata cache and the connection. If filterBy returns
 * null for any group, applyRule, orWith and withoutColumn return null for the whole condition.
 * toSqlWhere renders the groups as SQL, and chooseIndexScans hands a single two-term group to a
 * handler chosen by data type.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class DisjunctiveCondition extends ArrayList<CandidateList>
{
    /**
     * The column that every term in every group is compared against; it is set once at
     * construction.
     */
    private RowKey column;

    /**
     * Creates an empty condition, used internally to collect groups before any of them is added.
     */
    private DisjunctiveCondition(RowKey column)
    {
        this.column = column;
    }

    public DisjunctiveCondition(RowKey column, CandidateList value)
    {
        this.column = column;
        add(value);
    }

    public RowKey getColumn()
    {
        return column;
    }

    /**
     * Matches terms whose value is this same column and whose operator is equality or an ordering
     * comparison; withoutColumn drops exactly these terms.
     */
    private boolean isRangeCondition(ComparisonTerm term)
    {
        if (!column.equals(term.getValue()))
            return false;
        
        switch (term.getOperator())
        {
            case EQUAL:
            case BIGGER:
            case BIGGER_EQUAL:
            case SMALLER:
            case SMALLER_EQUAL:
                return true;
            default:
                return false;
        }
    }

    private DisjunctiveCondition applyRule(PropagationMode mode, TableMetaCache metaCache, QueryExecutionContext connection) throws Exception
    {
        DisjunctiveCondition result = null;
        for (CandidateList entry : this)
        {
            // A null from filterBy ends the whole rule with null and discards any groups already
            // collected.
            CandidateList dontKnowYet = entry.filterBy(mode);
            if (null == dontKnowYet)
                return null;

            if (PropagationMode.ValuePropagation == mode)
            {
                // Only value propagation resolves the group, and resolve may return null, which
                // drops the group.
                dontKnowYet = dontKnowYet.resolve(getColumn(), metaCache, connection);
            }

            if (null != dontKnowYet)
            {
                if (null == result)
                    result = new DisjunctiveCondition(getColumn());

                // An empty surviving group still creates the result but is not stored, so the
                // result can stay empty and isTrivial then reports true.
                if (dontKnowYet.size() > 0)
                    result.add(dontKnowYet);
            }

            // When a group resolves to null while nothing has been stored yet, the empty result is
            // discarded again; a later group can still create a new one.
            if (null == dontKnowYet && null != result && 0 == result.size())
                result = null;
        }
        return result;
    }

    /**
     * Concatenates the filtered groups of this condition with those of the argument, in that
     * order, and resolves none of them even in value propagation mode. Example: this condition
     * with group [a] and an argument with groups [b] and [c] gives [a], [b], [c].
     */
    public DisjunctiveCondition orWith(DisjunctiveCondition condition, PropagationMode mode, TableMetaCache metaCache,
                                       QueryExecutionContext connection) throws Exception
    {
        if (null == condition)
        {
            return applyRule(mode, metaCache, connection);
        }

        DisjunctiveCondition result = null;
        for (CandidateList entry : this)
        {
            CandidateList dontKnowYet = entry.filterBy(mode);
            if (null == dontKnowYet)
                return null;

            if (null == result)
                result = new DisjunctiveCondition(getColumn(), dontKnowYet);
            else
                result.add(dontKnowYet);
        }

        for (CandidateList entry : condition)
        {
            CandidateList dontKnowYet = entry.filterBy(mode);

            if (null == dontKnowYet)
                return null;

            if (null == result)
                result = new DisjunctiveCondition(getColumn(), dontKnowYet);
            else
                result.add(dontKnowYet);
        }

        // Fails when both conditions have no groups, since nothing was collected.
        Assertions.check(null != result, "wrong disjunction");
        return result;
    }

    /**
     * Builds the cross product of the two conditions' groups: two groups here and three in the
     * argument produce up to six merged groups, each holding the terms of both sides.
     */
    public DisjunctiveCondition andWith(DisjunctiveCondition condition, PropagationMode mode,
                                        TableMetaCache metaCache, QueryExecutionContext connection) throws Exception
    {
        if (null == condition)
        {
            return applyRule(mode, metaCache, connection);
        }

        DisjunctiveCondition result = null;
        for (CandidateList entry1 : this)
        {
            for (CandidateList entry12 : condition)
            {            
                CandidateList entry = entry1.filterBy(mode);
                CandidateList entry2 = entry12.filterBy(mode);
                CandidateList entry3;

                // When filterBy leaves only one side, that side's terms are used alone; when both
                // sides are null, the pair contributes nothing.
                if (null == entry)
                    entry3 = entry2;
                else if (null == entry2)
                    entry3 = entry;
                else
                {
                    // The terms of the second group are appended to the list that filterBy
                    // returned for the first group.
                    entry3 = entry;
                    for (ComparisonTerm term3 : entry2)
                    {
                        entry3.add(term3);
                    }
                }

                if (null != entry3)
                {
                    if (PropagationMode.ValuePropagation == mode)
                    {
                        RowKey value1 = getColumn();
                        RowKey value2 = condition.getColumn();
                        // A pair whose columns differ under compareRowsWeak is dropped unless
                        // either column is a DualChildNode. Otherwise the merged group is resolved
                        // against this condition's column.
                        if (0 != value1.compareRowsWeak(value2) && !(value1 instanceof DualChildNode) && !(value2 instanceof DualChildNode))
                            entry3 = null;
                        else
                            entry3 = entry3.resolve(getColumn(), metaCache, connection);
                    }

                    if (null != entry3)
                    {
                        if (null == result)
                            result = new DisjunctiveCondition(getColumn());
                        
                        if (entry3.size() > 0)
                            result.add(entry3);
                    }
                }
                // Same reset as in applyRule: a dropped pair before any group was stored leaves
                // the result null.
                if (null == entry3 && null != result && result.size() == 0)
                    result = null;
            }
        }
        return result;
    }

    /**
     * Strips the range terms on this column from each group. A group that becomes empty, or that
     * filterBy rejects, makes the whole result null. The stored group is the stripped list, not
     * the output of filterBy.
     */
    public DisjunctiveCondition withoutColumn(PropagationMode mode)
    {
        DisjunctiveCondition result = null;
        for (CandidateList term : this)
        {
            CandidateList entry = null;
            for (ComparisonTerm term3 : term)
            {
                if (isRangeCondition(term3))
                    continue;
                
                if (null == entry)
                    entry = new CandidateList();
                
                entry.add(term3);
            }

            if (null == entry)
                return null;

            if (null == entry.filterBy(mode))
                return null;

            if (null == result)
                result = new DisjunctiveCondition(getColumn(), entry);
            else
                result.add(entry);
        }
        return result;
    }

    public List<DisjunctiveCondition> chooseIndexScans(QueryExecutionContext connection) throws Exception
    {
        // Only a condition made of exactly one group holding exactly two terms qualifies; anything
        // else returns null.
        if (size() != 1)
            return null;

        if (get(0).size() != 2)
            return null;

        if (getColumn().isNull())
            return null;

        TableSource table = getColumn().getColumn().getRecord();
        // The pushed condition for the column's table comes from the connection's statement cache;
        // without one, no scans are proposed.
        TimeSpanSlicingMode ranges = connection.getStatementCache().getPushedCondition(table);
        if (null == ranges)
            return null;

        return HandlerFactory.createHandler(getColumn().getDataType()).expand(this, ranges, connection);
    }

    /**
     * Builds the tree from left to right, so groups [t1, t2] and [t3] become ((t1 AND t2) OR t3).
     * A term with a null type abandons the whole rendering and returns null, and so does a
     * condition with no groups.
     */
    public String toSqlWhere() throws Exception
    {
        AbstractUpdateCommand sqlWhere = null;
        AbstractUpdateCommand sqlOrWhere = null;

        for (CandidateList term : this)
        {
            AbstractUpdateCommand sqlAndWhere = null;
            for (ComparisonTerm uResult : term)
            {
                AbstractNode value = uResult.getType();
                if (null == value)
                {
                    sqlWhere = null;
                    break;
                }

                CompareOp operator = uResult.getOperator();
                RowKey view = getColumn();
        
                // The operator decides which view of the column is compared: the BIGGER forms use
                // asRow, the SMALLER forms use asSortKey, and EQUAL keeps the column itself; all
                // are compared through getSecondaryBuffer.
                if (operator == CompareOp.BIGGER || operator == CompareOp.BIGGER_EQUAL)
                    view = view.asRow();
                else if (operator == CompareOp.SMALLER || operator == CompareOp.SMALLER_EQUAL)
                    view = view.asSortKey();

                AbstractNode column = view.getColumn().getSecondaryBuffer();
                sqlWhere = new ComparisonCondition(column, operator, value);
                if (null == sqlAndWhere)
                    sqlAndWhere = sqlWhere;
                else
                {
                    sqlWhere = new AndCondition(sqlAndWhere, LogicalOp.And, sqlWhere);
                    sqlAndWhere = sqlWhere;
                }
            }
            if (null == sqlWhere)
                break;
            
            if (null == sqlOrWhere)
                sqlOrWhere = sqlWhere;
            else
            {
                sqlWhere = new AndCondition(sqlOrWhere, LogicalOp.Or, sqlWhere);
                sqlOrWhere = sqlWhere;
            }
        }

        // The finished condition is rendered to SQL text by the default driver.
        return sqlWhere == null ? null : DatabaseDriver.createDefault().getSqlFromCondition(sqlWhere);
    }

    /**
     * True when every group is empty, including when there are no groups at all.
     */
    public boolean isTrivial()
    {
        for (CandidateList term : this)
        {
            if (term.size() > 0)
                return false;
        }
        return true;
    }
}
