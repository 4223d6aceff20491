package SelveVik;

import java.util.Vector;

class ScopeIdentityQuery extends BaseStatement {
	private boolean hasIdentity = false;

	@Override
	protected void onExecute() throws Exception {
		// Checks whether the session supports SCOPE_IDENTITY before each run; executeQuery relies
		// on this result.
		hasIdentity = session.getResultReader(null).resolveCall(
				new FunctionCallExpr("SCOPE_IDENTITY",
						new CloneableList<AbstractNode>()), false).isAvailable();
	}

	@Override
	public ResultRowCursor executeQuery() throws Exception {
		if (hasIdentity) {
			CriteriaSelectPlan query = new CriteriaSelectPlan();
			query.setConnBase(session);
			query.setQuery(statement);
			// Only one row is fetched: flag 1 asks for a single result, and CriteriaSelectPlan
			// passes its flags to fetchRows (a JDBC source reads them as the row limit).
			query.setFlags(1);

			query.init();
			return query.execute(params);
		} else {
			ResultRowCursor fops = new ResultSetBuilder(session, null)
					.fetchRow(new ColumnDescriptor[] {}, new Vector())
					.getResultSet();

			SqlContext context = new SqlContext(session, null,
					new ColumnDescriptor[] {});

			context.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");

			CachingEvaluator serverTarget = new CachingEvaluator(
					session, statement.getTree(), fops);

			serverTarget.setFieldFactory(new TableSchemaResolver(fops.getColumns()));

			serverTarget.setRowAccessor(context);
			serverTarget.setUseLabel(false);

			serverTarget.initialize();

			return serverTarget;
		}
	}
}
