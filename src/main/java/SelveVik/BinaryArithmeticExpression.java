/*
 * Evaluates a two-operand SQL arithmetic or concatenation expression over a row cursor. evaluate
 * computes both operand values and returns null if either is null. It concatenates for CONCAT, or
 * for PLUS with a VARCHAR result, and otherwise picks the arithmetic path from the result type
 * that resolve derives once from the two operand types and caches. The long, double and BigDecimal
 * helpers read the operands through the context's ValueAccessor and apply the operator. evaluate
 * then narrows the long or double result to the Java type matching the result type.
 */
package SelveVik;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;

final public class BinaryArithmeticExpression extends AbstractDatabaseInfo {
    
    private final ExpressionResolver left;
    private final ExpressionResolver right;
    private final ArithmeticOperator  operator;
    
    /**
     * Set by the first resolve call and reused afterwards, so the operand types are read only once
     * per expression object.
     */
    private Location  resultType;
    
    public BinaryArithmeticExpression(final ExpressionResolver left, final ArithmeticOperator operator, final ExpressionResolver right) {
        this.left  = left;
        this.operator = operator;
        this.right = right;
    }
    
    @Override
    public Object evaluate(final EvalContext ctx, final ResultRowCursor cursor) throws Exception {
        
        //  1  Evaluate both sides of the calculation.
        
        final Object leftValue  = this.left.evaluate(  ctx, cursor);
        // A null left operand returns null before the right side is evaluated, so the right
        // expression's evaluate is skipped for such rows.
        if (leftValue == null)  {
            return null;
        }
        
        final Object rightValue = this.right.evaluate( ctx, cursor);
        if (rightValue == null) {
            return null;
        }
        
        final ValueAccessor accessor = ctx.getClientAccessor();
        
        //  2  Perform the calculation and return
        
        if (ArithmeticOperator.CONCAT == this.operator)  {
            // CONCAT is checked before resolve, so it always yields a string built from both
            // values' text forms, whatever the operand types.
            return accessor.readString(leftValue, "") + accessor.readString(rightValue, "");
        }
        
        final Location resultType = resolve(ctx);
        
        if (ArithmeticOperator.PLUS == this.operator)  {
            // PLUS becomes string concatenation only when the resolved result type is VARCHAR;
            // with any other type it falls through to numeric addition below.
            if (Types.VARCHAR == resultType.dataType)  {
                return accessor.readString(leftValue, "") + accessor.readString( rightValue, "");
            }
        }
        
        // Standard java.sql.Types codes, followed by the internal codes 5000-5003
        switch (resultType.dataType) {
            
            // Integer results are computed in long arithmetic and then narrowed, so overflow wraps
            // at the cast: for TINYINT, 100 + 100 gives 200 as a long and (byte)200 returns -56.
            case Types.TINYINT: {
                return (byte)this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.BIGINT: {
                return this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.NUMERIC:
            case Types.DECIMAL: {
                return this.evaluateDecimal(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.INTEGER: {
                return (int)this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.SMALLINT: {
                return (short)this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.FLOAT: {
                // FLOAT is computed in double precision and only rounded to float by this cast.
                return (float)this.evaluateDouble(ctx, leftValue, rightValue, this.operator);
            }
            
            case Types.DOUBLE: {
                return this.evaluateDouble(ctx, leftValue, rightValue, this.operator);
            }
            
            // The internal codes give short, int, long and BigDecimal results for 5000 through
            // 5003 respectively.
            case 5000: {
                return (short)this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case 5001: {
                return (int)this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case 5002: {
                return this.evaluateLong(ctx, leftValue, rightValue, this.operator);
            }
            
            case 5003: {
                return this.evaluateDecimal(ctx, leftValue, rightValue, this.operator);
            }
            
        }
        
        // Any result type not listed, such as VARCHAR with an operator other than PLUS or CONCAT,
        // ends here as an SQL error.
        throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
        
    }
    
    @Override
    public Location resolve(final EvalContext ctx) throws Exception {
        
        if (this.resultType == null)  {
            this.resultType = this.left.resolve( ctx);
            final Location rightType  = this.right.resolve(ctx);
            
            // The left type is kept unless TypeCodes.precedes reports it preceding the right type,
            // in which case the right type wins. The cached value is returned even if later calls
            // pass a different context.
            if (TypeCodes.precedes(this.resultType.dataType, rightType.dataType))  {
                this.resultType = rightType;
            }
            
        }
        
        return this.resultType;
        
    }
    
    @Override
    public boolean isEnabled() throws Exception {
        // The expression is enabled only when both operands are.
        return this.left.isEnabled() && this.right.isEnabled();
    }
    
    private long evaluateLong(final EvalContext ctx, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        
        final ValueAccessor accessor = ctx.getClientAccessor();
        
        final long leftValueNumber  = accessor.readLong(leftValue,  0L);
        final long rightValueNumber = accessor.readLong(rightValue, 0L);
        
        if (ArithmeticOperator.PLUS == operator)  {
            return leftValueNumber  + rightValueNumber;
        }
        
        if (ArithmeticOperator.MINUS == operator)  {
            return leftValueNumber - rightValueNumber;
        }
        
        if (ArithmeticOperator.MODULUS == operator)  {
            // Java long rules apply: the remainder takes the dividend's sign, so -7 % 3 is -1, and
            // a zero divisor for % or / throws ArithmeticException.
            return leftValueNumber % rightValueNumber;
        }
        
        if (ArithmeticOperator.MULTIPLY == operator)  {
            return leftValueNumber * rightValueNumber;
        }
        
        if (ArithmeticOperator.DIVIDE == operator)  {
            // Integer division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
            return leftValueNumber / rightValueNumber;
        }
        
        throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
        
    }
    
    private double evaluateDouble(final EvalContext ctx, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        
        final ValueAccessor accessor = ctx.getClientAccessor();
        
        final double leftValueNumber  = accessor.readDouble(leftValue,  0.0);
        final double rightValueNumber = accessor.readDouble(rightValue, 0.0);
        
        if (ArithmeticOperator.PLUS == operator)  {
            return leftValueNumber + rightValueNumber;
        }
        
        if (ArithmeticOperator.MINUS == operator)  {
            return leftValueNumber - rightValueNumber;
        }
        
        if (ArithmeticOperator.MODULUS == operator)  {
            return leftValueNumber % rightValueNumber;
        }
        
        if (ArithmeticOperator.MULTIPLY == operator)  {
            return leftValueNumber * rightValueNumber;
        }
        
        if (ArithmeticOperator.DIVIDE == operator)  {
            // Double division by zero does not throw: 1.0 / 0.0 is Infinity and 0.0 / 0.0 is NaN,
            // and these values go back to the caller.
            return leftValueNumber / rightValueNumber;
        }
        
        throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
        
    }
    
    private BigDecimal evaluateDecimal(final EvalContext ctx, final Object leftValue, final Object rightValue, final ArithmeticOperator operator) throws Exception {
        
        final ValueAccessor accessor = ctx.getClientAccessor();
        
        final BigDecimal leftValueNumber  = accessor.readDecimal(leftValue,  (BigDecimal)null);
        final BigDecimal rightValueNumber = accessor.readDecimal(rightValue, (BigDecimal)null);
        
        if (ArithmeticOperator.PLUS == operator)  {
            // add, subtract and multiply are exact, so the scale grows with the operands: 1.5 *
            // 1.25 gives 1.875.
            return leftValueNumber.add( rightValueNumber);
        }
        
        if (ArithmeticOperator.MINUS == operator)  {
            return leftValueNumber.subtract( rightValueNumber);
        }
        
        if (ArithmeticOperator.MULTIPLY == operator)  {
            return leftValueNumber.multiply( rightValueNumber);
        }
        
        if (ArithmeticOperator.DIVIDE == operator)  {
            // A quotient that does not terminate, for example 1 / 3, is rounded to the
            // DECIMAL128 precision.
            return leftValueNumber.divide( rightValueNumber, MathContext.DECIMAL128);
        }
        
        if (ArithmeticOperator.MODULUS == operator)  {
            // remainder keeps the dividend's sign like %, so -7 remainder 3 is -1; a zero divisor
            // here or in divide throws ArithmeticException.
            return leftValueNumber.remainder( rightValueNumber);
        }
        
        throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to evaluate the expression.");
        
    }
}
