/*
 * Evaluates a two-operand expression node. compute evaluates both child expressions with the same
 * variable array, then passes two numbers to applyNumericOp. Otherwise, when isNumericResult
 * holds, it converts both values to strings and passes them to applyStringOp. The integer opCode
 * selects the operation in each switch. A code with no case in a switch yields the string
 * "#Error!" rather than throwing, and comparisons and logical operations return 1 or 0 rather than
 * a boolean.
 */
package SelveVik;

import java.util.regex.Pattern;

class BinaryOperatorFunction extends Expression
    {
    /**
     * The operator code is stored as given and not checked here; an unknown code only shows up
     * later as an "#Error!" result.
     */
    public BinaryOperatorFunction(int a_operator, Expression lhs, Expression rhs, int a_tokenIndex) {
        super(a_tokenIndex);
        this.leftOperand = lhs;
        this.rightOperand = rhs;
        this.opCode = a_operator;
    }

    @Override
    protected Object compute(String[] a_vars) throws EvaluationException 
        {
        // If this is a string operation (LIKE or MATCH) then set the flags of
        // the child expressions to indicate that they should
        // be strings.
        if (this.opCode == 63 || this.opCode
            == 64) {
            // The bit is OR-ed in, so other flags already on the children stay set, and it is set
            // before either child computes.
            this.leftOperand.flags |= 2;
            this.rightOperand.flags |= 2;
        }

        Object leftObj  = this.leftOperand.compute(a_vars);
        Object rightObj = this.rightOperand.compute(a_vars);

        // Only when both values are numbers is the numeric path taken; each is widened to double
        // first, so integer inputs still go through double arithmetic.
        if (isNumber(leftObj) && isNumber(rightObj)) {
            return(this.applyNumericOp(
                               toDouble(leftObj), toDouble(rightObj)));
        }

        // A mixed pair, such as a number and a string, reaches this branch. The numeric side is
        // formatted with StringUtil.formatDouble, so both sides are compared or joined as text.
        if (this.isNumericResult()) {
            String leftStr = leftObj.toString();
            String rightStr = rightObj.toString();

            if (isNumber(leftObj)) {
                leftStr = StringUtil.formatDouble(toDouble(leftObj));
            }

            if (isNumber(rightObj)) {
                rightStr = StringUtil.formatDouble(toDouble(rightObj));
            }

            return(this.applyStringOp(leftStr, rightStr));
        }

        // Reached when the values are not both numbers and isNumericResult is false.
        return("#Error!");
    }
    /**
     * The caller passes the left value as op1 and the right value as op2, and every case combines
     * them as op2 with op1 in that order.
     */
    private Object applyStringOp(String op1, String op2) {
        switch (this.opCode)            {

        case 41: // +
            return(op2 + op1);

        case 61: // ==
            return(op2.equals(op1) ? 1 : 0);

        case 51: // <
            return(op2.compareTo(op1) <0 ? 1 : 0);

        case 54: // >
            return(op2.compareTo(op1) >0 ? 1 : 0);

        case 53: // >=
            return(op2.compareTo(op1) >=0 ? 1 : 0);

        case 52: // <=
            return(op2.compareTo(op1) <=0 ? 1 : 0);

        case 62: // !=
            return( !op2.equals(op1) ? 1 : 0);

        case 63: // LIKE
            return(AngleBracketWildcardMatcher.matchPattern(
                               op2, op1) ? 1 : 0);

        case 64: // MATCH
            // op1 is compiled as the regular expression, and find succeeds on a match anywhere in
            // op2, not only on a whole-string match.
            return(Pattern.compile(op1).matcher(op2).find() ? 1 : 0);

        case 101: // logical and
            try {
                // If strict parsing of either string throws, the catch decides instead, counting
                // any non-empty string as true.
                return((StringUtil.parseBooleanStrict(op2,
                        false) &&
                        StringUtil.parseBooleanStrict(op1,
                false)) ? 1 : 0);
            } catch (Exception e) {
                return((!StringUtil.isEmpty(op2) &&
                        !StringUtil.isEmpty(op1)) ? 1 : 0);
            }

        case 111: // logical or
            try {
                return((StringUtil.parseBooleanStrict(op2, false) ||
                        StringUtil.parseBooleanStrict(op1, false)) ? 1 : 0);
            } catch (Exception e) {
                return((!StringUtil.isEmpty(op2) ||
                        !StringUtil.isEmpty(op1)) ? 1 : 0);
            }

        default:
            return("#Error!");
        }
    }

    /**
     * As in applyStringOp, op1 holds the left value and op2 the right value.
     */
    private Object applyNumericOp(double op1, double op2) 
        {
        switch (this.opCode) {

        case 41: // +
            return(op2 + op1);

        case 42: // -
            return(op2 - op1);

        case 31: // *
            return(op2 * op1);

        case 32: // /
            // Double division does not throw on zero; it yields Infinity or NaN.
            return(op2 / op1);

        case 33: // %
            return(op2 % op1);

        case 34: // integer division
            // The cast truncates toward zero: op2 = 7.0 and op1 = 2.0 gives (int)3.5 = 3, and -3.5
            // gives -3. A NaN quotient casts to 0, and an infinite quotient casts to
            // Integer.MAX_VALUE or Integer.MIN_VALUE.
            return((int) (op2 / op1));

        case 21: // power
            return(Math.pow(op2, op1));

        case 61: // ==
            return(op2 == op1 ? 1 : 0);

        case 51: // <
            return(op2 <op1 ? 1 : 0);

        case 54: // >
            return(op2 >op1 ? 1 : 0);

        case 53: // >=
            return(op2 >=op1 ? 1 : 0);

        case 52: // <=
            return(op2 <=op1 ? 1 : 0);

        case 62: // !=
            return(op2 != op1 ? 1 : 0);

        case 101: // logical and
            // Only values above zero count as true, so -1 and 0 both count as false.
            return((op2 > 0 && op1 > 0) ? 1 : 0);

        case 111: // logical or
            return((op2 > 0 || op1 > 0) ? 1 : 0);

        case 81: // bitwise xor
            // Both doubles are truncated to int before the bit operation, so 5.9 ^ 3.2 is computed
            // as 5 ^ 3 = 6.
            return(((int)op2 ^ (int)op1));

        case 71: // bitwise and
            return((int)op2 & (int)op1);

        case 91: // bitwise or
            return((int)op2 | (int)op1);

        default:
            return("#Error!");
        }
    }

    @Override
    public int getTokenIndex()
        {
        // The node reports its right operand's token index.
        return(this.rightOperand.getTokenIndex());
    }

    private int opCode;
    private Expression leftOperand, rightOperand;
}
