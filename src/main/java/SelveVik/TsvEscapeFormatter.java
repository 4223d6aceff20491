package SelveVik;

public class TsvEscapeFormatter extends BaseFunction3 implements StringArrayFunction {

	/// <summary>
	/// Returns the target string quoted by <see cref="StringUtil.quoteTab"/>.
	/// </summary>
	/// <param name="target">The input string.</param>
	/// <param name="values">Additional parameters.</param>
	@Override
	public String evaluate(String target, String[] values) throws CodedException2 {
		// Wraps the target using StringUtil.quoteTab, ignoring values.
		return StringUtil.quoteTab(target);
	}

}
