/*
 * Rewrites a select's filter condition when it is a chain of comparisons joined only by And or
 * only by Or, collapsing several bounds on one column against values into one. visit recurses
 * through both sides of a CompositeSelect and walks a SelectQuery's columns. It then runs
 * collectCriteria twice, first for > and >= and then for < and <=, each time with a comparer
 * subclass that decides whether a new comparison replaces the kept one or is dropped. A pass that
 * merged anything rebuilds the condition through combine, the second pass reads the first pass's
 * result, and the query is updated only if either pass changed something. Column data types for
 * comparing values come from the schema metadata of root's table.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class ConditionMerger extends ErrorTrappingHandler {
  /**
   * Its getRoot() supplies the table whose column metadata resolveColumnIndex searches.
   */
  private final ResultNode root;

  public ConditionMerger(ErrorTrappingHandler handler, List<Exception> exceptions, ResultNode root) {
    super(handler, exceptions);
    this.root = root;
  }

  @Override
  public void visit(ResultNode command, SchemaLookup metaSchema, StatementScope context) throws Exception {
    // check the command type
    if (!(command instanceof BoundedRowSet))
      return;
    // Each side of a compound select is merged on its own.
    if (command instanceof CompositeSelect) {
      CompositeSelect join = (CompositeSelect) command;
      visit(join.getLeftSource(), metaSchema, context);
      visit(join.getRightSource(), metaSchema, context);
      return;
    }
    SelectQuery sourceIter = (SelectQuery) command;

    // step 1. walk through the columns
    ResultNodeWalker walker = new ResultNodeWalker(this, errors, metaSchema, context);
    walker.walkColumns(sourceIter);
    AbstractUpdateCommand fallback = sourceIter.getFallback();

    // No condition, or a lone comparison, leaves nothing to merge.
    if (fallback == null || fallback instanceof ComparisonCondition)
      return;

    // step 2. walk through the conditions
    LogicalOp opLogic = LogicalOp.Unknown;
    // Leaves count as matching, so a top-level node that is neither AndCondition nor comparison
    // passes here and is then rejected by hasOnlyComparisons.
    if (matchesOperator(fallback, LogicalOp.And)) {
      opLogic = LogicalOp.And;
    } else if (matchesOperator(fallback, LogicalOp.Or)) {
      opLogic = LogicalOp.Or;
    }

    // only pure And or pure Or chains of comparisons are merged
    if (opLogic == LogicalOp.Unknown || !hasOnlyComparisons(fallback))
      return;

    // Comparisons surviving the current pass, in visiting order; combine rebuilds the condition
    // from them.
    java.util.ArrayList<CriteriaEntry> keepers = new java.util.ArrayList<CriteriaEntry>();

    java.util.ArrayList<CompareOp> compOperators = new java.util.ArrayList<CompareOp>();
    compOperators.add(CompareOp.BIGGER);
    compOperators.add(CompareOp.BIGGER_EQUAL);

    BiggerComparer rangeBigger = new BiggerComparer();

    boolean conditionChanged = false;
    // collectCriteria returns true only if some comparison was merged, so an untouched condition
    // is not rebuilt.
    if (collectCriteria(fallback, compOperators, rangeBigger, keepers, opLogic, metaSchema, context)) {
      fallback = combine(keepers, opLogic);
      conditionChanged = true;
    }

    // The second pass starts empty and re-collects every comparison from the possibly rebuilt
    // fallback, so merges from both passes accumulate.
    keepers.clear();

    compOperators.clear();
    compOperators.add(CompareOp.SMALLER);
    compOperators.add(CompareOp.SMALLER_EQUAL);

    SmallerComparer rangeSmaller = new SmallerComparer();
    if (collectCriteria(fallback, compOperators, rangeSmaller, keepers, opLogic, metaSchema, context)) {
      fallback = combine(keepers, opLogic);
      conditionChanged = true;
    }

    if (conditionChanged) {
      sourceIter.attachFallback(fallback);
    }
  }

  /**
   * True only when every nested AndCondition uses op; leaves and non-binary conditions count as
   * matching, so A AND (B OR C) fails.
   */
  private boolean matchesOperator(AbstractUpdateCommand condition, LogicalOp op) {
    if (condition instanceof AndCondition) {
      AndCondition current = (AndCondition) condition;
      if (op != current.getOperator())
        return false;

      AbstractNode leftOperand = current.getLeft();
      if (leftOperand instanceof AbstractUpdateCommand) {
        if (!matchesOperator((AbstractUpdateCommand) leftOperand, op)) {
          return false;
        }
      }
      AbstractNode rightOperand = current.getRight();
      if (rightOperand instanceof AbstractUpdateCommand) {
        if (!matchesOperator((AbstractUpdateCommand) rightOperand, op)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Visits And operands left to right, appending each comparison to keepers and merging it with at
   * most one earlier candidate; returns whether any merge happened in this subtree.
   */
  private boolean collectCriteria(AbstractNode target, java.util.ArrayList<CompareOp> compOperators, ValueComparator comparator, java.util.ArrayList<CriteriaEntry> keepers, LogicalOp opLogic, SchemaLookup metaSchema, StatementScope context) {
    if (target instanceof ComparisonCondition) {
      ComparisonCondition current = (ComparisonCondition) target;
      CompareOp relation = current.getOperator();
      String columnName = null;

      boolean newKeeper = true;
      boolean matchedPriority = false;
      CriteriaEntry matchedEntry = null;
      // Only a column on the left with one of this pass's operators can be merged; anything else
      // is kept unchanged with inclusive false.
      if (containsOperator(relation, compOperators) && (current.getLeftOperand() instanceof NamedColumn)) {
        columnName = ((NamedColumn) current.getLeftOperand()).getName();

        AbstractNode right = current.getRightOperand();
        // check if the right is a value
        if (right instanceof NamedValueRef && right.hasValue()) {
          // Flagged inclusive, this entry becomes a merge candidate for later comparisons on the
          // same column.
          matchedEntry = new CriteriaEntry(current, columnName, true);
          // The backward scan stops at the first candidate on the same column, compared
          // case-insensitively; since each merge leaves one entry, there is at most one candidate
          // per column.
          for (int i = keepers.size() - 1; i >= 0; i--) {
            CriteriaEntry previous = keepers.get(i);
            if (!previous.isInclusive())
              continue;

            if (StringUtil.equalsIgnoreCase(columnName, previous.getColumnName()) && containsOperator(previous.getCriteria().getOperator(), compOperators)) {
              try {
                // Compare with the existing, we need to find out the column type
                int dataType = resolveColumnIndex(columnName, metaSchema, context);
                // The new comparison is passed first and the kept one second; true removes the
                // kept entry so the new one is appended below, false drops the new one.
                if (comparator.evaluateWithOperator(current, previous.getCriteria(), dataType, opLogic)) {
                  // found a previous one, need to delete
                  keepers.remove(i);
                } else {
                  newKeeper = false;
                }

                // Either outcome counts as a merge, so the caller rebuilds the condition.
                matchedPriority = true;
                break;
              } catch (Exception e) {

              }
            }
          }
        }
      }

      // Entries that are not candidates, whose columnName may be null, are still added so combine
      // reproduces them.
      if (newKeeper) {
        if (matchedEntry != null) {
          keepers.add(matchedEntry);
        } else {
          keepers.add(new CriteriaEntry(current, columnName, false));
        }
      }

      return matchedPriority;
    } else if (target instanceof AndCondition) {
      AndCondition condition = (AndCondition) target;
      // Both sides are evaluated before the ||, so the right side's leaves are still collected
      // when the left already merged.
      boolean matchedLeft = collectCriteria(condition.getLeft(), compOperators, comparator, keepers, opLogic, metaSchema, context);
      boolean matchedRight = collectCriteria(condition.getRight(), compOperators, comparator, keepers, opLogic, metaSchema, context);
      return matchedLeft || matchedRight;
    } else {
      // we ignore the other condition classes
    }

    return false;
  }

  /**
   * Returns the column's data type, not a position: -99 when ConditionUtils reports the root name
   * in scope, otherwise the matching column's type, throwing when no column matches.
   */
  private int resolveColumnIndex(String term, SchemaLookup metaSchema, StatementScope context) throws Exception {
    TableSource name = root.getRoot();
    String objName = name.getName();
    if (ConditionUtils.isInScope(objName, context))
      return -99;
    ColumnDescriptor[] columns = metaSchema.getColumns(name.getSchema(), name.getTable(), objName);
    for (int i = 0; i < columns.length; i++) {
      ColumnDescriptor cInfo = columns[i];
      if (StringUtil.equalsIgnoreCase(term, cInfo.getColumnName())) {
        // success
        return cInfo.getDataType();
      }
    }
    throw ErrorChainFactory.create("The column meta is not found!");
  }

  /**
   * True for a single comparison or for an And tree whose every leaf is a comparison.
   */
  private boolean hasOnlyComparisons(AbstractNode node) {
    if (node instanceof AndCondition) {
      AndCondition condition = (AndCondition) node;
      return hasOnlyComparisons(condition.getLeft()) && hasOnlyComparisons(condition.getRight());
    }
    return node instanceof ComparisonCondition;
  }

  private boolean containsOperator(CompareOp operator, java.util.ArrayList<CompareOp> compOperators) {
    for (int i = 0; i < compOperators.size(); i++) {
      if (operator == compOperators.get(i))
        return true;
    }
    return false;
  }

  /**
   * Keeps the keepers' order, so a merged comparison appears where its surviving form was
   * appended.
   */
  private AbstractUpdateCommand combine(java.util.ArrayList<CriteriaEntry> keepers, LogicalOp opLogic) {
    List nodes = new ArrayList();
    for (int i = 0; i < keepers.size(); i++) {
      CriteriaEntry cEntry = keepers.get(i);
      nodes.add(cEntry.getCriteria());
    }

    return SqlTypes.combineChain(nodes, opLogic);
  }

  /**
   * inclusive is true only for a column-versus-value comparison using a pass operator, marking it
   * mergeable.
   */
  class CriteriaEntry {
    private ComparisonCondition criteria = null;
    private String columnName = null;
    private boolean inclusive = false;

    public CriteriaEntry(ComparisonCondition criteria, String columnName, boolean matchedPriority) {
      this.criteria = criteria;
      this.columnName = columnName;
      this.inclusive = matchedPriority;
    }

    public ComparisonCondition getCriteria() {
      return criteria;
    }

    public String getColumnName() {
      return columnName;
    }

    public boolean isInclusive() {
      return inclusive;
    }
  }

  class SmallerComparer extends ValueComparator {
    public SmallerComparer() {
      this.numericComparable = true;
      this.objectComparable = true;
    }

    /**
     * Decides for upper bounds whether the new comparison replaces the kept one (true) or is
     * dropped (false). With And, a new value ranked GREATER is dropped and any other non-equal
     * result replaces, so a < 10 AND a < 7 keeps a < 7 when compare ranks 7 below 10; Or reverses
     * this. On EQUAL values And prefers < over <=, Or prefers <=, and identical operators drop the
     * new one.
     */
    @Override
    public boolean evaluateWithOperator(ComparisonCondition previous, ComparisonCondition current, int dataType, LogicalOp opLogic) throws Exception {
      // The parameter named previous holds the new comparison, so earlier is the new value and
      // later the kept one.
      AbstractNode earlier = previous.getRightOperand();
      AbstractNode later = current.getRightOperand();

      ComparisonResult result = compare(earlier, later, dataType);
      if (result == ComparisonResult.NOT_COMPARABLE)
        throw ErrorChainFactory.create("The criteria can't be compared!");

      if (opLogic == LogicalOp.And) {
        if (result == ComparisonResult.GREATER) {
          // compared value is bigger, means the new one should be discarded
          return false;
        } else if (result == ComparisonResult.EQUAL) {
          CompareOp previousOp = previous.getOperator();
          CompareOp currentOp = current.getOperator();

          // Two conditions, one small next equal
          if ((previousOp == CompareOp.SMALLER && currentOp == CompareOp.SMALLER_EQUAL)) {
            return true;
          } else if ((currentOp == CompareOp.SMALLER && previousOp == CompareOp.SMALLER_EQUAL)) {
            return false;
          } else {
            return false;
          }
        }
        // we only keep the lowest range
        return true;
      } else if (opLogic == LogicalOp.Or) {
        if (result == ComparisonResult.GREATER) {
          // the compared value is bigger, we keep it
          return true;
        } else if (result == ComparisonResult.EQUAL) {
          CompareOp previousOp = previous.getOperator();
          CompareOp currentOp = current.getOperator();

          // Two conditions, one small next equal
          if ((previousOp == CompareOp.SMALLER && currentOp == CompareOp.SMALLER_EQUAL)) {
            return false;
          } else if ((currentOp == CompareOp.SMALLER && previousOp == CompareOp.SMALLER_EQUAL)) {
            return true;
          } else {
            return false;
          }
        }
        // we discard this one and only consider the really big range
        return false;
      } else {
        throw ErrorChainFactory.create("Not Supported!");
      }
    }
  }

  class BiggerComparer extends ValueComparator {
    public BiggerComparer() {
      this.numericComparable = true;
      this.objectComparable = true;
    }

    /**
     * Mirror of SmallerComparer for lower bounds: with And a new value ranked GREATER replaces the
     * kept one and any other non-equal result drops it, so a > 3 AND a > 5 keeps a > 5 when
     * compare ranks 5 above 3; Or reverses this. On EQUAL values And prefers > over >=, Or prefers
     * >=, and identical operators drop the new one.
     */
    @Override
    public boolean evaluateWithOperator(ComparisonCondition previous, ComparisonCondition current, int dataType, LogicalOp opLogic) throws Exception {
      AbstractNode earlier = previous.getRightOperand();
      AbstractNode later = current.getRightOperand();

      ComparisonResult result = compare(earlier, later, dataType);
      if (result == ComparisonResult.NOT_COMPARABLE)
        throw ErrorChainFactory.create("The criteria can't be compared!");

      if (opLogic == LogicalOp.And) {
        if (result == ComparisonResult.GREATER) {
          // compared value is bigger, we keep it;
          return true;
        } else if (result == ComparisonResult.EQUAL) {
          CompareOp previousOp = previous.getOperator();
          CompareOp currentOp = current.getOperator();

          // Two conditions
          if ((previousOp == CompareOp.BIGGER && currentOp == CompareOp.BIGGER_EQUAL)) {
            return true;
          } else if ((currentOp == CompareOp.BIGGER && previousOp == CompareOp.BIGGER_EQUAL)) {
            return false;
          } else {
            return false;
          }
        }
        // we only keep the highest range
        return false;
      } else if (opLogic == LogicalOp.Or) {
        if (result == ComparisonResult.GREATER) {
          // the compared value is bigger, we discard
          return false;
        } else if (result == ComparisonResult.EQUAL) {
          CompareOp previousOp = previous.getOperator();
          CompareOp currentOp = current.getOperator();

          // Two conditions
          if ((previousOp == CompareOp.BIGGER && currentOp == CompareOp.BIGGER_EQUAL)) {
            return false;
          } else if ((currentOp == CompareOp.BIGGER && previousOp == CompareOp.BIGGER_EQUAL)) {
            return true;
          } else {
            return false;
          }
        }
        // we keep the new one and discard the old
        return true;
      } else {
        throw ErrorChainFactory.create("Not Supported!");
      }
    }
  }

}
