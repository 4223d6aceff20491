/*
 * Builds a string of spaces whose length is the integer value of its single argument.
 */
package SelveVik;

/**
 * Returns a string of as many spaces as the single argument says.
 */
public class SpaceStringFunction
  extends ArrayJoiner
	implements StringArrayFunction
{
	public SpaceStringFunction()
	{
	}
  
  @Override
  public String invoke(String[] args) throws CodedException2 {
    if ( args.length != 1 )
      throw FunctionErrorMessages.newException(
        StringUtil.getClassName(this),
        "You must set one parameter.", new Object[0] );

    if ( args[0] == null )
      return "";

    int n = 0;
    
    // Unparsable or negative text leaves n at or below zero, so the result is empty; "3" gives
    // three spaces.
    try {
      n = Integer.parseInt( args[0] );
    }
    catch ( Exception e ) {
    }

    String s = "";

    for ( ; n > 0; n-- )
      s += ' ';

    return s;
  }
}
