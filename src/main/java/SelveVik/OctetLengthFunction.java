/*
 * Implements OCTET_LENGTH for one argument. A null value returns null. Any other value is turned
 * into text, converted with StringUtil.toUtf8Bytes, and the length of the resulting array is
 * returned; a failed conversion is reported as an error about converting to BINARY.
 */
package SelveVik;

public class OctetLengthFunction extends SqlFunction {
	public OctetLengthFunction() {
		super("OCTET_LENGTH", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		this.checkArgCount(args);
		if (this.isNullValue(args[0])) {
			return null;
		} else {
			String text = calendar.toText(args[0], "");

			try {
				return StringUtil.toUtf8Bytes(text).length;
			} catch (Exception e) {
				throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("It doesn't support to convert the '{0}' to '{1}'.", new Object[]{args[0].getClass().toString(), "BINARY"}), new Object[0]);
			}
		}
	}
}
