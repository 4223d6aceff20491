package SelveVik;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public interface SessionApi
{
	List<TableSource> getNodesAt(int i);

	List<SqlExpression> getSelectList()
		throws Exception;

	List<SqlExpression> getGroupBy();

	List<SqlExpression> getOrderBy();

	List<SqlExpression> getHaving();

	List<List<SqlExpression>> getGroupingSets();

	int getDepth();

	QueryExecutionContext getContext();

	/**
	 * Alias of getContext.
	 */
	default QueryExecutionContext getConnection() {
		return getContext();
	}

	List<SelectItem> findSessions(String s)
		throws Exception;

	void setRange(int i, int j)
		throws Exception;

	ExpressionValueMap resolve(TableSource node, int i)
		throws Exception;

	PlannedStatements openCursor(boolean first, boolean second, TableSource node)
		throws Exception;

	BoundedRowSet bind(BoundedRowSet rowSet, TableSource node, String names[])
		throws Exception;

	void setNodes(int i, List<TableSource> list);

	void setEnabled(boolean enabled);

	void setItems(TreeMap<String, SelectItemList> items, boolean replace);

	void prepare(TableSource node, List<TableSource> list, Hashtable<String, List<ColumnDescriptor>> columnsByName, ColumnDescriptor columns[], int i)
		throws Exception;

	void setLimit(int i);

	void setMode(int i);

	void add(TableSource node)
		throws Exception;

	boolean contains(TableSource node);

	void setWalker(BoundedRowSet rowSet, TreeWalker walker);

	TreeWalker walker(BoundedRowSet rowSet);

	void setAlias(TableSource node, String s);

	boolean isRoot(TableSource node);

	void setExpressions(CloneableList<NamedTypeBase> expressions);

	void setSessions(List<ConditionNode> list);

	void reset()
		throws Exception;

	int count(JoinType joinType);

	void flush();

	ReportHandler handle(TableSource node, Converter converter)
		throws Exception;

	/** The ORDER BY of a query whose items the binder leaves to the session (a union's). */
	void setOrderBy(CloneableList<ResultColumn> items);

	/** The select list the ORDER BY may name by position. */
	void setColumns(CloneableList<NamedTypeBase> columns);

	/** The statement the session runs (its context's request). */
	default NamedHandle getRequest() {
		return getContext().getRequest();
	}

	/** The items bound to the source of the given alias (findSessions). */
	default List<SelectItem> getRows(String alias) throws Exception {
		return findSessions(alias);
	}

	/** Classifies the conditions of the given source, so isSchemaOnly can answer (add). */
	default void markVisited(TableSource node) throws Exception {
		add(node);
	}

	/** The source's conditions can match no row, so only its columns are needed. */
	boolean isSchemaOnly(TableSource node);

	/**
	 * The source names a recursive CTE that this statement or one it runs inside is the body of
	 * (its self-reference): the execution model evaluates it, not the provider.
	 */
	default boolean hasRecursion(TableSource node) {
		// Walks from this statement's handle out through SchemaSource parents. A handle without a
		// request or source counts as no match.
		StatementHandle handle = getContext().getSession();
		while (handle != null) {
			NamedHandle request = handle.getStatistics();
			ResultNode tree = request == null || request.getSource() == null ? null : request.getSource().getTree();
			// Only a flagged NamedFlagExpression tree counts, with names compared ignoring case.
			if (tree instanceof NamedFlagExpression && ((NamedFlagExpression) tree).isFlag()
					&& StringUtils.equalsIgnoreCase(((NamedFlagExpression) tree).getName(), node.getName()))
				return true;
			// A handle that is not a SchemaSource ends the walk after it is checked.
			handle = handle instanceof SchemaSource ? ((SchemaSource) handle).getParent() : null;
		}
		return false;
	}
}
