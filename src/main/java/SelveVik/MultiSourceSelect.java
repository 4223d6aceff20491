package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Subquery node whose result is checked against a set of column expressions.
 */
public class MultiSourceSelect extends SubQueryNode
{
	/**
	 * Constructs a single record select node for the specified cursor and arguments.
	 */
	public MultiSourceSelect(List<DelegatingStatement> args, SourceWrapper cursor,
		String context, SqlExpression parent, boolean doChecks,
		DataAccessModel keyOffset, QueryExecutionContext k) throws Exception
	{
		// With no columns the base is told the node has no arguments.
		super(cursor, context, parent, doChecks, (args == null || args.size() == 0), keyOffset, k);
		this.columnSet = new TreeWalker(args);
		// Each column is re-parented to this node, replacing it in its previous parent.
		for(SelectItem datum : args)
		{
			SqlExpression getter = datum.getParent();
			if(getter != null)
				getter.replaceChild(datum, this);
			datum.handle((SqlExpression)this);
		} // for(SelectItem datum : args)

		// Without columns a dummy child stands in.
		if(args.size() == 0)
		{
			this.replacements = new ArrayList<FlagHolder>();
			CloneableList<AbstractNode> params = new CloneableList<AbstractNode>();
			FunctionCallExpr expression = new FunctionCallExpr("dummy", params);
			TableSource mapping = TableSource.builder("dummy").build();
			ProjectedRelation argument = new ProjectedRelation(expression, this, mapping);
			this.replacements.add(argument);
		} // if(args.size() == 0)
	}

	/**
	 * Copies the list of column entries to a new list.
	 */
	protected List<DelegatingStatement> copyColumns()
	{
		// Returns a new list each time, so callers can change it without affecting the column set.
		List<DelegatingStatement> list = new ArrayList<DelegatingStatement>();
		for(DelegatingStatement column : this.columnSet.getColumns())
			list.add(column);
		return(list);
	}

	/**
	 * Replaces a child expression of this parent with another.
	 *
	 * @param oldChild The expression to replace.
	 * @param newChild The expression that takes its place.
	 */
	@Override
	public void replaceChild(FlagHolder oldChild, FlagHolder newChild)
	{
		// columns / args can only be select expressions
		if(!(newChild instanceof SelectItem))
			return;

		// Replace the column expression...
		List<DelegatingStatement> columns = this.columnSet.getColumns();
		for(int i = 0; i < columns.size(); i++)
		{
			DelegatingStatement computation = columns.get(i);
			computation.replaceChild(oldChild, newChild);
		} // for(int i = 0; i < columns.size(); i++)

		// Replace the key expression.
		if(this.replacements != null)
		{
			// Only the first matching placeholder is replaced, and the method then returns.
			for(int i = 0; i < this.replacements.size(); i++)
			{
				FlagHolder arg = this.replacements.get(i);
				if(oldChild != arg)
					continue;

				// Set the new child.
				this.replacements.set(i, newChild);
				return;
			} // for(int i = 0; i < this.replacements.size(); i++)
		} // if(this.replacements != null)
	}

	/**
	 * Collects the computed column list for this expression and returns it to the parent.
	 */
	@Override
	public List<FlagHolder> getChildren()
	{
		// Return the computed columns if available...
		List<DelegatingStatement> columns = this.columnSet.getColumns();
		// When columns exist they are reported as children and the placeholder list is not used.
		if(columns.size() > 0)
		{
			List<FlagHolder> list = new ArrayList<FlagHolder>();
			for(SqlExpression expr : columns)
				list.add((SelectItem)expr);
			return(list);
		}

		// Otherwise, return the direct children.
		return(this.replacements);
	}

	/**
	 * Creates the single row select for the specified  context.
	 */
	@Override
	protected AbstractSelectItem createExecutor(SourceWrapper cursor, String context,
		SqlExpression parent, boolean doChecks, DataAccessModel keyOffset, QueryExecutionContext k) throws Exception
	{
		// Create the multi source select and evaluate this node with it.
		AbstractSelectItem select = new MultiSourceSelect(this.copyColumns(), cursor, context, parent, doChecks, keyOffset, k);
		return(select);
	}

	/**
	 * Checks whether the expression is constant.
	 *
	 * @return Always <code>true</code>.
	 */
	@Override
	public boolean isConstant()
	{
		return(true);
	}

	/**
	 * Accepts an execution context and allows the node to examine its operands
	 * prior to execution and validation of the node itself.
	 *
	 * @param k An <code>ExecContext</code> providing access to the
	 * underlying dataspace.
	 */
	@Override
	public void accept(QueryExecutionContext k) throws Exception
	{
		// Allow the root to validate its operands.
		super.accept(k);

		// Ditto for the operands in our column bundle.
		this.columnSet.accept(k);
	}

	/**
	 * Evaluates the column set and then the expression itself.
	 *
	 * @param criteria The input passed to the columns and the parent.
	 */
	@Override
	public TreeNode2 evaluate(ElementList criteria) throws Exception
	{
		// Evaluate the columns first.
		this.columnSet.evaluate(criteria);

		// Then call the parent.
		return(super.evaluate(criteria));
	}

	/**
	 * @overload
	 * Creates a cursor that navigates the results returned from the dataspace.
	 */
	@Override
	protected SchemaSource createSubQueryCursor(BoundedRowSet query, TreeWalker columns) throws Exception
	{
		// If we have no columns, just execute through the parent as there is nothing to
		// check against.
		if(this.columnSet == null || this.columnSet.getColumns() == null || this.columnSet.getColumns().size() == 0)
		{
			return(super.createSubQueryCursor(query, null));
		} // if(this.columnSet == null || this.columnSet.getColumns() == null)

		// Run a copy of the query through the filter.
		MatchedIndexFilter filter = new MatchedIndexFilter(this.columnSet);
		// The filter rewrites a clone, so the original query is still available for the fallback
		// below.
		BoundedRowSet copy = (BoundedRowSet)query.clone();
		filter.rewrite(new SqlStatement(copy));

		// If all columns matched, the filtered copy is executed on its own.
		if(filter.allMatched())
		{
			// When every column matched, the filtered copy alone decides the result and no column
			// set is needed.
			return(super.createSubQueryCursor(copy, null));
		}

		// Otherwise the original query is executed with the column set.
		return(super.createSubQueryCursor(query, this.columnSet));
	}

	/**
	 * Checks the result of the subquery.
	 *
	 * @param cursor A <code>ResultRowCursor</code> instance returned from executing the subquery.
	 */
	@Override
	protected boolean validateResult(ResultRowCursor cursor) throws Exception
	{
		// Coerce the cursor into a true or false condition.
		return(cursor != null);
	}

	/**
	 * Extracts the result from a standard cursor and builds a literal expression with the
	 * result.
	 */
	@Override
	protected TreeNode2 buildResult(ResultRowCursor cursor) throws Exception
	{
		// Map the cursor state to a true or false condition.
		return((cursor.isAfterLast()) ? TriState.TRUE : TriState.FALSE);
	}

	// Members maintained as part of the expression that represent the naming and column bindings.
	private List<FlagHolder> replacements;				// The children used when there are no columns.
	private TreeWalker columnSet;						// The set of binding columns to evaluate against.
}
