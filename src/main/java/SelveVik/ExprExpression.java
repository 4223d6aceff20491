/*
 * Works out and caches the SQL result type of an EXPR function call, then converts each evaluated
 * value to that type. The type comes from column metadata when the context resolves the column.
 * Otherwise it is derived from the arguments: a CONCAT operator gives VARCHAR, any other operator
 * combines both operand types through ParserActionTable and, for numeric results, picks precision
 * and scale, and a single argument passes its own type through. The connection's op factory builds
 * the final type when the connection provides one.
 */
package SelveVik;

import java.util.List;

public final class ExprExpression
extends FunctionExpression
{
  /**
   * Set on the first resolve call and reused afterwards, so the type is fixed by the first context
   * this instance sees.
   */
  private Location cachedResult;

  public ExprExpression(FunctionCallExpr functionCall, List<ExpressionResolver> args)
  {
    super(functionCall, "EXPR", args);
  }

  @Override
  public Location resolve(EvalContext context) throws Exception
  {
    if(cachedResult==null)
    {
      ConnectionView connectionInfo=context.getMetadataSource();
      // Stays -99 when there is no column info and the argument count is neither 1 nor 3.
      int dataType=-99;
      Integer length=null;
      Integer radix=null;
      Integer decimalDigits=null;
      ColumnDescriptor info=context.resolveColumn(column);
      if(info!=null)
      {
        dataType=info.getDataType();
        length=info.getColumnSize();
        radix=info.getPrecision();
        decimalDigits=info.getScale();
      }
      else
      {
        int argCount=getArgumentCount();
        if(argCount==3)
        {
          String op=(String)getArgument(0).evaluate(context, null);
          ArithmeticOperator oper=ExprFunction.parseOperator(op);
          if(oper==ArithmeticOperator.CONCAT)
          {
            dataType=java.sql.Types.VARCHAR;
          }
          else
          {
            Location l1=getArgument(1).resolve(context);
            Location l2=getArgument(2).resolve(context);
            dataType=ParserActionTable.getAction(l1.dataType, l2.dataType);
            if(SchemaTypeUtils.isIntegerType(dataType)||
               SchemaTypeUtils.isFractionalType(dataType))
            {
              boolean b1=SchemaTypeUtils.isIntegerType(l1.dataType)||
                  SchemaTypeUtils.isFractionalType(l1.dataType);
              boolean b2=SchemaTypeUtils.isIntegerType(l2.dataType)||
                  SchemaTypeUtils.isFractionalType(l2.dataType);
              // When both operands are numeric, the larger precision and the larger scale are
              // taken, e.g. (10,2) and (5,4) give radix 10 and decimalDigits 4. Otherwise the
              // values of whichever operand is numeric are used.
              if(b1&&b2)
              {
                radix=(l1.precision>l2.precision)? l1.precision:l2.precision;
                decimalDigits=(l1.scale>l2.scale)? l1.scale:l2.scale;
              }
              else if(b1)
              {
                radix=l1.precision;
                decimalDigits=l1.scale;
              }
              else
              {
                radix=l2.precision;
                decimalDigits=l2.scale;
              }

              if(connectionInfo instanceof CacheConnectionBase)
              {
                // never go below the connection's limits for the result type
                AbstractOpFactory opFactory=((CacheConnectionBase)connectionInfo).getOpFactory();
                int maxRadix=opFactory.getPrecision(dataType);
                int maxDecimalDigits=opFactory.getScale(dataType);
                radix=(radix>maxRadix)? radix:maxRadix;
                decimalDigits=(decimalDigits>maxDecimalDigits)? decimalDigits:maxDecimalDigits;
              }
            }
          }
        }
        else if(argCount==1)
        {
          Location loc=getArgument(0).resolve(context);
          dataType=loc.dataType;
        }
      }

      if(connectionInfo instanceof CacheConnectionBase)
      {
        AbstractOpFactory typeInfo=((CacheConnectionBase)connectionInfo).getOpFactory();
        cachedResult=typeInfo.createType(dataType, length, radix, decimalDigits);
      }
      else
      {
        // Without an op factory, the length, radix and scale found above are dropped, and the
        // sizes come from SchemaTypeUtils for the data type alone.
        int[] size=SchemaTypeUtils.columnSizesWithScale(context.getMetadataSource(),
            dataType, null, null, null, false);
        cachedResult=new Location(dataType, size[0], size[1], size[2]);
      }
    }
    return cachedResult;
  }

  @Override
  public Object evaluate(EvalContext context, ResultRowCursor currentRec)
  throws Exception
  {
    Object value=super.evaluate(context, currentRec);
    Location loc=resolve(context);
    // Converts the inherited result to the resolved type and scale, resolving first if that has
    // not happened yet.
    return context.getConverter().convert(value, loc.dataType, loc.scale);
  }
}
