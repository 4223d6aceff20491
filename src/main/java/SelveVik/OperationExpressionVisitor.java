package SelveVik;

import java.util.List;

/**
 * {@code OperationExpressionVisitor} runs a rewriter over the
 * expression tree of an SQL statement.
 */
public final class OperationExpressionVisitor extends ElementProcessor {

	
	/**
	 * Constructor
	 * @param metaRoot metadata source
	 */
	public OperationExpressionVisitor(final SchemaLookup metaRoot,
								   	final List<Exception> errors) {
		super(OptionKey.OperationExpression, metaRoot, errors);
	}

	/**
	 * Handle expression; failures are collected in the error list
	 * @param rootElem root element
	 */
	@Override
	public void handle(final ResultNode rootElem, 
			            final StatementScope schema) {
		// Errors are collected, not thrown, so one failing rewrite does not stop the other
		// processors.
		try {
		    final OperationExpressionRewriter v = new OperationExpressionRewriter();
		    v.rewrite(new SqlStatement(rootElem));
		}
		catch (final Exception e) {
		    errors.add(e);
		}
	}

	/**
	 * Check if query element supports statement optimization.
	 * @param elem query element
	 * @return true if query element supports statement optimization algorithm
	 */
	@Override
	protected boolean supports(final ResultNode elem) {
		// Only row-set queries and update statements are rewritten.
		return (elem instanceof BoundedRowSet ||
		        elem instanceof UpdateStatement);
	}
}
