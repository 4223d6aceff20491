package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * Per-statement evaluation context: holds the walker, the current node, named result sets, cached
 * values keyed by schema path, and open cursors found by label.
 */
public interface SchemaSource extends StatementHandle {
	void setCursor(TreeWalker walker);

	TreeWalker getCursor();

	boolean hasCursor();

	void setCurrentNode(TableSource root);

	TableSource getCurrentNode();

	void putVariable(String name, MutableResultSet rs);

	MutableResultSet getVariable(String name);

	StatementHandle getParent();
	/**
	 * The outer key is any object; each inner table maps names to cached values.
	 */
	Hashtable<Object, Hashtable<String, Object>> getProperties();
	void setLimit(TableSource schemaPath, AbstractNode value);
	AbstractNode getLimit(TableSource schemaPath);
	SharedResultCursor loadLookup(String label, ResultRowCursor cursor) throws Exception;
	SharedResultCursor getLookup(String label);
	List<TableSource> getNodes();
	List<NamedTypeBase> getIndexedItems(String alias);

	/** The statement's parameter values: the tracker list. */
	default SqlParameterList getParameters() {
		return getTracker();
	}
}
