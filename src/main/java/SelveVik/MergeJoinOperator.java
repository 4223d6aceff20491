/*
 * Joins rows by extending QueuedPacketReader with a master-row test built from equality terms on
 * the join keys. buildMasterCondition must run first. It turns each EQUAL term that names a join
 * key into a column-equality filter, ANDs them into masterCondition, and throws unless every join
 * key was matched. filter and dispatch defer to the superclass first, then use that condition and
 * the join type to emit a one-sided row.
 */
package SelveVik;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class MergeJoinOperator extends QueuedPacketReader
{
    private ConditionNode masterCondition;
    private List<SelectItem> joinKeys;

    MergeJoinOperator(List<SelectItem> joinKeys, Converter joinFields)
    {
        super(joinFields);
        this.joinKeys = joinKeys;
    }

    /**
     * A null left returns right unwrapped, so the first filter stands alone and later ones chain
     * left-deep: filters a, b and c give ((a AND b) AND c).
     */
    private ConditionNode andCondition(ConditionNode left, ConditionNode right)
    {
        if (left == null)
            return right;

        AndCondition condition = new AndCondition(left.getParentGroup(), LogicalOp.And, right.getParentGroup());

        LogicalOperation operation = new LogicalOperation(condition, null, null, false);
        operation.setLeft(left);
        operation.setRight(right);
        return operation;
    }

    /**
     * Only a TRUE result counts. Any other TriState value, or a condition that was never built,
     * rejects the row.
     */
    private boolean isMasterRow(ElementList container) throws Exception
    {
        return masterCondition != null && masterCondition.evaluate(container).equals(TriState.TRUE);
    }

    void buildMasterCondition(ExpressionValueMap sourceExpressions, int offset) throws Exception
    {
        DisjunctiveCondition conditions;
        HashSet matches = null;
        boolean filterAllowed = false;

        try
        {
            if (sourceExpressions != null)
            {
                matches = new HashSet();
                ConditionNode condition = null;

                for (RowKey column : sourceExpressions.keySet())
                {
                    conditions = sourceExpressions.get(column);
                    SelectItem slave = column.getColumn().duplicate();

                    // The slave column's status is raised by offset before it is paired with a
                    // matching master column.
                    slave.setState(slave.getStatus() + offset);

                    // only the first group of terms is used
                    Iterator iterator = conditions.iterator();
                    if (iterator.hasNext())
                    {
                        for (ComparisonTerm side : (CandidateList) iterator.next())
                        {
                            // Only equality terms can drive the merge; other operators are
                            // skipped.
                            if (side.getOperator() != CompareOp.EQUAL)
                                continue;

                            for (SelectItem joinKey : joinKeys)
                            {
                                SelectItem master = side.getValue().getColumn();

                                // A term matches a join key when both the column names and the
                                // record names agree under StringUtil.textEquals.
                                if (StringUtil.textEquals(master.getName(), joinKey.getName()) &&
                                        StringUtil.textEquals(master.getRecord().getName(), joinKey.getRecord().getName()))
                                {
                                    // This is a set, so a key matched by several terms counts once
                                    // in the size check below.
                                    matches.add(joinKey);

                                    master = master.duplicate();

                                    ComparisonCondition left = new ComparisonCondition(master.getSecondaryBuffer(), CompareOp.EQUAL, slave.getSecondaryBuffer());
                                    ConditionFilter filterStatement = new ConditionFilter(left, null, null, false);
                                    filterStatement.setLeft(master);
                                    filterStatement.setRight(slave);
                                    filterStatement.accept(sourceExpressions.getContext());

                                    condition = andCondition(condition, filterStatement);
                                }
                            }
                        }
                    }
                }

                masterCondition = condition;
            }
        } finally
        {
            // Runs even when the try block throws, and its own exception then replaces the
            // original one. Every join key must be matched: with keys a.id and a.code but only
            // a.id = b.id present, 1 of 2 match, so the condition is dropped and the merge join
            // refused. A null sourceExpressions is refused the same way.
            filterAllowed = matches != null && matches.size() == joinKeys.size() && masterCondition != null;
            if (!filterAllowed)
            {
                masterCondition = null;
                throw new Exception("Master keys cannot be joined by merge join");
            }
        }
    }

    @Override
    protected ElementList filter(ElementList results, ElementList mainPool, ElementList input) throws Exception
    {
        ElementList merged = super.filter(results, mainPool, input);

        if (merged != null)
        {
            return merged;
        }

        // The master test is made on the combined row, and a rejected row yields null.
        boolean isMaster = isMasterRow(joinRows(results, mainPool));
        if (!isMaster)
        {
            return null;
        }

        // A LEFT join keeps only the results side; any other join type keeps only the mainPool
        // side.
        return getJoinType() == JoinType.LEFT ? joinRows(results, null) : joinRows(null, mainPool);
    }

    @Override
    public void dispatch(ElementList input, List<ElementList> matches) throws Exception
    {
        super.dispatch(input, matches);

        // A LEFT join keeps an input row that has no matches by adding it paired with null.
        if (matches.size() == 0 && getJoinType() == JoinType.LEFT)
            matches.add(joinRows(input, null));
    }
}
