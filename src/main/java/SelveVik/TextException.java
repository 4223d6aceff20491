package SelveVik;

/**
 * Class <code>TextException</code> signals that an arbitary 
 * error has occurred.
 */
public class TextException extends FunctionException
{
	/**
	 * Creates a new instance of class <code>TextException</code>.
	 * 
	 * @param message The detail message used to describe the error.
	 */
    public TextException( String message )
	{ 
	    // Passes an empty first argument and the message on to FunctionException.
	    super("", message);

	}
    
}
