package SelveVik;

import java.util.List;

/**
 * Rewrites the column references of select statements against their
 * FROM items.
 */
final class SubqueryRewriter extends ErrorTrappingHandler {
    private static final TableSourceFilter
        defaultVisitor = new JoinFilter(true);

    /**
     * Constructs the rewriter.
     *
     * @param parent The parent visitor.
     * @param errors The list of errors.
     */
    public SubqueryRewriter(
            ErrorTrappingHandler parent,
            List<Exception> errors) {
        super(parent, errors);
    }

    /**
     * Traverses into the nodes.
     *
     * @param element The element to process.
     * @param target  The metadata target.
     * @param path    The path to this node.
     */
    @Override
    public void visit(ResultNode element,
                      SchemaLookup target,
                      StatementScope path)
            throws Exception {
        // visit only rowsets
        if (!(element instanceof BoundedRowSet))
            return;

        // Joins are not rewritten themselves. Both sides are visited in turn.
        if (element instanceof CompositeSelect) {
            CompositeSelect join = (CompositeSelect)element;
            visit(join.getLeftSource(),
                target, path);
            visit(join.getRightSource(),
                    target, path);
            return;
        }
        
        // get the statement
        SelectQuery statement = (SelectQuery)
                element;

        // scan the element tree for conditions
        ResultNodeWalker traverser =
                new ResultNodeWalker(this, errors,
                    target, path);
        // Columns are walked before the check below, so even statements with no root still get the
        // walk.
        traverser.walkColumns(statement);
        
        // only conditions need rewriting
        if (statement.getRoot() == null)
            return;

        // find all column expressions
        CloneableList<TableSource>
                domains = SqlTypes.
                    collectStatementsWith(statement,
                    defaultVisitor);

        // get the list of columns
        ColumnRewriter strategy = new
                ColumnRewriter(domains, statement.createEntries(),
                        this, target);

        // rewrite the conditions
        rewriteSelect(statement, strategy, target);
    }

    /**
     * Rewrites the sub-select.
     */
    private void rewriteSelect(SelectQuery select,
                               ColumnRewriter strategy,
                               SchemaLookup target) {
        // get the list of columns
        CloneableList<NamedTypeBase>
                columns = select.createEntries();
        CloneableList<NamedTypeBase>
                newColumns = new
                CloneableList<NamedTypeBase>();
        // Exists conditions are kept as they are, but their subquery is rewritten recursively with
        // the same strategy.
        for (int i = 0; i < columns.size(); i++) {
            // get the column
            NamedTypeBase column = columns.get(i);

            if (column instanceof ExistsCondition) {
                // get the source
                BoundedRowSet subselect = ((SourceWrapper)
                    column.getOwnerType()).getSource();
                if (subselect.getRoot() != null) {
                    // resolve the names in the subquery
                    rewriteSelect((SelectQuery)subselect,
                            strategy, target);
                }

                // don't modify the top-level select
                newColumns.add(column);
            }
            else
                // add the rewritten column
                newColumns.add(
                    (NamedTypeBase)ConditionUtils.rewrite(column,
                        null,strategy));
        }
        select.attachEntries(newColumns);

        // get the list of conditions
        TableSource original = select.getRoot();
        TableSource source;
        // This walks the chain of filters. The loop step reads from source, so source must be
        // assigned in every pass before the step runs.
        for (Argument filter = original.getFilter(); filter != null;
                filter = source.getFilter()) {
            // get the join
            AbstractUpdateCommand join = filter.getCondition();
            source = filter.getTarget();

            // nested source
            if (source.hasParent()) {
                // build the SelectQuery
                SelectQuery query = new
                        SelectQuery(null);
                query.attachEntries(
                    new CloneableList<NamedTypeBase>());
                query.setRoot(source.getParent());
                // A nested source is wrapped in a temporary query and visited. Failures are
                // recorded and the filter walk goes on.
                try {
                    // resolve the names in the subquery
                    visit(query, target,
                        StatementScope.create(query));
                } catch (Exception e) {
                    errors.add(e);
                }

                // remake the column
                if (source.getParent() != query.getRoot()) {
                    source = TableSource.builderOf(
                            null, null, source.getName())
                            .setAlias(source.getAlias())
                            .setFilter(source.getFilter())
                            .setParent(query.getRoot())
                            .setNestedQuery(null)
                        .setValue(null)
                            .setAppliedFunction(null)
                            .setCondition(null)
                            .build();
                }
            }

            // rebuild if there's been a change
            if (source != filter.getTarget()) {
                // clone the filter
                Argument updatedFilter =
                        new Argument(filter.getJoinType(),
                            source, filter.getCondition(),
                            filter.getUsing(),
                            filter.getOptions());

                // clone the join
                original =
                        ConditionUtils.replaceJoin(original, filter,
                    updatedFilter);
                // Later replacements must use the updated filter, because original now holds it
                // instead of the old one.
                filter = updatedFilter;
            }

            // rewrite the selector
            AbstractUpdateCommand updatedJoin = (AbstractUpdateCommand)
                    ConditionUtils.rewrite(join, null,
                        strategy);
            if (join != updatedJoin) {
                // clone the join
                original = ConditionUtils.replaceJoin(original,
                    filter, new Argument(filter.getJoinType(),
                        filter.getTarget(), updatedJoin,
                        filter.getUsing(), filter.getOptions()));
            }
        }

        // clone the select
        select.setRoot(original);

        // rewrite the filter condition
        if (select.getFallback() != null) {
            select.attachFallback((AbstractUpdateCommand)
                ConditionUtils.rewrite(
                    select.getFallback(),
                    null,
                    strategy));
        }

        // rewrite having clause
        if (select.getStartCondition() != null) {
            // withClause changes the shared strategy object itself. The clause stays set for later
            // rewrites, and nothing here puts it back to NONE.
            select.setStartCondition((AbstractUpdateCommand)
                ConditionUtils.rewrite(select.getStartCondition(),
                            null,
                    strategy.withClause(
                        ClauseType.HAVING)));
        }

        // rebuild the group by expressions
        CloneableList<AbstractNode>
                groupBys = select.newColumns();
        // Group-by entries are replaced in place only when the rewrite returned a new node.
        for (int i = 0; i < groupBys.size(); i++) {
            // get the group by expression
            AbstractNode groupBy = groupBys.get(i);
            AbstractNode updatedGroupBy =
                    ConditionUtils.
                    rewrite(groupBy, null,
                            strategy.withClause(
                                ClauseType.GROUPBY));
            if (updatedGroupBy != groupBy)
                groupBys.set(i, updatedGroupBy);
        }
        select.setTableSourcesFlag(groupBys, select.isCached());

        // rebuild the order by expressions
        CloneableList<ResultColumn>
                orders = select.getRows();
        for (int i = 0; i < orders.size(); i++) {
            // get the order
            ResultColumn order = orders.get(i);
            AbstractNode expression =
                    ConditionUtils.rewrite(order.getExpression(),
                            null,
                    strategy.withClause(ClauseType.ORDERBY));
            if (expression != order.getExpression()) {
                // Order entries are immutable, so a changed expression is wrapped in a new entry
                // that keeps alias, visibility and sortable flag.
                orders.set(i, new
                        ResultColumn(expression,
                    order.getAlias(),
                    order.isVisible(), order.isSortable()));
            }
        }
        select.setRows(orders);
    }

    /**
     * Rewrites column references against the FROM items.
     */
    class ColumnRewriter implements Comparison {
        /**
         * The domains.
         */
        private final CloneableList<TableSource>
                fromItems;
        
        /**
         * The select list.
         */
        private final CloneableList<NamedTypeBase>
                selectItems;

        /**
         * The current clause type.
         */
        private ClauseType clause = ClauseType.NONE;
        
        /**
         * The owning statement.
         */
        SubqueryRewriter owner;

        /**
         * The metadata target.
         */
        SchemaLookup target;
        
        /**
         * Constructs the comparison.
         * 
         * @param fromItems The fromList.
         * @param selectItems The select list.
         * @param owner The owning visitor.
         * @param target The metadata target.
         */
        public ColumnRewriter(
            CloneableList<TableSource>
                fromItems,
            CloneableList<NamedTypeBase>
                selectItems,
            SubqueryRewriter owner,
            SchemaLookup target) {
            this.fromItems = fromItems;
            this.selectItems = selectItems;
            this.owner = owner;
            this.target = target;
        }
        
        /**
         * Sets the current clause and returns this object for
         * chaining.
         * 
         * @param clause The clause to set.
         * @return This object.
         */
        public ColumnRewriter withClause(
            ClauseType clause) {
            this.clause = clause;
            return this;
        }

        /**
         * Checks whether the node is a sub-select or a column reference
         * without table and schema that should be rewritten.
         */
        @Override
        public boolean matches(
            AbstractNode a,
            AbstractNode b) {
            // check sub-select
            if (a instanceof NegatedCondition)
                return true;
            
            // check for column expression
            boolean isColumn =
                (a instanceof NamedColumn &&
                        ((NamedColumn)a).getSourceNode() != null);
            if(!isColumn)
                return false;
            
            // check column and fully qualified domain name
            TableSource domain =
                    ((NamedColumn)a).getSourceNode();
            // Columns qualified with a table or schema are never rewritten.
            if (domain.getTable() != null ||
                domain.getSchema() != null)
                return false;
            
            // check clause
            if (clause == ClauseType.ORDERBY ||
                clause == ClauseType.GROUPBY ||
                clause == ClauseType.HAVING) {
                // check for no match
                boolean matches = false;
                NamedColumn column = (NamedColumn)a;
                for (NamedTypeBase selector : selectItems) {
                    // check for match
                    if (selector.hasAlias()) {
                        if (StringUtil.equalsIgnoreCase(
                            selector.getAlias(),
                            column.getColumnName()) &&
                            column.getSourceNode() == null) {
                            matches = true;
                            break;
                        }
                    }
                }
                
                // return the results
                return !matches;
            }

            // column criteria met
            return true;
        }

        /**
         * Rewrites the node against the first matching FROM item.
         */
        @Override
        public AbstractNode combine(
            AbstractNode a,
            AbstractNode b) {
            // sub-select rewrite
            if (a instanceof NegatedCondition) {
                SelectQuery subquery =
                    (SelectQuery)((NegatedCondition)a).getSubQuery();
                if (subquery.getRoot() != null) {
                    owner.rewriteSelect(
                        subquery,
                        this,
                        target);
                }
                return a;
            }
            
            // column rewrite
            NamedColumn column = (NamedColumn)a;

            // find the matching domain
            TableSource match = null;
            // The first FROM item with a matching alias, compared ignoring case, wins. If none
            // match, the column is returned unchanged.
            for (TableSource domain : fromItems) {
                if (StringUtil.equalsIgnoreCase(
                    column.getSourceNode().getAlias(),
                    domain.getAlias())) {
                    match = domain;
                    break;
                }
            }
            if (match == null)
                return column;
            
            // rewrite the column
            if (column.hasAlias()) {
                return new AliasBuilder()
                    .setExpression(column)
                    .setDataType(match)
                    .setAlias(column.getAlias())
                    .build();
            } else {
                return new AliasBuilder()
                    .setExpression(column)
                    .setDataType(match)
                    .build();
            }
        }
    }
}
