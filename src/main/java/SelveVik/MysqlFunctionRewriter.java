/*
 * Extends the StatementRewriter walk so that each expression passes through three stages in order.
 * In the column clause, ROW_NUMBER may become _ROW_NUMBER_; in the criteria and column clauses,
 * DATABASE, SCHEMA and MYSQL_SYSTEM_VARIABLE calls gain the database name as an extra string
 * argument; otherwise the first rewriter in a fixed list that accepts the node replaces it. The
 * first two stages can return early, which skips both the list and the base rewriteExpression.
 * rewriteOperand rewrites function arguments before the base class handles the operand.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * A query modifier that rewrites MySQL functions in a query.
 */
final class MysqlFunctionRewriter extends StatementRewriter {

    private final String databaseName;

    /**
     * Order matters: only the first rewriter whose accepts returns true is applied, so an earlier
     * entry shadows later ones for the same node.
     */
    private final ArrayList<FunctionRewriter> rewriters = new ArrayList<FunctionRewriter>();

    public MysqlFunctionRewriter(String databaseName) {
        this.databaseName = databaseName;

        rewriters.add(new TruncateTranslator());

        rewriters.add(new PositionRewriter());
        rewriters.add(new NowFunctionRewriter());
        rewriters.add(new UtcTimestampRewriter());
        rewriters.add(new UtcDateFunctionRewriter());
        rewriters.add(new UtcTimeRewriter());
        rewriters.add(new CaseNullRewriter());

        rewriters.add(new DateAddRewriter());

        rewriters.add(new CurdateRewriter());
        rewriters.add(new StrToDateRewriter());
        rewriters.add(new CurtimeToDateFormat());

        rewriters.add(new CaseExpressionRewriter());
        rewriters.add(new NullifRewriter());
        rewriters.add(new OctetLengthRewriter());
        rewriters.add(new ExtractFunctionTranslator());
        rewriters.add(new StatisticsFunctionRewriter());
        rewriters.add(new TimestampRewriter());
        rewriters.add(new SubstringRewriter());
        rewriters.add(new TimestampAddConverter());
        rewriters.add(new IntegerCastFilter());
        rewriters.add(new UpperFunctionFactory());

    }

    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase value) throws Exception {
        // replace ROW_NUMBER with the _ROW_NUMBER_ function

        if ((value instanceof FunctionCallExpr) &&
                (clauseType == ClauseType.COLUMNS) && StringUtil.equalsIgnoreCase("ROW_NUMBER", value.getLocalName())) {

            FunctionCallExpr expr = (FunctionCallExpr) value;

            // A ROW_NUMBER without extra options is returned untouched, bypassing the rewriter
            // list and the base processing.
            if (expr.getExtraOptions() == null)
                return value;

            QueryParts parts = expr.getExtraOptions();

            if (((parts.getExprs() == null) || (parts.getExprs().size() == 0)) && (parts.getClause() == null)) {
                // simple case. we can move the parts.getTables() into the main
                // select.

                if ((parts.getTables() != null) && (currentElement instanceof SelectQuery)) {

                    // The row list is extended and then set back, and this only happens when the
                    // element being walked is a SelectQuery.
                    CloneableList<ResultColumn> rows = ((SelectQuery) currentElement).getRows();

                    rows.addAll(parts.getTables());
                    ((SelectQuery) currentElement).setRows(rows);
                }

                // Without an alias, the replacement gets the literal ROW_NUMBER in the alias
                // position, so the column keeps that label.
                if (expr.hasAlias()) {
                    return new FunctionCallExpr("_ROW_NUMBER_", expr.getAlias(), new CloneableList<AbstractNode>(), null);
                } else {
                    return new FunctionCallExpr("_ROW_NUMBER_", "ROW_NUMBER", new CloneableList<AbstractNode>(), null);
                }
            }
        }

        // rewrite database() and schema() methods to accept a databaseName
        // parameter
        if (value instanceof FunctionCallExpr && (clauseType == ClauseType.CRITERIA || clauseType == ClauseType.COLUMNS)) {
            FunctionCallExpr expr = (FunctionCallExpr) value;

            if (StringUtil.equalsIgnoreCase("DATABASE", expr.getLocalName())
                    || StringUtil.equalsIgnoreCase("SCHEMA", expr.getLocalName())
                    || StringUtil.equalsIgnoreCase("MYSQL_SYSTEM_VARIABLE", expr.getLocalName())) {

                // rewrite the expression as our own SQL function with a
                // databaseName parameter
                expr = (FunctionCallExpr) expr.clone();
                // For example, with databaseName "sales", DATABASE() becomes DATABASE('sales').
                expr.getArguments().add(new NamedValueRef(ValueType.STRING, databaseName));
                return expr;
            }
        }

        // go through each rewriter and see if any can rewrite the expression,
        // if so, we
        // stop rewriting it
        for (FunctionRewriter rewriter : rewriters) {
            if (rewriter.accepts(value)) {
                // The result is cast to NamedTypeBase, so any rewriter in the list has to return
                // that type; the rewritten node still goes through the base rewriteExpression
                // below.
                value = (NamedTypeBase) rewriter.resolve(value);
                break;
            }

        }

        return super.rewriteExpression(value);
    }

    @Override
    protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception {

        if (operand instanceof FunctionCallExpr) {
            FunctionCallExpr function = (FunctionCallExpr) operand;

            // Arguments are rewritten depth first and written back into the same list, so in
            // f(g(x)) the call g is handled before the base class sees f.
            for (int i = 0; i < function.getArguments().size(); i++)
                function.getArguments().set(i, rewriteOperand(function.getArguments().get(i)));
        }

        return super.rewriteOperand(operand);
    }
}
