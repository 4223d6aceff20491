/*
 * Parses the input as a byte count and scales it to GB, MB or KB at the 1073741824, 1048576 and
 * 1024 thresholds, keeping up to two decimals; parse failures become a CodedException2.
 */
package SelveVik;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats a byte count as a readable file size.
 */
public class FileSizeFunction2 extends BaseFunction3 implements StringArrayFunction
{
  public FileSizeFunction2()
  {
  }

  @Override
  public String evaluate(String s, String[] parms) throws CodedException2
  {
    String f = "";
    try
    {
      double d = Double.parseDouble(s);
      // Example: 1536 fails the GB and MB tests but passes 1024, so it prints as 1.5 KB.
      if (d >= 1073741824)
      {
        NumberFormat formatter = new DecimalFormat("##.##");
        f = formatter.format(d/1073741824);
        f += " GB";
      }
      else if (d >= 1048576)
      {
        NumberFormat formatter = new DecimalFormat("##.##");
        f = formatter.format(d/1048576);
        f += " MB";
      }
      else if (d >= 1024)
      {
        NumberFormat formatter = new DecimalFormat("##.##");
        f = formatter.format(d/1024);
        f += " KB";
      }
      else
      {
        // Below 1024 the pattern shows no fraction and rounds, so 512.7 prints as 513 Bytes.
        NumberFormat formatter = new DecimalFormat("##");
        f = formatter.format(d);
        f += " Bytes";
      }
    }
    catch (Exception e)
    {
      // A null or non-numeric input is rethrown under the GetFileSize code.
      throw new CodedException2("GetFileSize",e.getMessage());
    }
    return f;
  }
}
