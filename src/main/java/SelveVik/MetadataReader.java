/*
 * Builds column metadata for a query's projection. readAll asks the context query for its
 * expression entries and passes each one to the QueryResolver. The resolver reports resolved
 * columns back through the ColumnCollector's generate callback, which numbers them in arrival
 * order. readOne does the same for a single expression.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves {@link ResultColumnInfo} entries for the expressions of a
 * {@link ResultNode} through a {@link QueryResolver}.
 */
public final class MetadataReader {
    private QueryResolver helper;

    public MetadataReader(QueryResolver resolver) {
        helper = resolver;
    }

    public MetadataReader(ConnectionView connection, ResultNode command) {
        helper = new QueryResolver(connection, command);
    }

    public ResultNode getContext() {
        return helper.getQuery();
    }

    public List<ResultColumnInfo> readAll() throws Exception {
        //get expressions in projection
        CloneableList columnList = getContext().createEntries();

        //resolve base columns for each expression
        ColumnCollector collector = new ColumnCollector();

        for (int i = 0; i < columnList.size(); i++) {
            helper.resolveColumn((NamedTypeBase) columnList.get(i), collector);
        }
        return collector.columns;
    }

    public ResultColumnInfo readOne(NamedTypeBase expr) throws Exception {
        ColumnCollector collector = new ColumnCollector();
        helper.resolveColumn(expr, collector);
        // Only the first reported column is kept; the result is null when the resolver reported
        // none.
        return (collector.columns.size() > 0 ? collector.columns.get(0) : null);
    }

    class ColumnCollector implements ColumnResolutionListener {
        public final List<ResultColumnInfo> columns = new ArrayList<>();

        @Override
        public void generate(MetadataReader context, TableSource domain, NamedTypeBase expr, ColumnDescriptor desc) {
            ResultColumnInfo column;
            // buildColumn turns a null owner into the table name and a null label into the column
            // name. A NotNullCriteria therefore keeps its column name as label, and takes the
            // domain alias as owner only when it has a source node.
            if (expr instanceof NotNullCriteria) {
                if (expr.getSourceNode() == null) {
                    column = buildColumn(columns.size(), desc, null, null);
                }
                else {
                    column = buildColumn(columns.size(), desc, domain.getAlias(), null);
                }
            }
            else if (expr instanceof NamedColumn) {
                // A nested domain reports its parent's alias: domain t with parent p gives owner
                // p, while no domain at all falls back to the table name.
                String owner = null;
                if (domain != null) {
                    owner = (domain.getParent() == null ? domain.getAlias() : domain.getParent().getAlias());
                }
                column = buildColumn(columns.size(), desc, owner, expr.getNamespace());
            }
            else {
                column = buildColumn(columns.size(), desc, null, expr.getNamespace());
            }
            // The index is the list size before adding, so columns are numbered 0, 1, 2 in arrival
            // order.
            columns.add(column);
        }

        /**
         * Resolution errors reported through this callback are dropped, so those expressions
         * produce no column.
         */
        @Override
        public void generateWithFlags(MetadataReader context, TableSource domain,
                NamedTypeBase expr, CodedException2 error, boolean[] flags) {
            //no-op
        }

        /**
         * Table and column name always come from the descriptor; owner and label only override the
         * display fields, so owner null and label null give the table name and the column name.
         */
        private ResultColumnInfo buildColumn(int index, ColumnDescriptor desc, String owner,
                String label) {
            if (owner == null) {
                owner = desc.getTable();
            }
            if (label == null) {
                label = desc.getColumnName();
            }
            return new ResultColumnInfo(index,
                    desc.getCatalog(),
                    desc.getSchema(),
                    desc.getTable(),
                    owner,
                    desc.getColumnName(),
                    label,
                    desc.getDataType(),
                    desc.getSize(),
                    desc.getColumnSize(),
                    desc.getPrecision(),
                    desc.getScale(),
                    desc.isDbGenerated(),
                    desc.isOwnedByDb(),
                    desc.isHidden(),
                    desc.isNullable(),
                    desc.isReadonly(),
                    desc.isPrimaryKey(),
                    desc.isAutoIncrement(),
                    desc.getRemarks(),
                    desc.getDefaultValue(),
                    NameValueUtil.toPairs(desc));
        }
    }
}
