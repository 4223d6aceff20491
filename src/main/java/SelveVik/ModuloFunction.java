/*
 * Implements MOD over two arguments, returning null if either is null and otherwise using the
 * first type present in the order BigDecimal, Double, Float, Long, then int.
 */
package SelveVik;

import java.math.BigDecimal;

public class ModuloFunction extends SqlFunction
{
	public ModuloFunction()
	{
		super("MOD", -99, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object args[]) throws Exception
	{
		checkArgCount(args);

		Object value1 = args[0];
		Object value2 = args[1];

		if (isNullValue(value1) || isNullValue(value2))
			return null;

		// A decimal operand wins over any other, so a BigDecimal 7.5 with an int 2 converts the 2
		// to a decimal and yields 1.5.
		if ((value1 instanceof BigDecimal) || (value2 instanceof BigDecimal))
		{
			BigDecimal mod1 = calendar.readDecimal(value1, new BigDecimal(0));
			BigDecimal mod2 = calendar.readDecimal(value2, new BigDecimal(0));
			return mod1.remainder(mod2);
		}

		if ((value1 instanceof Double) || (value2 instanceof Double))
		{
			double mod1 = calendar.readDouble(value1, 0.0);
			double mod2 = calendar.readDouble(value2, 0.0);
			return mod1 % mod2;
		}

		if ((value1 instanceof Float) || (value2 instanceof Float))
		{
			float mod1 = calendar.getFloat(value1, 0.0f);
			float mod2 = calendar.getFloat(value2, 0.0f);
			return mod1 % mod2;
		}

		if ((value1 instanceof Long) || (value2 instanceof Long))
		{
			long mod1 = calendar.readLong(value1, 0L);
			long mod2 = calendar.readLong(value2, 0L);
			return mod1 % mod2;
		}

		// Fall through to integer.
		int mod1 = calendar.readInt(value1, 0);
		// The int remainder takes the sign of the dividend, e.g. -7 % 3 gives -1.
		int mod2 = calendar.readInt(value2, 0);
		return mod1 % mod2;
	}

}
