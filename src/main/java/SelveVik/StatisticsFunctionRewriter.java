/*
 * Renames calls to certain statistics functions: accepts says whether a call's name is listed, and
 * resolve builds the renamed call with the same argument list.
 */
package SelveVik;

final class StatisticsFunctionRewriter implements FunctionRewriter {
	/**
	 * In each row every name but the last is a source name and the last is its replacement:
	 * STDDEV_POP and STDDEV become STDEVP, and VAR_POP and VARIANCE become VARP. Matching is
	 * case-sensitive.
	 */
	private static final String[][] aliases = { { "STDDEV_POP", "STDDEV",
			"STDEVP" }, { "VAR_POP", "VARIANCE", "VARP" } };

	@Override
	public AbstractNode resolve(NamedTypeBase expression) throws Exception {
		// The cast expects a FunctionCallExpr, which accepts checks; an unlisted name is returned
		// unchanged.
		FunctionCallExpr f1 = (FunctionCallExpr) expression;
		String name = null;
		for (int i = 0; i < aliases.length; i++) {
			String[] thisAlias = aliases[i];
			for (int j = 0; j < thisAlias.length - 1; j++) {
				String thisName = thisAlias[j];
				if (thisName.equals(expression.getLocalName())) {
					name = thisAlias[(thisAlias.length - 1)];
					break;
				}
			}
			if (name != null) {
				break;
			}
		}
		if (name == null) {
			return expression;
		}
		// A required call passes its namespace as the second constructor argument; otherwise the
		// old local name goes there.
		if (f1.isRequired()) {
			return new FunctionCallExpr(name, f1.getNamespace(),
					f1.getArguments());
		}
		return new FunctionCallExpr(name, f1.getLocalName(),
				f1.getArguments());
	}

	@Override
	public boolean accepts(NamedTypeBase expression) {
		if (!(expression instanceof FunctionCallExpr)) {
			return false;
		}
		for (int i = 0; i < aliases.length; i++) {
			String[] thisAlias = aliases[i];
			for (int j = 0; j < thisAlias.length - 1; j++) {
				String thisName = thisAlias[j];
				if (thisName.equals(expression.getLocalName())) {
					return true;
				}
			}
		}
		return false;
	}
}
