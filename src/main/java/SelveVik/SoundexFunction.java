/*
 * Computes a four-character Soundex-style code: the upper-cased first character, then digits for
 * consonants from the table, padded with zeros.
 */
package SelveVik;

public class SoundexFunction extends SqlFunction {
	
	/**
	 * Constructor
	 */
	public SoundexFunction() {
		super("SOUNDEX", 12, 1, 1);
	}

	/**
	 * Evaluate
	 * @param query current query
	 * @param args arguments
	 * @throws Exception exception
	 * @return result
	 */
	@Override
	public Object invoke(final FunctionCallContext query, final Object[] args)
		throws Exception
	{
		checkArgCount(args);
		
		// Null or an empty string yields "0000"; any other value is converted to text first.
		if (args[0] == null)
			return ("0000");
		else if (args[0] instanceof String) {
			String tok = (String)args[0];
			
			if (tok.length() == 0)
				return ("0000");
		}
		
		final String in = calendar.toText(args[0], (String)null).toUpperCase();

		String rv = "" + in.charAt(0);
		
		// Characters outside the table add nothing and repeated codes are not merged, so "BOB"
		// gives B, then 1 for the second B, padded to "B100".
		for (int i = 1; i < in.length() && rv.length() < 4; i++) {
			final char c = in.charAt(i);
			
			switch (c) {
	            case 'B':
	            case 'F':
	            case 'P':
	            case 'V':
	            	rv += '1';
	                break;
	            case 'C':        
	            case 'G':        
	            case 'J':        
	            case 'K':        
	            case 'Q':        
	            case 'S':        
	            case 'X':        
	            case 'Z':       
	            	rv += '2';
	                break;
	            case 'D':
	            case 'T':
	            	// Appending an int adds its decimal digit, the same result as the char cases
	            	// above.
	            	rv += 3;
	                break;
	            case 'L':
	            	rv += 4;
	                break;
	            case 'M':
	            case 'N':
	            	rv += 5;
	                break;
	            case 'R':
	            	rv += 6;
	                break;
	                
	        }
		}

		while (rv.length() < 4)
			rv += '0';

		return (rv);
	}
}
