package SelveVik;

/**
 * Scalar function CHAR: converts a character code from 0 to 255 into a
 * one-character string.
 */
public class CharFunction extends ArrayJoiner implements StringArrayFunction
{


    @Override
	public String invoke(String[] args)
        throws CodedException2
    {
        // Exactly one argument is required; both more and fewer throw.
        if (args.length != 1)
        {
            String message = FunctionErrorMessages.format(
                "You must set one parameter.");
            throw new FunctionException("CHAR", message);
        }

        // CHECK THE ARGUMENT.
        if (args[0] == null)
        {
            // A null argument gives a string holding the zero character, not null.
            return "\0";
        }

        // DECODE THE CHARACTER.
        int byteValue = -1;
        try 
        {
            byteValue = Integer.parseInt(args[0]);
        }
        catch (Exception ex) { }
        // Text that is not a number, or a code outside 0 to 255, returns null; for example "65"
        // gives "A".
        if (byteValue >= 0 && byteValue <= 255)
        {
            char byteCh = (char) byteValue;
            return "" + byteCh;
        }

        // RETURN FAILURE.
        return null;
    }
}
