/*
 * Merges pairs of comparison constraints on row keys. Each term holds a RowKey value, a CompareOp
 * and a PropagationMode. combine first has both values assignValue for the given mode. It then
 * takes a Combinator from combineTable, using the first term's operator ordinal as the row and the
 * second's as the column. It returns whatever that rule yields: nothing, one input, both inputs,
 * or a new EQUAL term. Each Reversed rule reuses its parent with the arguments swapped.
 * ExpressionComparator sorts terms by value, then by operator ordinal.
 */
package SelveVik;

import java.util.Comparator;

/**
 * A value with a relation to a <code>CompareOp</code> and a <code>PropagationMode</code>.
 * For combination rules see <code>combineTable</code>.
 *
 */
class ComparisonTerm extends ValueHolder3<RowKey>
{

        /**
         * Keeps the term with the larger value, and the first term on a tie. The >= row uses it
         * for two >= terms, so x >= 3 with x >= 5 leaves x >= 5.
         */
        public static class MaxOrEqualRule extends BothRule
        {
                public static Combinator INSTANCE = new MaxOrEqualRule();

                protected MaxOrEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        int cmp = a.getValue().compareRows(b.getValue());
                        return new ComparisonTerm[]{cmp >= 0 ? a : b};
                }
        }

        /**
         * Keeps the term with the smaller value, and the first term on a tie. For two <= terms, x
         * <= 5 with x <= 3 leaves x <= 3.
         */
        public static class MinOrEqualRule extends BothRule
        {
                public static Combinator INSTANCE = new MinOrEqualRule();

                protected MinOrEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        int cmp = a.getValue().compareRows(b.getValue());
                        return new ComparisonTerm[]{cmp <= 0 ? a : b};
                }
        }

        /**
         * Returns the first term only when its value is at least the second's, else an empty
         * array. In the = row against >=, x = 5 with x >= 3 keeps x = 5, and x = 2 with x >= 3
         * yields nothing.
         */
        public static class FirstIfGreaterEqualRule extends BothRule
        {
                public static Combinator INSTANCE = new FirstIfGreaterEqualRule();

                protected FirstIfGreaterEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) >= 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[0];
                }
        }

        /**
         * Strict form: equal values also give an empty array, so x = 3 with x > 3 yields nothing.
         */
        public static class FirstIfGreaterRule extends BothRule
        {
                public static Combinator INSTANCE = new FirstIfGreaterRule();

                protected FirstIfGreaterRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) > 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[0];
                }
        }

        /**
         * Keeps the first term when its value is at most the second's, so x = 5 with x <= 5 keeps
         * x = 5.
         */
        public static class FirstIfLessEqualRule extends BothRule
        {
                public static Combinator INSTANCE = new FirstIfLessEqualRule();

                protected FirstIfLessEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) <= 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[0];
                }
        }

        /**
         * Used by the = row against <. x = 3 with x < 5 keeps x = 3, while x = 5 with x < 5 yields
         * nothing.
         */
        public static class FirstIfLessRule extends BothRule
        {
                public static Combinator INSTANCE = new FirstIfLessRule();

                protected FirstIfLessRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) < 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[0];
                }
        }

        /**
         * Keeps both terms, in argument order, only when the first value is strictly larger. In
         * the <= row against >, x <= 5 with x > 3 keeps both, and x <= 3 with x > 3 yields
         * nothing.
         */
        public static class PairIfGreaterRule extends BothRule
        {
                public static Combinator INSTANCE = new PairIfGreaterRule();

                protected PairIfGreaterRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) > 0 ? new ComparisonTerm[]{a, b} : new ComparisonTerm[0];
                }
        }

        /**
         * Keeps both terms when the first value is strictly smaller. In the >= row against <, x >=
         * 3 with x < 5 keeps both, and x >= 5 with x < 5 yields nothing.
         */
        public static class PairIfLessRule extends BothRule
        {
                public static Combinator INSTANCE = new PairIfLessRule();

                protected PairIfLessRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) < 0 ? new ComparisonTerm[]{a, b} : new ComparisonTerm[0];
                }
        }

        /**
         * Runs the same test as PairIfLessRule. It serves the > row against <, and
         * ReversedPairIfLessRule builds on it.
         */
        public static class PairIfLessAltRule extends BothRule
        {
                public static Combinator INSTANCE = new PairIfLessAltRule();

                protected PairIfLessAltRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) < 0 ? new ComparisonTerm[]{a, b} : new ComparisonTerm[0];
                }
        }

        /**
         * Handles a >= term meeting a <= term. Equal values collapse into a new EQUAL term on the
         * first value with ValuePropagation, so x >= 5 with x <= 5 becomes x = 5. A smaller first
         * value keeps both terms, and a larger one yields nothing.
         */
        public static class EqualityRule extends BothRule
        {
                public static Combinator INSTANCE = new EqualityRule();

                protected EqualityRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        int cmp = a.getValue().compareRows(b.getValue());
                        if (cmp == 0)
                        {
                                ComparisonTerm ccb = new ComparisonTerm(a.getValue(), CompareOp.EQUAL, PropagationMode.ValuePropagation);
                                return new ComparisonTerm[]{ccb};
                        }
                        return cmp < 0 ? new ComparisonTerm[]{a, b} : new ComparisonTerm[0];
                }
        }

        /**
         * Keeps the strictly larger value and the second term on a tie. For x >= 5 against x > 5,
         * the > term survives.
         */
        public static class MaxRule extends BothRule
        {
                public static Combinator INSTANCE = new MaxRule();

                protected MaxRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) > 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[]{b};
                }
        }

        /**
         * Keeps the strictly smaller value and the second term on a tie. In the <= row against <,
         * x <= 5 with x < 5 keeps x < 5.
         */
        public static class MinRule extends BothRule
        {
                public static Combinator INSTANCE = new MinRule();

                protected MinRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        int cmp = a.getValue().compareRows(b.getValue());
                        return new ComparisonTerm[]{cmp < 0 ? a : b};
                }
        }

        /**
         * Returns both terms unchanged, in argument order. The ? row and column use it throughout,
         * and every rule class here except FirstIfEqualRule derives from it.
         */
        public static class BothRule extends Combinator
        {
                public static Combinator INSTANCE = new BothRule();

                protected BothRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return new ComparisonTerm[]{a, b};
                }
        }

        /**
         * Keeps only the first term. The table uses it for each comparison row against IS NOT, and
         * for IS against IS.
         */
        public static class FirstOnlyRule extends BothRule
        {
                public static Combinator INSTANCE = new FirstOnlyRule();

                protected FirstOnlyRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return new ComparisonTerm[]{a};
                }
        }

        /**
         * Keeps only the second term. The IS NOT row uses it against every comparison operator and
         * against another IS NOT.
         */
        public static class SecondOnlyRule extends BothRule
        {
                public static Combinator INSTANCE = new SecondOnlyRule();

                protected SecondOnlyRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return new ComparisonTerm[]{b};
                }
        }

        /**
         * The only rule derived directly from Combinator. It serves two = terms, keeping the first
         * when the values compare equal, so x = 3 with x = 4 yields an empty array.
         */
        public static class FirstIfEqualRule extends Combinator
        {
                public static Combinator INSTANCE = new FirstIfEqualRule();

                protected FirstIfEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return a.getValue().compareRows(b.getValue()) == 0 ? new ComparisonTerm[]{a} : new ComparisonTerm[0];
                }
        }

        /**
         * Always yields an empty array. It serves each comparison row against IS, and IS NOT
         * against IS.
         */
        public static class NoneRule extends BothRule
        {
                public static Combinator INSTANCE = new NoneRule();

                protected NoneRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return new ComparisonTerm[0];
                }
        }

        /**
         * Inherits NoneRule's empty result unchanged. The IS row uses it against the comparisons
         * and against IS NOT.
         */
        public static class EmptyOnSecondRule extends NoneRule
        {
                public static Combinator INSTANCE = new EmptyOnSecondRule();

                protected EmptyOnSecondRule()
                {
                }
        }

        /**
         * Behaves exactly like MaxOrEqualRule for the > row against >, so x > 3 with x > 5 leaves
         * x > 5.
         */
        public static class MaxOrEqualCopyRule extends MaxOrEqualRule
        {
                public static Combinator INSTANCE = new MaxOrEqualCopyRule();

                protected MaxOrEqualCopyRule()
                {
                }
        }

        /**
         * Behaves exactly like MinOrEqualRule for the < row against <, so x < 5 with x < 3 leaves
         * x < 3.
         */
        public static class MinOrEqualCopyRule extends MinOrEqualRule
        {
                public static Combinator INSTANCE = new MinOrEqualCopyRule();

                protected MinOrEqualCopyRule()
                {
                }
        }

        /**
         * Each Reversed rule passes (b, a) to its parent, so one comparison can serve the mirrored
         * table cell. Here the >= row against = keeps the = term when its value meets the bound,
         * so x >= 3 with x = 5 keeps x = 5.
         */
        public static class ReversedFirstIfGreaterEqualRule extends FirstIfGreaterEqualRule
        {
                public static Combinator INSTANCE = new ReversedFirstIfGreaterEqualRule();

                protected ReversedFirstIfGreaterEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The > row against =: x > 3 with x = 5 keeps x = 5, and x = 3 yields nothing.
         */
        public static class ReversedFirstIfGreaterRule extends FirstIfGreaterRule
        {
                public static Combinator INSTANCE = new ReversedFirstIfGreaterRule();

                protected ReversedFirstIfGreaterRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The <= row against =: x <= 5 with x = 5 keeps x = 5.
         */
        public static class ReversedFirstIfLessEqualRule extends FirstIfLessEqualRule
        {
                public static Combinator INSTANCE = new ReversedFirstIfLessEqualRule();

                protected ReversedFirstIfLessEqualRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The < row against =: x < 5 with x = 3 keeps x = 3, and x = 5 yields nothing.
         */
        public static class ReversedFirstIfLessRule extends FirstIfLessRule
        {
                public static Combinator INSTANCE = new ReversedFirstIfLessRule();

                protected ReversedFirstIfLessRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The <= row against >=. Because the arguments are swapped, an EQUAL result is built on
         * the >= value. A pair comes back with the >= term first: x <= 5 with x >= 3 gives x >= 3,
         * then x <= 5.
         */
        public static class ReversedEqualityRule extends EqualityRule
        {
                public static Combinator INSTANCE = new ReversedEqualityRule();

                protected ReversedEqualityRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The > row against >=. On a tie the > term, here the first argument, is kept.
         */
        public static class ReversedMaxRule extends MaxRule
        {
                public static Combinator INSTANCE = new ReversedMaxRule();

                protected ReversedMaxRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The > row against <=: x > 3 with x <= 5 returns x <= 5, then x > 3.
         */
        public static class ReversedPairIfGreaterRule extends PairIfGreaterRule
        {
                public static Combinator INSTANCE = new ReversedPairIfGreaterRule();

                protected ReversedPairIfGreaterRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The < row against >. It keeps both terms, the > term first, when the > value lies below
         * the < bound.
         */
        public static class ReversedPairIfLessRule extends PairIfLessAltRule
        {
                public static Combinator INSTANCE = new ReversedPairIfLessRule();

                protected ReversedPairIfLessRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * The < row against >=: x < 5 with x >= 3 returns x >= 3, then x < 5, while x >= 5 yields
         * nothing.
         */
        public static class ReversedPairRule extends PairIfLessRule
        {
                public static Combinator INSTANCE = new ReversedPairRule();

                protected ReversedPairRule()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

        /**
         * Runs MinRule with swapped arguments for the < row against <=. The smaller value wins,
         * and a tie keeps the < term, so x < 5 with x <= 5 leaves x < 5.
         */
        public static class MaxRuleReversed extends MinRule
        {
                public static Combinator INSTANCE = new MaxRuleReversed();

                protected MaxRuleReversed()
                {
                }

                @Override
                protected ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b)
                {
                        return super.apply(b, a);
                }
        }

/**
 * Orders terms by comparing their select items through compareWith, using the query context given
 * at construction. Equal values fall back to operator ordinal, so at the same value a < term sorts
 * before a <= term. Any argument that is not a ComparisonTerm throws ClassCastException.
 */
public static class ExpressionComparator implements Comparator
{
    private final QueryExecutionContext context;

    public ExpressionComparator(QueryExecutionContext context)
    {
        this.context = context;
    }

    public int compareTerms(ComparisonTerm ecc1, ComparisonTerm ecc2)
    {
        if (ecc1 == ecc2)
            return 0;
        int cmp = ecc1.getValue().getValue().compareWith(ecc2.getValue().getValue(), context);
        // Two distinct terms with equal values and the same operator still compare as 0.
        if (cmp == 0)
            return ecc1.getOrdinal() - ecc2.getOrdinal();
        return cmp;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        ComparisonTerm ecc1 = (ComparisonTerm) o1;
        ComparisonTerm ecc2 = (ComparisonTerm) o2;

        return compareTerms(ecc1, ecc2);
    }
}

        /**
         * A <code>Combinator</code> accepts two <code>ComparisonTerm</code>s (no null value allowed) and returns an array of <code>ComparisonTerm</code>s.
         *
         */
        public static abstract class Combinator
        {
                protected Combinator()
                {
                }

                /**
                 * Receives terms whose values combine has already assigned, and returns the
                 * surviving terms. An empty array means no term survives.
                 */
                protected abstract ComparisonTerm[] apply(ComparisonTerm a, ComparisonTerm b);

                public static ComparisonTerm[] combine(ComparisonTerm a, ComparisonTerm b, int mode, QueryExecutionContext context) throws Exception
                {
                        // Integer.MIN_VALUE keeps both terms unevaluated
                        if (mode == Integer.MIN_VALUE)
                                return new ComparisonTerm[]{a, b};
                        // Assignment runs before any rule is chosen. An exception from either call
                        // propagates, and no rule is applied.
                        a.getValue().assignValue(mode, context);
                        b.getValue().assignValue(mode, context);
                        // Argument order matters: the first term picks the row and the second the
                        // column, so swapping a and b can select a different rule.
                        Combinator combinator = combineTable[a.getOrdinal()][b.getOrdinal()];
                        return combinator.apply(a, b);
                }

        } // Combinator

        /**
         * Eight by eight, indexed by getOrdinal's numbering from 0 to 7. A new CompareOp value
         * would land in the last row and column unless getOrdinal and this table both gain an
         * entry.
         */
        private static final Combinator[][] combineTable = {
                        /*               <       <=       =      >=    > IS IS NOT  ?*/
                        /*< */ /* */{MinOrEqualCopyRule.INSTANCE, MaxRuleReversed.INSTANCE, ReversedFirstIfLessRule.INSTANCE, ReversedPairRule.INSTANCE, ReversedPairIfLessRule.INSTANCE, NoneRule.INSTANCE, FirstOnlyRule.INSTANCE, BothRule.INSTANCE},
                        /*<= */ /* */{MinRule.INSTANCE, MinOrEqualRule.INSTANCE, ReversedFirstIfLessEqualRule.INSTANCE, ReversedEqualityRule.INSTANCE, PairIfGreaterRule.INSTANCE, NoneRule.INSTANCE, FirstOnlyRule.INSTANCE, BothRule.INSTANCE},
                        /*= */ /* */{FirstIfLessRule.INSTANCE, FirstIfLessEqualRule.INSTANCE, FirstIfEqualRule.INSTANCE, FirstIfGreaterEqualRule.INSTANCE, FirstIfGreaterRule.INSTANCE, NoneRule.INSTANCE, FirstOnlyRule.INSTANCE, BothRule.INSTANCE},
                        /*>= */ /* */{PairIfLessRule.INSTANCE, EqualityRule.INSTANCE, ReversedFirstIfGreaterEqualRule.INSTANCE, MaxOrEqualRule.INSTANCE, MaxRule.INSTANCE, NoneRule.INSTANCE, FirstOnlyRule.INSTANCE, BothRule.INSTANCE},
                        /*> */ /* */{PairIfLessAltRule.INSTANCE, ReversedPairIfGreaterRule.INSTANCE, ReversedFirstIfGreaterRule.INSTANCE, ReversedMaxRule.INSTANCE, MaxOrEqualCopyRule.INSTANCE, NoneRule.INSTANCE, FirstOnlyRule.INSTANCE, BothRule.INSTANCE},
                    /* IS*/ /* */{EmptyOnSecondRule.INSTANCE, EmptyOnSecondRule.INSTANCE,EmptyOnSecondRule.INSTANCE, EmptyOnSecondRule.INSTANCE,EmptyOnSecondRule.INSTANCE, FirstOnlyRule.INSTANCE, EmptyOnSecondRule.INSTANCE, BothRule.INSTANCE},
                        /*IS NOT*//* */{SecondOnlyRule.INSTANCE, SecondOnlyRule.INSTANCE,SecondOnlyRule.INSTANCE,SecondOnlyRule.INSTANCE,SecondOnlyRule.INSTANCE, NoneRule.INSTANCE, SecondOnlyRule.INSTANCE, BothRule.INSTANCE},
                        /*?*/  /* */{BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE, BothRule.INSTANCE},
        };

        ////////////////////////////////////////////////////////////

        private final CompareOp operator;
        private final PropagationMode relation;

        public ComparisonTerm(RowKey dataset, CompareOp operator, PropagationMode relation)
        {
                super(dataset);
                this.operator = operator;
                this.relation = relation;
        }

        public CompareOp getOperator()
        {
                return operator;
        }

        /**
         * True when this term's relation sorts at or after other under PropagationMode's
         * compareTo.
         */
        public boolean isAtLeast(PropagationMode other)
        {
                return relation.compareTo(other) >= 0;
        }

        public ComparisonTerm[] combine(ComparisonTerm other, int mode, QueryExecutionContext context) throws Exception
        {
                return ComparisonTerm.Combinator.combine(this, other, mode, context);
        }

        /**
         * Returns null for an inactive select item. Otherwise it returns the item's secondary
         * buffer when one exists, else a NamedValueRef holding a null TypedValue for a leaf, or a
         * TypedValue built from the depth and value.
         */
        public AbstractNode getType()
        {
          SelectItem rs = getValue().getValue();
          if (!rs.isActive())
                return null;
                AbstractNode secondaryBuffer = rs.getSecondaryBuffer();
                if (secondaryBuffer != null)
                        return secondaryBuffer;
                else
                        if (rs.isLeaf())
                                return new NamedValueRef(TypedValue.nullValue());
                        else
                                return new NamedValueRef(new TypedValue(rs.getDepth(), rs.getValue(),null));
        }

        /**
         * Maps the operator to its combineTable index; the operator is final, so the index is
         * fixed per term. A null operator makes this switch throw NullPointerException.
         */
        public int getOrdinal()
        {
                switch (operator)
                {
                        case SMALLER:
                                return 0;
                        case SMALLER_EQUAL:
                                return 1;
                        case EQUAL:
                                return 2;
                        case BIGGER_EQUAL:
                                return 3;
                        case BIGGER:
                                return 4;
                        case IS:
                                return 5;
                        case IS_NOT:
                                return 6;
                }
                // Any other operator maps to 7, whose row and column always keep both terms.
                return 7;
        }

}
