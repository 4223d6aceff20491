/*
 * Simplifies conditions by replacing wholly constant parts with marker values and by dropping AND
 * operands that are always true and OR operands that are always false. rewriteCondition runs
 * simplify on a whole condition. simplify recurses through AND/OR nodes and passes comparison and
 * wrapper operands back to rewriteOperand, and rewriteExpression does the same for function-call
 * arguments. Each step compares children by reference and builds a new node only when one of them
 * changed.
 */
package SelveVik;

public class BooleanSimplifier extends StatementRewriter {

	/**
	 * Handed to every SqlTypes.hasValue and getValue call, so it decides what counts as constant.
	 */
	private boolean strict;
	
	public BooleanSimplifier(boolean strict) {
		this.strict = strict;
	}
	
	@Override
	protected AbstractNode rewriteOperand(AbstractNode expr) throws Exception {
		
		if (expr instanceof AbstractUpdateCommand)
			return simplify(expr);
		
		return super.rewriteOperand(expr);
	}
	
	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception {
		
		// A new call node is built only if some argument came back as a different object.
		if (expr instanceof FunctionCallExpr) {
			
			FunctionCallExpr functionCall = (FunctionCallExpr) expr;
			CloneableList<AbstractNode> args = functionCall.getArguments();
			CloneableList<AbstractNode> newArgs = new CloneableList<AbstractNode>();
			
			boolean argsModified = false;
			
			for (AbstractNode arg : args) {
				
				AbstractNode newArg = rewriteOperand(arg);
				
				if(newArg != arg) {
					
					argsModified = true;
				}
				
				newArgs.add(newArg);
			}
			
			if(argsModified) {
				
				// Tested before the plain rebuild so that the label is carried into the new node.
				if(expr instanceof LabelledSearch) {
					
					LabelledSearch columnNode = (LabelledSearch) expr;
					
					return new LabelledSearch(columnNode.getName(), columnNode.getNamespace(), 
							                   newArgs, columnNode.isRequired(), columnNode.getExtraOptions(), columnNode.getLabel());
				}
				else {
					
					return new FunctionCallExpr(functionCall.getName(), functionCall.getNamespace(), 
							                newArgs, functionCall.isRequired(), functionCall.getExtraOptions());
				}
			}
			else {
				
				return expr;
			}
		}
		
		return super.rewriteExpression(expr);
	}
	
	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand expr) throws Exception {
		
		if(expr == null) return null;
		
		AbstractNode newExpr = simplify(expr);
		
		// simplify turned a constant true into the empty instance, which means no condition is
		// needed, hence null. Anything else, such as the null or any instance, becomes the
		// always-false condition.
		if(newExpr instanceof AbstractUpdateCommand) {
			
			return (AbstractUpdateCommand) newExpr;
		}
		else if(newExpr == NamedValueRef.getEmptyInstance()) {
			
			return null;
		}
		else {
			
			return ComparisonCondition.falseCondition;
		}
	}
	
	// Folds constant parts of a condition and drops redundant AND/OR operands
	private AbstractNode simplify(AbstractNode expr) throws Exception {
		
		// A constant result becomes a marker: SQL null becomes the null instance, true the empty
		// instance and false the any instance.
		if(SqlTypes.hasValue(expr, strict)) {
			
			TypedValue val = SqlTypes.getValue(expr, strict);
			
			if(val == TypedValue.nullValue()) {
				
				return NamedValueRef.getNullInstance();
			}
			else if(val.asBoolean(false))
				return NamedValueRef.getEmptyInstance();
			else
				return NamedValueRef.getAnyInstance();
		}
		
		AbstractNode result = expr;
		
		// AndCondition carries both AND and OR, told apart by getOperator; both sides are
		// simplified before either case is checked.
		if(expr instanceof AndCondition) {
			
			AndCondition binaryExpr = (AndCondition) expr;
			AbstractNode e1 = binaryExpr.getLeft(), e2 = binaryExpr.getRight();
			AbstractNode v1 = simplify(e1), v2 = simplify(e2);
			
			if(LogicalOp.And == binaryExpr.getOperator()) {
				
				// With exactly one constant side, an always-true side is dropped, since true AND b
				// is b. A constant side that isn't always true keeps the original node.
				if(SqlTypes.hasValue(v1, strict) && 
					!SqlTypes.hasValue(v2, strict)) {
					
					if(isAlwaysTrue(v1, strict))
						return v2;
				}
				else if(!SqlTypes.hasValue(v1, strict) && 
						 SqlTypes.hasValue(v2, strict)) {
					
					if(isAlwaysTrue(v2, strict))
						return v1;
				}
				else {
					
					if(e1 != v1 || e2 != v2) {
						
						result = new AndCondition(v1, LogicalOp.And, v2);
					}
				}	
			}
			else if(LogicalOp.Or == binaryExpr.getOperator()) {
				
				// Mirror of the AND case: an always-false side is dropped, since false OR b is b.
				if(SqlTypes.hasValue(v1, strict) && 
					!SqlTypes.hasValue(v2, strict)) {
					
					if(isAlwaysFalse(v1, strict))
						return v2;
				}
				else if(!SqlTypes.hasValue(v1, strict) && 
						 SqlTypes.hasValue(v2, strict)) {
					
					if(isAlwaysFalse(v2, strict))
						return v1;
				}
				else {
					
					if(e1 != v1 || e2 != v2) {
						
						result = new AndCondition(v1, LogicalOp.Or, v2);
					}
				}
			}
		}
		else if(expr instanceof ComparisonCondition) {
			
			ComparisonCondition binaryNode = (ComparisonCondition) expr;
			AbstractNode e1 = binaryNode.getLeft(), e2 = binaryNode.getRight();
			// Comparison and NOT operands go through rewriteOperand, so only AbstractUpdateCommand children
			// are simplified; the node itself is never folded.
			AbstractNode v1 = rewriteOperand(e1), v2 = rewriteOperand(e2);
			
			if(e1 != v1 || e2 != v2) {
				
				return new ComparisonCondition(v1, binaryNode.getComparisonOperator(), binaryNode.getQualifier(), v2, binaryNode.getEscape());
			}
		}
		else if(expr instanceof BooleanExpressionWrapper) {
			
			AbstractNode exprOn = ((BooleanExpressionWrapper) expr).getDelegate();
			AbstractNode exprNode = rewriteOperand(exprOn);
			if(exprOn != exprNode) {
				
				return new BooleanExpressionWrapper(exprNode);
			}
		}
		
		return result;	
	}
	
	/**
	 * Only a BOOLEAN value that reads as false counts. The default of true and the empty catch
	 * make any doubt leave the operand in place.
	 */
	private static boolean isAlwaysFalse(AbstractNode expr, boolean strict) {
		
		boolean result = false;
		
		try {
			
			TypedValue val = SqlTypes.getValue(expr, strict);
			
			if(val != null) {
					
				if(ValueType.BOOLEAN == val.getValueType()) {
					
					result = false == val.asBoolean(true);
				}
			}
		}
		catch(Exception e) { }
		
		return result;
	}

	/**
	 * Counterpart of isAlwaysFalse with a default of false, so doubt again means no folding.
	 */
	private static boolean isAlwaysTrue(AbstractNode expr, boolean strict) {
		
		boolean result = false;
		
		try {
			
			TypedValue val = SqlTypes.getValue(expr, strict);
			
			if(val != null) {
					
				if(ValueType.BOOLEAN == val.getValueType()) {
					
					result = true == val.asBoolean(false);
				}
			}
		}
		catch(Exception e) { }
		
		return result;
	}
}
