package SelveVik;

import java.util.List;

/**
 * Truncates long generated column aliases in select queries.
 *
 */
public class LongNameTruncator extends ErrorTrappingHandler {

    /**
     * Constructs an instance of this scanner.
     *
     * @param parent The parent scanner.
     * @param errors The errors that are created during rewriting of this statement.
     */
    public LongNameTruncator(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    /**
     * Truncates the generated aliases of the selected functions that are longer than the maximum size.
     *
     * @param statement The statement that must be handled.
     */

    @Override
    public void visit(ResultNode statement, SchemaLookup schemaProvider,
                      StatementScope queryContext)
            throws Exception {
        // Only bounded row sets are handled; any other statement is left as it is.
        if (!(statement instanceof BoundedRowSet)) {
            return;
        }

        // If this is a composite select, visit the left and right select, otherwise just the contained select.
        if (statement instanceof CompositeSelect) {
            // Both sides of a composite select are truncated separately.
            visit(((CompositeSelect) statement).getLeftSource(),
                         schemaProvider, queryContext);
            visit(((CompositeSelect) statement).getRightSource(),
                         schemaProvider,
                         queryContext);
            return;
        }

        // Columns are walked before the truncation, so nested parts are rewritten first.
        ResultNodeWalker scanner = new ResultNodeWalker(this, errors, schemaProvider, queryContext);
        scanner.walkColumns(statement);

        SelectQuery cachedResult = (SelectQuery) statement;
        CloneableList<NamedTypeBase> newNames = new CloneableList<NamedTypeBase>();
        // Maximum size of an identifier.
        int maxColName = 128;
        boolean changed = false;
        String shortColName, colName;
        for (NamedTypeBase col : cachedResult.createEntries()) {
            if (col instanceof FunctionCallExpr) {
                // Only truncate aliases that are generated from the function itself.
                shortColName = col.getNamespace();
                colName = new FunctionCallExpr(col.getFunctionName(), ((FunctionCallExpr) col).getArguments())
                        .getNamespace();
                // The alias is shortened only when it equals the name generated from the function
                // and its arguments, so aliases written by the user are kept.
                if (StringUtil.equalsIgnoreCase(shortColName, colName)
                        && shortColName.length() > maxColName) {
                    changed = true;
                    // Keeps the first 128 characters. The new function keeps the arguments,
                    // qualifier and options, and a labelled search also keeps its label.
                    shortColName = col.getNamespace().substring(0, maxColName);
                    if (col instanceof LabelledSearch) {
                        newNames.add(new LabelledSearch(col.getFunctionName(), shortColName,
                                                                ((LabelledSearch) col).getArguments(),
                                                                col.isRequired(),
                                                                ((LabelledSearch) col).getExtraOptions(),
                                                                ((LabelledSearch) col).getLabel()));
                    }
                    else {
                        newNames.add(new FunctionCallExpr(col.getFunctionName(), shortColName,
                                                                    ((FunctionCallExpr) col).getArguments(),
                                                                    col.isRequired(),
                                                                    ((FunctionCallExpr) col).getExtraOptions()));
                    }
                }
                else {
                    newNames.add(col);
                }
            }
            else {
                newNames.add(col);
            }
        }
        // The entry list is replaced only when at least one alias was shortened.
        if (changed) {
            cachedResult.attachEntries(newNames);
        }
    }

}
