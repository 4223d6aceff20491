/*
 * URL-decodes its input through StringUtil.urlDecode and ignores extraParams.
 */
package SelveVik;

public class Transformer extends BaseFunction3 implements StringArrayFunction {

	@Override
	public String evaluate(final String input, final String[] extraParams) throws CodedException2 {
		return StringUtil.urlDecode(input);
	}
}
