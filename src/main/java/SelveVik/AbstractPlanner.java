/*
 * Runs a DataAccessModel plan against a stored SchemaSource through subclass hooks. execute gets a
 * BoundedRowSet from resolveHandle and has the plan derive a new context around a SqlStatement
 * built from it. It then passes that context and the plan's config to onContextChanged, and lets
 * buildResult produce the MockQueryRunner with fromCache set to true. findCached and isUsable are
 * helpers for subclasses that look up and vet routines through the ResultReader.
 */
package SelveVik;

public abstract class AbstractPlanner {

  private ResultReader resolver;

  private SchemaSource context;

  protected AbstractPlanner(final SchemaSource context, final ResultReader resolver) {
    this.resolver = resolver;
    this.context = context;
  }

  protected abstract BoundedRowSet resolveHandle(SchemaSource context) throws Exception;

  protected abstract MockQueryRunner buildResult(DataAccessModel plan, final SchemaSource context, final boolean fromCache) throws Exception;

  protected void onContextChanged(final SchemaSource newContext, final QueryOptions plan) {
  }

  protected Routine findCached(final AbstractNode key) throws Exception {
    if (!(key instanceof FunctionCallExpr)) {
      return null;
    }
    final Routine cached = this.resolver.resolveCall((FunctionCallExpr)key, false);
    if (cached != null && cached.isValid()) {
      return cached;
    }
    return null;
  }

  protected boolean isUsable(final Routine value)  {
    return value != null && value.isAvailable() && !(value instanceof RecordSet);
  }

  public MockQueryRunner execute(final DataAccessModel plan) throws Exception {
    final BoundedRowSet remote = this.resolveHandle(this.context);
    // With no handle, execute returns null before the plan, the hook or buildResult is touched.
    if (remote == null) {
      return null;
    }
    final SchemaSource newContext = plan.createRequest(this.context, new SqlStatement(remote), null, null);
    this.onContextChanged(newContext, plan.getConfig());
    return this.buildResult(plan, newContext, true);
  }

}
