/*
 * Walks a bound query tree and, in each plain select, replaces every non-required search, function
 * call or equality condition with a copy that carries a generated alias, after the column walker
 * has run. Other entries keep their place, and set operations are handled by visiting both sides.
 */
package SelveVik;

import java.util.List;

final class ColumnAliasVisitor extends ErrorTrappingHandler {
	public ColumnAliasVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
		super(parent, errors);
	}

	@Override
	public void visit(ResultNode result, SchemaLookup md, StatementScope context) throws Exception {
		if(!(result instanceof BoundedRowSet))
			return;

		// Each side of a set operation is visited on its own, so numbering restarts at c1 on each
		// side.
		if (result instanceof CompositeSelect) {
			visit(((CompositeSelect) result).getLeftSource(), md, context);
			visit(((CompositeSelect) result).getRightSource(), md, context);
			return;
		}

		ResultNodeWalker walker = new ResultNodeWalker(this, errors, md, context);
		walker.walkColumns(result);

		// Anything that reaches this point is assumed to be a SelectQuery, and the cast fails
		// otherwise.
		SelectQuery bound = (SelectQuery) result;
		CloneableList<NamedTypeBase> entries = bound.createEntries();
		CloneableList<NamedTypeBase> modified = new CloneableList<NamedTypeBase>();
		int aliasIndex = 0;

		// Order is preserved: for entries [required, function, search] the result is [required,
		// function as c1, search as c2].
		for (NamedTypeBase entry : entries) {
			if (entry.isRequired()) {
				modified.add(entry);
				continue;
			}

			// Searches, functions and conditions that are not required get a generated alias "cN", numbered from one.
			if (entry instanceof LabelledSearch) {
				aliasIndex++;
				LabelledSearch search = (LabelledSearch) entry;
				LabelledSearch result2 = new LabelledSearch(entry.getLocalName(), aliasName(aliasIndex),
						search.getArguments(), true, search.getExtraOptions(), search.getLabel());
				modified.add(result2);
			} else if (entry instanceof FunctionCallExpr) {
				aliasIndex++;
				FunctionCallExpr exp = (FunctionCallExpr) entry;
				FunctionCallExpr result2 = new FunctionCallExpr(entry.getLocalName(), aliasName(aliasIndex),
						exp.getArguments(), exp.getExtraOptions());
				modified.add(result2);
			} else if (entry instanceof EqualityCondition) {
				aliasIndex++;
				EqualityCondition search = (EqualityCondition) entry;
				EqualityCondition result2 = new EqualityCondition(entry.getLocalName(), aliasName(aliasIndex),
						search.getLeft(), search.getRight(), search.isNegated());
				modified.add(result2);
			} else
				modified.add(entry);
		}
		// The entry list is replaced only when at least one alias was generated.
		if (aliasIndex > 0) {
			bound.attachEntries(modified);
		}
	}

	private static String aliasName(int index) {
		return "c" + index;
	}
}
