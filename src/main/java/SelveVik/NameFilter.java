package SelveVik;

/**
 * Provides a filter that fills in a missing catalog and/or schema on table
 * references with configured defaults, depending on the flags, and applies
 * itself to the statements nested in expressions.
 */
public final class NameFilter extends StatementRewriter {
	private int maxLength = -1;
	/**
	 * Bit 4 fills a missing catalog and bit 2 fills a missing schema; the default 7 sets both.
	 */
	private int flags = 7;
	private String catalog = null;
	private String schema = null;

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Override
	protected TableSource rewriteSelect(TableSource query) throws Exception {
		if (this.clauseType == ClauseType.TABLE) {
			String cat = null, sch = null, tab = null;
			String oldCat, oldSch = null;
			String oldTab = null;

			// First check to see if the catalog has to be replaced with something else.
			oldCat = query.getSchema();
			// An existing name is kept; the default only replaces null.
			if ((flags & 4) > 0) {
				cat = oldCat;
				if (cat == null) cat = catalog;
			}

			// Next do the same replacement for the schema.
			oldSch = query.getTable();
			if ((flags & 2) > 0) {
				sch = oldSch;
				if (sch == null) sch = schema;
			}

			// Finally shorten the object name if it is too long.
			oldTab = query.getName();
			tab = oldTab;
			// The default maxLength of -1 disables truncation.
			if ((maxLength > 0) && (tab != null) && (tab.length() > maxLength)) {
				tab = tab.substring(0, maxLength);
			}

			// Rebuild the node if any of the names changed.
			boolean rebuild = false;
			// Names are compared ignoring case, so case-only differences do not force a rebuild.
			if (!StringUtil.equalsIgnoreCase(oldCat, cat) ||
				!StringUtil.equalsIgnoreCase(oldSch, sch) ||
				!StringUtil.equalsIgnoreCase(oldTab, tab)) {
				rebuild = true;
			}

			if (rebuild) {
				// The alias falls back to the old name so references to the untruncated name still
				// resolve. All other parts of the node are carried over.
				query = TableSource.builderOf(cat, sch, tab).setAlias(query.hasAliasDifferentFromName() ? query.getAlias()
                : oldTab).setFilter(query.getFilter()).setParent(query.getParent()).setNestedQuery(query.getNestedQuery()).setValue(query.getValue()).setAppliedFunction(
                query.getAppliedFunction()).setCondition(query.getCondition()).build();
			}
		}

		return super.rewriteSelect(query);
	}

	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
		// The nested statement is rewritten on a clone. The expression is replaced only when
		// walkStatement reports a change.
		if (expr instanceof NullableCondition) {
			NullableCondition nc = (NullableCondition)expr;
			SourceWrapper wrapper = (SourceWrapper)nc.getOwnerType();
			BoundedRowSet original = wrapper.getSource();
			BoundedRowSet rebuilt = (BoundedRowSet)original.clone();

			SqlStatement visitor = new SqlStatement(rebuilt);
			if (walkStatement(visitor)) {
				nc = new NullableCondition(expr.getNamespace(), new SourceWrapper(rebuilt));
				expr = nc;
			}
		}

		return super.rewriteExpression(expr);
	}
}
