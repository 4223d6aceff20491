package SelveVik;

/**
 * Admits only simple tables with a real name (not blank or a #dummy placeholder); nested queries and joins are
 * reported as visible.
 */
final class NestedQueryRule implements TableSourceFilter {
    @Override
    public TableSource transform(final TableSource context, TableSourceType type) {
        String name = context.getName();
        return TableSource
                .builderOf(context.getSchema(), context.getTable(), name)
                .build();
    }

    @Override
    public boolean isAllowed(final TableSource context, TableSourceType type) {
        return TableSourceType.SimpleTable == type
                && !SqlTypes.isBlankOrDummy(context.getName());
    }

    @Override
    public boolean isVisible(TableSource context, TableSourceType type) {
        return TableSourceType.NestedQuery == type
                || TableSourceType.NestedJoin == type;
    }
}
