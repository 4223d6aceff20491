/*
 * A list of tree nodes that is itself a tree node, with row access, insertion, row comparison and
 * a read-only switch.
 */
package SelveVik;

import java.util.List;

interface ElementList2 extends TreeNode2, List<TreeNode2>
{
	int rowCount();
	TreeNode2 elementAt(int row);
	void insert(TreeNode2 node);
	int compareRows(ElementList2 row, QueryExecutionContext fetcher);
	void setReadOnly(boolean sync);

	/**
	 * List indexing goes through elementAt.
	 */
	default TreeNode2 get(int index)
	{
		return elementAt(index);
	}
}
