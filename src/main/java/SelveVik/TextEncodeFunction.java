/*
 * SQL TEXT_ENCODE encodes a string into bytes using the charset named by the second argument.
 */
package SelveVik;

import java.nio.charset.Charset;

public class TextEncodeFunction extends SqlFunction {
	public TextEncodeFunction() {
		super("TEXT_ENCODE", java.sql.Types.VARBINARY, 2, 2);
	}

	@Override
	public Object invoke(final FunctionCallContext aContext, final Object[] aArgs)
			throws Exception {
		checkArgCount(aArgs);

		// A null text or a null charset name yields an empty byte array, not SQL null.
		if (isNullValue(aArgs[0]) || isNullValue(aArgs[1])) {
			return new byte[0];
		}

		if (!(aArgs[0] instanceof String)) {
			throw SqlExceptions.toSqlException(new ErrorDetails.Builder()
					.setCode(327684)
					.setMessage("TEXT_ENCODE requires a String as the first input.")
					.buildWithDefaultCategory());
		}

		Charset cs;

		// a charset name given as characters is taken as its string
		if (aArgs[1] instanceof char[]) {
			// Writes the String back into the caller's array, so any later use of aArgs sees the
			// converted value.
			aArgs[1] = new String((char[]) aArgs[1]);
		}

		if (!(aArgs[1] instanceof String)) {
			throw SqlExceptions.toSqlException(new ErrorDetails.Builder()
					.setCode(327684)
					.setMessage("TEXT_ENCODE requires a Charset name as the second input.")
					.buildWithDefaultCategory());
		}

		// Charset.forName throws for an unknown or illegal name, and that exception is not caught
		// here.
		cs = Charset.forName((String) aArgs[1]);

		return new ConvertingValueAccessor().readBytes(aArgs[0], cs, new byte[0]);
	}
}
