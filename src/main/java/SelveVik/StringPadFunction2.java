package SelveVik;

/**
 * Centers the string within the given width, padding both sides with the
 * fill character (a space unless a second parameter is given).
 */
public class StringPadFunction2 extends BaseFunction3 implements StringArrayFunction {
    @Override
    public String evaluate(String str, String[] args) throws CodedException2 {
        if (args.length < 1)
			throw new CodedException2(StringUtil.getClassName(this),
					"You must set one parameter.");
        
        char fillByte = ' ';
        
        if (args.length > 1) {
        	// Only the first character of the second argument is used; an empty second argument
        	// throws.
        	fillByte = args[1].charAt(0);
        }
        
        // A width that does not parse becomes 0, which leaves the string unchanged.
        long amt = StringUtil.parseInt(args[0], 0);
        String result = str;
        
        if (str.length() < amt) {
            String temp = "";
            long remaining = amt - str.length();
            
            for (int i = 0; i < remaining / 2; i++)
                temp += fillByte;
            
            // An odd remainder puts the extra fill on the left; for "ab" at width 7, remaining is
            // 5, giving three fills on the left and two on the right.
            result = temp+(remaining-(remaining/2) == remaining/2?"":(fillByte+""))+str+temp;
        }
        return result;
    }
}
