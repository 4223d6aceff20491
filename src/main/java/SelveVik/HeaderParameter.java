/*
 * Parses header parameter lists into name/value pairs, with case-insensitive lookup over the
 * result. parseParameters scans the text once with a two-state machine. When a name uses the
 * starred extended syntax, the pieces that share a base name are grouped, sorted, joined and
 * decoded into one parameter.
 */
package SelveVik;

import java.util.Vector;

class HeaderParameter
{
  private String name = "";
  private String value = "";

  /**
   * Moves start and end past surrounding whitespace, then past one leading and one trailing double
   * quote, so ' "x" ' becomes x.
   */
  private static String trimAndUnquote(char[] buf, int start, int end, boolean trim, boolean unquote) {
    if (trim) {
      while ((start < buf.length) && (Character.isWhitespace(buf[start]))) {
        start++;
      }
      while ((end > start) && (Character.isWhitespace(buf[(end - 1)]))) {
        end--;
      }
    }
    if (unquote) {
      if ((start < end) && (buf[start] == '"'))
        start++;
      if ((start < end) && (buf[(end - 1)] == '"')) {
        end--;
      }
    }
    return new String(buf, start, end - start);
  }

  public static Vector parseHeaderParameters(String header)
    throws ProtocolException
  {
    return parseParameters(header, ';');
  }

  /**
   * State 0 reads a name up to '=', and state 1 reads the value up to an unquoted separator. Text
   * before a ';' that has no '=' is skipped, so text/plain; charset=utf-8 yields only
   * charset=utf-8. In a=1; b="x;y" the quoted ';' is ignored, so x;y stays whole.
   */
  public static Vector parseParameters(String header, char separator) throws ProtocolException {
    Vector list = new Vector();
    boolean encoded = false;
    int parseState = 0;
    String name = "";
    String paramValue = "";
    int inQuotes = 0;
    char[] buf = new char[0];
    if ((header != null) && (header.length() > 0)) {
      buf = header.toCharArray();
    }
    int pos = 0;
    int startPos = 0;

    while (pos < buf.length) {
      char ch = buf[pos];
      switch (parseState) {
      case 0:
        if (ch == ';') {
          startPos = pos + 1;
        } else if (ch == '=') {
          name = trimAndUnquote(buf, startPos, pos, true, false);
          startPos = pos + 1;
          parseState = 1;
          // RFC 2231 style names ("name*" or "name*0") mark encoded or continued values
          if ((name.endsWith("*")) || (name.contains("*0"))) {
            encoded = true;
          }
        }
        break;
      case 1:
        if (ch == '"')
          inQuotes = inQuotes == 0 ? 1 : 0;
        else if ((ch == separator) && (inQuotes == 0)) {
          paramValue = trimAndUnquote(buf, startPos, pos, true, true);
          list.addElement(new HeaderParameter(name, paramValue));
          startPos = pos + 1;
          parseState = 0;
        }
        break;
      }
      pos++;
    }

    // A value that runs to the end of the input has no closing separator, so it is stored here.
    if (parseState == 1) {
      paramValue = trimAndUnquote(buf, startPos, pos, true, true);
      list.addElement(new HeaderParameter(name, paramValue));
    }

    if (encoded)
      list = mergeWildcardParameters(list);
    return list;
  }

  /**
   * Plain names pass through unchanged. For a starred name, every parameter with the same base
   * name is removed and replaced by one, so title*0=ab and title*1=cd are joined as abcd before
   * decoding. Groups keep the order in which they first appear.
   */
  private static Vector mergeWildcardParameters(Vector params) {
    Vector list = new Vector();

    while (params.size() > 0) {
      HeaderParameter param = (HeaderParameter)params.get(0);
      if (!param.name.contains("*")) {
        list.add(param);
        params.removeElementAt(0);
        continue;
      }
      String baseName = getBaseName(param.name);

      Vector paramSet = new Vector();
      int size = params.size();
      for (int i = 0; i < size; i++) {
        if (baseName.equals(getBaseName(((HeaderParameter)params.get(i)).name))) {
          paramSet.add(params.get(i));
          // Removing element i shifts the rest left, so the index and size step back to test the
          // new element at i.
          params.removeElementAt(i);
          size--;
          i--;
        }
      }

      sortByName(paramSet);
      list.add(new HeaderParameter(baseName, decodeExtendedValue(paramSet)));
    }

    return list;
  }

  private static String getBaseName(String name) {
    int pos = name.indexOf('*');
    if (pos > 0) {
      name = name.substring(0, pos);
    }
    return name;
  }

  /**
   * Sorts in place by plain string comparison of the names.
   */
  private static void sortByName(Vector paramSet) {
    for (int i = 0; i < paramSet.size() - 1; i++)
      for (int j = i + 1; j < paramSet.size(); j++)
        if (((HeaderParameter)paramSet.get(i)).getName().compareTo(((HeaderParameter)paramSet.get(j)).getName()) > 0) {
          Object tmp = paramSet.get(i);
          paramSet.setElementAt(paramSet.get(j), i);
          paramSet.setElementAt(tmp, j);
        }
  }

  private static String decodeExtendedValue(Vector paramSet)
  {
    String rawValue = "";
    String charSet = "";
    String language = "";

    for (int i = 0; i < paramSet.size(); i++) {
      rawValue = rawValue + ((HeaderParameter)paramSet.get(i)).getValue();
    }

    // optional "charset'language'" prefix
    int pos = rawValue.indexOf('\'', 0);
    int pos2 = rawValue.indexOf('\'', pos + 1);
    // The prefix is stripped only when the first quote is past position 0 and a second quote
    // follows. So utf-8'en'text gives charset utf-8, language en and the value text.
    if ((pos > 0) && (pos2 > pos)) {
      charSet = rawValue.substring(0, pos);
      language = rawValue.substring(pos + 1, pos2);
      rawValue = rawValue.substring(pos2 + 1);
    }

    byte[] bytes = StringUtil2.toBytes(rawValue);
    ArrayUtil output = new ArrayUtil();
    output.setEncoding(charSet);

    int offset = 0;
    while (offset < bytes.length) {
      byte b = bytes[(offset++)];
      // An escape byte is replaced by the byte its next two hex digits give; every other byte is
      // copied.
      if (b == 37) {
        b = ByteCodec.hexToByte(bytes, offset);
        offset += 2;
      }
      output.appendByte(b);
    }

    return output.toText();
  }

  public static boolean hasParameter(Vector params, String name) {
    for (int i = 0; i < params.size(); i++) {
      HeaderParameter param = (HeaderParameter)params.elementAt(i);
      if (param.matchesName(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the value of the first case-insensitive match, or an empty string when nothing
   * matches.
   */
  public static String getParameterValue(Vector params, String name) {
    for (int i = 0; i < params.size(); i++) {
      HeaderParameter param = (HeaderParameter)params.elementAt(i);
      if (param.matchesName(name)) {
        return param.getValue();
      }
    }
    return "";
  }

  public HeaderParameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  public boolean matchesName(String otherName) {
    return otherName.equalsIgnoreCase(this.name);
  }

  @Override
  public String toString()
  {
    return this.name + "=\"" + this.value + "\"";
  }
}
