package SelveVik;

/**
 *  Count non-overlapping occurrences of a substring.
 */
public class SubstringCounter
    extends BaseFunction3
    implements StringArrayFunction
{
    /**
     *  Invoke coded function
     *  @param  inputText      Input text
     *  @param  parameters     Function input parameters
     *  @return    Output text
     *  @exception CodedException2 Operation failed
     */
    @Override
    public String evaluate(String inputText, String parameters [ ])
        throws CodedException2
    {
        // Check for bad parameters
        if(parameters.length < 1)
            {
                // At least one parameter is required. The first one is the substring to count.
                throw new CodedException2(StringUtil.getClassName(this),
                                          "You must set at least one parameter.");
            } // if

        // Initialize result
        int count = 0;

        // Extract parameter value
        String input = parameters[0];

        // Initialize indexes
        int startIndex = 0;

        // Initialize result
        int index = 0;

        // Get all instances of substring
        while(! StringUtil.isEmpty(input) &&
              ((index = inputText.indexOf(input, startIndex)) != -1))
            {
                // Set start index
                startIndex = index + input.length();

                // Increase count
                count += 1;
            } // while

        // Return count
        return StringUtil.formatInt(count);
    } // invoke

    /**
     * Constructor.
     */
    public SubstringCounter()
    {
    } // SubstringCounter
} // SubstringCounter class
