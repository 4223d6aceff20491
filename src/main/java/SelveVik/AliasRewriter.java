package SelveVik;

import java.util.Hashtable;

/**
 * Takes the column aliases out of a select for a source that does not resolve aliases: an aliased
 * column of the select list is sent under its own name, and an ORDER BY item that names such an
 * alias is sent as that column. The caller maps the source's columns back to the aliases
 * (ResultSetBuilder's transforms, labels off) and fixes duplicate names (FixUniqueAlias).
 * Expressions keep their aliases, and a source that resolves aliases gets the statement as it is.
 */
public final class AliasRewriter {
	private final SqlStatement statement;
	private final boolean sourceResolvesAliases;

	public AliasRewriter(SqlStatement statement, boolean sourceResolvesAliases) {
		this.statement = statement;
		this.sourceResolvesAliases = sourceResolvesAliases;
	}

	/**
	 * True when an alias was taken out of the statement (the one given here, else the one the
	 * rewriter was built with).
	 */
	public boolean rewrite(SqlStatement target) throws Exception {
		SqlStatement stmt = target != null ? target : this.statement;
		if (this.sourceResolvesAliases || stmt == null) {
			return false;
		}
		// A UNION keeps its aliases: its sides are bound by their own builders.
		BoundedRowSet select = stmt.asSelect();
		if (!(select instanceof SelectQuery)) {
			return false;
		}
		CloneableList<NamedTypeBase> entries = select.createEntries();
		if (entries == null) {
			return false;
		}

		// Aliases are matched ignoring case, as the ORDER BY names them.
		Hashtable<String, NamedColumn> byAlias = new Hashtable<String, NamedColumn>();
		CloneableList<NamedTypeBase> plain = new CloneableList<NamedTypeBase>();
		boolean changed = false;
		for (NamedTypeBase entry : entries) {
			if (entry instanceof NamedColumn && entry.hasAlias() && entry.getNamespace() != null
					&& !entry.getNamespace().equalsIgnoreCase(entry.getLocalName())) {
				NamedColumn column = (NamedColumn) entry;
				NamedColumn bare = new NamedColumn(column.getSourceNode(), column.getLocalName(), column.getParentType());
				byAlias.put(column.getNamespace().toLowerCase(), bare);
				plain.add(bare);
				changed = true;
			} else {
				plain.add(entry);
			}
		}
		if (!changed) {
			return false;
		}
		select.attachEntries(plain);

		CloneableList<ResultColumn> order = select.getRows();
		if (order != null) {
			CloneableList<ResultColumn> resolved = new CloneableList<ResultColumn>();
			for (ResultColumn item : order) {
				AbstractNode expr = item.getExpression();
				if (expr instanceof NamedColumn && ((NamedColumn) expr).getSourceNode() == null
						&& ((NamedColumn) expr).getLocalName() != null) {
					NamedColumn column = byAlias.get(((NamedColumn) expr).getLocalName().toLowerCase());
					if (column != null) {
						item = new ResultColumn((AbstractNode) column.clone(), item.getAlias(), item.isVisible(), item.isSortable());
					}
				}
				resolved.add(item);
			}
			select.setRows(resolved);
		}
		return true;
	}

	/** ExecModel's name for rewrite. */
	public boolean removeAliases(SqlStatement target) throws Exception {
		return rewrite(target);
	}
}
