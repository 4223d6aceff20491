package SelveVik;

import java.util.List;

public final class ResultNodeWalker extends StatementRewriter {
	
	/** The visitor. */
	private final ElementVisitor keys;
	

	/** The errors. */
	private final List<Exception> errors;
	
	private final SchemaLookup context;

	/** The state. */
	private StatementScope state;
	private boolean first = true;

	/**
	 * Instantiates a new node visitor.
	 *
	 * @param keys the visitor
	 * @param errors the errors
	 * @param context the context
	 * @param state the state
	 */
	public ResultNodeWalker(ElementVisitor keys, List<Exception> errors, SchemaLookup context, StatementScope state) {
		this.keys = keys;
		this.errors = errors;
		this.context = context;
		this.state = state;
	}

	/**
	 * Walks the statement, collecting any exception into the error list.
	 *
	 * @param stmt the statement to walk.
	 */
	public void walkColumns(ResultNode stmt) throws CodedException2 {
		// Exceptions are gathered into the shared list, not thrown, so the caller checks the list.
		try {
			walkElement(stmt);
		} catch (Exception e) {
			errors.add(e);
		}
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
		if (expr instanceof ExistsCondition) {
			BoundedRowSet req = ((SourceWrapper) expr.getOwnerType()).getSource();
			// When the subquery does not change, the original node is returned unchanged.
			if (!walkElement(req))
				return expr;
		
			return new ExistsCondition(expr.getNamespace(), expr.isRequired(), new SourceWrapper(req));
		}

		return super.rewriteExpression(expr);
	}

	@Override
	protected boolean walkElement(ResultNode element) throws Exception {
		// the first element is only walked, not visited
		if (first)
			first = false;
		else {
			state = StatementScope.create(state, element);
			keys.visit(element, context, state);
		}
	
		super.walkElement(element);
		// Returns false after walking the children itself.
		return false;
	}
}
