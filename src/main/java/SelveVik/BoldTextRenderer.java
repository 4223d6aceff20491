package SelveVik;

/**
 * A function that wraps the text in a <b> and </b> HTML pair of tags.
 * 
 */
public class BoldTextRenderer extends BaseFunction3 implements StringArrayFunction {

	/**
	 * @see SelveVik.StringArrayFunction#render(java.lang.String, java.lang.String[])
	 */
	@Override
	public String evaluate(String value, String[] dbData) throws CodedException2 {
		// The value is inserted without HTML escaping, and a null value prints as the text null.
		return "<b>" + value + "</b>";
	}

}
