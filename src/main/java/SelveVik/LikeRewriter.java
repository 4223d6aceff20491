/*
 * Chain step that turns LIKE comparisons whose pattern holds no wildcard into equality
 * comparisons, then hands the statement to the parent processor. Exceptions from the rewrite are
 * logged at level 2 and swallowed, so the statement still moves down the chain.
 */
package SelveVik;

final class LikeRewriter extends ChainedProcessor {
	public LikeRewriter(final ChainedProcessor parent) {
		super(parent);
	}

	@Override
	public SqlStatement process(final SqlStatement statement) {
		try {
			final LikePredicateRewriter rewriter = new LikePredicateRewriter();
			rewriter.walkStatement(statement);
		} catch(final Exception exp) {
			if(this.logger != null) {
				this.logger.log(2, this.name, StringUtil.getMessage(exp));
			}
		}
		if(this.parent != null) {
			return this.parent.process(statement);
		}
		return statement;
	}


	class LikePredicateRewriter extends StatementRewriter {

		@Override
		protected AbstractUpdateCommand rewriteCondition(final AbstractUpdateCommand condition) throws Exception {
			if(!(condition instanceof ComparisonCondition)) {
				return super.rewriteCondition(condition);
			}
			final ComparisonCondition mainCondition = (ComparisonCondition)condition;
			
			if(CompareOp.LIKE != mainCondition.getOperator()) {
				return condition;
			} else {
				String expressionText = null;
				char escapeChar = '\\';
				// The pattern text comes from the left operand, uppercased when that operand is
				// UPPER of a value. An ESCAPE clause is read only in the plain-value branch, so
				// UPPER patterns always use backslash as the escape.
				if ((mainCondition.getLeft() instanceof FunctionCallExpr) 
					&& StringUtil.equalsIgnoreCase("UPPER", ((FunctionCallExpr)mainCondition.getLeft()).getFunctionName()) 
					&& (((FunctionCallExpr)mainCondition.getLeft()).getArguments().get(0)).hasValue()) {
					
					expressionText = StringUtil.toUpperCase((((FunctionCallExpr)mainCondition.getLeft()).getArguments().get(0)).getValue().asString(""));
				} else if (mainCondition.getLeft().hasValue()) {
					expressionText = mainCondition.getLeft().getValue().asString("");
					if(mainCondition.getEscape() != null) {
						escapeChar = mainCondition.getEscape().getValue().asString(null).charAt(0);
					}
				} else {
					// A left operand without a value cannot be inspected, so the LIKE stays as it
					// is.
					return condition;
				}
				final StringBuilder builder = new StringBuilder();
				final String specialChars = "%[]_";
				boolean canRewrite = true;
				// Unescapes the pattern and stops at the first unescaped %, [, ] or _. With a
				// backslash escape, ab\_c becomes ab_c and is still rewritten, while ab%c is not.
				for(int i = 0; i < expressionText.length(); ++i) {
					final char ch = expressionText.charAt(i);
					if(ch == escapeChar) {
						++i;
						builder.append(expressionText.charAt(i));
					} else {
						builder.append(ch);
						if(specialChars.indexOf(ch) != -1) {
							canRewrite = false;
							break;
						}
					}
				}
				if(canRewrite) {
					AbstractNode left = mainCondition.getLeft();
					if(left instanceof NamedValueRef) {
						final TypedValue value = withPattern(left.getValue(), builder.toString());
						left = new NamedValueRef(value);
					}
					// The operands are swapped: the right side comes first and the pattern side
					// second. Left nodes other than NamedValueRef keep their original,
					// still-escaped text.
					return new ComparisonCondition(mainCondition.getRight(), CompareOp.EQUAL,
							mainCondition.getQuantifier(), left, mainCondition.getEscape());
				} else {
					return condition;
				}
			}
		}

		private TypedValue withPattern(final TypedValue value, final String pattern) {
			return new TypedValue(value.getValueType(), pattern, value.getLocale());
		}
	}
}
