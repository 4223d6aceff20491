/*
 * Returns the median of the decimal values in oneResult as formatted text; an empty array yields
 * zero.
 */
package SelveVik;

import java.math.BigDecimal;
import java.util.Arrays;

public class MedianAggregate implements StringArrayFunction {

	@Override
	public String invokeMerged(String[] oneResult, String[] allMerged) throws CodedException2 {

		BigDecimal temp = BigDecimal.ZERO;

		BigDecimal[] ordered = new BigDecimal[oneResult.length];
		for (int t = 0; (oneResult != null) && (t < oneResult.length); t++) {
			ordered[t] = NumericUtils.parseBigDecimal(oneResult[t], temp);
		}

		Arrays.sort(ordered);

		// Odd counts take the middle element; even counts average the two middles, e.g. sorted
		// 1,2,3,4 gives (2+3)/2 = 2.5.
		if (ordered.length % 2 == 1) {
			temp = ordered[((ordered.length - 1) / 2)];
		} else if (ordered.length > 0) {
			temp = ordered[(ordered.length / 2) - 1];
			temp = temp.add(ordered[(ordered.length / 2)]);
			temp = temp.divide(BigDecimal.valueOf(2));
		}
		return (NumericUtils.formatBigDecimal(temp));
	}

}
