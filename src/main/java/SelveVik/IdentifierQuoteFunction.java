package SelveVik;

public class IdentifierQuoteFunction extends ArrayJoiner implements StringArrayFunction 
{
    @Override
    public String invoke (String [] args) throws CodedException2 
    {
	    if (args.length < 1)
		    throw FunctionErrorMessages.newException (StringUtil.getClassName (this), "At least one parameter is required.", new Object[0]);

	    if (args.length > 2)
		    throw FunctionErrorMessages.newException (StringUtil.getClassName (this), "You must set two parameters.", new Object[0]);
        
        String name;
        // A null name, an empty name, or a name longer than 128 characters yields null rather than
        // an error.
        if (null == args[0] || args[0].length() <= 0 || args[0].length() > 128)
            return null;
        else
            name = args[0];

	    char quoteChar;
        // With no second argument, or an empty one, square brackets are used.
        if (args.length <= 1 || null == args[1] || args[1].length() <= 0)
            quoteChar = ']';
        else
            quoteChar = args[1].charAt (0);
            
        // Convert quote start character to quote end character, 
        // to support [] in both delimiter position.
        if (quoteChar == '[') 
            quoteChar = ']';

        StringBuffer quoteName = new StringBuffer();
        
        // Quote start character
        if (quoteChar == ']')
            quoteName.append ('[');
        else
            quoteName.append (quoteChar);
        
        // Process characters in identifier name.
        for (int n = 0; n < name.length(); n ++)
        {
            char c = name.charAt (n);

            // Check if character needs to be escaped
            if (c == quoteChar) 
                // double embed characters 
                quoteName.append (c).append (c);
			else 
                // no escape necessary.
                quoteName.append (c);
		}
        
        // Quote end character
        quoteName.append (quoteChar);

        return quoteName.toString(); 
    }
}
