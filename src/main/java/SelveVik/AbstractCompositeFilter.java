package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for expressions made of a list of child expressions.
 * Lists are compared element by element, using a weight and a priority
 * for each position in the list.
 */
public abstract class AbstractCompositeFilter extends HashedList implements FlagHolder, ElementList2
{
	private static int idCounter = 0;
	private SqlExpression filter;
	private boolean negated;
	private String name;
	private int[] weights;
	private int[] priorities;
	/**
	 * -1 means no end position has been set through setEnd.
	 */
	private int position = -1;
	private int scanCount;
	private DistinctValueMap index;


	/**
	 * Creates the list node that receives copies of this list.
	 */
	public static RepeatingNode create(boolean removeOnFlush, String name, SqlExpression filter, int[] weights, int[] priorities)
	{
		return new RepeatingNode(removeOnFlush, name, filter, weights, priorities);
	}

	protected AbstractCompositeFilter(String name, SqlExpression filter, boolean negated, int[] weights, int[] priorities)
	{
		super(idCounter++);
		this.filter = filter;
		this.negated = negated;
		this.name = name;
		this.weights = weights;
		this.priorities = priorities;
	}


	protected AbstractCompositeFilter(String name, SqlExpression filter)
	{
		this(name, filter, false, null, null);
	}


	protected AbstractCompositeFilter(String name, SqlExpression filter, boolean negated)
	{
		this(name, filter, negated, null, null);
	}


	/**
	 * Returns the given array if it has an entry for every child; otherwise
	 * returns a copy in which the missing entries are filled with 1.
	 * @param currentWeights weightings to be checked and filled-in
	 */
	private int[] ensureWeights(int[] currentWeights)
	{
		// Pads to size() so that compareRows can index weights and priorities at any child
		// position. For example, weights {3} with three children become {3, 1, 1}.
		if (currentWeights == null || currentWeights.length < size())
		{
			int[] templateWeights = new int[size()];
			int y = 0; // first index not copied from currentWeights
			if (currentWeights != null)
			{
				for (; y < currentWeights.length; y++)
					templateWeights[y] = currentWeights[y];
			}
			// Entries past the given array default to 1, so they leave a comparison result
			// unchanged.
			for (; y < templateWeights.length; y++)
				templateWeights[y] = 1;
			return templateWeights;
		}
		else
			return currentWeights;
	}


	/**
	 * Permits inversion of the CachedResult implied by this list phrase
	 */
	protected boolean isNegated()
	{
		return negated;
	}// isNegated(


	/**
	 * Per-position factors applied to comparison results
	 */
	protected int[] getWeights()
	{
		return this.weights;
	}// getWeights(


	/**
	 * Per-position factors applied when a compared element is a leaf
	 */
	protected int[] getPriorities()
	{
		return this.priorities;
	}// getPriorities(


	@Override
	public void setReadOnly(boolean negated)
	{
		this.negated = negated;
	}// setReadOnly(boolean)


	/**
	 * Stands for the node if any of the children stands for it.
	 * A null node never matches.
	 */
	@Override
	public boolean standsFor(Object record)
	{
		if (record == null) return false;
		for (SqlExpression matcher : getChildren())
		{
			if (matcher.standsFor(record)) return true;
		}// for
		return false;
	}// standsFor(


	@Override
	public boolean standsForAny(List<Object> recordList)
	{
		if (recordList == null) return false;//null-protect
		for (Object rec : recordList)
		{
			if (standsFor(rec)) return true;
		}// for
		return false;
	}// standsForAny


	public ElementList2 copyWith(boolean negated)
	{
		return create(negated, name, null, weights, priorities);
	}// copyWith(boolean)


	@Override
	public SqlExpression getParent()
	{
		return filter;
	}// getParent()


	/**
	 * Remove the target node from the node list, and then add the replacement
	 * to the list at the position where the target was found.  If the
	 * target is null, then replacement will be added to the end of this list,
	 * just like any other entry.
	 *
	 * @param target node to be replaced by this one
	 * @param replacement the node that will replace the original target
	 */
	@Override
	public void replaceChild(FlagHolder target, FlagHolder replacement)
	{
		if (target == null)
		{
			add(replacement);
		}
		else
		{
			int pos = 0;
			for (TreeNode2 force2Alg : this)
			{
				// Children are matched by identity. Only the first occurrence is replaced, and
				// nothing changes when the target is absent.
				if (force2Alg == target)
				{
					this.remove(target);
					this.add(pos, replacement);
					return;
				}// if
				pos++;
			}// for
		}// else
	}// replaceChild


	@Override
	public boolean isAggregate()
	{
		// An empty list counts as aggregate.
		for (TreeNode2 node : this)
			if (!((SqlExpression) node).isAggregate())
				return false;
		return true;
	}// isAggregate


	@Override
	public boolean isConstant()
	{
		return false;
	}// isConstant


	@Override
	public boolean isNested()
	{
		return false;
	}


	@Override
	public boolean isDistinct()
	{
		return false;
	}


	@Override
	public boolean isWindowed()
	{
		return false;
	}


	/**
	 * Evaluates to true if this element is contained by an enclosing specified partition range.
	 * @return true if this element is contained by an enclosing specified partition range
	 */
	@Override
	public boolean hasPartition()
	{
		return getParent() != null && getParent().hasPartition();
	}


	/**
	 * Evaluates to true if this element is is contained by an enclosing specified order-by.
	 * @return true if this element is contained by an enclosing specified order-by
	 */
	@Override
	public boolean hasOrderBy()
	{
		return getParent() != null && getParent().hasOrderBy();
	}


	/**
	 * Evaluates to true if this element is is contained by an enclosing specified frame.
	 * @return true if this element is contained by an enclosing specified frame
	 */
	@Override
	public boolean hasFrame()
	{
		return getParent() != null && getParent().hasFrame();
	}


	/**
	 * Evaluates to true if this element is, or sits inside, a window function.
	 * @return true if this element is or sits inside a window function
	 */
	@Override
	public boolean isInWindowFunction()
	{
		return getParent() != null && getParent().isInWindowFunction();
	}


	@Override
	public void setAlias(ItemStore at)
	{
	}// setAlias


	@Override
	public void accept(QueryExecutionContext context) throws Exception
	{
		// Both arrays are padded here, before the children are visited. compareRows relies on them
		// covering every position.
		weights = ensureWeights(weights);
		priorities = ensureWeights(priorities);
		for (TreeNode2 node : this)
		{
			((FlagHolder) node).accept(context);
		}// for
	}// accept(


	/**
	 * Evaluate the node(s) that lie beneath this compound expr phrase
	 */
	@Override
	public TreeNode2 evaluate(ElementList row) throws Exception
	{
		TreeNode2 constValue = getCachedResult();
		if (constValue != null) return constValue;
		// The copy keeps name, weights and priorities but has no parent. Each child's evaluated
		// value is added in child order.
		ElementList2 constValueList = copyWith(this.negated);
		for (TreeNode2 node : this)
		{
			constValueList.add(((FlagHolder) node).evaluate(row));
		}// for
		cacheResult(constValueList);
		return constValueList;
	}// evaluate(


	/**
	 * Returns this list itself, without evaluating the children
	 */
	@Override
	public TreeNode2 evaluateAll(ElementList row) throws Exception
	{
		return this;
	}// evaluateAll(


	/**
	 * Builds a non-negated copy holding the evaluateAll result of each child
	 */
	public TreeNode2 evaluateChildren(ElementList row) throws Exception
	{
		ElementList2 constValueList = copyWith(false);
		for (TreeNode2 t : this)
		{
			constValueList.add(((FlagHolder) t).evaluateAll(row));
		}// for
		return constValueList;
	}


	@Override
	public void setData(Object data)
	{
	}// setData(


	@Override
	public void setOwner(Object owner)
	{
	}// setOwner


	@Override
	public boolean isLeaf()
	{
		// An empty list counts as a leaf.
		for (TreeNode2 child : this)
		{
			if (!child.isLeaf()) return false;
		}
		return true;
	}


	protected void cacheResult(TreeNode2 r)
	{
		//do nothing
	}// cacheResult

	protected TreeNode2 getCachedResult()
	{
		return null;
	}// getCachedResult()

	protected int hashDifference(TreeNode2 other)
	{
		return this.hashCode() - other.hashCode();
	}


	/**
	 * Unified code to compare the node values for all ElementList classes
	 * which inherit this class
	 */
	@Override
	public int compareWith(TreeNode2 obj, QueryExecutionContext context)
	{
		// A null argument sorts after every list.
		if (obj == null) return Integer.MAX_VALUE;
		if (this == obj) return 0;
		// Outside auto-commit, differing hash codes end the comparison at once, and their
		// difference is the ordering value.
		if (!context.isCaseInsensitive())
		{
			//test for list equivalence
			int hashCodeDifference = hashDifference(obj);
			if (hashCodeDifference != 0)
			{
				return hashCodeDifference;
			}//if hashcodes are unequal, then we can conclude non-matching
		}//if != autocommit

		// The argument must be an ElementList2 with at least as many elements as this list,
		// because only this list's positions are walked.
		ElementList2 subordinate = (ElementList2) obj;
		for (int pos = 0; pos < size(); pos++)
		{
			int al2 = this.get(pos).compareWith(subordinate.elementAt(pos), context);
			if (al2 != 0)
			{
				return al2;
			}//diff found
		}//for
		return 0;
	}// compareWith(


	/**
	 * Compare two lists element by element.  The first difference found is
	 * multiplied by the weight of its position, and also by the priority of
	 * that position when either element is a leaf.  If no element differs,
	 * negated lists are equal; otherwise the row counts decide.
	 */
	@Override
	public int compareRows(ElementList2 obj, QueryExecutionContext context)
	{
		if (obj == null) return Integer.MAX_VALUE;
		if (this == obj) return 0;
		for (int pos = 0; pos < size(); pos++)
		{
			TreeNode2 al1 = this.get(pos);//columnar access
			TreeNode2 al2 = obj.elementAt(pos);
			int b = al1.compareWith(al2, context);
			if (b != 0)
			{
				// The first difference is scaled by its position's weight. For example, -1 at a
				// position with weight 3 and priority 2, where one side is a leaf, gives -6.
				int weighted = b * weights[pos];
				if (al2.isLeaf() || al1.isLeaf()) weighted *= priorities[pos];
				return weighted;
			}// difference found
		}// for
		// Negated lists whose elements are all equal compare equal, whatever their row counts.
		if (negated) return 0;
		return this.rowCount() - obj.rowCount();
	}// compareRows(


	@Override
	public int getDepth()
	{
		return TypeConstants.defaults.depth.getValue();
	}// getDepth()


	@Override
	public int getDeclaredType()
	{
		return -99;
	}// getSize()


	@Override
	public List<FlagHolder> getChildren()
	{
		List<FlagHolder> nodeList = new ArrayList<FlagHolder>();
		for (TreeNode2 node : this)
			nodeList.add((FlagHolder) node);
		return nodeList;
	}// getChildren


	@Override
	public String getAlias()
	{
		return null;
	}// getAlias


	@Override
	public String getName()
	{
		return null;
	}// getName


	@Override
	public int getEnd()
	{
		return this.position;
	}// getEnd


	@Override
	public void setEnd(int end)
	{
		this.position = end;
	}// setEnd


	@Override
	public void setStart(int start)
	{
	}// setStart


	@Override
	public int getStart()
	{
		return Integer.MAX_VALUE;
	}// getStart


	/**
	 * Returns the column description of the child at the given depth,
	 * or a description of the whole list when the depth is out of range.
	 */
	@Override
	public ResultColumnInfo getRange(int options, int depth)
	{
		// An in-range depth delegates to that child at depth 0. Any other depth describes the
		// whole list.
		if (depth >= 0 && depth < this.size())
		{
			return ((FlagHolder) get(depth)).getRange(options, 0);
		}// if depth targets an accessible term

		String title = getName();
		if (title == null) title = "";
		return new ResultColumnInfo(options, "", "", title, title, this.toSql(), getAlias(), 2000, 0, this.size(), 0, 0, false, false, false, true, true, false, false, null, null, null);
	}// getRange


	@Override
	public String toSql()
	{
		return name;
	}// toSql


	/**
	 * Handy feature that returns a pure-nodes components of this expr
	 */
	@Override
	public SqlExpression[] getChildArray()
	{
		// Flattens one level: each child's own child array is appended in child order.
		List cList = new ArrayList();

		int nodeCount = 0;
		for (SqlExpression node : getChildren())
		{
			SqlExpression[] nodeArray = node.getChildArray();
			for (SqlExpression pathNode : nodeArray)
			{
				cList.add(pathNode);
			}// for

			nodeCount += nodeArray.length;
		}// for

		SqlExpression[] exprArray = (SqlExpression[]) cList.toArray(new SqlExpression[nodeCount]);

		return exprArray;
	}// getChildArray


	@Override
	public boolean matchesStructure(SqlExpression similar, QueryExecutionContext context) throws Exception
	{
		if (!StringUtil.equalsIgnoreCase(this.toSql(), similar.toSql())) return false;
		if (AbstractNamedExpr.sameChildren(this, similar, context)) return true;
		return false;
	}// matchesStructure


	@Override
	public TreeNode2 getResult()
	{
		//do nothing
		return null;
	}


	@Override
	public boolean isOpen()
	{
		return false;
	}


	@Override
	public boolean isClosed()
	{
		return false;
	}


	public void setWeights(int[] weights, int[] priorities)
	{
		this.weights = weights;
		this.priorities = priorities;
	}


	/**
	 * This method is filled in really only in subclasses that give alias
	 * to children
	 */
	public void clearAlias(ItemStore alias)
	{
	}// clearAlias


	/**
	 * Does nothing here.
	 */
	@Override
	public void resolve() throws Exception
	{
		//do nothing
	}// resolve


	public boolean containsNode(TreeNode2 similar, QueryExecutionContext irc)
	{
		/* after repeated scans of a larger list, an index is built
		 * instead of looking each time at the nodes in the list */
		if (index != null)
		{
			return index.containsKey(similar);
		}//if index != null

		// Lists are scanned linearly until the list has more than 10 elements and more than 10
		// scans have run. After that, an index is built once from all elements.
		if (this.size() > 10 && scanCount++ > 10)// we set up a cache if possible
		{
			index = new DistinctValueMap(get(0).getDeclaredType(), irc);
			for (TreeNode2 r : this)
				index.addIfAbsent(r);
			// This recursion always takes the index branch, which was just set.
			return containsNode(similar, irc);
		}
		else
		{
			for (TreeNode2 node : this)
			{
				// Without an index, a match means compareWith returns 0.
				if (node.compareWith(similar, irc) == 0) return true;
			}// for
		}// else
		return false;
	}//containsNode(

}// class AbstractCompositeFilter
