/*
 * Parses a CRLF-separated block of header lines into an ordered Vector of SpacedText label/text
 * pairs, and writes such a Vector back out as text. The instance form keeps the raw text and the
 * parsed Vector. setText only stores the text, so parse() must run before size, getLabel and
 * getText see it. The static helpers work on any Vector of SpacedText, so callers can parse, look
 * up and serialize without an instance. A line that starts with a space or tab is folded into the
 * header before it.
 */
package SelveVik;

import java.util.Vector;

class HeaderBlock
{
  private String text = "";
  private Vector headers = new Vector();

  private static boolean isWhitespace(char ch)
  {
    return ((ch == ' ' || ch == '\t'));
  }

  HeaderBlock()
  {
  }

  HeaderBlock(String headerText)
  {
    setText(headerText);
    parse();
  }

  public void setText(String header)
  {
    text = header;
  }

  public int size()
  {
    return headers.size();
  }

  public String getLabel(int index)
  {
    return ((SpacedText)headers.elementAt(index)).getLabel();
  }

  public String getText(int index)
  {
    return ((SpacedText)headers.elementAt(index)).getText();
  }

  public void parse()
  {
    HeaderBlock.parse(headers, text);
  }

  static String extractLabel(String headerLine)
  {
    String label = "";
    if (headerLine != null)
    {
      // Null, empty and continuation lines (leading space or tab) all give an empty label. A line
      // with no colon is its own label: "Subject: Hi" and "Subject" both give "Subject".
      if (headerLine.length() != 0 && !isWhitespace(headerLine.charAt(0)))
      {
        int c = headerLine.indexOf(':');
        if (c < 0)
        {
          c = headerLine.length();
        }
        label = headerLine.substring(0, c);
      }
    }
    return label;
  }

  static String extractText(String headerLine)
  {
    String text = "";
    if ((headerLine.length() == 0) || isWhitespace(headerLine.charAt(0)))
    {
      text = headerLine.substring(0);
    }
    else
    {
      // ": " is preferred so that one following space is dropped. "Subject: Hi" gives "Hi", "X:y"
      // gives "y", and a line without a colon gives an empty string.
      int pos = headerLine.indexOf(": ");
      if (pos == -1)
      {
        pos = headerLine.indexOf(':');
        if (pos >= 0)
        {
          text = headerLine.substring(pos + 1);
        }
      }
      else
      {
        text = headerLine.substring(pos + 2);
      }
    }
    return text;
  }

  static String headerName(String headerLine)
  {
    return extractLabel(headerLine);
  }

  static String headerValue(String headerLine)
  {
    return extractText(headerLine);
  }

  public static void parse(Vector v, String allText)
  {
    parse(v, allText, null);
  }

  public static void parse(Vector v, String allText, String[] errors)
  {
    // The target Vector is emptied first, so null or empty text leaves it empty.
    v.clear();
    if (allText == null || allText.length() == 0)
    {
      return;
    }
    int i = 0;
    while (i < allText.length())
    {
      String line = "";
      boolean notLastLine = false;
      // A line followed by one starting with whitespace is folded into it
      while (i < allText.length())
      {
        notLastLine = false;
        int nextCrLf = allText.indexOf("\r\n", i);
        String text;
        if (nextCrLf == -1)
        {
          text = allText.substring(i);
          i = allText.length();
        }
        else
        {
          text = allText.substring(i, nextCrLf);
          i = nextCrLf + 2;
          // When the line after a CRLF starts with a space or tab, the CRLF is kept and that line
          // is appended. This lets one header span several physical lines.
          if (i != allText.length() && isWhitespace(allText.charAt(i)))
          {
            text = text + "\r\n";
            notLastLine = true;
          }
        }
        line = line + text;
        if (!notLastLine)
        {
          break;
        }
      }
      if (line.length() != 0)
      {
        // Find the first colon outside of double quotes
        int pos = 0;
        boolean inQuotes = false;
        while (pos < line.length())
        {
          char ch = line.charAt(pos);
          // Quotes toggle a flag so that a colon inside a quoted string is not taken as the
          // separator. In X-"a:b": v the label is X-"a:b".
          if (ch == '"')
          {
            inQuotes = !inQuotes;
          }
          if (ch == ':' && !inQuotes)
          {
            break;
          }
          pos++;
        }
        // A line with no unquoted colon adds no header. If an errors array is given, its first
        // slot gets the message, and each later bad line overwrites it.
        if (pos >= line.length())
        {
          if (errors != null)
          {
            errors[0] = "Invalid header line '" + line + "'.";
          }
          continue;
        }
        String lbl = line.substring(0, pos++).trim();
        while (pos < line.length() && isWhitespace(line.charAt(pos)))
        {
          pos++;
        }
        String text = line.substring(pos).trim();
        // A line whose label trims to empty, such as ": more", adds no new header. Its text is
        // appended as a word to the previous header.
        if (lbl.length() == 0)
        {
          SpacedText lastComp = (SpacedText)v.lastElement();
          lastComp.appendWord(text);
        }
        else
        {
          v.addElement(new SpacedText(lbl, text));
        }
      }
    }
  }

  /**
   * Writes "Label: text" plus CRLF for each entry. An empty label writes only a leading space and
   * the text, which parse() reads back as a continuation line.
   */
  public static String serialize(Vector v)
  {
    String headersOut = "";
    for (int i = 0; i < v.size(); i++)
    {
      SpacedText header = (SpacedText)v.elementAt(i);
      if (header.getLabel().length() > 0)
      {
        headersOut += header.getLabel() + ':';
      }
      headersOut += ' ' + header.getText() + "\r\n";
    }
    return headersOut;
  }

  public static boolean containsLabel(Vector v, String tagName)
  {
    for (int i = 0; i < v.size(); i++)
    {
      if (((SpacedText)v.elementAt(i)).matchesLabel(tagName))
      {
        return true;
      }
    }
    return false;
  }

  public static SpacedText findHeader(Vector v, String name)
  {
    // A null Vector gives null. Otherwise the first entry whose label matches wins, so later
    // duplicates are never returned.
    if (v == null)
    {
      return null;
    }
    for (int i = 0; i < v.size(); i++)
    {
      SpacedText c = (SpacedText)v.elementAt(i);
      if (c.matchesLabel(name))
      {
        return c;
      }
    }
    return null;
  }

  public static String getHeaderText(Vector v, String tagName)
  {
    SpacedText comp = findHeader(v, tagName);
    String headerText;
    if (comp != null)
    {
      headerText = comp.getText();
    }
    else
    {
      headerText = "";
    }
    return headerText;
  }

  // Joins folded lines: a CRLF is kept only when the next line does not start with whitespace
  // A header value as RFC 2047 encoded words where it is not plain ASCII.
  public static String encodeValue(String value)
  {
    return MimeCharsetCodec.encodeText("", value, 76, "");
  }

  /**
   * Removes each CRLF that is followed by a space or tab and keeps the whitespace. Other CRLFs are
   * kept, except a final one. For example, "A: 1\r\n b\r\nC: 2" becomes "A: 1 b\r\nC: 2".
   */
  public static String unfold(String text)
  {
    String out = "";
    int index = 0;
    while (true)
    {
      if (index >= text.length())
      {
        break;
      }
      String text2;
      int next = text.indexOf("\r\n", index);
      if (next < 0)
      {
        text2 = text.substring(index);
        index = text.length();
      }
      else
      {
        text2 = text.substring(index, next);
        index = next + 2;
        if ((index < text.length()) && (!isWhitespace(text.charAt(index))))
        {
          text2 += "\r\n";
        }
      }
      out += text2;
    }
    return out;
  }
}
