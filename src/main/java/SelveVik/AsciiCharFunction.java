package SelveVik;

/** This function returns the character code of the first character of the input. */
public class AsciiCharFunction extends ArrayJoiner implements
        StringArrayFunction {
    @Override
    public String invoke(String[] args) throws CodedException2 {
        if (args.length <= 0 || args[0] == null || args[0].isEmpty())
            return "0"; // Missing, null or empty input gives zero
        char firstChar = args[0].charAt(0);
        return (int) firstChar + "";
    }
}
