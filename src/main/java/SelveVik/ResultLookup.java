/*
 * Finds the Catalog that belongs to a formatter and control number. It builds an uppercase key of
 * the form PREFIX-NUMBER and compares it with the entries of the keys vector; values at the same
 * index hold the results. If no key matches, fallbacks depend on the format type, taking the
 * delegate's type when a delegate exists. addPattern fills the patterns vector, which is also
 * paired by index with values.
 */
package SelveVik;

import java.util.Vector;

public class ResultLookup
{
  private Vector keys = new Vector();
  private Vector patterns = new Vector();
  private Vector values = new Vector();
  private String loopLabel = "";
  private String segmentLabel = "";
  private String elementLabel = "";
  private String headerLabel = "";
  private String trailerLabel = "";

  public ResultLookup()
  {
    loopLabel = "Loop";
  }

  public Vector getValues()
  {
    return (values);
  }

  public Catalog findValue(AbstractColumnFormatter source, String contNumber)
  {
    String key = source.getPrefix();
    String prefix2 = null;

    // Long prefixes are tried in full first, then cut to 5 characters. For example, prefix ABCDEFG
    // with number 1 gives ABCDEFG-1 and then ABCDE-1.
    if (key.length() > 5)
    {
      prefix2 = (key + '-' + contNumber).toUpperCase();
      key = key.substring(0, 5);
    }

    if ((source instanceof X12Parser)
        || ((source.getDelegate() != null) && (source.getDelegate() instanceof X12Parser)))
    {
      // For X12 sources, a key that starts with one zero gets another, cut back to 5 characters:
      // 0123 becomes 00123, and 01234 becomes 00123.
      if ((key != null) && (key.length() > 2) && (key.charAt(0) == '0'))
      {
        if (key.charAt(1) != '0')
        {
          key = "0" + key;
          if (key.length() > 5)
          {
            key = key.substring(0, 5);
          }
        }
      }
    }

    key = (key + '-' + contNumber).toUpperCase();

    for (int i = 0, j = keys.size(); i < j; i++)
    {
      // At each index the full-length key is checked before the short key, and the first index
      // that matches wins.
      if ((prefix2 != null) && prefix2.equals(keys.get(i)))
      {
        return ((Catalog) values.get(i));
      }
      else if (key.equals(keys.get(i)))
      {
        return ((Catalog) values.get(i));
      }
    }

    int type = source.getFormatType();

    AbstractColumnFormatter top = source.getDelegate();

    if (top != null)
    {
      type = top.getFormatType();
    }

    // At last try find by segment name
    if (type == 1 && StringUtils2.equalsNullSafe(contNumber, "CONTRL"))
    {
      for (int i = 0, j = keys.size(); i < j; i++)
      {
        key = (String) keys.get(i);
        if (key.endsWith("CONTRL"))
          return (Catalog) values.get(i);
      }
    }

    // Type 4 looks for the key as a substring of a stored pattern and returns the value at that
    // pattern's index.
    if (type == 4)
    {
      for (int i = 0, j = patterns.size(); i < j; i++)
      {
        if (((String) patterns.get(i)).indexOf(key) >= 0)
        {
          return ((Catalog) values.get(i));
        }
      }
    }

    return null;
  }

  public void addPattern(String path)
  {
    // Keeps only the file-name part of the path, with underscores turned into hyphens and all
    // uppercase: dir\ab_c.txt becomes AB-C.TXT.
    String dpath = path.replace("\\", "/");
    String value = dpath.substring(dpath.lastIndexOf('/') + 1);
    value = value.replace("_", "-");
    value = value.toUpperCase();

    patterns.add(value);
  }

}
