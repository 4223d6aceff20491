/*
 * Parses an infix expression into a tree of Expression nodes and evaluates it to a string. parse
 * reads tokens from ExpressionTokenizer, pushes numeric and text values onto exprNodes and
 * operator codes onto opStack, and reduces operators into UnaryExpression or
 * BinaryOperatorFunction nodes by precedence; the code of the last operator drained at the end is
 * stored as the root's tokenIndex. evaluate calls the subclass compute and formats the value,
 * reporting comparison and logical results as true or false.
 */
package SelveVik;

import java.util.Stack;

public abstract class Expression {
	int tokenIndex = -1;
	protected int flags = 0;

	protected Expression(int flags) {
		this.flags = flags;
	}

	public final static Expression parse(String expr) throws EvaluationException {
		return parse(expr, 0);
	}

	public final static Expression parse(String expr, int exprIndex) throws EvaluationException {
		if (StringUtil.isEmpty(expr))
			return null;

		int lastOpTokenIndex = -1;
		Stack exprNodes = new Stack();
		Stack opStack = new Stack();
		// The sentinel 100000 marks the bottom of opStack, where the final drain stops;
		// curTokenIndex starts at the same value, so a leading minus counts as following an
		// operator.
		opStack.push(new Integer(1000 * 100));
		int curToken = -1;
		int curTokenIndex = 1000 * 100;
		int prevToken = curToken;

		ExpressionTokenizer tzer = new ExpressionTokenizer(expr, exprIndex);
		try {
			while (tzer.hasMore()) {
				String token = tzer.nextToken();
				curToken = tzer.getTokenType();
				switch (curToken) {
					case 2: // numeric value
						exprNodes.push(new NumericParameterValue(tzer.getPosition(), token, exprIndex));
						break;
					case 3: // text value
						exprNodes.push(new TextValueNode(tzer.getPosition(), token, exprIndex));
						break;
					case 1: // operator or bracket
						curTokenIndex = parseOperator(token, prevToken, curTokenIndex);
						if (curTokenIndex > 10) // Is operator.
						{
							// The tens digit of an operator code is its binding level, lower
							// binding tighter, and the loop below pops every stacked operator with
							// a smaller code. Example for + (41): rank 50 pops *, /, %, \, ** and
							// unary codes, and also + and - (41, 42), giving left associativity.
							// For unary codes (1x) rank becomes 10, so nothing is popped and
							// prefix operators nest.
							int rank = (curTokenIndex / 10 + 1) * 10;
							if (rank == 20)
								rank = 10;
							int prevTokenIndex;
							// The loop pops one entry that fails the test, so it is pushed back
							// before the new operator.
							while ((prevTokenIndex = popInt(opStack)) < rank && prevTokenIndex > 10)
								pushOperator(exprNodes, prevTokenIndex, exprIndex);
							opStack.push(new Integer(prevTokenIndex));
							opStack.push(new Integer(curTokenIndex));
						} else if (curTokenIndex == 1) // Opening brace.
							opStack.push(new Integer(curTokenIndex));
						else if (curTokenIndex == 2) // Closing brace.
						{
							int prevTokenIndex;
							// Reduces back to the opening bracket, whose code 1 ends the loop and
							// is dropped.
							while ((prevTokenIndex = popInt(opStack)) > 10)
								pushOperator(exprNodes, prevTokenIndex, exprIndex);
							// We dont need "(" anymore.
						}
						break;
					default:
						throw new EvaluationException(tzer.getPosition(), "Unknown token: " + token + ".");
				}
				prevToken = curToken;
			}

			int prevOpTokenIndex; // Previous operator token index.
			// Drains the remaining operators from the top; lastOpTokenIndex stays -1 if none are
			// left.
			while ((prevOpTokenIndex = popInt(opStack)) < 1000 * 100) {
				lastOpTokenIndex = prevOpTokenIndex;
				pushOperator(exprNodes, prevOpTokenIndex, exprIndex);
			}
		} catch (EvaluationException ee) {
			// Errors raised without a position get the tokenizer's current one.
			if (ee.getPosition() == -1)
				ee.setPosition(tzer.getPosition());
			throw ee;
		} catch (Exception exc) {
			throw new EvaluationException(tzer.getPosition(), StringUtil.getMessage(exc));
		}

		// Exactly one node must remain; for example "1 2" leaves two operands with no operator and
		// is rejected.
		if (exprNodes.size() == 1) {
			Expression e = (Expression) exprNodes.pop();
			e.tokenIndex = lastOpTokenIndex;
			return e;
		} else
			throw new EvaluationException(-1, "Invalid expression");
	}

	public String evaluate(String[] variableNames) throws EvaluationException {
		Object objRetVal = compute(variableNames);
		if (objRetVal.equals("#Error!"))
			throw new EvaluationException(getTokenIndex(), "Unable to evaluate the expr. Index: " + getTokenIndex() + ".");

		// With the numeric-result flag set, a non-number result such as text is returned as its
		// string form, not converted.
		if (isNumericResult() && !isNumber(objRetVal))
			return objRetVal.toString();

		// A non-number becomes NaN here. Example: a root code of 51 (<) with result 1 gives
		// "true"; any value above 0 is true, 0 or below is false.
		double retVal = toDouble(objRetVal);
		// Comparison, logical and match operators yield a boolean.
		if (isNumber(objRetVal) &&
		(tokenIndex == 51 || tokenIndex == 52
		|| tokenIndex == 53 || tokenIndex == 54
		|| tokenIndex == 61 || tokenIndex == 62
		|| tokenIndex == 101 || tokenIndex == 111
		|| tokenIndex == 12 || tokenIndex == 63
		|| tokenIndex == 64))
			return retVal > 0 ? "true" : "false";

		return StringUtil.formatDouble(retVal);
	}

	public abstract int getTokenIndex();

	protected abstract Object compute(String[] variableNames) throws EvaluationException;

	protected boolean isNumericResult() {
		return ((flags & NUMERIC_RESULT_FLAG) == NUMERIC_RESULT_FLAG);
	}

	protected boolean isBooleanResult() {
		return ((flags & BOOLEAN_RESULT_FLAG) == BOOLEAN_RESULT_FLAG);
	}

	private static int popInt(Stack opStack) {
		return ((Integer) opStack.pop()).intValue();
	}

	/**
	 * prevTokenType is the previous token's type and prevToken the last operator code; both are
	 * used only to tell unary from binary minus.
	 */
	private static int parseOperator(String token, int prevTokenType, int prevToken) throws EvaluationException {
		if (token.equals("("))
			return 1;
		if (token.equals(")"))
			return 2;
		if (token.equals("-") || token.equals("" + (char) (0x2212))) {
			// Unary minus after an operator, unless the previous token was a numeric value.
			if (prevTokenType != 2 && prevToken >= 10)
				return 11;
			else
				return 42;
		}
		if (token.equals("!"))
			return 12;
		if (token.equals("~"))
			return 13;
		if (token.equals("**"))
			return 21;
		if (token.equals("*"))
			return 31;
		if (token.equals("/"))
			return 32;
		if (token.equals("%"))
			return 33;
		if (token.equals("\\"))
			return 34;
		if (token.equals("+"))
			return 41;
		if (token.equals("<"))
			return 51;
		if (token.equals("<="))
			return 52;
		if (token.equals(">="))
			return 53;
		if (token.equals(">"))
			return 54;
		if (token.equals("=="))
			return 61;
		if (token.equals("!="))
			return 62;
		if (token.equals("=~"))
			return 63;
		if (token.equals("=#"))
			return 64;
		if (token.equals("&"))
			return 71;
		if (token.equals("^"))
			return 81;
		if (token.equals("|"))
			return 91;
		if (token.equals("&&"))
			return 101;
		if (token.equals("||"))
			return 111;
		throw new EvaluationException(-1, "Cannot parse operator: " + token + ".");
	}

	private static String operatorSymbol(int tokenIndex) throws EvaluationException {
		switch (tokenIndex) {
			case 1:
				return "(";
			case 2:
				return ")";
			case 11:
				return "-";
			case 12:
				return "!";
			case 13:
				return "~";
			case 21:
				return "**";
			case 31:
				return "*";
			case 32:
				return "/";
			case 33:
				return "%";
			case 34:
				return "\\";
			case 41:
				return "+";
			case 42:
				return "-";
			case 51:
				return "<";
			case 52:
				return "<=";
			case 53:
				return ">=";
			case 54:
				return ">";
			case 61:
				return "==";
			case 62:
				return "!=";
			case 63:
				return "=~";
			case 64:
				return "=#";
			case 71:
				return "&";
			case 81:
				return "^";
			case 91:
				return "|";
			case 101:
				return "&&";
			case 111:
				return "||";
		}
		throw new EvaluationException(-1, "Unknown operator index.");
	}

	private static final int NUMERIC_RESULT_FLAG = 1;
	private static final int BOOLEAN_RESULT_FLAG = 2;

	/**
	 * The operand on top of exprNodes is the right-hand one; for binary operators the next one is
	 * the left, and both are passed to BinaryOperatorFunction in right, left order.
	 */
	private static void pushOperator(Stack exprNodes, int tokenIndex, int parIndex) throws EvaluationException {
		if (exprNodes.size() < 1)
			throw new EvaluationException(-1, "Missing operands for " + operatorSymbol(tokenIndex) + ".");
		Expression right = (Expression) exprNodes.pop();

		switch (tokenIndex) {
			case 11: //unary minus
			case 12: // unary not
			case 13: // unary complement
			{
				exprNodes.push(new UnaryExpression(tokenIndex, right, parIndex));
				break;
			}
			default: {
				if (exprNodes.size() < 1)
					throw new EvaluationException(-1, "Missing operands for " + operatorSymbol(tokenIndex) + ".");
				Expression left = (Expression) exprNodes.pop();
				exprNodes.push(new BinaryOperatorFunction(tokenIndex, right, left, parIndex));
				break;
			}
		}
	}

	protected static boolean isNumber(Object obj) {
		return (obj instanceof Double || obj instanceof Integer);
	}

	/**
	 * Only Double and Integer convert; anything else, such as a String, yields NaN.
	 */
	protected static double toDouble(Object obj) {
		if (obj instanceof Double)
			return ((Double) obj).doubleValue();
		else if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		return Double.NaN;
	}
}
