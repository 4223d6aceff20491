package SelveVik;

public class Transformer extends BaseFunction3 implements StringArrayFunction {

	@Override
	public String convert(final String input, final String[] extraParams) throws FunctionException {
		return Utilities.urlDecode(input);
	}
}
