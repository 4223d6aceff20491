/*
 * Declares what a window-style SQL expression must provide beyond SqlExpression: rewriting an
 * expression list, combining two element lists, and binding or resolving rows against per-alias
 * item stores and keyed data tables, plus depth and readiness.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

interface WindowExpression extends SqlExpression
{
	List<SqlExpression> transform(List<SqlExpression> provider);
	TreeNode2 combine(ElementList value1, ElementList value2, int type) throws Exception;
	String getPartitionKey();
	String getDisplayName();
	boolean matches(Hashtable<String, ItemStore> aliases, Hashtable<String, KeyValueStore<ElementList2, ElementList>> data);
	void bind(ElementList row, int index, Hashtable<String, ItemStore> aliases, Hashtable<String, KeyValueStore<ElementList2, ElementList>> data) throws Exception;
	List<ElementList> resolve(QueryExecutionContext schema, int index, Hashtable<String, ItemStore> aliases, Hashtable<String, KeyValueStore<ElementList2, ElementList>> data) throws Exception;
	void validate();

	void setDepth(int depth);
	boolean isReady();
}
