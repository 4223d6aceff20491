package SelveVik;

import java.util.Vector;

class ScopeIdentityQuery extends BaseStatement {
	private boolean hasIdentity = false;

	@Override
	public void resolveIdentity() throws Exception {
		// Checks once whether the session supports SCOPE_IDENTITY; createStatement relies on this
		// result.
		hasIdentity = session.getCapabilities().find(
				new ExpressionFunction4("SCOPE_IDENTITY",
						new CloneableList<AbstractNode>())).isAvailable();
	}

	@Override
	public ResultCursor3 executeQuery() throws Exception {
		if (hasIdentity) {
			CriteriaSelectPlan query = new CriteriaSelectPlan();
			query.setSession(session);
			query.setQuery(statement);
			// Only one row is fetched.
			query.setMaxRows(1);

			query.build();
			return query.getCursor();
		} else {
			ResultCursor3 fops = new ResultSetBuilder(session, null)
					.fetchRow(new ColumnInfo2[] {}, new Vector())
					.getResultSet();

			SqlContext context = new SqlContext(session, null,
					new ColumnInfo2[] {});

			context.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");

			CachingEvaluator serverTarget = new CachingEvaluator(
					session, statement.getTarget(), fops);

			serverTarget.setColumns(new ColumnSet(fops.getColumns()));

			serverTarget.setContext(context);
			serverTarget.setCaching(false);

			serverTarget.execute();

			return serverTarget;
		}
	}
}
