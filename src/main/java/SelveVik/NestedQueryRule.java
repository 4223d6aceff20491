package SelveVik;

/**
 * Admits only simple tables with a real name (not blank or a #dummy placeholder); nested queries and joins are
 * reported as visible.
 */
final class NestedQueryRule implements RowFilter2 {
    @Override
    public QueryNode2 transform(final QueryNode2 context, TableSourceType type) {
        String name = context.getName();
        return QueryNode2
                .builderOf(context.getSchema(), context.getTable(), name)
                .build();
    }

    @Override
    public boolean isAllowed(final QueryNode2 context, TableSourceType type) {
        return TableSourceType.SimpleTable == type
                && !SqlTypes.isBlankOrDummy(context.getName());
    }

    @Override
    public boolean isVisible(QueryNode2 context, TableSourceType type) {
        return TableSourceType.NestedQuery == type
                || TableSourceType.NestedJoin == type;
    }
}
