/*
 * Keeps a set of distinct TreeNode2 values as the keys of a TreeMap, and addIfAbsent stores each
 * one against a single shared marker object. Ordering and equality come only from KeyComparator,
 * which places leaf nodes before every non-leaf node and otherwise defers to compareWith.
 * addIfAbsent goes through contains, which for VARCHAR sets first turns a non-leaf probe into its
 * text form. The map also acts as a TreeNode2 itself and reports itself as a leaf only while it is
 * empty.
 */
package SelveVik;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A set of distinct values, stored as the keys of a sorted map.
 * 
 */
class DistinctValueMap extends TreeMap<TreeNode2, Object> implements TreeNode2 {
	private static Object PRESENT = new Object();

	/**
	 * SQL type code from java.sql.Types; only VARCHAR changes how contains builds its lookup key.
	 */
	private int kind;

	private QueryExecutionContext context;

	public DistinctValueMap(int kind, QueryExecutionContext context) {
		super(new KeyComparator(context));
		this.kind = kind;
		this.context = context;
	}

	public boolean contains(TreeNode2 v) {
		// The probe is replaced by a text wrapper made through a cursor from the query context, so
		// the lookup compares that text rather than the original node.
		if (kind == java.sql.Types.VARCHAR && !v.isLeaf())
			v = new NullableIntValue(context
					.openCursor(false).toText(v.getData()));
		return containsKey(v);
	}

	public boolean addIfAbsent(TreeNode2 v) {
		// A value the comparator ranks equal to an existing key counts as present, so nothing is
		// stored and false is returned.
		if (contains(v))
			return false;
		put(v, PRESENT);
		return true;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public void setData(Object context) {
	}

	@Override
	public void setOwner(Object newOwner) {
	}

	@Override
	public boolean isLeaf() {
		return (size() == 0);
	}

	@Override
	public int compareWith(TreeNode2 source, QueryExecutionContext ic) {
		return 0;
	}

	@Override
	public int getDepth() {
		return java.sql.Types.DISTINCT;
	}

	@Override
	public int getDeclaredType() {
		return -99;
	}

	public static class KeyComparator
			implements Comparator {
		private QueryExecutionContext context;

		public KeyComparator(QueryExecutionContext context) {
			this.context = context;
		}

		public int compareKeys(TreeNode2 v1, TreeNode2 v2) {
			// Two leaves compare as equal, so a set holds at most one leaf key. Integer.MIN_VALUE
			// + 1 is negative, which places a leaf before any non-leaf, and Integer.MAX_VALUE
			// places a non-leaf after it.
			if (v1.isLeaf()) {
				if (v2.isLeaf()) {
					return 0;
				} else {
					return Integer.MIN_VALUE + 1;
				}
			}
			if (v2.isLeaf()) {
				return Integer.MAX_VALUE;
			}
			return v1.compareWith(v2, context);
		}

		@Override
		public int compare(Object v1, Object v2) {
			return compareKeys((TreeNode2) v1, (TreeNode2) v2);
		}
	}
}
