/*
 * Implements SQL TRUNC: it converts the first argument to BigDecimal and cuts it to a scale,
 * rounding toward zero.
 */
package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TruncFunction extends SqlFunction
{
   public TruncFunction()
   {
      super("TRUNC", 3, 1, 2);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] arguments)
         throws Exception
   {
      checkArgCount(arguments);

      Object argument0 = arguments[0];

      // A null first argument gives a null result.
      if (isNullValue(argument0))
         return null;

      int scale = 0;

      // Without a second argument the scale is 0, so 7.9 becomes 7.
      if (arguments.length > 1)
         scale = calendar.toInt(arguments[1], 0);

      BigDecimal data;

      if (argument0 instanceof BigDecimal)
         data = (BigDecimal)argument0;
      else if (argument0 instanceof String)
         data = new BigDecimal((String)argument0);
      else if (argument0 instanceof Double)
         data = new BigDecimal(((Double)argument0).doubleValue());
      else if (argument0 instanceof Float)
         data = new BigDecimal(((Float)argument0).floatValue());
      else if (argument0 instanceof Long)
         data = new BigDecimal(((Long)argument0).longValue());
      else if (argument0 instanceof Integer)
         data = new BigDecimal(((Integer)argument0).intValue());
      else if (argument0 instanceof Short)
         data = new BigDecimal(((Short)argument0).shortValue());
      else
      {
         // Any other type, such as Boolean, is rejected.
         throw SqlFunctionMessages.newException("Function",
            SqlFunctionMessages.localize("The parameter is not a numeric."), new Object[0]);
      }

      // RoundingMode.DOWN truncates toward zero. For example, 3.789 and -3.789 with scale 1 give
      // 3.7 and -3.7, and 1234 with scale -1 gives 1.23E+3.
      return data.setScale(scale, RoundingMode.DOWN);
   }
}
