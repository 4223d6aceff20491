package SelveVik;

import java.util.List;

/**
 * Element processor for the ResolveObjectNames option.
 */

final class ObjectNameResolver extends ElementProcessor {

	/**
	 * @param connection The metadata source passed to the base processor.
	 * @param errors The list in which errors are collected.
	 */
	public ObjectNameResolver(SchemaLookup connection, List<Exception> errors) {
		super(OptionKey.ResolveObjectNames, connection, errors);
	}

	/**
	 * @see ElementProcessor#supports(ResultNode)
	 */
	@Override
	protected boolean supports(ResultNode node) {
		// Handles nodes that have named content, or content or a placeholder.
		return hasNamedContent(node) || hasContentOrPlaceholder(node);
	}

	@Override
	public void handle(ResultNode result, StatementScope context) {
    	// A new resolver is made for each call; errors go to the list shared with this processor.
    	SchemaResolver r = new SchemaResolver(null, this.errors);
    	r.runWithFallback(result, this.target, context);
	}
}
