/*
 * A comparison node in the query tree. It evaluates a binary condition row by row and can also
 * turn that condition into SQL text for pushdown to a table source. The constructor picks one
 * nested ComparisonOperator strategy from the operator. accept then gives that strategy the
 * execution context and both operands, and operate delegates every evaluation to it, so accept
 * must run before any evaluation. evaluateIn is the pushdown entry: it tries IN-list and tuple
 * rewrites into grouped FilterClause predicates, and otherwise substitutes known subquery values
 * and mapped columns into the parent condition, settles a tri-state form and may attach a range
 * hint. In every strategy, an operand whose isLeaf() is true yields UNKNOWN unless the subclass
 * overrides isNullOperand.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.sql.Types;

/**
 * AbstractUpdateCommand node
 * left operator right
 */
public class ConditionFilter extends AbstractTypedNode implements SqlExpression {

    /**
     * Matches the regex metacharacters braces, parentheses, brackets, dot, plus, star, question
     * mark, caret, dollar and bar. LikeOperator prefixes each match with a backslash, so LIKE text
     * is matched literally before % and _ are translated.
     */
    private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");

    private final CompareOp operator;
    /**
     * Chosen once in the constructor from the operator and reused for every evaluation through
     * operate.
     */
    private final ComparisonOperator strategy;
    private final Argument subQuery;
    /**
     * When true, isNested reports true, which stops accept from caching TRUE for open operands.
     */
    private final boolean ignoreNull;
    /**
     * True for operators whose condition evaluateIn may rewrite by substituting known values and
     * mapped columns. It stays false for IS, IS NOT, unrecognised operators and row comparisons.
     */
    private boolean needsComparison = false;

    /**
     * Picks the evaluation strategy from the parent condition's operator. The operator field must
     * be assigned before isRowComparison runs, because that check reads it.
     */
    public ConditionFilter(ComparisonCondition condition, SqlExpression parent, Argument subOp, boolean ignoreNull) {
        super(condition.getOperatorText(), parent, condition);
        this.operator = condition.getOperator();
        this.subQuery = subOp;
        this.ignoreNull = ignoreNull;

        if (isRowComparison()) {
            // Row forms (IN, DISTINCT FROM and NOT DISTINCT FROM against a SourceWrapper) test
            // membership in a DistinctValueMap instead of comparing scalars.
            strategy = new RowDistinctOperator(getOperator());
        } else {

            CompareOp opt = this.operator;
            if (opt.equals(CompareOp.EQUAL)) {
                strategy = new EqualOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.CONTAINS)) {
                strategy = new ContainsOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.BIGGER)) {
                strategy = new GreaterOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.BIGGER_EQUAL)) {
                strategy = new GreaterEqualOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.SMALLER)) {
                strategy = new LessOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.SMALLER_EQUAL)) {
                strategy = new LessEqualOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.NOT_EQUAL)) {
                strategy = new NotEqualOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.IS)) {
                // IS and IS NOT leave needsComparison false, which keeps them out of the value
                // substitution in evaluateIn.
                strategy = new IsOperator();
            } else if (opt.equals(CompareOp.IS_NOT)) {
                strategy = new IsNotOperator();
            } else if (opt.equals(CompareOp.LIKE)) {
                // LIKE patterns use a backslash as the escape character.
                strategy = new LikeOperator("\\");
                needsComparison = true;
            } else if (opt.equals(CompareOp.IN)) {
                // Plain IN is not negated in the null sense, so a null operand still yields
                // UNKNOWN before membership is checked.
                strategy = new InListOperator(false);
                needsComparison = true;
            } else if (opt.equals(CompareOp.NOT_IN)) {
                // NOT IN inverts the membership result but keeps the same null rule as IN.
                strategy = new NotInOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.FALSE)) {
                strategy = new AlwaysFalseOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.DISTINCT_FROM)) {
                strategy = new DistinctFromOperator();
                needsComparison = true;
            } else if (opt.equals(CompareOp.NOT_DISTINCT_FROM)) {
                strategy = new NotDistinctFromOperator();
                needsComparison = true;
            } else {
                // Any other operator answers UNKNOWN for every non-null pair.
                strategy = new DefaultOperator();
            }
        }
    }

    public boolean isNeedsComparison() {
        return needsComparison;
    }

    @Override
    public Argument getSubQuery() {
        return subQuery;
    }

    public CompareOp getOperator() {
        return operator;
    }

    /**
     * True only when the parent is a ComparisonCondition whose right side is a SourceWrapper and
     * the operator is IN, DISTINCT FROM or NOT DISTINCT FROM. Any other shape gives false.
     */
    public boolean isRowComparison() {
        if (getParentGroup() instanceof ComparisonCondition) {
            if (((ComparisonCondition) getParentGroup()).getRight() instanceof SourceWrapper) {
                return operator.equals(CompareOp.IN)
                        || operator.equals(CompareOp.NOT_DISTINCT_FROM)
                        || operator.equals(CompareOp.DISTINCT_FROM);
            }
        }
        return false;
    }

    public boolean isIn() {
        return operator == CompareOp.IN;
    }

    /** The operands can change sides (with the operator mirrored): a plain comparison. */
    public boolean isReversible() {
        return operator == CompareOp.EQUAL || operator == CompareOp.NOT_EQUAL
                || operator == CompareOp.BIGGER || operator == CompareOp.BIGGER_EQUAL
                || operator == CompareOp.SMALLER || operator == CompareOp.SMALLER_EQUAL;
    }


    public boolean isIs() {
        return operator == CompareOp.IS;
    }

    @Override
    public void accept(QueryExecutionContext ctx) throws Exception {
        // The parent is visited first. The strategy then receives the context and operands, which
        // it needs before operate can evaluate anything.
        super.accept(ctx);
        strategy.setup(ctx, getLeft(), getRight());

        // An open operand makes the condition cache TRUE. An attached subquery (isDistinct) or
        // ignoreNull (isNested) vetoes this.
        boolean isTrue = (getLeft().isOpen() || getRight().isOpen()) && !isDistinct() && !isNested();
        if (isTrue) setCachedResult(TriState.TRUE);
    }

    @Override
    public boolean isConstant() {
        // Reported as constant for every instance, whatever its operands.
        return true;
    }

    @Override
    public void resolve() throws Exception {
        // Children resolve before this node, so this node's own resolution sees resolved operands.
        for (FlagHolder child : getChildren()) child.resolve();
        super.resolve();
    }

    @Override
    public boolean isNested() {
        return super.isNested() || ignoreNull;
    }

    @Override
    public boolean isDistinct() {
        return subQuery != null || super.isDistinct();
    }

    @Override
    public String getName() {
        // Null when there is no subquery or when the subquery has no target; otherwise the
        // target's name.
        return subQuery == null ? null : (subQuery.getTarget() == null ? null : subQuery.getTarget().getName());
    }

    /**
     * Produces the pushdown form of this condition for the given table. Row comparisons, and plain
     * IN under a restricting SlicingMode, may return early with grouped predicates or an IN text.
     * Every other case falls through to the generic path, which renders the parent condition
     * (possibly rewritten) with a resolved tri-state form and an optional range hint.
     */
    ExpressionSet evaluateIn(ClausePlacer eva, boolean isInList, TableSource table, SortedRecordMap tableReps, ConditionSet exprs, QueryExecutionContext ctx, boolean shouldAlias, HashSet<TableSource> fieldtables) throws Exception {

        // For IS in list mode, a table missing from a supplied fieldtables set turns list mode
        // off; a null set leaves it unchanged.
        if (isInList && isIs()) {
            if (fieldtables != null && !fieldtables.contains(table))
                isInList = false;
        }

        // rform stays null in list mode so that resolveTriState can settle it later; outside list
        // mode it starts as true.
        Boolean rform = isInList ? null : true;


        if (isRowComparison()) {
            FlagHolder left=getLeft();
            FlagHolder right=getRight();

            if (right instanceof InFilterOperator && left instanceof SelectItem) {
                // The rewrite applies only when the left column belongs to this table, with
                // aliases compared ignoring case.
                if (StringUtil.equalsIgnoreCase(((SelectItem) left).getRecord().getAlias(),table.getAlias())) {
                    // An initialized evaluator in list mode only caches TRUE and then continues to
                    // the generic path below.
                    if (isInList && eva.isInitialized())
                        setCachedResult(TriState.TRUE);
                    else {
                        // A range comparison anywhere in the WHERE clause skips the IN rewrite and
                        // leaves the condition to the generic path.
                        if (!isRangeOperator(eva.getClause(QueryClauseType.Where))) {

                            boolean inParam = true;
                            Boolean qualityFlag = null;

                            AbstractNode leftOperand=((ComparisonCondition) getParentGroup()).getLeft();
                            AbstractNode[] listOperands = {leftOperand};
                            String listValues = null;

                            Object mode=eva.getCondition(getParentGroup());
                            // Under a restricting mode the IN values are read as rows and grouped
                            // by buildMatchGroups. Fetching on the right operand is paused while
                            // they are read and resumed in finally, even when reading throws.
                            if (mode instanceof SlicingMode && ((SlicingMode) mode).hasRestriction()) {
                                // Build match expressions for IN condition
                                ((InFilterOperator) right).disableFetch();
                                try {
                                    List<List<AbstractNode>> listInBuilder = ((InFilterOperator) right).getPushdownPredicates(shouldAlias);
                                    ExpressionSet result = buildMatchGroups((SlicingMode) mode, listOperands, listInBuilder, inParam, qualityFlag);
                                    // A null result means no rows came back, so execution
                                    // continues with listValues still null.
                                    if (result != null) return result;
                                } finally {
                                    ((InFilterOperator) right).enableFetch();
                                }

                            } else {
                                listValues = ((InFilterOperator) right).buildSql(shouldAlias);
                            }

                            // A missing list text is rendered as IN (NULL), with the quality flag
                            // set to false.
                            if (listValues == null) {
                                qualityFlag = false;
                                listValues = "IN (NULL)";
                            }

                            StringBuilder builder = new StringBuilder();
                            // Example: a left operand rendering as col and a list text IN (1, 2)
                            // give col IN (1, 2).
                            builder.append(DatabaseDriver.createDefault().getSqlFromOperand(leftOperand));
                            builder.append(" ").append(listValues);

                            return new ExpressionSet(inParam, builder.toString(), qualityFlag, null);
                        }
                    }
                }
            }else if (right instanceof ResultRowsBuilder&& left instanceof InListExpression) {
                if (isInList && eva.isInitialized())
                    setCachedResult(TriState.TRUE);
                else {
                    if (!isRangeOperator(eva.getClause(QueryClauseType.Where))) {
                        // This path always reports list mode, whatever value was passed in.
                        isInList=true;
                        Boolean qualityFlag = null;
                        AbstractNode[] listOperands = null;
                        listOperands = (((InListExpression) left).buildTargets(ExecModel.getTracer(ctx.getSession())));

                        if (listOperands != null) {
                            // Build match expressions for IN condition
                            ((InFilterOperator) right).disableFetch();
                            try {
                                List<List<AbstractNode>> listInBuilder = ((InFilterOperator) right).getPushdownPredicates(shouldAlias);
                                // A limit of -1 never equals a chunk size, so under a restricted
                                // mode all rows end up in one IN predicate; the match flag is set
                                // when the mode is evaluative.
                                ExpressionSet result = buildMatchGroups(new SlicingMode(SlicingMode.Restriction.Ultimate, -1), listOperands, listInBuilder, isInList, qualityFlag);
                                if (result != null) return result;
                            } finally {
                                ((InFilterOperator) right).enableFetch();
                            }


                        }
                        // Reached when no grouped result was returned. The false form passes
                        // unchanged through resolveTriState.
                        rform=false;
                    }
                }
            }



        } else if (isIn()) {
            FlagHolder left=getLeft();
            if (left instanceof SelectItem) {
                if (StringUtil.equalsIgnoreCase(((SelectItem) left).getRecord().getAlias(), table.getAlias())) {
                    Object obj=eva.getCondition(getParentGroup());
                    if (obj instanceof SlicingMode && ((SlicingMode) obj).hasRestriction()) {
                        AbstractNode rightOperand=((ComparisonCondition) getParentGroup()).getRight();
                        // Only a literal value list on the right is expanded. Each item becomes a
                        // one-element row, so a IN (1, 2, 3) yields the rows [1], [2], [3] for
                        // buildMatchGroups.
                        if (rightOperand instanceof NodeSequence) {
                            AbstractNode leftOperand= ((ComparisonCondition) getParentGroup()).getLeft();
                            AbstractNode[] listOperands = {leftOperand};
                            AbstractNode[] items = ((NodeSequence) rightOperand).getNodes();
                            List<List<AbstractNode>> pairs = new ArrayList<>();
                            for (AbstractNode item: items) {
                                List<AbstractNode> seqItem = new ArrayList<>();
                                seqItem.add(item);
                                pairs.add(seqItem);
                            }

                            ExpressionSet result = buildMatchGroups((SlicingMode) obj, listOperands, pairs, isInList, rform);
                            if (result != null) return result;
                        }
                    }
                }
            }
        }

        // Generic path: start from the parent condition and rewrite it only for operators that
        // allow value substitution.
        ComparisonCondition condition=(ComparisonCondition) getParentGroup();
        boolean isInPredicate = false;

        if (!isInList && isNeedsComparison()) {
            // Known scalar subquery values are substituted first, then columns are renamed through
            // tableReps. Either step may return a new condition, and the first step may return
            // null.
            condition = substituteMappedColumns(substituteKnownValues(condition, exprs), tableReps);
            // Any rewrite switches to list mode. A null condition forces the false form; otherwise
            // the form is left to resolveTriState. IN is flagged when the rewritten operator is
            // IN.
            if (condition != getParentGroup()) {
                isInList = true;
                isInPredicate = condition != null && condition.getOperator() != null && condition.getOperator() == CompareOp.IN;
                rform = condition == null ? false : null;
            }
        }

        Boolean effectiveForm = resolveTriState(rform, table, ctx);

        // A range hint is built only when the form is not already known to be true.
        ExpressionValueMap rangeHint = effectiveForm != null && effectiveForm.equals(true) ? null : buildRangeHint(table, tableReps, ctx);
        return new ExpressionSet(isInList, DatabaseDriver.createDefault().getSqlFromCondition(condition), effectiveForm, rangeHint, isInPredicate);
    }

    /**
     * Returns a known status unchanged. Otherwise, if both sides are aggregate and neither is a
     * SubQueryNode, the condition is evaluated now: TRUE gives true, any other result gives false,
     * and a thrown exception gives null. Failing that, the right side, or else the left, is taken
     * if it is an aggregate SelectItem. The table's pushed time-span condition can then prove the
     * comparison: >= with a start bound, or <= with an end bound, yields true and caches TRUE.
     */
    private Boolean resolveTriState(Boolean status, TableSource table, QueryExecutionContext ctx) {
        if (status != null) return status;
        FlagHolder left=getLeft();
        FlagHolder right=getRight();

        FlagHolder field = null;
        if (right.isAggregate() && left.isAggregate() && !(right instanceof SubQueryNode) && !(left instanceof SubQueryNode)) {
            try {
                status = evaluate(null) == TriState.TRUE;
            } catch (Exception e) {
                status = null;
            }
            field =null;
        } else if (right.isAggregate() && right instanceof SelectItem) {
            field = right;
        } else if (left.isAggregate() && left instanceof SelectItem) {
            field = left;
        }

        if (field != null) {
            TimeSpanSlicingMode range = ctx.getStatementCache().getPushedCondition(table);
            // The pushed range must select this field's buffer; strict > and < never reach true
            // here.
            if (range != null && range.isSelected(((SelectItem) field).getBuffer())) {
                if (getOperator() == CompareOp.BIGGER_EQUAL && range.hasStart() ||
                    getOperator() == CompareOp.SMALLER_EQUAL && range.hasEnd()) {
                    status = true;
                    setCachedResult(TriState.TRUE);

                }
            }

        }
        return status;
    }

    /**
     * Handles each side that knownConds contains and that is an UncorrelatedScalarSubquery. The
     * subquery is evaluated and the operand is replaced by a NamedValueRef literal of its type and
     * data. A leaf result returns null at once. If nothing is replaced, the same condition object
     * comes back, which lets the caller detect a rewrite by identity.
     */
    private ComparisonCondition substituteKnownValues(ComparisonCondition condition, ConditionSet knownConds) throws Exception {
        AbstractNode left= condition.getLeft();
        AbstractNode right= condition.getRight();
        CompareOp operator= condition.getOperator();

        FlagHolder leftNode=getLeft();
        if (knownConds.contains(leftNode)) {
            if (leftNode instanceof UncorrelatedScalarSubquery) {
                TreeNode2 eval=leftNode.evaluate(null);
                if (eval.isLeaf()) {
                    return null;
                }
                left = new NamedValueRef(new TypedValue(eval.getDeclaredType(),eval.getData(), null));
                // Clearing condition signals that a new condition must be built from the replaced
                // operands.
                condition = null;
            }
        }

        FlagHolder rightNode=getRight();
        if (knownConds.contains(rightNode)) {
            if (rightNode instanceof UncorrelatedScalarSubquery) {
                TreeNode2 eval=rightNode.evaluate(null);
                if (eval.isLeaf()) {
                    return null;
                }
                right = new NamedValueRef( new TypedValue(eval.getDeclaredType(),eval.getData(), null));
                condition=null;
            }
        }
        return condition != null ? condition : new ComparisonCondition(left,operator,right);
    }

    /**
     * Renames columns through the mapping. A null or empty mapping, or any side that cannot be
     * mapped, returns the condition unchanged, so a partial rename never happens.
     */
    private ComparisonCondition substituteMappedColumns(ComparisonCondition condition,SortedRecordMap columnMapping) {
        if (condition == null) return null;
        if (!(columnMapping == null || columnMapping.size() == 0)) {

            AbstractNode left= mapOperand(getLeft(), condition.getLeft(), columnMapping);
            if (left == null) return condition;
            AbstractNode right= mapOperand(getRight(), condition.getRight(),columnMapping);
            if (right == null) return condition;
            return new ComparisonCondition(left,condition.getOperator(),right);
        } else {
            return condition;
        }
    }

    /**
     * Maps one operand. Aggregate SelectItems and aggregate InListExpressions are kept as they
     * are. A non-aggregate SelectItem becomes a NamedColumn of its mapped record and text. An
     * unmapped column, or any other node, yields null.
     */
    private AbstractNode mapOperand(FlagHolder node,AbstractNode operand,SortedRecordMap columnMapping) {
        if (node instanceof SelectItem) {
            if (node.isAggregate())
                return operand;
            else {
            SelectItem column=(SelectItem)node;
            if (!columnMapping.containsKey(column)) {
                return null;
            }

            SelectItem mapped=columnMapping.get(column);
            return new NamedColumn(mapped.getRecord(),mapped.getText());
            }
        } else if (node instanceof InListExpression && node.isAggregate()) {
            return operand;
        }
        return null;
    }

    /**
     * Renders the rows as one IN predicate and appends it as a FilterClause carrying the given
     * flags.
     */
    private void addComparisons(List<FilterClause> predicates, List<List<AbstractNode>> listInBuilder, AbstractNode[] listOperands, boolean inParam,Boolean qualityFlag) throws Exception {
        ComparisonCondition condition=buildInPredicate(listOperands,listInBuilder);
        StringBuilder builder =new StringBuilder();
        builder.append(DatabaseDriver.createDefault().getSqlFromCondition(condition));
        FilterClause predicate =new FilterClause(inParam,builder.toString(),qualityFlag,true, null);
        predicates.add(predicate);
    }

    /**
     * Builds target IN (rows). With several operands, the target and each row become
     * NodeSequences: operands a, b with rows [1, 2], [3, 4] give (a, b) IN ((1, 2), (3, 4)). With
     * one operand only the first value of each row is used, giving a IN (1, 3).
     */
    private static ComparisonCondition buildInPredicate(AbstractNode[] listOperands,List<List<AbstractNode>> listInBuilder) {
        boolean composite=listOperands.length > 1;
        AbstractNode[] list=new AbstractNode[listInBuilder.size()];

        for (int x=0;x < listInBuilder.size();x++) {
            AbstractNode value=null;

            List<AbstractNode> row=listInBuilder.get(x);

            if (composite) {
                AbstractNode[] rowContext=row.toArray(new AbstractNode[row.size()]);
                 value=new NodeSequence(rowContext);
            } else {
                value=row.get(0);
            }

            list[x] = value;
        }

        AbstractNode target=composite ? new NodeSequence(listOperands) : listOperands[0];
        NodeSequence rowContext1=new NodeSequence(list);

        ComparisonCondition condition=new ComparisonCondition(target,CompareOp.IN,rowContext1);
        return condition;
    }

    /**
     * Returns null for a null or empty row list, so callers can fall back. A restricted mode
     * splits the rows into chunks of getLimit rows, each rendered as one IN predicate. Any other
     * mode yields one predicate per row: an AND chain of equalities that pairs each value with the
     * operand at the same position.
     */
    private ExpressionSet buildMatchGroups(SlicingMode mode, AbstractNode[] listOperands, List<List<AbstractNode>> listInBuilder, boolean inParam, Boolean qualityFlag) throws Exception {
        if (listInBuilder == null || listInBuilder.isEmpty()) return null;

        List<FilterClause> predicates = new ArrayList<>();

        boolean attached = mode.isEvaluativeIn();
        boolean matched = false;
        if (mode.isRestrictedIn()) {
            List<List<AbstractNode>> tail = new ArrayList<>();

            for (List<AbstractNode> row: listInBuilder) {
                tail.add(row);
                // Example: a limit of 2 with five rows gives chunks of 2, 2 and 1. A limit that is
                // never reached, such as -1, keeps all rows in one chunk.
                if (tail.size() == mode.getLimit()) {
                    addComparisons(predicates, tail, listOperands, inParam, qualityFlag);
                    tail = new ArrayList<>();
                }
            }

            if (!tail.isEmpty()) {
                addComparisons(predicates, tail, listOperands, inParam, qualityFlag);
            }

        } else {
            for (List<AbstractNode> row: listInBuilder) {
                AbstractNode value = row.get(0);
                AbstractNode left = listOperands[0];
                AbstractUpdateCommand cond = new ComparisonCondition(left, CompareOp.EQUAL, value);
                // Row [1, 2] against operands a, b gives a = 1 AND b = 2. A row must not hold more
                // values than there are operands.
                for (int x = 1; x < row.size(); x++) {
                    value =row.get(x);
                    left = listOperands[x];
                    ComparisonCondition next = new ComparisonCondition(left, CompareOp.EQUAL, value);
                    cond = new AndCondition(cond, LogicalOp.And, next);

                }

                StringBuilder builder=new StringBuilder();
                builder.append(DatabaseDriver.createDefault().getSqlFromCondition(cond));
                FilterClause predicate = new FilterClause(inParam, builder.toString(), qualityFlag, true, null);
                predicates.add(predicate);
            }
        }

        // Matched is set only in evaluative mode, and only when a chunk may hold more than one
        // row; -1 counts as unlimited.
        if (attached) matched = mode.getLimit() == -1 || mode.getLimit() > 1;

        ExpressionSet result = new ExpressionSet(predicates, matched);
        return result;
    }

    /**
     * Needs a pushed condition for the table and two SelectItem operands, one of them aggregate
     * and not a SubQueryNode. Range statistics are looked up only for <, <=, > and >=.
     */
    private ExpressionValueMap buildRangeHint(TableSource table, SortedRecordMap columnMapping, QueryExecutionContext ctx) {
        if (ctx.getStatementCache().getPushedCondition(table) == null) return null;

        // columnField is the non-constant side, valueField the constant one
        SelectItem columnField = null;
        SelectItem valueField = null;

        if (getLeft() instanceof SelectItem && getRight() instanceof SelectItem) {
            SelectItem leftField = (SelectItem) getLeft();
            SelectItem rightField = (SelectItem) getRight();

            // When both sides qualify, the right side becomes the value side.
            if (rightField.isAggregate() && !(rightField instanceof SubQueryNode)) {
                columnField = leftField;
                valueField = rightField;
            } else if (leftField.isAggregate() && !(leftField instanceof SubQueryNode)) {
                columnField = rightField;
                valueField = leftField;
            }
        }

        if (valueField == null)
            return null;

        TimeSpanSlicingMode stats = isRangeOperator(getOperator()) ?
                findRangeStats(getOperator(), table, columnField, valueField, ctx) : null;
        return buildRangeFilter(columnField, valueField, columnMapping, ctx, getOperator(), stats);
    }

    /**
     * Wraps the value side in a single ValuePropagation term keyed by the context's row
     * comparator. It then builds a disjunctive condition on the column side, renamed through
     * columnMapping when the mapping has an entry for it. With stats, the column key is a
     * DualChildNode registered with them, flagged true for > and >= and false for < and <=.
     */
    static ExpressionValueMap buildRangeFilter(SelectItem leftField, SelectItem rightField, SortedRecordMap columnMapping,
                                               QueryExecutionContext ctx, CompareOp operator, TimeSpanSlicingMode stats) {
        RowKey hint = new RowKey(rightField, ctx.getRowComparator());
        ComparisonTerm term = new ComparisonTerm(hint, operator, PropagationMode.ValuePropagation);
        CandidateList candidates = new CandidateList();
        candidates.add(term);
        if (columnMapping !=null && columnMapping.containsKey(leftField))
            leftField = columnMapping.get(leftField);

        RowKey field = null;
        if (stats != null) {
            field = new DualChildNode(leftField, ctx.getRowComparator());
            stats.register((DualChildNode) field,
                    (operator == CompareOp.BIGGER_EQUAL) || (operator == CompareOp.BIGGER));
        } else {
            field = new RowKey(leftField, ctx.getRowComparator());
        }

        DisjunctiveCondition condition = new DisjunctiveCondition(field, candidates);
        return new ExpressionValueMap(field, condition, ctx);
    }

    @Override
    protected TreeNode2 operate(TreeNode2 left, TreeNode2 right) {
        // Each evaluation delegates to the strategy, which accept must have set up first.
        return strategy.evaluate(left, right);
    }

    @Override
    protected TreeNode2 operateAlt(TreeNode2 left, TreeNode2 right) {
        // The alternative evaluation is identical to operate.
        return operate(left, right);
    }

    /**
     * Returns the pushed time-span condition only when the column belongs to this table by alias
     * and its text equals, ignoring case, the start key for > or >=, or the end key for < or <=.
     * Otherwise it returns null.
     */
    private TimeSpanSlicingMode findRangeStats(CompareOp operator, TableSource table,
                                               SelectItem left, SelectItem right, QueryExecutionContext ctx) {
        if (left == null || right == null)
            return null;

        if (!StringUtil.equalsIgnoreCase(left.getRecord().getAlias(), table.getAlias()))
            return null;

        TimeSpanSlicingMode stats = ctx.getStatementCache().getPushedCondition(table);
        if (stats == null)
            return null;

        boolean lft = false;
        boolean gte = false;
        lft = (operator == CompareOp.BIGGER || operator == CompareOp.BIGGER_EQUAL)
                && StringUtil.equalsIgnoreCase(stats.getStartKey(), left.getText());
        gte = (operator == CompareOp.SMALLER || operator == CompareOp.SMALLER_EQUAL)
                && StringUtil.equalsIgnoreCase(stats.getEndKey(), left.getText());

        if (lft) return stats;
        if (gte) return stats;
        return null;
    }

    private boolean isRangeOperator(CompareOp op) {
        return op == CompareOp.BIGGER_EQUAL || op == CompareOp.BIGGER
                || op == CompareOp.SMALLER_EQUAL || op == CompareOp.SMALLER;
    }

    /** Whether a clause (the conditions the provider takes in it) holds a range comparison. */
    private boolean isRangeOperator(List<Object> clause) {
        // A null clause counts as holding no range comparison, and items that are not
        // ComparisonConditions are ignored.
        if (clause != null) {
            for (Object item : clause) {
                if (item instanceof ComparisonCondition && isRangeOperator(((ComparisonCondition) item).getOperator()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Fallback strategy that answers UNKNOWN for every pair not already caught by the null check.
     */
    static class DefaultOperator extends ComparisonOperator {
        private DefaultOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return TriState.UNKNOWN;
        }
    }

    /**
     * Evaluates CONTAINS through a ContainsFunction built in prepare. setup stores the context
     * before calling prepare, so the settings lookup works there.
     */
    static class ContainsOperator extends ComparisonOperator {
        private SqlFunction regexCache =null;
        private FunctionCallContext evaluator =null;

        private ContainsOperator() {
            super();
        }

        @Override
        public void prepare(FlagHolder left, FlagHolder right) throws Exception {
            super.prepare(left, right);
            regexCache = new ContainsFunction();
            evaluator = new QueryEngineSettings(context.getSettings().getProxy());
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            try {
                // The function result is wrapped in a StatusCode and compared with TRUE. Any
                // exception yields FALSE rather than UNKNOWN.
                Object result = regexCache.invoke(evaluator,new Object[]{left.getData(),right.getData()});
                StatusCode status=new StatusCode(result,null);
                return status.compareWith(TriState.TRUE, ctx) == 0 ? TriState.TRUE : TriState.FALSE;
            } catch (Exception e) {
                return TriState.FALSE;
            }
        }
    }

    /**
     * Negation of IN membership. It is not negated in the null sense, so null operands still give
     * UNKNOWN.
     */
    static class NotInOperator extends InListOperator {
        public NotInOperator() {
            super(false);
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return matchesIn(left,right, ctx) ? TriState.FALSE : TriState.TRUE;
        }
    }

    /**
     * Inverts NOT DISTINCT FROM. Both treat nulls as comparable values, so evaluation never
     * returns UNKNOWN.
     */
    static class DistinctFromOperator extends NotDistinctFromOperator {
        private DistinctFromOperator() {
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return super.compare(left, right, ctx) == TriState.TRUE ? TriState.FALSE : TriState.TRUE;
        }
    }

    static class NotDistinctFromOperator extends InListOperator {
        public NotDistinctFromOperator() {
            super(true);
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return false;
        }

        @Override
        protected boolean matchesIn(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            // A composite right side is tested by membership, and a single value by equality
            // through compareWith.
            if (right instanceof AbstractCompositeFilter) {
                return super.matchesIn(left, right, ctx);
            } else {
                return left.compareWith(right, ctx) == 0;
            }
        }
    }

    /**
     * Membership test against a DistinctValueMap for row comparisons. The null check is suppressed
     * for the two DISTINCT forms and kept for IN.
     */
    static class RowDistinctOperator extends InListOperator {

        private final boolean distinct;

        public RowDistinctOperator(CompareOp operator) {
            super(operator.equals(CompareOp.NOT_DISTINCT_FROM) || operator.equals(CompareOp.DISTINCT_FROM));
            this.distinct = operator.equals(CompareOp.DISTINCT_FROM);
        }

        @Override
        protected boolean matchesIn(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            // The result is XOR-ed with distinct: IN and NOT DISTINCT FROM are true when the map
            // contains the left value, DISTINCT FROM when it does not.
            return distinct != ((DistinctValueMap) right).contains(left);
        }

    }

    /**
     * Base membership strategy. negated only disables the null-operand UNKNOWN; it does not invert
     * the result.
     */
    static class InListOperator extends ComparisonOperator {

        private final boolean negated;

        public InListOperator(boolean negated) {
            this.negated = negated;
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return negated ? false : super.isNullOperand(left, right);
        }

        protected boolean matchesIn(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            // A right side that is not an AbstractCompositeFilter is never a match.
            if (!(right instanceof AbstractCompositeFilter)) return false;
            return ((AbstractCompositeFilter) right).containsNode(left, ctx);
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return matchesIn(left,right, ctx) ? TriState.TRUE : TriState.FALSE;
        }
    }

    /**
     * FALSE for every pair, nulls included.
     */
    static class AlwaysFalseOperator extends ComparisonOperator {
        private AlwaysFalseOperator() {
            super();
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return false;
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return TriState.FALSE;
        }
    }

    /**
     * Translates a SQL LIKE pattern into an anchored regular expression. A constant pattern is
     * compiled once in prepare; otherwise it is recompiled from the right value on every compare.
     */
    static class LikeOperator extends ComparisonOperator {

        private Pattern pattern;
        private final String escape;
        private boolean patternReady;

        public LikeOperator(String escape) {
            this.escape = escape;
        }

        private String escapeRegex(String value) {
            // $0 re-inserts the matched character after a literal backslash, so a.b becomes a\.b.
            return SPECIAL_CHARS.matcher(value).replaceAll("\\\\$0");
        }

        /**
         * Replaces token with replacement except where the escape character escapes it. It finds
         * the first escape+token pair and counts the run of escape characters ending there. An odd
         * run makes that token literal: the text before it is translated, the escape is dropped,
         * the token is kept and the rest is handled recursively, so a\%b% becomes a%b.* for % and
         * .*. An even run, or no pair at all, replaces every token.
         */
        private String replaceUnescaped(String pattern, String token, String replacement) {
            int count = 0;
            int pos = pattern.indexOf(escape + token);
            for (int x = pos; x >= 0; x--) {
                String ch = pattern.substring(x, x + 1);
                if (ch.equals(escape)) {
                    count++;
                } else {
                    break;
                }
            }
            if (count % 2 > 0) {
                String prefix = pattern.substring(0, pos);
                String segment = pattern.substring(pos + 2);
                segment = replaceUnescaped(segment, token, replacement);
                return prefix.replace(token, replacement) + token + segment;
            } else {
                return pattern.replace(token, replacement);
            }
        }

        /**
         * Example: [ab]% becomes \[ab\]%, then \[ab\].*, then has the bracket escapes undone to
         * [ab].*, and is finally anchored as ^[ab].*$. Brackets and caret therefore keep their
         * regex meaning.
         */
        private String toRegex(String s) {
            String r = escapeRegex(s);
            r = replaceUnescaped(r, "%", ".*");
            r = replaceUnescaped(r, "_", ".");
            r = r.replace(escape + "[", "[")
                    .replace(escape + "]", "]")
                    .replace(escape + "^", "^");
            r = "^" + r + "$";
            return r;
        }

        @Override
        public void prepare(FlagHolder left, FlagHolder right) throws Exception {
            if (right.isAggregate()) {
                compilePattern(right.evaluate(null));
                patternReady = true;
            }
        }

        private void compilePattern(TreeNode2 value) {
            // A null or leaf value leaves no pattern, which makes compare answer UNKNOWN.
            if (value !=null&& !value.isLeaf()) {
                String regexString = toRegex(value.getData().toString());
                // DOTALL lets % and _ match line breaks; case folding follows the context setting.
                int flags = Pattern.DOTALL;
                if (getContext().isCaseInsensitive()) flags |= Pattern.CASE_INSENSITIVE;
                pattern = Pattern.compile(regexString, flags);
            } else {
                pattern = null;
            }
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            // Only a null left value is short-circuited; a null pattern value is handled in
            // compare.
            return left.isLeaf();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            // Non-constant patterns are compiled on every call, so pattern holds the pattern of
            // the last pair compared.
            if (!patternReady) compilePattern(right);
            if (pattern == null) return TriState.UNKNOWN;
            return pattern.matcher(left.getData().toString()).matches() ?
                    TriState.TRUE :
                    TriState.FALSE;
        }
    }

    static class NotEqualOperator extends ComparisonOperator {
        private NotEqualOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith( right, ctx) == 0 ? TriState.FALSE : TriState.TRUE;
        }
    }

    /**
     * Same test as NOT EQUAL, but nulls are compared instead of yielding UNKNOWN.
     */
    static class IsNotOperator extends NotEqualOperator {
        private IsNotOperator() {
            super();
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return false;
        }
    }

    /**
     * Same test as EQUAL, but nulls are compared instead of yielding UNKNOWN.
     */
    static class IsOperator extends EqualOperator {
        private IsOperator() {
            super();
        }

        @Override
        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return false;
        }
    }

    /**
     * The ordering strategies map the sign of compareWith to TRUE or FALSE.
     */
    static class LessEqualOperator extends ComparisonOperator {
        private LessEqualOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith(right, ctx) <= 0 ?
                    TriState.TRUE :
                    TriState.FALSE;
        }
    }

    static class LessOperator extends ComparisonOperator {
        private LessOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith(right, ctx) < 0 ?
                    TriState.TRUE :
                    TriState.FALSE;
        }
    }

    static class EqualOperator extends ComparisonOperator {
        private EqualOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith(right, ctx) == 0 ? TriState.TRUE : TriState.FALSE;
        }
    }

    static class GreaterEqualOperator extends ComparisonOperator {
        private GreaterEqualOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith( right, ctx) >= 0 ? TriState.TRUE : TriState.FALSE;
        }
    }

    static class GreaterOperator extends ComparisonOperator {
        private GreaterOperator() {
            super();
        }

        @Override
        protected TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx) {
            return left.compareWith(right, ctx) > 0 ? TriState.TRUE : TriState.FALSE;
        }
    }

    /**
     * Shared base of the strategies. It holds the context given by setup, answers UNKNOWN for null
     * operands unless a subclass overrides that, and dispatches non-null pairs to compare.
     */
    static abstract class ComparisonOperator {

        /**
         * Index 0 holds the left operand's aggregate flag and index 1 the right's; setup sets
         * both.
         */
        private final boolean[] constantOperands = new boolean[]{false, false};

        protected QueryExecutionContext context;
        private boolean firstCall = true;
        /**
         * Decided on the first non-null pair and kept for every later call.
         */
        private boolean nullLiteral;

        private ComparisonOperator() {
        }

        protected QueryExecutionContext getContext() {
            return context;
        }

        protected boolean isNullOperand(TreeNode2 left, TreeNode2 right) {
            return left.isLeaf() || right.isLeaf();
        }

        /**
         * Requires setup to have run, because compare receives the stored context.
         */
        public StatusCode evaluate(TreeNode2 left, TreeNode2 right) {
            if (isNullOperand(left, right)) {
                return TriState.UNKNOWN;
            } else {
                // decided once, on the first evaluated pair
                if (firstCall) {
                    // True when one operand is DATE-typed and the other operand is aggregate, for
                    // example a DATE left value against a constant right operand.
                    nullLiteral = (left.getDeclaredType()==Types.DATE&&constantOperands[1])||
                    (right.getDeclaredType()==Types.DATE&&constantOperands[0]);
                    firstCall = false;
                }
                if (nullLiteral) {
                    // The saved isReadOnly value is passed back to setAutoCommit in finally, so
                    // the change made for this compare is undone even if compare throws.
                    boolean mode = context.isReadOnly();
                    context.setAutoCommit(nullLiteral);
                    try {
                        return compare(left, right, context);
                    } finally {
                        context.setAutoCommit(mode);
                    }
                } else {
                    return compare(left, right, context);
                }
            }
        }

        protected abstract TriState compare(TreeNode2 left, TreeNode2 right, QueryExecutionContext ctx);

        /**
         * Order matters: the context is stored before prepare so that subclasses can read it, and
         * the aggregate flags are recorded after prepare.
         */
        public void setup(QueryExecutionContext ctx, FlagHolder left, FlagHolder right) throws Exception {
            this.context = ctx;
            prepare(left, right);

            constantOperands[0] = left.isAggregate();
            constantOperands[1] = right.isAggregate();
        }

        /**
         * Hook for per-operand preparation; empty by default.
         */
        public void prepare(FlagHolder left, FlagHolder right) throws Exception {
        }
    }
}
