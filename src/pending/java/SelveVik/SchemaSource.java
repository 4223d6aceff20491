package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * Per-statement evaluation context: holds the walker, the root node, named result sets, cached
 * values keyed by schema path, and open cursors found by label.
 */
public interface SchemaSource extends SessionHandle2 {
	void setWalker(TreeWalker walker);

	TreeWalker getWalker();

	boolean isNestedContext();

	void setRoot(QueryNode2 root);

	QueryNode2 getRoot();

	void putResultSet(String name, MutableResultSet rs);

	MutableResultSet getResultSet(String name);

	SessionHandle2 getSession();
	/**
	 * The outer key is any object; each inner table maps names to cached values.
	 */
	Hashtable<Object, Hashtable<String, Object>> getCache();
	void setValue(QueryNode2 schemaPath, AbstractNode value);
	AbstractNode getValue(QueryNode2 schemaPath);
	ConnectionContext openCursor(String label, ResultCursor3 cursor) throws Exception;
	ConnectionContext findContext(String label);
	List<QueryNode2> getNodes();
	List<NamedTypeBase> getExpressions(String alias);
}
