/*
 * Turns parsed expression nodes into ExpressionResolver trees by recursive descent: apply tests
 * the node's type in a fixed order, converts the children first, then wraps them in the matching
 * resolver. Function calls are chosen by name, ignoring case, with CASE handled before its
 * arguments are converted because their positions carry meaning. IN, NOT IN and both DISTINCT FROM
 * forms become row comparisons built from operand lists and rows, while other comparisons pair two
 * single resolvers. Node types it does not know raise an SQL error.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class ExpressionConverter implements RowTransform {
    public static ExpressionConverter INSTANCE = new ExpressionConverter();

    /**
     * Branches are tested in order, so a node matching several types takes the first match; a null
     * node yields null rather than an error.
     */
    @Override
    public ExpressionResolver apply(AbstractNode v) throws Exception {
        if (v instanceof NamedValueRef) {
            return new ColumnValueConverter(v.getValue());
        } else if (v instanceof ArithmeticExpr) {
            ArithmeticExpr b = (ArithmeticExpr) v;
            ExpressionResolver left = apply(b.getLeft());
            ArithmeticOperator op = b.getOperator();
            ExpressionResolver right = apply(b.getRight());
            return new BinaryArithmeticExpression(left, op, right);
        } else if (v instanceof ComparisonCondition) {
            return convertComparison((ComparisonCondition) v);
        } else if (v instanceof EqualityCondition) {
            return convertDistinctFrom((EqualityCondition) v);
        } else if (v instanceof FunctionCallExpr) {
            return convertFunction((FunctionCallExpr) v);
        } else if (v instanceof NamedColumn) {
            NamedColumn c = (NamedColumn) v;
            return new ColumnExpression(c);
        } else if (v instanceof ExpressionWrapper) {
            return convertConstant((ExpressionWrapper) v);
        } else if (v instanceof WrappedColumn) {
            return apply(((WrappedColumn) v).getWrappedNode());
        } else if (v instanceof BooleanExpressionWrapper) {
            return new NegatingMatcher(apply(((BooleanExpressionWrapper) v).getDelegate()));
        } else if (v instanceof AndCondition) {
            AndCondition l = (AndCondition) v;
            ExpressionResolver left = apply(l.getLeft());
            LogicalOp op = l.getOperator();
            ExpressionResolver right = apply(l.getRight());
            return new LogicalExpression(left, op, right);
        } else if (v instanceof NullableCondition) {
            // Subquery conditions are wrapped in LazyQueryPlan; a bare SourceWrapper is first put
            // into a NullableCondition so both take the same path.
            return new LazyQueryPlan((NullableCondition) v);
        } else if (v instanceof SourceWrapper) {
            return new LazyQueryPlan(new NullableCondition((SourceWrapper) v));
        } else if (v instanceof DualOperand && Settings.instance.getBoolean(DriverProperty.SupportIntervalExpressions, false)) {
            return new NeverCancelled((DualOperand) v);
        } else if (v instanceof KeywordNode) {
            return new LiteralValue(((KeywordNode) v).getName());
        } else if (v instanceof ExistsSubqueryCondition) {
            // EXISTS builds the same NullableCondition form as a SourceWrapper but returns it as a
            // ColumnExpression instead of a LazyQueryPlan.
            SourceWrapper s = new SourceWrapper(((ExistsSubqueryCondition) v).getStatement());
            NullableCondition q = new NullableCondition(s);
            return new ColumnExpression(q);
        } else if (v instanceof NotNullCriteria) {
            // the "*" of COUNT(*) stands for the literal 1, as AggregateFunction takes it
            return apply(new NamedValueRef(ValueType.NUMBER, "1"));
        } else if (v == null) {
            return null;
        } else {
            throw ErrorBuilder.create(ErrorCategory.SQL, "Unsupported expression.");
        }
    }

    /**
     * Arguments are laid out as base, then WHEN/THEN pairs, then an optional ELSE. With six
     * arguments (base, w1, t1, w2, t2, e) the loop takes the pairs at 1-2 and 3-4 and leaves i at
     * 5, and 5 < 6 makes e the ELSE. With five arguments i ends at 5 and there is no ELSE. A
     * single argument gives no pairs and no ELSE.
     */
    protected ExpressionResolver convertCase(FunctionCallExpr func) throws Exception {
        CloneableList<AbstractNode> args = func.getArguments();
        ExpressionResolver firstComponent = null;
        if (args.size() == 0) throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid CASE clause.");
        // (size - 1) / 2 is the largest possible pair count and serves only as the initial
        // capacity.
        List<ConditionalExpression> whenExpressions = new ArrayList<ConditionalExpression>((args.size() - 1) / 2);
        AbstractNode e = args.get(0);
        // A null base leaves firstComponent null, and CaseExpression receives it that way.
        if (e != null) firstComponent = apply(e);
        ConditionalExpression elseExpression = null;
        int i = 1;
        while (i + 1 < args.size()) {
            ExpressionResolver when = apply(args.get(i++));
            if (i >= args.size()) throw ErrorBuilder.create(ErrorCategory.SQL, "It expects the THEN clause.");
            ExpressionResolver then = apply(args.get(i++));
            whenExpressions.add(new ConditionalExpression(when, then));
        }
        if (i < args.size()) {
            ExpressionResolver elseThen = apply(args.get(i));
            // The ELSE result is paired with ColumnValueConverter.DEFAULT in place of a WHEN
            // condition.
            elseExpression = new ConditionalExpression(ColumnValueConverter.DEFAULT, elseThen);
        }
        return new CaseExpression(func, firstComponent, whenExpressions, elseExpression);
    }

    protected ExpressionResolver convertConstant(ExpressionWrapper e) throws Exception {
        return new ColumnValueConverter(e.getValue());
    }

    protected ExpressionResolver convertFunction(FunctionCallExpr func) throws Exception {
        String funcName = func.getFunctionName();
        // CASE is checked before any argument is converted because convertCase reads the raw
        // arguments by position.
        if (StringUtil.equalsIgnoreCase("CASE", funcName)) return convertCase(func);
        CloneableList<AbstractNode> args = func.getArguments();
        List<ExpressionResolver> resolvers = new ArrayList<ExpressionResolver>(args.size());
        // Every argument is converted, in order, before the name is matched, so an unsupported
        // argument fails even for a known function.
        for (int i = 0; i < args.size(); i++) {
            AbstractNode e = args.get(i);
            resolvers.add(apply(e));
        }
        // Names are compared ignoring case. The five JSON_ functions share CachingCallFunction
        // with the name passed on, and any other name falls back to FunctionExpression.
        if (StringUtil.equalsIgnoreCase("CAST", funcName)) return new CastFunction(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("GREATEST", funcName)) return new GreatestExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("LEAST", funcName)) return new LeastExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("ABS", funcName)) return new AbsFunction(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("POWER", funcName)) return new PowerExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("EXPR", funcName)) return new ExprExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("ISNULL", funcName)) return new IsNullExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("SUM", funcName)) return new SumFunction(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("AVG", funcName)) return new AverageFunction(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("NEGATE", funcName)) return new NegateExpression(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("_ROW_NUMBER_", funcName)) return new RowNumberColumn(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("MOD", funcName)) return new ModFunction(func, resolvers);
        else if (StringUtil.equalsIgnoreCase("JSON_EXTRACT", funcName)) return new CachingCallFunction(func, funcName, resolvers);
        else if (StringUtil.equalsIgnoreCase("JSON_COUNT", funcName)) return new CachingCallFunction(func, funcName, resolvers);
        else if (StringUtil.equalsIgnoreCase("JSON_SUM", funcName)) return new CachingCallFunction(func, funcName, resolvers);
        else if (StringUtil.equalsIgnoreCase("JSON_MIN", funcName)) return new CachingCallFunction(func, funcName, resolvers);
        else if (StringUtil.equalsIgnoreCase("JSON_MAX", funcName)) return new CachingCallFunction(func, funcName, resolvers);
        else return new FunctionExpression(func, func.getFunctionName(), resolvers);
    }

    private AbstractDatabaseInfo convertComparison(ComparisonCondition cond) throws Exception {
        // A FALSE operator yields the constant boolean FALSE without converting either operand.
        if (cond.getOperator() == CompareOp.FALSE)
            return new ColumnValueConverter(new TypedValue(ValueType.BOOLEAN, "FALSE"));
        AbstractNode left = cond.getLeft(), right = cond.getRight();
        CompareOp op = cond.getOperator();
        // IN, NOT IN and both DISTINCT FROM forms go to the list form because their operands may
        // be sequences; other operators take one resolver per side.
        if (op != CompareOp.IN && op != CompareOp.NOT_IN && op != CompareOp.DISTINCT_FROM && op != CompareOp.NOT_DISTINCT_FROM) {
            ExpressionResolver leftResolver = apply(left);
            ExpressionResolver rightResolver = apply(right);
            return new RowComparison(leftResolver, op, rightResolver);
        } else return convertInList(left, right, op);
    }

    private RowComparison convertDistinctFrom(EqualityCondition cond) throws Exception {
        // A negated equality condition maps to NOT_DISTINCT_FROM, otherwise to DISTINCT_FROM.
        return convertInList(cond.getLeft(), cond.getRight(), cond.isNegated() ? CompareOp.NOT_DISTINCT_FROM : CompareOp.DISTINCT_FROM);
    }

    private RowComparison convertInList(AbstractNode left, AbstractNode right, CompareOp op) throws Exception {
        List<ExpressionResolver> l = toOperandList(left);
        List<List<ExpressionResolver>> r = toOperandRows(right);
        return new RowComparison(l, op, r);
    }

    /**
     * A NodeSequence gives one resolver per element, in order; any other node gives a one-element
     * list.
     */
    private List<ExpressionResolver> toOperandList(AbstractNode node) throws Exception {
        if (node instanceof NodeSequence) {
            AbstractNode[] terms = ((NodeSequence) node).getNodes();
            List<ExpressionResolver> items = new ArrayList<ExpressionResolver>(terms.length);
            for (int i = 0; i < terms.length; i++) {
                ExpressionResolver e = apply(terms[i]);
                items.add(e);
            }
            return items;
        } else {
            List<ExpressionResolver> single = new ArrayList<ExpressionResolver>(1);
            ExpressionResolver e = apply(node);
            single.add(e);
            return single;
        }
    }

    /**
     * Examples: x IN y gives one row [y]; x IN (1, 2, 3) gives one row [1, 2, 3]; (a, b) IN ((1,
     * 2), (3, 4)) gives two rows, [1, 2] and [3, 4].
     */
    private List<List<ExpressionResolver>> toOperandRows(AbstractNode node) throws Exception {
        List<List<ExpressionResolver>> rows = new ArrayList<List<ExpressionResolver>>();
        if (!(node instanceof NodeSequence)) {
            List<ExpressionResolver> single = new ArrayList<ExpressionResolver>(1);
            ExpressionResolver e = apply(node);
            single.add(e);
            rows.add(single);
            return rows;
        }
        AbstractNode[] items = ((NodeSequence) node).getNodes();
        // Only the first item decides between a list of rows and a single row; an empty sequence
        // takes the else branch and gives one empty row.
        if (items.length > 0 && items[0] instanceof NodeSequence) {
            for (int i = 0; i < items.length; i++) {
                List<ExpressionResolver> e = toOperandList(items[i]);
                rows.add(e);
            }
        } else {
            List<ExpressionResolver> e = toOperandList(node);
            rows.add(e);
        }
        return rows;
    }
}
