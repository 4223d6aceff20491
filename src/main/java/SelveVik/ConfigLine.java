package SelveVik;

/**
 * Encapsulates a single line from a configuration file.
 */
public class ConfigLine {
  private String key = "";
  private String value = "";
  private boolean valueless = false;
  private int position = -1;
  private String bracketIndex = "";

  /**
   * Parses a line from a configuration file. The string should have the format (key = value)
   * or else just (key). If the line is null or empty, all of the property accessors
   * will return empty values.
   */
  public ConfigLine(String line) {
    this(line, false);
  }

  /**
   * Only the first "=" splits the line, so values may contain "=". A line without "=" is valueless
   * with an empty value.
   */
  public ConfigLine(String line, boolean unescape) {
    if ((line == null) || (line.length() == 0)) {
      return;
    }

    // Parse out the key and value parts of the line.
    int i = line.indexOf("=");
    if (i == -1) {
      valueless = true;
      key = line.trim();
    } else {
      key = line.substring(0, i).trim();
      if (i < (line.length() - 1)) {
        value = line.substring(i + 1).trim();
      }
      // Surrounding quotes are stripped; without a closing quote only the opening one is removed.
      if (value.startsWith("\"")) {
        int len = value.length();
        if ((len > 1) && (value.charAt(len - 1) == '"')) len--;
        value = value.substring(1, len);
        if (unescape) {
          StringBuffer sb = new StringBuffer();
          for (i = 0; i < value.length(); i++) {
            // \r, \n and \t become control characters. Any other escaped character is kept
            // literally, e.g. \\ gives a single backslash. A trailing backslash stays as is.
            if ((value.charAt(i) == '\\') && ((i + 1) < value.length())) {
              i++;
              if (value.charAt(i) == 'r') {
                sb.append('\r');
              } else if (value.charAt(i) == 'n') {
                sb.append('\n');
              } else if (value.charAt(i) == 't') {
                sb.append('\t');
              } else {
                sb.append(value.charAt(i));
              }
            } else {
              sb.append(value.charAt(i));
            }
          }
          value = sb.toString();
        }
      }
    }

    // Check for bracket qualifiers on the key.
    int bracketStart = key.indexOf("[");
    if (bracketStart != -1) {
      int bracketEnd = key.indexOf("]", bracketStart);
      if (bracketEnd < 0) bracketEnd = key.length();
      if (bracketEnd != bracketStart) {
        bracketIndex = key.substring(bracketStart + 1, bracketEnd).trim();
      }
      key = key.substring(0, bracketStart) + ((bracketEnd == key.length()) ? "" : key.substring(bracketEnd + 1));
    }
  }

  public boolean isValueless() {
    return valueless;
  }

  /**
   * Checks to see if the key portion of the ConfigLine matches the specified
   * key. All strings are compared in a case-insensitive manner.
   */
  public boolean keyMatches(String otherKey) {
    return EncodingUtils.equalsIgnoreCase(key, otherKey);
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public String getRawValue() {
    return value;
  }

  public boolean getBoolean() throws CodedException {
    String lowercaseValue = value.toLowerCase().trim();
    // Accepts 1/yes/true and 0/no/false, ignoring case. Anything else, including empty, throws
    // code 202.
    if (lowercaseValue.equals("1") || lowercaseValue.equals("yes") || lowercaseValue.equals("true")) {
      return true;
    } else if (lowercaseValue.equals("0") || lowercaseValue.equals("no") || lowercaseValue.equals("false")) {
      return false;
    } else {
      throw new CodedException(202, "Error parsing boolean value \"" + key + "\": [" + value + "]");
    }
  }

  public int getInt() throws CodedException {
    String lowercaseValue = value.toLowerCase().trim();
    try {
			// A "0x" prefix parses hex. The cast to int keeps only the low 32 bits.
			if (lowercaseValue.startsWith("0x")) {
      	return (int)EncodingUtils.parseHexLong(lowercaseValue.substring(2));
			} else {
      	return Integer.parseInt(lowercaseValue);
			}
    } catch (Exception e) {
      throw new CodedException(202, "Error parsing integer value \"" + key + "\": [" + value + "]");
    }
  }
}
