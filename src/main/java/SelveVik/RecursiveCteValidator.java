/*
 * Rejects recursive CTEs whose recursive part aggregates. For each CTE, a RecursionChecker walks
 * the CTE's statement and keeps a stack with one ScopeFlags per SELECT or compound select. Table
 * references set referencesCte in the innermost scope when they name the CTE, ignoring case.
 * Function calls accepted by isAggregateName set hasAggregate, as do SELECTs with a start
 * condition or new columns. A scope that ends up with both flags raises error 393217; flags stay
 * with their own scope and never reach the enclosing one.
 */
package SelveVik;

import java.util.Stack;

class RecursiveCteValidator {
  public void validateCtes(final CloneableList<FunctionDescriptor> ctes) throws Exception {
    for (int i = 0; i < ctes.size(); i++) {
      FunctionDescriptor cte = ctes.get(i);
      RecursionChecker checker = new RecursionChecker(cte.getName());
      checker.walkStatement(new SqlStatement(cte.getOptions()));
    }
  }

  class RecursionChecker extends StatementRewriter {
    class ScopeFlags {
      public boolean hasAggregate = false;
      public boolean referencesCte = false;

      private ScopeFlags() {
      }
    }

    private final String cteName;
    private final Stack<ScopeFlags> flagStack = new Stack<ScopeFlags>();

    public RecursionChecker(final String cteName) {
      this.cteName = cteName;
    }

    @Override
    protected boolean walkElement(final ResultNode n) throws Exception {
      // Only select nodes are descended into; any other node returns false without walking its
      // children.
      if (n instanceof SelectQuery || n instanceof CompositeSelect) {
        ScopeFlags scopeFlags = new ScopeFlags();
        if (n instanceof SelectQuery) {
          SelectQuery ss = (SelectQuery) n;
          if ((ss.getStartCondition() != null) ||
              (ss.newColumns() != null && ss.newColumns().size() > 0)) {
            scopeFlags.hasAggregate = true;
          }
        }
        flagStack.push(scopeFlags);
        boolean walked = super.walkElement(n);
        // Popping after the walk gives the flags gathered inside this scope, including those set
        // by nested rewrites.
        scopeFlags = flagStack.pop();
        if (scopeFlags.referencesCte && scopeFlags.hasAggregate) {
          throw SqlExceptions.create(
              new ErrorDetails(393217, "Aggregate functions, GROUP BY or HAVING are not allowed in the recursive part of a recursive CTE '" +
                               cteName + "'."));
        }
        return walked;
      }
      else {
        return false;
      }
    }

    @Override
    protected TableSource rewriteSelect(final TableSource name) throws Exception {
      // peek needs a scope on the stack, and an empty Stack makes it throw EmptyStackException. A
      // match only marks the current scope.
      flagStack.peek().referencesCte |= StringUtils.equalsIgnoreCase(name.getName(), cteName);
      return super.rewriteSelect(name);
    }

    @Override
    protected NamedTypeBase rewriteExpression(final NamedTypeBase expr) throws Exception {
      if (expr instanceof FunctionCallExpr) {
        FunctionCallExpr expressionFunction = (FunctionCallExpr) expr;
        flagStack.peek().hasAggregate |= SqlTypes.isAggregateName(
            expressionFunction.getName());
      }
      return super.rewriteExpression(expr);
    }
  }
}
