package SelveVik;

/**
 * Rewrites a tree by folding constant conditions and dropping AND/OR operands whose value cannot
 * change the result.
 */
public class BooleanSimplifier extends ExprRewriter {

	/**
	 * Passed to every SqlTypes check, so it decides which operands count as constants.
	 */
	private boolean strict;
	
	public BooleanSimplifier(boolean strict) {
		this.strict = strict;
	}
	
	@Override
	protected Operand2 rewriteOperand(Operand2 expr) throws Exception {
		
		if (expr instanceof Condition)
			return simplify(expr);
		
		return super.rewriteOperand(expr);
	}
	
	@Override
	protected Expression rewriteExpression(Expression expr) throws Exception {
		
		if (expr instanceof FunctionCall) {
			
			FunctionCall functionCall = (FunctionCall) expr;
			ColumnList<Operand2> args = functionCall.getArguments();
			ColumnList<Operand2> newArgs = new ColumnList<Operand2>();
			
			boolean argsModified = false;
			
			for (Operand2 arg : args) {
				
				Operand2 newArg = rewriteOperand(arg);
				
				// Reference comparison: a node is rebuilt only when some argument's rewrite
				// returned a different object, so unchanged calls keep their identity.
				if(newArg != arg) {
					
					argsModified = true;
				}
				
				newArgs.add(newArg);
			}
			
			if(argsModified) {
				
				// Checked first because a ReferenceColumn must be rebuilt as its own type to keep
				// its reference target.
				if(expr instanceof ReferenceColumn) {
					
					ReferenceColumn columnNode = (ReferenceColumn) expr;
					
					return new ReferenceColumn(columnNode.getSchema(), columnNode.getName(), 
							                   newArgs, columnNode.getAlias(), columnNode.getOptions(), columnNode.getReferenceTarget());
				}
				else {
					
					return new FunctionCall(functionCall.getSchema(), functionCall.getName(), 
							                newArgs, functionCall.getAlias(), functionCall.getOptions());
				}
			}
			else {
				
				return expr;
			}
		}
		
		return super.rewriteExpression(expr);
	}
	
	@Override
	protected Condition rewriteCondition(Condition expr) throws Exception {
		
		if(expr == null) return null;
		
		Operand2 newExpr = simplify(expr);
		
		if(newExpr instanceof Condition) {
			
			return (Condition) newExpr;
		}
		else if(newExpr == ColumnRef.getEmptyInstance()) {
			
			return null;
		}
		else {
			
			// Null and always-false results both become the false condition.
			return BinaryNode.falseCondition;
		}
	}
	
	// Folds constant parts of a condition and drops redundant AND/OR operands
	private Operand2 simplify(Operand2 expr) throws Exception {
		
		// A fully constant expression collapses to a marker: null for SQL NULL, empty for true,
		// any for false.
		if(SqlTypes.hasValue(expr, strict)) {
			
			TypedValue val = SqlTypes.getValue(expr, strict);
			
			if(val == TypedValue.nullValue()) {
				
				return ColumnRef.getNullInstance();
			}
			else if(val.asBoolean(false))
				return ColumnRef.getEmptyInstance();
			else
				return ColumnRef.getAnyInstance();
		}
		
		Operand2 result = expr;
		
		if(expr instanceof BinaryCondition) {
			
			BinaryCondition binaryExpr = (BinaryCondition) expr;
			Operand2 e1 = binaryExpr.getLeft(), e2 = binaryExpr.getRight();
			// Both sides are simplified before the operator is checked, so nested constants fold
			// from the leaves up.
			Operand2 v1 = simplify(e1), v2 = simplify(e2);
			
			if(LogicalOp.And == binaryExpr.getOperator()) {
				
				// Only one side constant: a true operand is dropped from AND. A false one is not,
				// and the unsimplified expression is returned.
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
					
					// Both or neither side constant: rebuilt only when a child changed, otherwise
					// the original node stays.
					if(e1 != v1 || e2 != v2) {
						
						result = new BinaryCondition(v1, LogicalOp.And, v2);
					}
				}	
			}
			else if(LogicalOp.Or == binaryExpr.getOperator()) {
				
				if(SqlTypes.hasValue(v1, strict) && 
					!SqlTypes.hasValue(v2, strict)) {
					
					// For OR the reverse holds: a false operand is dropped, a true one is left in
					// place.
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
						
						result = new BinaryCondition(v1, LogicalOp.Or, v2);
					}
				}
			}
		}
		else if(expr instanceof BinaryNode) {
			
			BinaryNode binaryNode = (BinaryNode) expr;
			Operand2 e1 = binaryNode.getFirstOperand(), e2 = binaryNode.getSecondOperand();
			// Comparison and NOT operands go through rewriteOperand, so only Condition children
			// are simplified; the node itself is never folded.
			Operand2 v1 = rewriteOperand(e1), v2 = rewriteOperand(e2);
			
			if(e1 != v1 || e2 != v2) {
				
				return new BinaryNode(v1, binaryNode.getComparisonOperator(), binaryNode.getQualifier(), v2, binaryNode.getEscape());
			}
		}
		else if(expr instanceof SqlNot) {
			
			Operand2 exprOn = ((SqlNot) expr).getOperand();
			Operand2 exprNode = rewriteOperand(exprOn);
			if(exprOn != exprNode) {
				
				return new SqlNot(exprNode);
			}
		}
		
		return result;	
	}
	
	/**
	 * True only for a value of boolean type that is false; lookup errors and non-boolean values
	 * count as not false.
	 */
	private static boolean isAlwaysFalse(Operand2 expr, boolean strict) {
		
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
	 * True only for a value of boolean type that is true; errors and other types give false, so
	 * nothing is dropped.
	 */
	private static boolean isAlwaysTrue(Operand2 expr, boolean strict) {
		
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
