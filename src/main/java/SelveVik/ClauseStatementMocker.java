package SelveVik;

/**
 * The first mocker ClausePlacer tries: when no clause is left to the client (push level Full),
 * the provider completes the whole query, so the mocked statement is a copy of it. Otherwise it
 * gives null and the rewriters of the lower levels are tried.
 */
class ClauseStatementMocker extends AbstractStatementMocker {

    public ClauseStatementMocker(ClausePlacer context) {
        super(context);
    }

    @Override
    protected BoundedRowSet buildStatement(ClausePlacer context, SchemaSource helper) throws Exception {
        if (context.getPushLevel() != QueryClauseType.Full || !(context.getQuery() instanceof BoundedRowSet))
            return null;
        return (BoundedRowSet) context.getQuery().clone();
    }
}
