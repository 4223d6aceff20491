/*
 * Rewrites a SELECT whose FROM chain uses only inner joins. Non-simple join conditions are taken
 * out of the joins and ANDed into the WHERE clause. visit recurses into both sides of a composite
 * select, walks the columns, and returns early when there is no root, when a join is not inner, or
 * when AggregateChecker accepts the root's join. Otherwise it calls flattenFromClauses, rewrites
 * each select entry against a source named by the root's alias, and stores the new entries, WHERE
 * and root on the select. One-element arrays act as in-out parameters between the static helpers.
 */
package SelveVik;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class SubqueryFlattener extends ErrorTrappingHandler {
    /**
     * Passed to ConditionUtils.rewrite for each entry, after setRoot has given it a source built
     * from the root's alias.
     */
    private DateTimeRewriteRule aliasRewriter = new DateTimeRewriteRule();

    public SubqueryFlattener(ErrorTrappingHandler handler, List<Exception> errors) {
        super(handler, errors);
    }

    @Override
    public void visit(ResultNode query, SchemaLookup metadata, StatementScope context) throws Exception {
        // Only BoundedRowSet queries are handled. A composite select is split, and each side is
        // visited on its own.
        if (!(query instanceof BoundedRowSet)) {
            return;
        }

        if (query instanceof CompositeSelect) {
            visit(((CompositeSelect) query).getLeftSource(), metadata, context);
            visit(((CompositeSelect) query).getRightSource(), metadata, context);
            return;
        }

        SelectQuery select = (SelectQuery) query;
        ResultNodeWalker walker = new ResultNodeWalker(this, errors, metadata, context);
        // Columns are walked before any early return, so they are walked even when nothing is
        // flattened.
        walker.walkColumns(select);

        CloneableList entries = select.createEntries();
        AbstractUpdateCommand where = select.getFallback();

        TableSource root = select.getRoot();
        if (root == null) {
            return;
        }
        CloneableList joins = select.newParameters();

        // only inner joins can be flattened
        boolean canFlatten = true;
        if (joins != null) {
            for (Iterator it = joins.iterator(); it.hasNext();) {
                Argument join = (Argument) it.next();
                if (JoinType.INNER != join.getJoinType()) {
                    canFlatten = false;
                    break;
                }
            }
        }

        if (!canFlatten) {
            return;
        }

        Argument rootJoin = root.getFilter();
        // When AggregateChecker accepts the root's join, the select is left as it is.
        if (AggregateChecker.isSafeJoin(rootJoin)) {
            return;
        }

        TableSource[] roots = new TableSource[] { root };
        AbstractUpdateCommand[] wheres = new AbstractUpdateCommand[] { where };
        flattenFromClauses(roots, wheres);

        TableSource leaf = TableSource.builder(root.getAlias()).build();

        aliasRewriter.setRoot(leaf);

        // Only the entries that the rewrite actually replaced are written back.
        for (int i = 0; i < entries.size(); i++) {
            NamedTypeBase item = (NamedTypeBase) entries.get(i);

            NamedTypeBase next = (NamedTypeBase) ConditionUtils.rewrite(item, null, aliasRewriter);
            if (next != item) {
                entries.set(i, next);
            }
        }

        // These writes happen only on this path. Every earlier return leaves the entries, WHERE
        // and root unchanged.
        select.attachEntries(entries);
        select.attachFallback(wheres[0]);
        select.setRoot(roots[0]);
    }

    /**
     * wheres[0] is cleared first, so it collects only the conditions split off from joins. The
     * original WHERE is ANDed in front of them at the end. Example: with WHERE w and one join
     * whose condition is a non-simple comparison c, the join's condition becomes null and the
     * WHERE becomes w AND c.
     */
    private static void flattenFromClauses(TableSource[] roots, AbstractUpdateCommand[] wheres) throws Exception {
        TableSource root = roots[0];
        TableSource scope = roots[0];

        AbstractUpdateCommand where = wheres[0];
        wheres[0] = null;

        TableSource from = root;
        Vector scopes = new Vector();
        Argument join = from.getFilter();
        // Follows the chain from root to its join's source, then to that source's join, and so on.
        // Each table that has a join is copied with its possibly reduced join. The last table,
        // which has no join, is not copied.
        while (join != null) {
            AbstractUpdateCommand clause = join.getCondition();
            if (!ConditionUtils.isSimpleCondition(clause)) {
                AbstractUpdateCommand[] clauses = new AbstractUpdateCommand[] { clause };
                splitCondition(clauses, wheres);

                join = new Argument(join.getJoinType(), join.getSource(), clauses[0], join.getUsing(), join.getOptions());
            }

            TableSource scope2 = TableSource.builderOf(from.getSchema(), from.getTable(), from.getName()).setAlias(from.getAlias()).setFilter(join).setParent(from.getParent()).setNestedQuery(from.getNestedQuery()).setValue(from.getValue()).setAppliedFunction(from.getAppliedFunction()).setCondition(from.getCondition()).build();
            scopes.add(scope2);

            from = join.getSource();
            join = from.getFilter();
        }

        // Rebuilds the nesting from the end. Each copied parent gets a join whose source is the
        // child already rebuilt, so the reduced conditions appear along the whole chain. With no
        // joins, roots[0] stays the original root.
        if (scopes.size() > 0) {
            scope = (TableSource) scopes.get(scopes.size() - 1);

            for (int i = scopes.size() - 1; i >= 1; i--) {
                TableSource item = scope;
                TableSource parent = (TableSource) scopes.get(i - 1);

                Argument parentJoin = parent.getFilter();
                scope = TableSource.builderOf(parent.getSchema(), parent.getTable(), parent.getName()).setAlias(parent.getAlias()).setFilter(new Argument(parentJoin.getJoinType(), item, parentJoin.getCondition(), parentJoin.getUsing(), parentJoin.getOptions())).setParent(parent.getParent()).setNestedQuery(parent.getNestedQuery()).setValue(parent.getValue()).setAppliedFunction(parent.getAppliedFunction()).setCondition(parent.getCondition()).build();
            }
        }

        roots[0] = scope;

        if (where != null) {
            if (wheres[0] != null) {
                wheres[0] = new AndCondition(where, LogicalOp.And, wheres[0]);
            } else {
                wheres[0] = where;
            }
        }
    }

    /**
     * Removes from wheres[0] the parts that ConditionUtils reports as not simple and ANDs them
     * onto cropped[0]. It writes back the remainder, or null if nothing remains. For an AND, each
     * non-simple side is split recursively into the same cropped holder, and the AND is rebuilt
     * from the sides that survive. Example: a AND x, where only the comparison x is non-simple,
     * leaves a in wheres[0] and appends x to cropped[0].
     */
    private static void splitCondition(AbstractUpdateCommand[] wheres, AbstractUpdateCommand[] cropped) throws Exception {
        AbstractUpdateCommand where = wheres[0];
        AbstractUpdateCommand cw = wheres[0];

        AbstractUpdateCommand clause = cropped[0];
        AbstractUpdateCommand cr = cropped[0];

        if (where instanceof AndCondition) {
            AndCondition and = (AndCondition) where;
            AbstractUpdateCommand left = (AbstractUpdateCommand) and.getLeft();
            AbstractUpdateCommand[] lefts = new AbstractUpdateCommand[] { left };

            boolean modified = false;

            if (!ConditionUtils.isSimpleCondition(left)) {
                splitCondition(lefts, cropped);
                modified = true;
            }

            AbstractUpdateCommand right = (AbstractUpdateCommand) and.getRight();
            AbstractUpdateCommand[] rights = new AbstractUpdateCommand[] { right };
            if (!ConditionUtils.isSimpleCondition(right)) {
                splitCondition(rights, cropped);
                modified = true;
            }

            if (modified) {
                if (lefts[0] != null && rights[0] != null) {
                    cw = new AndCondition(lefts[0], and.getOperator(), rights[0]);
                    cr = cropped[0];
                } else if (lefts[0] != null) {
                    cw = lefts[0];
                    cr = cropped[0];
                } else if (rights[0] != null) {
                    cw = rights[0];
                    cr = cropped[0];
                } else {
                    cw = null;
                    cr = cropped[0];
                }
            }
        } else if (where instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition) where;
            if (!ConditionUtils.isSimpleCondition(comparison)) {
                cw = null;
                // Appends after whatever was cropped earlier, so moved conditions keep their
                // left-to-right order.
                cr = cr != null ? new AndCondition(clause, LogicalOp.And, comparison) : comparison;
            }
        }

        wheres[0] = cw;
        cropped[0] = cr;
    }
}
