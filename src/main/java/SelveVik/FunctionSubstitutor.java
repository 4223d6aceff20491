package SelveVik;

import java.util.List;

/**
 * FunctionSubstitute / CoreFunctionSubstitute: rewrites the function calls of a statement with
 * the given rewriters; a replacement that the connection's functions do not resolve is dropped.
 */
final class FunctionSubstitutor extends ElementProcessor {
	private final ConnectionView schema;
	private final List<FunctionRewriter> rewriters;

	public FunctionSubstitutor(OptionKey key, ConnectionView schema, SchemaLookup target, List<Exception> errors,
			List<FunctionRewriter> rewriters) {
		super(key, target, errors);
		this.schema = schema;
		this.rewriters = rewriters;
	}

	@Override
	public void handle(ResultNode element, StatementScope context) {
		try {
			// without a connection the replacements are not checked
			ResultReader functions = schema instanceof ConnectionContext
					? ((ConnectionContext) schema).getResultReader(element) : null;
			new FilteringTransformer(rewriters, functions).rewrite(new SqlStatement(element));
		} catch (Exception e) {
			errors.add(e);
		}
	}

	@Override
	protected boolean supports(ResultNode element) {
		return !rewriters.isEmpty() && (hasNamedContent(element) || hasContentOrPlaceholder(element));
	}
}
