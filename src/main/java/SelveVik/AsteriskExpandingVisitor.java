package SelveVik;

import java.util.List;

/**
 * Asterisk expanding visitor
 */
final class AsteriskExpandingVisitor extends ElementProcessor
{
	/**
	 * Constructor
	 * @param metaRoot metadata source
	 */
	public AsteriskExpandingVisitor(final SchemaLookup metaRoot,
								final List<Exception> errors) {
		// Runs under the ExpandAsterisk option.
		super(OptionKey.ExpandAsterisk, metaRoot, errors);
	}

	/**
	 * Handle
	 * @param target query element
	 */
	@Override
	public void handle(final ResultNode target, final StatementScope source) {
		final ColumnExpansionVisitor v = new ColumnExpansionVisitor(
				null, errors, true);
		// Only targets that pass supports reach this point, so the cast holds only when every
		// named-content target is a BoundedRowSet.
		new SubqueryRewriter(v, errors).runWithFallback((BoundedRowSet)target, this.target, source);
	}
	
	/**
	 * Does type support expansion
	 * @param target query element
	 * @return true if query element supports expansion
	 */
	@Override
	protected boolean supports(final ResultNode target) {
		// Expansion applies only to elements with named content.
		return hasNamedContent(target);
	}
}
