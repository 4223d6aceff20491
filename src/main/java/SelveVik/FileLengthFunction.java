/*
 * Gives the byte size of the file at path value as text, and an empty path yields an empty string.
 */
package SelveVik;

import java.io.File;

public class FileLengthFunction extends BaseFunction3 implements StringArrayFunction
{
  @Override
  public String evaluate(String value, String[] parameters) throws CodedException2
  {
    if (StringUtil.isEmpty(value)) return "";
    File file = new File(value);
    return file.length() + "";
  }
}
