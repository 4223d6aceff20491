package SelveVik;

/**
 * An error raised while working out the metadata of a column (its sizes or type name).
 */
public class DataAccessException extends CodedException2
{
	public DataAccessException(String code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
}
