/*
 * Stored procedure command that handles EXEC statements specially. It takes the procedure from the
 * statement's root and loads the parameter list from metadata once. Each labelled, unquoted EXEC
 * column is then matched to a parameter, filling outputParams and boundParams in matching order.
 * Other statements use the base behaviour.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * Loads the parameters of a stored procedure called through an EXEC statement.
 *
 */
class SelectStatementHandler extends StoredProcedureCommand
{
    @Override
    protected TableSource getProcName()
    {
        // EXEC statements name the procedure in their root table source; other statements keep the
        // base lookup.
        if (statement.asExec() == null)
            return super.getProcName();
        else
            return statement.asExec().getRoot();
    }

    @Override
    protected void bindParams() throws Exception
    {
        bindVariables(statement, params, connection.getDateFormat());
    }

    @Override
    protected void loadParameters() throws Exception
    {
        // For non-EXEC statements, the cached list is cleared first so the base class loads it
        // afresh each time.
        if (statement.asExec() == null) {
            allParams = null;
            super.loadParameters();
        } else {
            ensureRebuilt();
            // Loading happens only while allParams is null, so the metadata query and the column
            // matching run once until the list is cleared.
            if (allParams == null) {
                // Get a parameter descriptor for ALL the procedure's parameters.
                TableSource root = getProcName();

                try {
                    String schema = root.getSchema();
                    String catalog = root.getTable();
                    String proc = root.getName();

                    allParams = new ColumnIndexResolver(getMetadataSource().getRoutines(schema, catalog, proc));
                    inputParams = new ColumnIndexResolver();
                    // A parameter whose nonce is * and whose timeout is 1 is removed from the list
                    // and recorded through starParam. Any other parameter with timeout 1, 4 or 2
                    // also goes into inputParams.
                    for (ProcedureColumn desc : allParams.getItems())
                        if ("*".equals(desc.getNonce()) && desc.getTimeout() == 1) {
                            allParams.remove(desc);
                            starParam = true;
                        } else if (desc.getTimeout() == 1 || desc.getTimeout() == 4 || desc.getTimeout() == 2)
                            inputParams.add(desc);
                } catch (Exception error) {
                    // Any metadata failure is rethrown as a statement-category error.
                    throw ErrorBuilder.wrap(error, ErrorCategory.STMT);
                }
                // match the labelled columns of the EXEC statement to procedure parameters
                if (statement != null && statement.getTree() != null && statement.getKind() == OpType.EXEC) {
                    outputParams = new ColumnIndexResolver();
                    boundParams = new ArrayList<>();
                    CloneableList columns = statement.getTree().getColumns();

                    for (int i = 0; i < columns.size(); i++) {
                        NamedTypeBase column = (NamedTypeBase) columns.get(i);
                        NamedValueRef columnExp = (NamedValueRef) column.getParentType();

                        // Only labelled, unquoted column expressions bind to parameters; all other
                        // columns are skipped.
                        if (columnExp.hasLabel() && !columnExp.isQuoted()) {
                            ProcedureColumn descriptor = findParam(column.getLocalName(), 0);

                            // Fallback lookups: a name containing # uses the text before it, so
                            // qty#2 tries qty. A name starting with @ is looked up again with a
                            // second argument of 1. Any other name is retried with @ prefixed, so
                            // qty tries @qty.
                            if (descriptor == null) {
                                int index = column.getLocalName() == null ? -1 : column.getLocalName().indexOf("#");
                                if (index > -1)
                                    descriptor = findParam(column.getLocalName().substring(0, index), 0);
                                else {
                                    if (StringUtil.startsWith(column.getLocalName(), "@"))
                                        descriptor = findParam(column.getLocalName(), 1);
                                    else
                                        descriptor = findParam("@" + column.getLocalName(), 0);
                                }
                            }
                            if (descriptor == null)
                                throw ErrorBuilder.create(ErrorCategory.STMT, "The parameter '{0}' does not exist.", new Object[]{column.getLocalName()});
                            // The two lists grow together, so index i in outputParams pairs with
                            // index i in boundParams.
                            outputParams.add(descriptor);
                            boundParams.add(columnExp);
                        }
                    }
                }
            }
        }
    }
}
