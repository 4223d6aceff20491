/*
 * Rewrites a statement's select tree and then passes the statement along a chain of processors.
 * process takes the select, rewriteNode walks it through composite selects, and each plain select
 * query with a start condition and no new columns gets that condition moved into its fallback,
 * with column references rewritten through EntryMatcher. A rewrite error is logged and the
 * statement still goes to the parent processor, or is returned when there is none.
 */
package SelveVik;

/// <summary>
/// Moves the start condition of select queries into their fallback condition.
/// </summary>
final class ExpressionRewriter extends ChainedProcessor {
	
	public ExpressionRewriter(ChainedProcessor parent) {
		super(parent);
	}

	/// <summary>
	/// Rewrites the select of the given statement and passes the statement on.
	/// </summary>
	/// <param name="input">The sql statement.</param>
	/// <returns>The result of the parent processor, or the input if there is none.</returns>
	@Override
	public SqlStatement process(SqlStatement input) {
		try {
			ResultNode select = (ResultNode) input.asSelect();
			rewriteNode(select);
		} catch (Exception e) {
			if (logger != null) {
				logger.log(2, name, StringUtil.getMessage(e));
			}
		}
		if (parent != null) {
			return parent.process(input);
		} else {
			return input;
		}
	}

	private void rewriteNode(ResultNode node) throws Exception {
		if (node instanceof CompositeSelect) {
			// Both sides of a composite are rewritten before the node's own check, so nested
			// selects are handled depth first.
			rewriteNode((ResultNode) ((CompositeSelect) node).getLeftSource());
			rewriteNode((ResultNode) ((CompositeSelect) node).getRightSource());
		}
		if (node instanceof SelectQuery) {
			SelectQuery select = (SelectQuery) node;
			if (select.getStartCondition() != null && select.newColumns().size() == 0) {
				// The start condition is read here before it is cleared below, so these two steps
				// must keep their order; the rewritten condition is combined with any existing
				// fallback instead of replacing it.
				select.attachFallback((AbstractUpdateCommand) ConditionUtils.combine(
						select.getFallback(), ConditionUtils.rewrite(select.getStartCondition(), null, new EntryMatcher(select.createEntries()))));
				select.setStartCondition((AbstractUpdateCommand) null);
			}
		}
	}

	/**
	 * Matches column references whose local name equals, ignoring case, an entry's namespace;
	 * combine swaps in the first such entry, wrapped in an alias with a null name when the entry
	 * is required, and it casts i1 without a check.
	 */
	class EntryMatcher implements Comparison {

		private CloneableList<NamedTypeBase> columns;

		public EntryMatcher(CloneableList<NamedTypeBase> select) {
			this.columns = select;
		}

		@Override
		public boolean matches(AbstractNode i1, AbstractNode i2) {
			boolean result = false;
			if (i1 instanceof NamedColumn) {
				NamedTypeBase column = (NamedTypeBase) i1;
				for (int i = 0; i < columns.size(); i++) {
					if (StringUtil.equalsIgnoreCase(
							column.getLocalName(),
							columns.get(i).getNamespace())) {
						return true;
					}
				}
			}
			return result;
		}

		@Override
		public AbstractNode combine(AbstractNode i1, AbstractNode i2) {
			NamedTypeBase match = null;
			NamedTypeBase column = (NamedTypeBase) i1;
			for (int i = 0; i < columns.size(); i++) {
				if (StringUtil.equalsIgnoreCase(
						column.getLocalName(),
						columns.get(i).getNamespace())) {
					match = columns.get(i);
					break;
				}
			}
			if (match != null) {
				if (match.isRequired()) {
					return new AliasBuilder().setAlias((String) null)
							.setExpression(match)
							.build();
				} else {
					return match;
				}
			} else {
				return i1;
			}
		}

	}

}
