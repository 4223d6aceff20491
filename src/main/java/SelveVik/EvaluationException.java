package SelveVik;

/**
 * Signals an evaluation error and contains the position where the error
 * occurred and the error message.
 */
public class EvaluationException extends Exception
{

	/**
	  The position where the error occurred.
	*/
	private int position;

	/**
	  * Constructs a new evaluation exception with the error
	  * message and the position as the parameters.
	  *
	  * @param position the error position
	  * @param message  the error messagse
	  */
	public EvaluationException(int position, String message)
	{
		super(message);
		this.position = position;
	}


	/**
	  * Constructs a new evaluation exception with the error
	  * message and the position and the underlying cause as parameters.
	  *
	  * @param position the error position
	  * @param message  the error messagse
	  * @param cause the underlying error cause
	  */
	public EvaluationException(int position, String message, Throwable cause)
	{
		super(message, cause);
		this.position = position;
	}


	/**
	  * Gets the position where the error occurred.
	  *
	  * @return the error position
        */
        public int getPosition() 
        { 
           return this.position; 
        }  // getPosition()

	/**
	  * Sets the position where the error occurred.
	  *
	  * @param position the error position
	  */
	public void setPosition(int position) 
        { 
           this.position = position; 
        }  // setPosition()





	/**
	  * Represents this EvaluationException as a string.
	  *
	  * @return A string representation
	  */
        public String toString() 
        { 
           // The position comes before the message, for example "Evaluation error at position 5:
           // bad token".
           return "Evaluation error at position " +
                   this.position + ": " + this.getMessage(); 
        }  // toString()

}
