package SelveVik;

import java.math.BigDecimal;
import java.math.MathContext;

public class AverageAggregator implements StringArrayFunction
{
	/**
	 * Averages the arguments; an argument that cannot be parsed counts as zero, e.g. "2","x","4"
	 * gives 2.
	 */
	@Override
	public String invokeMerged( String[] args, String[] row )
		throws CodedException2
	{
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < args.length; i++)
		{
			sum = sum.add(NumericUtils.parseBigDecimal( args[ i ], BigDecimal.ZERO ) );
		}
		// Rounded so that averages like 1/3 don't fail on a non-terminating expansion
		return NumericUtils.formatBigDecimal( sum.divide( BigDecimal.valueOf(  args.length ), MathContext.DECIMAL128 ) );
	}
}
