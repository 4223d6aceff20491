package SelveVik;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Fixed-width binary column holding a BigDecimal with four decimal places, as a currency field
 * stores it.
 */
abstract class DecimalValueHolder extends ColumnValueReader {

	private static final BigDecimal MAX_VALUE = new BigDecimal(BigInteger.valueOf(Long.MAX_VALUE), 4);

	protected DecimalValueHolder(ValueType2 type) {
		super(type);
	}

	@Override
	public Object getHighValue() {
		return MAX_VALUE;
	}
}
