/*
 * Evaluates a comparison either between two scalar expressions or between a list of left
 * expressions and rows of right expressions, with three-valued results where null means unknown.
 * evaluate picks a helper by operator and by how many left expressions there are; each helper asks
 * ctx.getCallback().compare about single pairs and combines the Boolean or null answers, returning
 * as soon as the result is decided. A null from any pair is remembered and turns an otherwise
 * undecided result into null.
 */
package SelveVik;

import java.util.List;

public final class RowComparison extends AbstractDatabaseInfo {
    /**
     * leftOperand and rightOperand are used only by the scalar constructor, leftOperands and
     * rightRows only by the list one; the unused pair is null, which is how evaluate and isEnabled
     * tell the forms apart.
     */
    private final ExpressionResolver leftOperand;
    private final ExpressionResolver rightOperand;
    private final CompareOp operator;
    private final List<ExpressionResolver> leftOperands;
    private final List<List<ExpressionResolver>> rightRows;

    public RowComparison(ExpressionResolver leftOperand, CompareOp operator, ExpressionResolver rightOperand) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
        this.leftOperands = null;
        this.rightRows = null;
    }

    public RowComparison(List<ExpressionResolver> list, CompareOp operator,
                         List<List<ExpressionResolver>> rightRows) {
        this.leftOperand = null;
        this.rightOperand = null;
        this.operator = operator;
        this.leftOperands = list;
        this.rightRows = rightRows;
    }

    @Override
    public Object evaluate(EvalContext ctx, ResultRowCursor reader) throws Exception {
        // The list form handles DISTINCT_FROM, NOT_DISTINCT_FROM, IN and NOT_IN here; every other
        // case reaches the pairwise compare at the end, which needs the scalar constructor.
        if (this.leftOperands != null && this.rightRows != null) {
            if (this.operator == CompareOp.DISTINCT_FROM || this.operator == CompareOp.NOT_DISTINCT_FROM) {
                Object[] lvals = new Object[this.leftOperands.size()];

                // All left values are evaluated once up front and reused for every right row.
                for (int l = 0; l < this.leftOperands.size(); l++) {
                    lvals[l] = this.leftOperands.get(l).evaluate(ctx, reader);
                }

                // A single left value is compared only with the expressions of the first right
                // row; more values go through row-by-row matching.
                if (this.leftOperands.size() == 1 && this.rightRows != null) {
                    return this.evaluateRowDistinct(ctx, reader, lvals);
                }

                return this.evaluateIn(ctx, reader, lvals);
            }

            if (this.operator == CompareOp.IN || this.operator == CompareOp.NOT_IN) {
                Object[] lvals = new Object[this.leftOperands.size()];

                for (int l = 0; l < this.leftOperands.size(); l++) {
                    lvals[l] = this.leftOperands.get(l).evaluate(ctx, reader);
                }

                if (this.leftOperands.size() == 1) {
                    Object lval = lvals[0];

                    // A null single left value gives unknown at once, without evaluating any right
                    // expression.
                    if (lval == null) {
                        return null;
                    }

                    return this.evaluateSingleIn(ctx, reader, lval);
                }

                // evaluateNotIn serves IN as well as NOT_IN when there are several left values.
                return this.evaluateNotIn(ctx, reader, lvals);
            }
        }

        Object lval = this.leftOperand.evaluate(ctx, reader);
        Object rval = this.rightOperand.evaluate(ctx, reader);
        return ctx.getCallback().compare(lval, rval, this.operator);
    }

    @Override
    public Location resolve(EvalContext ctx) throws Exception {
        return Location.DEFAULT;
    }

    @Override
    public boolean isEnabled() throws Exception {
        // The list form is enabled only if every left expression and every expression of every
        // right row is; rightRows may be null here.
        if (this.leftOperands != null) {
            for (int l = 0; l < this.leftOperands.size(); l++) {
                if (!this.leftOperands.get(l).isEnabled()) {
                    return false;
                }
            }

            if (this.rightRows != null) {
                int k;

                for (k = 0; k < this.rightRows.size(); k++) {
                    List<ExpressionResolver> list = this.rightRows.get(k);

                    for (int i = 0; i < list.size(); i++) {
                        if (!list.get(i).isEnabled()) {
                            return false;
                        }
                    }
                }
            }

            return true;
        } else {
            // In the scalar form a null operand counts as enabled.
            if (this.leftOperand != null && !this.leftOperand.isEnabled()) {
                return false;
            } else {
                return this.rightOperand == null || this.rightOperand.isEnabled();
            }
        }
    }

    private Object evaluateIn(EvalContext ctx, ResultRowCursor reader, Object[] lvals) throws Exception {
        boolean foundNull = false;
        int r;
        Object match;

        // DISTINCT_FROM is true only if no right row matches; one matching row gives false at
        // once, an unknown row with no match gives null, and no right rows gives true.
        if (this.operator == CompareOp.DISTINCT_FROM) {
            for (r = 0; r < this.rightRows.size(); r++) {
                match = this.matchRowDistinct(ctx, reader, lvals, this.rightRows.get(r));

                if (match == null) {
                    foundNull = true;
                } else if ((Boolean) match) {
                    return false;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return true;
            }
        } else {
            // NOT_DISTINCT_FROM: rows giving null then true return true, rows giving null then
            // false return null, and no right rows gives false.
            for (r = 0; r < this.rightRows.size(); r++) {
                match = this.matchRowDistinct(ctx, reader, lvals, this.rightRows.get(r));

                if (match == null) {
                    foundNull = true;
                } else if ((Boolean) match) {
                    return true;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return false;
            }
        }
    }

    private Object evaluateNotIn(EvalContext ctx, ResultRowCursor reader, Object[] lvals) throws Exception {
        boolean foundNull = false;
        int r;
        Object match;

        // IN compares rows by EQUAL: the first fully equal row gives true, else null if any row
        // was unknown, else false.
        if (this.operator == CompareOp.IN) {
            for (r = 0; r < this.rightRows.size(); r++) {
                match = this.matchRowEqual(ctx, reader, lvals, this.rightRows.get(r));

                if (match == null) {
                    foundNull = true;
                } else if ((Boolean) match) {
                    return true;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return false;
            }
        } else {
            // NOT_IN mirrors IN: an equal row gives false, otherwise null if any row was unknown,
            // otherwise true, so an empty row list gives true.
            for (r = 0; r < this.rightRows.size(); r++) {
                match = this.matchRowEqual(ctx, reader, lvals, this.rightRows.get(r));

                if (match == null) {
                    foundNull = true;
                } else if ((Boolean) match) {
                    return false;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return true;
            }
        }
    }

    private Object evaluateSingleIn(EvalContext ctx, ResultRowCursor reader, Object lval) throws Exception {
        boolean sawNull = false;

        // Rows are flattened: lval is compared with every expression of every row. E.g. with IN,
        // lval 3 against rows [1], [x], [3] where x compares as unknown returns true at the third
        // row.
        for (int r = 0; r < this.rightRows.size(); r++) {
            List<ExpressionResolver> row = this.rightRows.get(r);

            for (int c = 0; c < row.size(); c++) {
                ExpressionResolver expr = row.get(c);
                Object rval = expr.evaluate(ctx, reader);
                Object eq = ctx.getCallback().compare(lval, rval, CompareOp.EQUAL);

                if (eq == null) {
                    sawNull = true;
                } else if ((Boolean) eq) {
                    // An equal value decides at once: true for IN, false for NOT_IN.
                    if (this.operator == CompareOp.IN) {
                        return true;
                    }

                    return false;
                }
            }
        }

        if (sawNull) {
            return null;
        } else {
            // With no equal value and nothing unknown, IN gives false and NOT_IN true.
            return this.operator != CompareOp.IN;
        }
    }

    private Object evaluateRowDistinct(EvalContext ctx, ResultRowCursor reader, Object[] lvals) throws Exception {
        boolean foundNull = false;
        Object lval0 = lvals[0];
        // Needs at least one right row; only row 0 is read and any later rows are ignored.
        List<ExpressionResolver> list;

        // DISTINCT_FROM is true only if lval0 is distinct from every expression in row 0, so an
        // empty row gives true.
        if (this.operator == CompareOp.DISTINCT_FROM) {
            list = this.rightRows.get(0);

            for (int c = 0; c < list.size(); c++) {
                ExpressionResolver expr = list.get(c);
                Object rval = expr.evaluate(ctx, reader);
                Object r = ctx.getCallback().compare(lval0, rval, CompareOp.DISTINCT_FROM);

                if (r == null) {
                    foundNull = true;
                } else if (!(Boolean) r) {
                    return false;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return true;
            }
        } else {
            // NOT_DISTINCT_FROM is true as soon as one expression in row 0 is not distinct from
            // lval0; an empty row gives false.
            list = this.rightRows.get(0);

            for (int c = 0; c < list.size(); c++) {
                ExpressionResolver expr = list.get(c);
                Object rval = expr.evaluate(ctx, reader);
                Object r = ctx.getCallback().compare(lval0, rval, CompareOp.NOT_DISTINCT_FROM);

                if (r == null) {
                    foundNull = true;
                } else if ((Boolean) r) {
                    return true;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return false;
            }
        }
    }

    private Object matchRowDistinct(EvalContext ctx, ResultRowCursor reader, Object[] lvals,
                                    List<ExpressionResolver> row) throws Exception {
        // A missing row, or one whose width differs from the left list, is a plain non-match
        // (false), never unknown.
        if (row != null && row.size() == lvals.length) {
            boolean foundNull = false;

            for (int i = 0; i < lvals.length; i++) {
                Object lval = lvals[i];
                ExpressionResolver expr = row.get(i);
                Object rval = expr.evaluate(ctx, reader);
                // One false column decides false; true needs every column true.
                Object r = ctx.getCallback().compare(lval, rval, CompareOp.NOT_DISTINCT_FROM);

                if (r == null) {
                    foundNull = true;
                } else if (!(Boolean) r) {
                    return false;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private Object matchRowEqual(EvalContext ctx, ResultRowCursor reader, Object[] lvals,
                                 List<ExpressionResolver> row) throws Exception {
        if (row != null && row.size() == lvals.length) {
            boolean foundNull = false;

            for (int i = 0; i < lvals.length; i++) {
                Object lval = lvals[i];
                ExpressionResolver expr = row.get(i);
                Object rval = expr.evaluate(ctx, reader);
                // Same shape as matchRowDistinct but with EQUAL; e.g. (1, 2) against a row whose
                // first pair is unknown and second equal gives null.
                Object r = ctx.getCallback().compare(lval, rval, CompareOp.EQUAL);

                if (r == null) {
                    foundNull = true;
                } else if (!(Boolean) r) {
                    return false;
                }
            }

            if (foundNull) {
                return null;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
