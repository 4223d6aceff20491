/*
 * Column expression over a subquery whose type is resolved on the first resolve call and cached in
 * cachedType. Resolution needs a one-column subquery. If the environment cannot resolve that
 * column, fetchColumns runs a copy of the subquery to read its column metadata, and a SqlContext
 * built from that metadata resolves the column.
 */
package SelveVik;

/**
 * Column expression of a subquery, resolved lazily on first use. It is resolved only if the subquery
 * has exactly one column.
 */

public final class LazyQueryPlan extends ColumnExpression {

    /**
     * Constructor.
     *
     * @param _expr
     *            Expression
     */
    public LazyQueryPlan(final NullableCondition _expr) {
        super(_expr);
    }

    @Override
    public Location resolve(EvalContext _env) throws Exception {
        if (this.cachedType == null) {

            BoundedRowSet select = ((SourceWrapper) this.column.getOwnerType()).getSource();

            CloneableList<NamedTypeBase> desc = select.getColumns();
            // With zero or several columns nothing is cached, so resolve returns null and tries
            // again on the next call.
            if (desc.size() == 1) {
                NamedTypeBase expr = desc.get(0);

                if (_env.resolveColumn(expr) == null) {
                    DatabaseMetaDataImpl con = (DatabaseMetaDataImpl) _env.getMetadataSource();
                    ColumnDescriptor[] metaData = fetchColumns(select, con);
                    _env = new SqlContext(con, select, metaData);
                }
                this.cachedType = new ExpressionConverter().apply(expr).resolve(_env);
            }
        }
        return this.cachedType;
    }

    private static ColumnDescriptor[] fetchColumns(final BoundedRowSet _select, final DatabaseMetaDataImpl _con) throws Exception {
        BoundedRowSet shrinkSelect = (BoundedRowSet) _select.clone();
        // The always-false condition keeps rows out, so only the result set's column descriptors
        // are read before the finally block closes it.
        shrinkSelect.setCriteria(ComparisonCondition.ALWAYS_FALSE);
        ResultRowCursor resultSet = null;
        try {
            ProviderConnection svc = _con.getContext();
            StatementHandle query = svc.prepareStatement(new NamedHandle(new SqlStatement(shrinkSelect), 1));
            resultSet = svc.fetchRows(query, null, 2);
            return resultSet.getColumns();
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }
}
