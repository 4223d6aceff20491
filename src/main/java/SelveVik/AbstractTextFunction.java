/*
 * Formats attribute values as text. Subclasses implement the single-value format, and the array
 * overload checks that exactly one non-null value is present before handing it on. Any exception
 * becomes a FunctionException named after the concrete class.
 */
package SelveVik;

public abstract class AbstractTextFunction {
	public abstract String format( String value, String[] options)
		throws CodedException2;

	public String format( String[] values, String[] options)
		throws CodedException2 {
		try {
			if( values.length > 1) {
				throw new FunctionException(
					StringUtil.getClassName( this),
					"This formatter accepts only single valued attributes.");
			}
			else if( values.length < 1 || values[0] == null) {
				throw new FunctionException(
					StringUtil.getClassName( this),
					"The attribute does not exist. "
					+ "This formatter cannot be called with nonexistent "
					+ "attributes.");
			}
			else {
				return format( values[0], options);
			}
		}
		catch( Exception e) {
			throw new FunctionException( StringUtil.getClassName( this),
				StringUtil.getMessage( e));
		}
	}
}
