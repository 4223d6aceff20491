/*
 * Collects the distinct names referenced by the table sources in a statement's parse tree and
 * caches them after the first call. collectNames walks the tree with TableFilter, which accepts
 * only simple tables that give a table or schema, and copies each accepted source. It then keeps
 * each source's schema, or its table when the schema is null, and drops case-insensitive
 * duplicates in first-seen order.
 */
package SelveVik;

import java.util.ArrayList;

final class UniqueColumnNames {
    private SqlStatement source;
    private String[] cache;

    public UniqueColumnNames(SqlStatement src) {
        source = src;
    }

    public String[] getNames() {
        // The cache is filled once, so later calls return the same array.
        if (cache != null) {
            return cache;
        }
        cache = collectNames(source);
        return cache;
    }

    private static String[] collectNames(SqlStatement st) {
        if (st.getTree() == null) {
            return new String[0];
        }
        CloneableList<TableSource> names = new CloneableList<TableSource>();

        // If collecting fails, names stays empty and the result is an empty array.
        try {
            names = SqlTypes.collectStatementsWith(st.getTree(), new TableFilter());
        } catch (Exception e) {
        }
        if (names.size() == 0) {
            return new String[0];
        }
        ArrayList<String> ret = new ArrayList<String>();

        for (TableSource obj : names) {
            // The schema wins over the table, so sources sales.orders and SALES.items yield
            // "sales" only once.
            String full = obj.getSchema() != null ? obj.getSchema() : obj.getTable();
            boolean dup = false;

            for (String s : ret) {
                if (StringUtil.equalsIgnoreCase(s, full)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                ret.add(full);
            }
        }
        return ret.toArray(new String[0]);
    }

    static class TableFilter
            implements TableSourceFilter {
        @Override
        public TableSource transform(TableSource t, TableSourceType context) {
            return TableSource.builderOf(t.getSchema(), t.getTable(), t.getName())
                    .setAlias(t.getAlias()).build();
        }

        @Override
        public boolean isAllowed(TableSource t, TableSourceType context) {
            if ((TableSourceType.SimpleTable == context) && ((t.getTable() != null) || (t.getSchema() != null))) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isVisible(TableSource t, TableSourceType context) {
            return true;
        }
    }
}
