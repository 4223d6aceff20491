package SelveVik;

import java.util.List;

/**
 * Rewrites a select whose joins are all inner or natural joins so that the
 * equality conditions of its filter become the conditions of explicit inner
 * joins.
 */
public class JoinConditionRewriter extends ErrorTrappingHandler
{
  public JoinConditionRewriter(ErrorTrappingHandler parentCell, List<Exception> errorList)
  {
    super(parentCell, errorList);
  }

  /**
   * Moves matching equality conditions of the filter into inner join
   * conditions; the remaining conditions stay in the filter.
   */
  @Override
  public void visit(ResultNode query, SchemaLookup metaData, StatementScope context)
    throws Exception
  {
    if (query instanceof CompositeSelect)
    {
      visit(((CompositeSelect)query).getLeftSource(), metaData, context);
      visit(((CompositeSelect)query).getRightSource(), metaData, context);
      return;
    }

    SelectQuery select = (SelectQuery)query;
    if (select.getRoot() == null)
    {
      return;
    }

    new ResultNodeWalker(this, errors, metaData, context).walkColumns(select);

    boolean rewritable = true;
    CloneableList joins = select.newParameters();
    CloneableList tables = new CloneableList();
    TableSource root = select.getRoot();
    tables.add(TableSource.builderOf(root.getSchema(), root.getTable(), root.getName()).setAlias(root.getAlias())
        .setFilter(null).setParent(null)
        .setNestedQuery(root.getNestedQuery()).setValue(root.getValue())
        .setAppliedFunction(root.getAppliedFunction()).setCondition(root.getCondition()).build());
    CloneableList joinConditions = new CloneableList();
    for (Argument join : (CloneableList<Argument>) joins)
    {
      if ((join.getJoinType() == JoinType.INNER || join.getJoinType() == JoinType.NATURAL)
          && !join.getTarget().hasParent())
      {
        TableSource node = join.getTarget();
        tables.add(TableSource.builderOf(node.getSchema(), node.getTable(), node.getName()).setAlias(node.getAlias())
            .setFilter(null).setParent(null)
            .setNestedQuery(node.getNestedQuery()).setValue(node.getValue())
            .setAppliedFunction(node.getAppliedFunction()).setCondition(node.getCondition()).build());
        joinConditions.add(join.getCondition());
      } 

      else
      {
        rewritable = false;
        break;
      }

    }

    if (!rewritable)
    {
      return;
    }
    CloneableList conditions = new CloneableList();
    CloneableList otherConditions = new CloneableList();
    ConditionUtils.collectEqualities(query.getFallback(), conditions, otherConditions);


    if (tables.size() < 2 || conditions.size() == 0)
    {
      return;
    }
    TableSource lastTable = (TableSource) tables.get(0);
    for (int i = 0; i < tables.size() - 1; i++)
    {
      AbstractUpdateCommand joinCondition
        = (AbstractUpdateCommand) joinConditions.get(i);
      ComparisonCondition connectingCondition
        = findPredicateInRange(conditions, 0, i, i + 1, tables);
      joinCondition
        = (AbstractUpdateCommand) ConditionUtils
             .combine(joinCondition, connectingCondition);
      lastTable
        = ConditionUtils.addJoin(lastTable,
            (TableSource) tables.get(i + 1),
            JoinType.INNER, false, false, joinCondition);
    }
      // Add back the conditions that were not moved into a join:

    AbstractUpdateCommand unprocessedCondition = null;
    otherConditions.addAll(conditions);
    for (AbstractUpdateCommand condition : (CloneableList<AbstractUpdateCommand>) otherConditions)
    {
      if (unprocessedCondition == null)
      {
        unprocessedCondition = condition;
      } else
      {
        unprocessedCondition
          = new AndCondition(unprocessedCondition,
            LogicalOp.And, condition);
      }
    }


    query.setRoot(lastTable);
    query.attachFallback(unprocessedCondition);

  }

  private ComparisonCondition findPredicateInRange(CloneableList eqConditions, int startTableIdx,
    int endTableIdx, int nextTableIdx, CloneableList tables)
  {
    TableSource nextTable = (TableSource)tables.get(nextTableIdx);
    for (int i = startTableIdx; i <= endTableIdx; i++)
    {
        TableSource curTable = (TableSource)tables.get(i);
        ComparisonCondition predicate
          = takeMatchingPredicate(eqConditions, curTable, nextTable);
        if (predicate != null)
        {
            return predicate;
        }
    }
    return null;
  }

    private ComparisonCondition takeMatchingPredicate(
      CloneableList predicates,
        TableSource left,
        TableSource right)
    {
        int rootIdx = -1;

        for (int i = 0; i < predicates.size(); i++)
        {
            ComparisonCondition predicate = (ComparisonCondition)predicates.get(i);
            TableSource predLeft = ((NamedColumn)predicate.getLeftOperand()).getTableNode();
            TableSource predRight = ((NamedColumn)predicate.getRightOperand()).getTableNode();
            if (StringUtil.equalsIgnoreCase(predLeft.getAlias(), left.getAlias())
                && StringUtil.equalsIgnoreCase(predRight.getAlias(), right.getAlias()))
            {
                // Found a match
                rootIdx = i;
                break;
            }
            else if (StringUtil.equalsIgnoreCase(predLeft.getAlias(), right.getAlias())
                && StringUtil.equalsIgnoreCase(predRight.getAlias(), left.getAlias()))
            {
                // Found a match
                rootIdx = i;
                break;
            }
        }
        ComparisonCondition foundPredicate = null;
        if (rootIdx != -1)
        {
            foundPredicate = (ComparisonCondition)predicates.get(rootIdx);
            predicates.remove(rootIdx);
        }
        return foundPredicate;

    }

}
