package SelveVik;

/**
 * Removes HTML tags from a string.
 */
public class HtmlStripFunction extends BaseFunction3 implements StringArrayFunction
{
  /**
   * Strips HTML tags from the value.
   *
   * @param value  The initial string
   * @return The string with HTML tags stripped.
   */
  @Override
  public String evaluate( String value, String[] params) throws CodedException2
  {
    String newValue = value;

    // Removes the text from each '<' to the first '>', repeating until no such pair remains.
    if (value.length() > 0)
    {
      int nStart = newValue.indexOf('<');
      int nEnd = newValue.indexOf('>');

      // Stops when the first '>' comes before the first '<', so later tags are left in place.
      while (nStart >= 0 && nEnd > 0 && nEnd > nStart)
      {
        newValue = newValue.substring(0, nStart) + newValue.substring(nEnd + 1);

        nStart = newValue.indexOf('<');
        nEnd = newValue.indexOf('>');
      }
    }

    return newValue;
  }
}
