package SelveVik;

import java.util.List;

/**
 * ReplaceAliasInProjection: a select item that names the alias of an item before it gets that
 * item's expression in its place (SELECT a + 1 AS x, x * 2 AS y becomes SELECT a + 1 AS x,
 * (a + 1) * 2 AS y), for sources that do not resolve aliases within the select list. The same
 * replacement GroupByOrderByHavingRewriter makes in GROUP BY, ORDER BY and HAVING.
 */
final class AliasReplacer extends ErrorTrappingHandler {

    public AliasReplacer(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    public void apply(ResultNode node, SchemaLookup target, StatementScope context) {
        runWithFallback(node, target, context);
    }

    @Override
    public void visit(ResultNode node, SchemaLookup metadata, StatementScope context) throws Exception {
        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), metadata, context);
            visit(((CompositeSelect) node).getRightSource(), metadata, context);
            return;
        }
        if (!(node instanceof SelectQuery)) {
            return;
        }
        SelectQuery query = (SelectQuery) node;
        CloneableList<NamedTypeBase> items = query.createEntries();
        boolean changed = false;
        for (int i = 1; i < items.size(); i++) {
            NamedTypeBase item = items.get(i);
            AbstractNode res = ConditionUtils.rewrite(item, null, new EarlierAliases(items, i));
            if (res != item && res instanceof NamedTypeBase) {
                // the item keeps the name it had in the result
                items.set(i, new AliasBuilder().setExpression((NamedTypeBase) res)
                        .setAlias(item.hasAlias() ? item.getNamespace() : item.getLocalName()).build());
                changed = true;
            }
        }
        if (changed) {
            query.attachEntries(items);
        }
    }

    /** Matches an unqualified column named like the alias of one of the first items. */
    static final class EarlierAliases implements Comparison {
        private final CloneableList<NamedTypeBase> items;
        private final int count;

        EarlierAliases(CloneableList<NamedTypeBase> items, int count) {
            this.items = items;
            this.count = count;
        }

        private NamedTypeBase find(AbstractNode node) {
            if (!(node instanceof NamedColumn) || ((NamedColumn) node).getSourceNode() != null
                    || ((NamedColumn) node).getParentType() != null) {
                return null;
            }
            String name = ((NamedColumn) node).getLocalName();
            for (int i = count - 1; i >= 0; i--) {
                NamedTypeBase item = items.get(i);
                // a named value (NamedColumn with a value) is left alone: AliasBuilder rebuilds
                // such an item without its value
                if (item.hasAlias() && item.getParentType() == null
                        && StringUtil.equalsIgnoreCase(item.getNamespace(), name)
                        && !StringUtil.equalsIgnoreCase(item.getLocalName(), name)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public boolean matches(AbstractNode node, AbstractNode parent) {
            return find(node) != null;
        }

        @Override
        public AbstractNode combine(AbstractNode node, AbstractNode parent) {
            NamedTypeBase item = find(node);
            return item == null ? node : new AliasBuilder().setExpression(item).setAlias((String) null).build();
        }
    }
}
