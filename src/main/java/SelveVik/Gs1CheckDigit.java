package SelveVik;

/**
 * Returns the GS1 (EAN/UPC) check digit of a string of digits: weights 3 and 1 alternate from the
 * rightmost digit, and the check digit brings the sum up to a multiple of ten.
 */
public class Gs1CheckDigit extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		String digits = value == null ? "" : value.trim();
		if (!StringUtil.isDigits(digits))
			throw new CodedException2(StringUtil.getClassName(this), "The value must contain only digits.");
		int sum = 0;
		for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight)
			sum += (digits.charAt(i) - '0') * weight;
		return StringUtil.formatInt((10 - sum % 10) % 10);
	}
}
