/*
 * Decodes a fixed-width decimal. readValue reads an 8-byte long at offset and stores it as an
 * unscaled value with scale 4, so 12345 becomes 1.2345. It then returns offset plus 8.
 */
package SelveVik;

import java.math.BigDecimal;
import java.math.BigInteger;

class DecimalValueReader extends DecimalValueHolder {

	public DecimalValueReader() {
		super(ValueType2.YEAR);
	}

	@Override
	public boolean isFixedWidth() {
		return true;
	}

	@Override
	public int readValue(int pageSize, byte[] buffer, int offset, RowBase.Column over) throws Exception {
		long rawValue = ByteCodec.readLong(buffer, offset);
		value = new BigDecimal(BigInteger.valueOf(rawValue), 4);
		return offset + 8;
	}

	@Override
	public int getWidth() {
		return 4;
	}
}
