package SelveVik;

import java.util.List;

/**
 * ReplaceByAliasInGroupBy / OrderBy / Having: an expression of the clause that is written the
 * same as an aliased select item is replaced by that alias (SELECT UPPER(a) AS u ... ORDER BY
 * UPPER(a) becomes ORDER BY u), for sources that only take aliases there. The reverse of
 * GroupByOrderByHavingRewriter.
 */
final class ClauseRewriter extends ErrorTrappingHandler {
    private final ClauseType clauseType;

    public ClauseRewriter(ErrorTrappingHandler parent, List<Exception> errors, ClauseType type) {
        super(parent, errors);
        this.clauseType = type;
    }

    @Override
    public void visit(ResultNode node, SchemaLookup metadata, StatementScope context) {
        try {
            rewrite(node);
        } catch (Exception e) {
            if (errors != null)
                errors.add(e);
        }
    }

    private void rewrite(ResultNode node) throws Exception {
        if (node instanceof CompositeSelect) {
            rewrite(((CompositeSelect) node).getLeftSource());
            rewrite(((CompositeSelect) node).getRightSource());
            return;
        }
        if (!(node instanceof SelectQuery) || node.getRoot() == null)
            return;
        SelectQuery query = (SelectQuery) node;
        AliasMatcher matcher = new AliasMatcher(query.createEntries());
        if (clauseType == ClauseType.GROUPBY) {
            CloneableList<AbstractNode> elems = query.newColumns();
            for (int i = 0; i < elems.size(); i++) {
                AbstractNode res = ConditionUtils.rewrite(elems.get(i), null, matcher);
                if (res != elems.get(i))
                    elems.set(i, res);
            }
        } else if (clauseType == ClauseType.ORDERBY) {
            CloneableList<ResultColumn> rows = query.getRows();
            for (int i = 0; i < rows.size(); i++) {
                ResultColumn ref = rows.get(i);
                AbstractNode res = ConditionUtils.rewrite(ref.getExpression(), null, matcher);
                if (res != ref.getExpression())
                    rows.set(i, new ResultColumn(res, ref.getAlias(), ref.isVisible(), ref.isSortable()));
            }
            query.setRows(rows);
        } else if (query.getStartCondition() != null) {
            query.setStartCondition((AbstractUpdateCommand) ConditionUtils.rewrite(query.getStartCondition(), null, matcher));
        }
    }

    /** Matches a clause node against the aliased select items by their SQL text. */
    static final class AliasMatcher implements Comparison {
        private final CloneableList<NamedTypeBase> items = new CloneableList<NamedTypeBase>();
        private final List<String> texts = new java.util.ArrayList<String>();

        AliasMatcher(CloneableList<NamedTypeBase> selectItems) throws Exception {
            DatabaseDriver dialect = DatabaseDriver.createDefault();
            for (NamedTypeBase item : selectItems) {
                if (!item.hasAlias())
                    continue;
                AbstractNode expr;
                if (item instanceof FunctionCallExpr)
                    expr = new FunctionCallExpr(item.getLocalName(), ((FunctionCallExpr) item).getArguments());
                else if (item instanceof NamedColumn && item.getParentType() != null)
                    expr = item.getParentType();
                else if (item instanceof NamedColumn)
                    expr = new NamedColumn(item.getSourceNode(), item.getLocalName());
                else
                    continue;
                items.add(item);
                texts.add(dialect.getSqlFromNode(expr));
            }
        }

        private int indexOf(AbstractNode node) {
            if (node == null || items.size() == 0 || node instanceof AbstractUpdateCommand)
                return -1;
            try {
                String text = DatabaseDriver.createDefault().getSqlFromNode(node);
                for (int i = 0; i < texts.size(); i++) {
                    if (StringUtil.equalsIgnoreCase(texts.get(i), text))
                        return i;
                }
            } catch (Exception e) {
                // a node the dialect cannot write matches no item
            }
            return -1;
        }

        @Override
        public boolean matches(AbstractNode node, AbstractNode parent) {
            return indexOf(node) >= 0;
        }

        @Override
        public AbstractNode combine(AbstractNode node, AbstractNode parent) {
            int i = indexOf(node);
            return i < 0 ? node : new NamedColumn(items.get(i).getNamespace());
        }
    }
}
