/*
 * Rewrites distinct selects, recursing through both sides of composite selects. A distinct select
 * with an aggregate among its entries becomes an inner query with the original entries, conditions
 * and root, read by an outer query that selects those entries by name without distinct. With no
 * nested aggregate and an empty newColumns list, distinct is dropped and the entries go into that
 * list.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class DistinctRewriter extends ErrorTrappingHandler {
    public DistinctRewriter(ErrorTrappingHandler p, List<Exception> resolutionErrors) {
        super(p, resolutionErrors);
    }
    @Override
    public void visit(ResultNode node, SchemaLookup metadata, StatementScope context) throws Exception {
        // Each side is visited on its own and may itself be composite.
        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), metadata, context);
            visit(((CompositeSelect) node).getRightSource(), metadata, context);
        } else {
            // The cast below throws ClassCastException for any non-composite node that is not a
            // SelectQuery.
            ResultNodeWalker walker = new ResultNodeWalker(this, errors, metadata, context);
            walker.walkColumns(node);
            SelectQuery qsc = (SelectQuery) node;
            if (qsc.getRoot() == null) {
                return;
            }
            if (qsc.isDistinct() && AggregateChecker.containsAggregate(qsc.createEntries())) {
                CloneableList<ResultColumn> cl = qsc.getRows();
                if (cl != null && cl.size() > 0) {
                    // Rows change only on this clone, so returning from the loop leaves the select
                    // untouched.
                    CloneableList<ResultColumn> cl2 = (CloneableList<ResultColumn>)cl.clone();
                    ColumnMapping colMapper = new ColumnMapping();
                    colMapper.setColumns(qsc.createEntries());
                    for (int i = 0;i < cl2.size();i++) {
                        ResultColumn col = cl2.get(i);
                        AbstractNode expr = col.getExpression();
                        // One row expression with no matching entry abandons the whole rewrite.
                        if (!colMapper.matches(expr, null)) {
                            return;
                        }
                        AbstractNode replaced = colMapper.combine(expr, null);
                        // combine returns the same reference when nothing matched, so only
                        // rewritten rows are replaced.
                        if (replaced != expr) {
                            cl2.set(i, new ResultColumn(replaced, col.getAlias(), col.isVisible(), col.isSortable()));
                        }
                    }
                    qsc.setRows(cl2); 
                }
                // cle keeps the original entries for the inner query; clt gets a NamedColumn per
                // entry namespace for the outer one.
                CloneableList<NamedTypeBase> clt = new CloneableList<NamedTypeBase>();
                CloneableList<NamedTypeBase> cle = new CloneableList<NamedTypeBase>();
                CloneableList<NamedTypeBase> cl3 = qsc.createEntries();
                for (NamedTypeBase s : cl3) {
                    cle.add(s);
                    clt.add(new NamedColumn(s.getNamespace()));
                }
                CloneableList<AbstractNode> clt_copy = new CloneableList<AbstractNode>();
                for (NamedTypeBase s : clt) {
                    clt_copy.add(s);
                }
                // Built before the lines below, since it reads the start condition, fallback,
                // root, filters and distinct flag they replace or clear; it gets no rows and takes
                // the root's alias.
                TableSource qse = TableSource.nestedQueryBuilder(new SelectQuery(
                    cle,
                    qsc.getStartCondition(),
                    qsc.getFallback(),
                    new CloneableList<ResultColumn>(),
                    qsc.newColumns(),
                    qsc.isCached(),
                    qsc.getRoot(),
                    qsc.getFilters(),
                    qsc.isDistinct(),
                    null,
                    null,
                    false,
                    qsc.getOwner())
                ).setAlias(qsc.getRoot().getAlias()).build();
                qsc.attachEntries(clt);
                qsc.setTableSourcesFlag(clt_copy, qsc.isCached());
                qsc.setRoot(qse);
                qsc.setDistinct(false);
                qsc.attachFallback(null);
                qsc.setStartCondition(null);
            } else if (qsc.isDistinct() && 0 == qsc.newColumns().size() && !AggregateChecker.containsNestedAggregate(qsc.createEntries())) {
                // cl3 is the list newColumns returned, filled in place: required entries as
                // NamedColumn of their namespace, others as themselves.
                CloneableList<AbstractNode> cl3 = qsc.newColumns();
                for (NamedTypeBase v : qsc.createEntries()) {
                    if (v.isRequired()) {
                        cl3.add(new NamedColumn(v.getNamespace()));
                    } else {
                        cl3.add(v);
                    }
                }
                qsc.setDistinct(false);
                qsc.setTableSourcesFlag(cl3, qsc.isCached());
            }
        }
    }
    /**
     * Links expressions to the select's entries by SQL text from the default DatabaseDriver,
     * caching one text per entry.
     */
    class ColumnMapping implements Comparison {
        private CloneableList<NamedTypeBase> columns;
        private ArrayList<String> names;
        private DatabaseDriver dialect;
        public ColumnMapping() {
            DatabaseDriver d;
            try {
                d = DatabaseDriver.createDefault();
            } catch (Exception ex) {
                d = null;
            }
            dialect = d;
        }
        /**
         * names runs parallel to columns: only a FunctionCallExpr the driver renders gets text,
         * anything else null; for entries [a, COUNT(b)] it holds null then the text of COUNT(b).
         */
        public void setColumns(CloneableList<NamedTypeBase> columns) {
            this.columns = columns;
            this.names = new ArrayList<String>();
            for (NamedTypeBase column : columns) {
                boolean added = false;
                try {
                    DatabaseDriver dl = dialect;
                    if (dl != null && column instanceof FunctionCallExpr) {
                        names.add(dl.getSqlFromNode(column));
                        added = true;
                    }
                } catch (Exception ign) {
                }
                if (!added) {
                    names.add(null);
                }
            }
        }
        @Override
        public boolean matches(AbstractNode item, AbstractNode parent) {
            DatabaseDriver dl = dialect;
            // A NamedColumn matches an entry of the same namespace, ignoring case; failing that,
            // any NamedTypeBase matches when its rendered text equals a non-empty cached name.
            if (dl != null && item instanceof NamedTypeBase) {
                if (item instanceof NamedColumn) {
                    NamedColumn named = (NamedColumn)item;
                    for (int i = 0;i < columns.size();i++) {
                        NamedTypeBase column = columns.get(i);
                        if (StringUtil.equalsIgnoreCase(named.getNamespace(), column.getNamespace())) {
                            return true;
                        }
                    }
                }
                String s;
                try {
                    s = dl.getSqlFromNode(item);
                } catch (Exception ign) {
                    return false;
                }
                for (int i = 0;i < columns.size();i++) {
                    String name = names.get(i);
                    if (!StringUtil.isEmpty(name)) {
                        if (s.equals(name)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        @Override
        public AbstractNode combine(AbstractNode item, AbstractNode parent) {
            DatabaseDriver dl = dialect;
            if (dl != null && item instanceof NamedTypeBase) {
                String s;
                try {
                    s = dl.getSqlFromNode(item);
                } catch (Exception ign) {
                    return item;
                }
                for (int i = 0;i < columns.size();i++) {
                    NamedTypeBase column = columns.get(i);
                    String name = names.get(i);
                    if (!StringUtil.isEmpty(name)) {
                        if (s.equals(name)) {
                            return new NamedColumn(column.getNamespace());
                        }
                    }
                }
            }
            return item;
        }
    }
}
