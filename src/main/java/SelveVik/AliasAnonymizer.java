/*
 * Rewrites select queries so that table sources with a non-empty alias and either a nested query
 * or a parent get the alias prefix ANONYMOUSALIAS__. A CompositeSelect is split, and its two sides
 * are visited recursively. For a plain select, a ResultNodeWalker first walks the columns with
 * this handler, then the root source and the join targets reached through each source's filter are
 * rebuilt. A changed target is swapped in through ConditionUtils.replaceJoin, and the final root
 * is stored back with setRoot.
 */
package SelveVik;

import java.util.List;

/**
 * Renames user-defined aliases to ANONYMOUSALIAS__&lt;alias&gt;.
 */
final class AliasAnonymizer extends ErrorTrappingHandler {
    public AliasAnonymizer(ErrorTrappingHandler success, List<Exception> errors) {
        super(success, errors);
    }

    @Override
    public void visit(ResultNode node, SchemaLookup sync, StatementScope ec) throws Exception {
        if (!(node instanceof BoundedRowSet)) {
            return;//only selects are handled, other types of query are ignored
        }
        // Both sides go through this same method, so nested composites recurse until plain selects
        // are reached; the composite node itself is not rewritten.
        if (node instanceof CompositeSelect) {
            visit(((CompositeSelect) node).getLeftSource(), sync, ec);
            visit(((CompositeSelect) node).getRightSource(), sync, ec);
            return;
        }

        ResultNodeWalker columns = new ResultNodeWalker(this, errors, sync, ec);
        columns.walkColumns(node);

        // Any BoundedRowSet that is not a CompositeSelect is cast to SelectQuery here.
        SelectQuery sq = (SelectQuery) node;
        TableSource root = sq.getRoot();
        if (root == null) {
            return; //no table refs to make anonymous
        }

        root = anonymizeAlias(root);
        Argument join = root.getFilter();
        // Each Argument names its target source, and that target's own filter leads to the next
        // join; the chain ends at null.
        while (join != null) {
            TableSource next = join.getTarget();
            TableSource newNext = anonymizeAlias(next);
            // anonymizeAlias returns its argument unchanged when no rule applies, so an identity
            // check is enough to skip the replace. The new Argument keeps the join's type,
            // condition, using list and options.
            if (next != newNext) {
                root = ConditionUtils.replaceJoin(root, join,
                        new Argument(join.getJoinType(), newNext, join.getCondition(), join.getUsing(), join.getOptions()));
            }
            // Continue from newNext, which is the source now in the chain, not the old target.
            join = newNext.getFilter();
        }
        sq.setRoot(root);
    }

    private TableSource anonymizeAlias(TableSource alias) {
        // Alias t becomes ANONYMOUSALIAS__t. The rebuilt source keeps its name, filter and nested
        // query and clears parent, value, applied function and condition.
        if (alias.hasNestedQuery() && !StringUtil.isEmpty(alias.getAlias())) {
            alias = TableSource.builderOf(null, null,  alias.getName()).setAlias("ANONYMOUSALIAS__" + alias.getAlias()).
                    setFilter(alias.getFilter()).setParent(null).setNestedQuery(alias.getNestedQuery()).
                    setValue(null).setAppliedFunction(null).setCondition(null).build();
        }
        // This branch keeps the parent and drops the nested query instead.
        if (alias.hasParent() && !StringUtil.isEmpty(alias.getAlias())) {
            alias = TableSource.builderOf(null, null,  alias.getName()).setAlias("ANONYMOUSALIAS__" + alias.getAlias()).
                    setFilter(alias.getFilter()).setParent(alias.getParent()).setNestedQuery(null).
                    setValue(null).setAppliedFunction(null).setCondition(null).build();
        }
        return alias;
    }
}
