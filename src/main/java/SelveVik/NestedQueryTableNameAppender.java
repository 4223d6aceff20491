package SelveVik;

import java.util.List;

/**
 * This class appends the table name into all the columns from the main table if
 * the main table is not a base table.
 * 
 */
final class NestedQueryTableNameAppender extends ElementProcessor {
    /**
     * Constructor.
     * 
     * @param schemaLookup
     *            the table column metadata source.
     * @param errors
     *            the error list.
     */
    public NestedQueryTableNameAppender(SchemaLookup schemaLookup, List<Exception> errors) {
        // Runs under OptionKey.AppendNestedQueryTableName and reuses the shared metadata source
        // and error list.
        super(OptionKey.AppendNestedQueryTableName, schemaLookup, errors);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(ResultNode element, StatementScope context) {
        // The qualifier collects its problems in the shared errors list.
        new ColumnQualifier(null, errors).runWithFallback(element, target, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supports(ResultNode element) {
        // Elements without named content are skipped before the cast to Request below, so that
        // cast is only reached for named-content elements.
        if (!this.hasNamedContent(element)) {
            // unsupported element
            return false;
        }
        BoundedRowSet request = (BoundedRowSet)element;
        if (request instanceof SelectQuery) {
            // Only a select whose root is simple and which has exactly one FROM item is skipped.
            // Every other request, including non-select ones, is handled.
            if (request.getRoot().isSimple()) {
                SelectQuery select = (SelectQuery)request;
                // only one from item
                if (select.getFromItems().size() == 1) {
                    // there is no nested query.
                    return false;
                }
            }
        }
        return true;
    }
}
