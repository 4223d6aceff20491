/*
 * Breaks one condition on a date, time or timestamp column, bounded by a pair of comparisons, into
 * consecutive sub-conditions no wider than the span a TimeSpanSlicingMode gives. expand checks the
 * term's shape with isRangeCandidate. splitRange then reads both bound values as UTC ticks through
 * evaluateToLong and rebuilds each slice boundary as a typed literal with buildDateExpr.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

class DateRangeSplitter
  implements RelationExpander
{
  /**
   * True only for a single candidate list holding exactly two comparisons; splitRange reads the
   * first as the lower bound and the second as the upper.
   */
  private boolean isRangeCandidate(DisjunctiveCondition term)
  {
    RowKey column = term.getColumn();
    if (!(column instanceof DualChildNode)) return false;
    // A linked start/end span pair (TimeSpanSlicingMode.register) is not one simple column.
    if (((DualChildNode)column).hasBothChildren()) return false;
    // only timestamp (93), time (92) and date (91) columns
    if ((column.getDataType() != Types.TIMESTAMP) &&
      (column.getDataType() != Types.TIME) &&
      (column.getDataType() != Types.DATE)) {
      return false;
    }
    if (term.size() != 1) return false;
    CandidateList candidates = term.get(0);
    if (candidates.size() != 2) return false;
    return true;
  }

  @Override
  public List<DisjunctiveCondition> expand(DisjunctiveCondition term, SlicingMode mode, QueryExecutionContext ctx) throws Exception
  {
    if (((mode instanceof TimeSpanSlicingMode)) &&
      (isRangeCandidate(term))) {
      CandidateList candidates = term.get(0);
      return splitRange(term.getColumn(), (TimeSpanSlicingMode)mode, candidates.get(0), candidates.get(1), ctx);
    }

    // Null when the mode is not a time span or the term fails isRangeCandidate.
    return null;
  }

  private static List<DisjunctiveCondition> splitRange(RowKey column, TimeSpanSlicingMode span, ComparisonTerm lowerBound, ComparisonTerm upperBound, QueryExecutionContext ctx)
    throws Exception
  {
    // Stays null until the first slice is added, so a range with lower >= upper yields null rather
    // than an empty list.
    ArrayList specs = null;
    CompareOp lowerOp = lowerBound.getOperator();
    // Inner slices use an inclusive upper bound when the lower bound is strict, and a strict one
    // otherwise.
    CompareOp upperOp = lowerOp == CompareOp.BIGGER ? CompareOp.SMALLER_EQUAL : CompareOp.SMALLER;

    RowKey lowerExpr = lowerBound.getValue();
    RowKey upperExpr = upperBound.getValue();

    long lower = evaluateToLong(lowerExpr, ctx);
    long upper = evaluateToLong(upperExpr, ctx);

    // 10,000,000 ticks per second
    long spanTicks = span.getSeconds() * 10000000L;
    long j;
    // Example: with a non-strict lower bound, lower 0, upper 25 s and a 10-second span give slices
    // from 0 to 10 s, 10 s to 20 s and 20 s to 25 s. The first two end with the strict operator
    // chosen above, and the last ends with the original upper operator.
    for (long i = lower; i < upper; i = j) {
      j = Math.min(i + spanTicks, upper);

      // the last slice keeps the original upper operator
      if (j == upper) { upperOp = upperBound.getOperator(); }
      RowKey subLower = buildDateExpr(column.getDataType(), i, ctx);
      RowKey subUpper = buildDateExpr(column.getDataType(), j, ctx);

      CandidateList terms = new CandidateList();

      terms.add(new ComparisonTerm(subLower, lowerOp, PropagationMode.ValuePropagation));
      terms.add(new ComparisonTerm(subUpper, upperOp, PropagationMode.ValuePropagation));

      DisjunctiveCondition cond = new DisjunctiveCondition(column, terms);

      if (specs == null) { specs = new ArrayList();
      }
      specs.add(cond);
    }
    return specs;
  }

  private static RowKey buildDateExpr(int type, long ticks, QueryExecutionContext ctx) throws Exception
  {
    // The tag is set only for TIME and DATE columns; timestamps keep whatever fromTicks gives.
    DateTime date = DateTime.fromTicks(ticks, true);
    if (type == Types.TIME) { date.setTag(2);
    } else if (type == Types.DATE) { date.setTag(1);
    }
    NamedValueRef ref = new NamedValueRef(new TypedValue(type, date, null));

    AliasedTable expr = new AliasedTable(ref, null, null);
    expr.accept(ctx);
    return new RowKey(expr, ctx.getRowComparator());
  }

  /**
   * Evaluates the bound without an input row. A DateTime result is returned as UTC ticks; anything
   * else is converted to TIMESTAMP first, and 0 is returned if that still yields no DateTime.
   */
  private static long evaluateToLong(RowKey expr, QueryExecutionContext ctx) throws Exception
  {
    TreeNode2 res = expr.getColumn().evaluate(null);
    Object obj = res.getData();
    if ((obj instanceof DateTime)) {
      return ((DateTime)obj).toUtc().getTicks();
    }

    res = TypeConstants.convert(res, Types.TIMESTAMP, ctx);
    obj = res.getData();
    if ((obj instanceof DateTime)) {
      return ((DateTime)obj).toUtc().getTicks();
    }
    return 0L;
  }
}
