package SelveVik;

/**
 * Returns a random string of digits and letters, 8 characters long unless a
 * single length argument is given.
 */
public class RandomStringFunction extends BaseFunction3
	implements StringArrayFunction
{

  @Override
  public String evaluate( String name, String[] args ) throws CodedException2 
  {
    int stringLength = 8;

    if (args.length == 1) {
      try {
        // An unparsable length keeps the default of 8.
        stringLength = StringUtil.parseInt(args[0], 8);
      } catch (Exception e) {}
    }

    String retval = "";

    for (int i = 0; i < stringLength; i++) {
      // Even positions are digits; odd positions divisible by 3 are uppercase, the rest lowercase,
      // so the pattern repeats every six characters.
      if (i % 2 == 0) {
        retval += (char) (48 + StringUtil.nextRandomInt(10)); // 0-9
      } else if (i % 3 == 0) {
        retval += (char) (65 + StringUtil.nextRandomInt(26)); // A-Z
      } else {
        retval += (char) (97 + StringUtil.nextRandomInt(26)); // a-z
      }
    }

    return retval;
  }
}
