package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement that simplifies the implementation of a delegate function.
 *
 */
class DelegatingStatement extends ColumnReference {

	private SelectItem wrapped;
	private ElementList v;
	/**
	 * Wraps the given expression and takes its place in the parent.
	 */
	public DelegatingStatement(SelectItem s) throws Exception{
		super(s);
		// The parent is read before the wrapped expression is handed to this object.
		SqlExpression parent = s.getParent();
		s.handle((SqlExpression) this);
		if(parent != null){
			// This statement takes the wrapped expression's place in its parent.
			parent.replaceChild(s, this);
		}
		this.wrapped = s;
	}

	@Override
	public void accept(QueryExecutionContext executeContext) throws Exception{
		wrapped.accept(executeContext);
	}

	@Override
	public TreeNode2 evaluate(ElementList rows) throws Exception {
		// With no replacement set, evaluation returns NULL_VALUE and ignores its argument.
		if(v == null){
			return StatusCode.NULL_VALUE;
		}
		return super.evaluate(v); 
	}

	@Override
	public boolean isAggregate(){
		return wrapped.isAggregate();
	}

	@Override
	protected AbstractSelectItem copyInstance() throws Exception{
		// The copy wraps the same expression, so copying also rewires that expression's parent.
		return new DelegatingStatement(wrapped);
	}

	/*
	 * Hooks into the system to do sub-expression manipulation
	 */
	@Override
	public List<FlagHolder> getChildren(){
		List l = new ArrayList();
		l.add(wrapped);
		return l;
	}

	/*
	 * Hooks into the system to do sub-expression manipulation. The child is
	 * only replaced when newChild is a SelectItem.
	 */
	@Override
	public void replaceChild(FlagHolder oldChild, FlagHolder newChild){
		// Any other replacement is ignored without an error.
		if(oldChild == wrapped && newChild instanceof SelectItem){
			this.wrapped = (SelectItem) newChild;
		}
	}

	@Override
	public SqlExpression getParent() {
		return super.getParent();
	}

	public void setReplacement(ElementList v) {
		this.v = v;
	}

	public SelectItem getWrapped() {
		return wrapped;
	}

}
