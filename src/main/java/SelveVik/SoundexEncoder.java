/*
 * Computes a Soundex-style code for one string argument. The first character is kept, later
 * consonants map to digits 1 to 6, other characters are skipped, and the result is padded with
 * zeros to four characters.
 */
package SelveVik;

/** the soundex scalar function */
public class SoundexEncoder extends ArrayJoiner implements StringArrayFunction {

  public SoundexEncoder() {}


  @Override
  public String invoke(String[] args) throws CodedException2 {
    if (args.length != 1) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
          "You must set one parameter.", new Object[0]);
    }

    final char ZERO = '0';
    
    if (args[0] == null) {
      return "0000";
    }  
    

    if (args[0] instanceof String && args[0].length() == 0) {
      return "0000";
    }

    // Upper-cases in the caller's array, so args[0] is left changed after the call.
    args[0] = args[0].toUpperCase();
    String retval = "";
    retval = retval + args[0].charAt(0);

    // Stops at four characters, and adjacent equal digits are all kept. For example, ROBERT gives
    // R, then B 1, R 6 and T 3, so R163.
    for (int i = 1; i < args[0].length() && retval.length() < 4; i++) {
      switch (args[0].charAt(i)) {
        case 'B':
        case 'F':
        case 'P':
        case 'V':
          retval = retval + '1';
          break;
        case 'C':
        case 'G':
        case 'J':
        case 'K':
        case 'Q':
        case 'S':
        case 'X':
        case 'Z':
          retval = retval + '2';
          break;
        case 'D':
        case 'T':
          retval = retval + 3;
          break;
        case 'L':
          retval = retval + 4;
          break;
        case 'M':
        case 'N':
          retval = retval + 5;
          break;
        case 'R':
          retval = retval + 6;
          break;
        default:
          break;
      }
    }
    // Pads short results; for example, LEE gives L000.
    for (; retval.length() < 4; retval = retval + ZERO);
    return retval;
  }


}
