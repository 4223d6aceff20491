package SelveVik;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NestedQueryMocker extends AbstractStatementMocker {
    public NestedQueryMocker(ClausePlacer ctx) {
        super(ctx);
    }

    @Override
    protected BoundedRowSet buildStatement(ClausePlacer clauses, SchemaSource provider) throws Exception {
        // No change is made unless there are no-table select items or when the query is a
        // composite select.
        List aggregateClause = clauses.getClause(QueryClauseType.NoTableSelectListItem);
        if (aggregateClause == null || aggregateClause.isEmpty())
            return null;
        if (clauses.getQuery() instanceof CompositeSelect)
            return null;

        /* original select list */
        CloneableList<NamedTypeBase> mockList = clauses.getQuery().createEntries();

        /* building inner select list */
        CloneableList<NamedTypeBase> remainingList = new CloneableList<NamedTypeBase>();

        /* create copy of the original query */
        SelectQuery remainingBoxInner = (SelectQuery)clauses.getQuery().clone();
        SelectQuery keepBlockInner = new NameFilterScope(remainingBoxInner, true, NameFilterScope.ScopeMode.Full);
        keepBlockInner.attachEntries(remainingList);

        /* create a mocked object box */
        String mockBoxAlias = uniqueAlias("NESTED_QUERY_mq1234567890");
        SelectQuery mockBox = withFilter(keepBlockInner, mockBoxAlias, null);
        CloneableList<NamedTypeBase> mockColList = mockBox.createEntries();

        /* moving some columns into the mocking query */
        for (Object expr: mockList) {
            if (aggregateClause.contains(expr)) {
                mockColList.add((NamedTypeBase)expr);
            } else {
                remainingList.add((NamedTypeBase)((NamedTypeBase)expr).clone());
            }
        }

        /* there must be at least one column in the remaining select list of the inner query */
        if (remainingList.isEmpty()) {
            PacketVisitor output = ExecModel.getTracer(provider);
            output.visitTextNode("Mocking with nested query having an empty SELECT list.", OutputCategory.WARNING);

            /* clear the mocked select list */
            mockColList.clear();

            /* setting column list from first source table */
            TableSource firstBox = findFirstTableIn(keepBlockInner.getFromItems());
            // If no table is found, the inner list stays empty.
            if (firstBox != null) {
                CloneableList<NamedTypeBase> columns = QueryPlanner.expandTableColumns(clauses.getProperties(), firstBox);
                remainingList.addAll(columns);
                // The SQL listing is built only when a real tracer is attached.
                if (!(output instanceof NoOpListener) && columns != null && !columns.isEmpty()) {
                    /* output how we exended empty SELECT */
                    DatabaseDriver dialect = DatabaseDriver.createDefault();

                    StringBuilder text = new StringBuilder("Empty SELECT list is expanded implicitly with:\"\n");

                    for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
                        NamedTypeBase item = (NamedTypeBase)iterator.next();

                        String expressionSql = dialect.getSqlFromNode(item);

                        text.append("\t\tSqlColumn: ").append(expressionSql);
                        text.append("\n");
                    }
                    output.visitTextNode(text.toString(), OutputCategory.WARNING);
                }
            }

            /* there are only aggregates in the mocked query. */
            HashSet processed = new HashSet();
            for (Object expr: aggregateClause) {
                if (expr instanceof NamedTypeBase) {
                    // Duplicate aggregate expressions are added only once.
                    if (!processed.contains(expr)) {
                        mockColList.add((NamedTypeBase)expr);
                        processed.add(expr);
                    }
                }
            }
        }

        /* we must build the wrapper as final_query */
        NameFilterScope expectedResultBox = new NameFilterScope(mockBox, false, NameFilterScope.ScopeMode.None);
        return expectedResultBox;
    }

    /**
     * Returns the first plain table, walking into a filter's subquery and then the parent;
     * value-bearing or nameless nodes give null.
     */
    private static TableSource findFirstTable(TableSource query) {
        if (query == null)
            return null;
        if (query.hasValue() || query.isNameless())
            return null;
        if (query.isSimple())
            return query;
        if (query.hasFilter()) {
            if (!query.hasNestedQuery())
                return query;
            TableSource result = findFirstTable(query.getFilter().getTarget());
            if (result != null)
                return result;
        }
        if (query.hasParent()) {
            TableSource result = findFirstTable(query.getParent());
            if (result != null)
                return result;
        }
        return null;
    }

    private static TableSource findFirstTableIn(CloneableList<TableSource> queries) {
        if (queries == null)
            return null;
        for (Iterator iterator = queries.iterator(); iterator.hasNext();) {
            TableSource query = (TableSource)iterator.next();
            TableSource result = findFirstTable(query);
            if (result != null)
                return result;
        }
        return null;
    }
}
