/*
 * Adapts a string-array call to EndsWithFunction: only exactly two parameters are accepted,
 * passing the first plus the second with fixed extra arguments "1" and "0".
 */
package SelveVik;

public class TwoArgEndsWithFormatter extends ArrayJoiner implements StringArrayFunction {
	// PROPERTIES
	/// Function this one delegates to.
	private final static EndsWithFunction delegate = new EndsWithFunction();
	
    @Override
    public String invoke( String[] parameters ) throws CodedException2
	{
        if (parameters.length != 2) {
            throw FunctionErrorMessages.newException( StringUtil.getClassName( this ),
                    "Two parameters are required.", new Object[0]);
        }
        return delegate.evaluate(parameters[0], new String[] { parameters[1], "1", "0" });
	}
}
