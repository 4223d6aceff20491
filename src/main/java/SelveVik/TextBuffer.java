/*
 * Keeps text as a growable byte array in which only the first len bytes count. Strings are encoded
 * with the platform charset and decoded back through EncodingUtils. A handful of core methods do
 * the work (ensure, append, set, indexOf, keepRange, toString, getBytes), and the many other names
 * delegate to them, so a change to a core method reaches all its aliases. Indexes and lengths are
 * in bytes, not chars, and getBytes hands out copies.
 */
package SelveVik;

class TextBuffer
{
  /**
   * Backing store whose length is the capacity; bytes past len are stale and never read as
   * content.
   */
  private byte[] data;
  private int len;

  public TextBuffer()
  {
    // Starts with room for 32 bytes; ensure grows it.
    data = new byte[32];
  }

  @Override
  public String toString()
  {
    // Decodes only the used range, so stale bytes past len never appear.
    return EncodingUtils.decodeRange(data, 0, len);
  }

  // Text goes in and out in the platform charset, as toString decodes it.
  private static byte[] encode(String s)
  {
    // A null string encodes to no bytes, so appending null adds nothing.
    return s == null ? new byte[0] : s.getBytes();
  }

  private void ensure(int capacity)
  {
    // Grows to at least double the size: with 32 bytes and a need for 40, the new array has
    // max(40, 64) = 64 bytes.
    if (capacity > data.length)
      data = java.util.Arrays.copyOf(data, Math.max(capacity, data.length * 2));
  }

  // ---- length and contents ----

  public void clear() { len = 0; }
  public void reset() { clear(); }
  public int length() { return len; }
  public int getLength() { return len; }
  public int size() { return len; }

  public void setLength(int n)
  {
    ensure(n);
    // Bytes exposed by lengthening are zeroed, since they may hold stale data from before a clear
    // or truncate.
    if (n > len)
      java.util.Arrays.fill(data, len, n, (byte) 0);
    len = n;
  }

  /**
   * Only shortens: a larger n is ignored and a negative n empties the buffer.
   */
  public void truncate(int n) { if (n < len) len = Math.max(n, 0); }

  public String getText() { return toString(); }
  public String text() { return toString(); }
  public String getString() { return toString(); }
  public String asString() { return toString(); }
  public String get() { return toString(); }
  public String getValue() { return toString(); }
  public String toText() { return toString(); }
  public String contents() { return toString(); }

  /**
   * Copies the used bytes, so callers cannot change the buffer through the result.
   */
  public byte[] getBytes() { return java.util.Arrays.copyOf(data, len); }
  public byte[] bytes() { return getBytes(); }
  public byte[] toBytes() { return getBytes(); }
  public byte[] getData() { return getBytes(); }
  public byte[] getBuffer() { return getBytes(); }
  public byte[] raw() { return getBytes(); }
  public byte[] toByteArray() { return getBytes(); }
  public String getContent() { return toString(); }

  // The bytes from offset to the end.
  public byte[] bytesFrom(int offset) { return java.util.Arrays.copyOfRange(data, offset, Math.max(offset, len)); }
  public byte[] getBytesFrom(int offset) { return bytesFrom(offset); }
  public byte[] tail(int offset) { return bytesFrom(offset); }

  /**
   * Decodes the bytes from start to len; start is a byte offset.
   */
  public String substring(int start) { return EncodingUtils.decodeRange(data, start, len - start); }
  public String substringFrom(int start) { return substring(start); }

  /**
   * Reads one byte as an unsigned value from 0 to 255, so for non-ASCII text this does not match
   * the chars of toString.
   */
  public char charAt(int i) { return (char) (data[i] & 0xFF); }
  public byte byteAt(int i) { return data[i]; }
  public byte getByte(int i) { return data[i]; }
  /**
   * Keeps only the low 8 bits of c.
   */
  public void setCharAt(int i, char c) { data[i] = (byte) c; }
  public void setByteAt(int i, byte b) { data[i] = b; }
  public void setByte(int i, byte b) { data[i] = b; }

  // ---- setting ----

  public void setText(String s) { len = 0; append(s); }
  public void set(String s) { setText(s); }
  public void setString(String s) { setText(s); }
  public void setValue(String s) { setText(s); }
  public void assign(String s) { setText(s); }
  public void assignString(String s) { setText(s); }
  public void start(String s) { setText(s); }

  // The first count bytes of the string's text.
  public void set(String s, int count) { len = 0; append(encode(s), count); }
  public void assign(String s, int count) { set(s, count); }
  public void assignChars(String s, int count) { set(s, count); }
  public void setTextPrefix(String s, int count) { set(s, count); }

  public void setBytes(byte[] b) { len = 0; append(b); }
  public void assignBytes(byte[] b) { setBytes(b); }
  public void setData(byte[] b) { setBytes(b); }
  public void set(byte[] b, int count) { len = 0; append(b, count); }
  public void setBytes(byte[] b, int count) { set(b, count); }
  public void setData(byte[] b, int count) { set(b, count); }
  public void assign(byte[] b, int count) { set(b, count); }
  public void assignBytes(byte[] b, int count) { set(b, count); }
  public void setBytesPrefix(byte[] b, int count) { set(b, count); }
  public void setPrefix(byte[] b, int count) { set(b, count); }
  public void load(byte[] b, int count) { set(b, count); }
  public void copyBytes(byte[] b, int count) { set(b, count); }
  public void setRange(byte[] b, int count) { set(b, count); }
  public void assignAll(byte[] b) { setBytes(b); }

  /**
   * Copies other's used bytes into this buffer's own storage.
   */
  public void assign(TextBuffer other) { set(other.data, other.len); }
  public void copyFrom(TextBuffer other) { assign(other); }

  public void format(String format, Object... args) { setText(String.format(format, args)); }
  public void setFormatted(String format, Object... args) { format(format, args); }

  // ---- appending ----

  public TextBuffer append(byte[] b, int offset, int count)
  {
    // Nothing to copy: a null array with count 0 (PgpKey2 passes a missing key ring so) is empty.
    if (count == 0)
      return this;
    // Grows first so the copy fits; a count past the end of b makes arraycopy throw.
    ensure(len + count);
    System.arraycopy(b, offset, data, len, count);
    len += count;
    return this;
  }

  public TextBuffer append(byte[] b, int count) { return append(b, 0, count); }
  /**
   * A null array appends nothing, while append(b, count) with a null array and a nonzero count
   * throws.
   */
  public TextBuffer append(byte[] b) { return b == null ? this : append(b, 0, b.length); }
  public TextBuffer append(String s) { return append(encode(s)); }
  public TextBuffer append(TextBuffer other) { return append(other.data, 0, other.len); }

  public TextBuffer append(char c)
  {
    // An ASCII char goes in as one byte; any other char is encoded and may take several bytes.
    return c < 0x80 ? append((byte) c) : append(String.valueOf(c));
  }

  public TextBuffer append(byte b)
  {
    ensure(len + 1);
    data[len++] = b;
    return this;
  }

  /**
   * Appends the decimal digits as text, not the raw int bytes; 42 appends the bytes of "42".
   */
  public TextBuffer append(int n) { return append(Integer.toString(n)); }
  public TextBuffer append(long n) { return append(Long.toString(n)); }

  public void appendText(String s) { append(s); }
  public void appendString(String s) { append(s); }
  public void appendChar(char c) { append(c); }
  public void appendByte(byte b) { append(b); }
  public void appendInt(int n) { append(n); }
  public void appendNumber(long n) { append(n); }
  public void appendLong(long n) { append(n); }
  public void appendBytes(byte[] b) { append(b); }
  public void appendAll(byte[] b) { append(b); }
  public void appendMessage(byte[] b) { append(b); }
  public void appendBytes(byte[] b, int count) { append(b, count); }
  public void appendPrefix(byte[] b, int count) { append(b, count); }
  public void appendChars(String s, int count) { append(encode(s), count); }
  public void appendRange(byte[] b, int count) { append(b, count); }
  public void write(byte[] b, int count) { append(b, count); }
  public void appendBuffer(TextBuffer other) { append(other); }
  public void appendAll(TextBuffer other) { append(other); }
  public void appendOther(TextBuffer other) { append(other); }
  public void appendFormat(String format, Object... args) { append(String.format(format, args)); }
  public void appendFormatted(String format, Object... args) { appendFormat(format, args); }

  // Appends count bytes of b from offset as lower-case hex digits.
  public void appendHex(byte[] b, int offset, int count)
  {
    // Writes two digits per byte; & 0xFF keeps negative bytes positive, so -1 gives ff.
    for (int i = offset; i < offset + count; i++)
      append(String.format("%02x", b[i] & 0xFF));
  }

  // Appends the string percent-encoded (RFC 3986): a byte is kept as is when the mask, indexed
  // by code - 32, marks it true or when it is one of keep; any other byte becomes %XX.
  public void appendEscaped(String s, boolean[] mask, String keep)
  {
    for (byte b : encode(s))
    {
      // Taken unsigned, bytes of 128 and up fail keep's ASCII check and are escaped unless the
      // mask covers them.
      int c = b & 0xFF;
      // Bytes below 32 are kept only if listed in keep. With the 96-entry mask from
      // appendUrlEncoded, a space (32) is not marked and becomes %20.
      if (c >= 32 && c - 32 < mask.length && mask[c - 32] || c < 0x80 && keep.indexOf(c) >= 0)
        append(b);
      else
        append(String.format("%%%02X", c));
    }
  }

  // Appends count bytes of b as base64 text in lines of 64 characters (the ASCII armor of RFC 4880).
  public void appendEncoded(byte[] b, int count)
  {
    // Encodes a copy of the first count bytes; the encoder puts CRLF between lines but none after
    // the last line.
    append(java.util.Base64.getMimeEncoder(64, new byte[] { '\r', '\n' }).encode(java.util.Arrays.copyOf(b, count)));
  }

  /**
   * Percent-encodes, unlike the byte-array overload, which writes base64.
   */
  public void appendEncoded(String s) { appendUrlEncoded(s); }

  public void appendUrlEncoded(String s)
  {
    // Marks only the unreserved characters, so "a b/c" becomes a%20b%2Fc.
    boolean[] mask = new boolean[96];
    for (char c : "-._~0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray())
      mask[c - 32] = true;
    appendEscaped(s, mask, "");
  }

  // ---- searching and comparing ----

  public int indexOf(byte[] pattern, int from)
  {
    // Brute-force search within the used bytes. A negative from counts as 0, and an empty pattern
    // matches at from when from is within len.
    outer:
    for (int i = Math.max(from, 0); i + pattern.length <= len; i++)
    {
      for (int j = 0; j < pattern.length; j++)
        if (data[i + j] != pattern[j])
          continue outer;
      return i;
    }
    return -1;
  }

  public int indexOf(String s) { return indexOf(encode(s), 0); }
  public int indexOfFrom(String s, int from) { return indexOf(encode(s), from); }
  public int indexOfText(String s) { return indexOf(s); }
  public int find(String s) { return indexOf(s); }
  public int indexOfString(String s) { return indexOf(s); }
  public int indexOf(char c) { return indexOf(encode(String.valueOf(c)), 0); }
  public int indexOfChar(char c) { return indexOf(c); }
  /**
   * Compares decoded text, so the result is a char index rather than a byte index.
   */
  public int indexOfIgnoreCase(String s) { return toString().toLowerCase().indexOf(s.toLowerCase()); }

  public int lastIndexOfChar(char c)
  {
    byte[] p = encode(String.valueOf(c));
    // Searches backwards and checks each start position with indexOf, so the first hit is the last
    // occurrence.
    for (int i = len - p.length; i >= 0; i--)
      if (indexOf(p, i) == i)
        return i;
    return -1;
  }

  public boolean startsWith(String s) { return indexOf(encode(s), 0) == 0; }

  public boolean endsWith(String s)
  {
    byte[] p = encode(s);
    // The length check keeps the start offset from going negative.
    return p.length <= len && indexOf(p, len - p.length) == len - p.length;
  }

  public boolean contains(String s) { return indexOf(s) >= 0; }
  public boolean containsText(String s) { return contains(s); }

  public boolean matches(byte[] b) { return b != null && matchesBytes(b, b.length); }
  public boolean equalsBytes(byte[] b) { return matches(b); }
  public boolean matchesRange(byte[] b, int count) { return matchesBytes(b, count); }

  // True when the buffer holds exactly the first count bytes of b.
  public boolean matchesBytes(byte[] b, int count)
  {
    // Compares only the used bytes; a count larger than b throws from Arrays.equals.
    return count == len && java.util.Arrays.equals(data, 0, len, b, 0, count);
  }

  // True when the buffer starts with the first count bytes of b.
  public boolean hasPrefixBytes(byte[] b, int count)
  {
    // An empty prefix (count 0) matches any buffer when b is non-null.
    return count <= len && java.util.Arrays.equals(data, 0, count, b, 0, count);
  }

  public boolean equalsText(String s) { return matches(encode(s)); }
  public boolean textEquals(String s) { return equalsText(s); }
  public boolean contentEquals(String s) { return equalsText(s); }
  public boolean isEqualTo(String s) { return equalsText(s); }
  public boolean isEqual(String s) { return equalsText(s); }
  public boolean equalsValue(String s) { return equalsText(s); }
  public boolean matches(String s) { return equalsText(s); }
  public boolean matchesString(String s) { return equalsText(s); }
  public boolean equalsString(String s) { return equalsText(s); }
  public boolean valueEquals(String s) { return equalsText(s); }
  public boolean equalsIgnoreCase(String s) { return toString().equalsIgnoreCase(s); }
  public boolean matchesIgnoreCase(String s) { return equalsIgnoreCase(s); }

  /**
   * Trims first, so " 12 " parses to 12; non-numeric text throws NumberFormatException.
   */
  public int toInt() { return Integer.parseInt(toString().trim()); }
  public long toLong() { return Long.parseLong(toString().trim()); }

  // The text as a whole number, or 0 when it is not one.
  public int getInt()
  {
    try
    {
      return Integer.parseInt(toString().trim());
    }
    catch (NumberFormatException e)
    {
      // Unlike toInt, bad text such as "abc" or an empty buffer yields 0 instead of throwing.
      return 0;
    }
  }

  // ---- changing in place ----

  // Keeps the bytes from start up to (not including) end.
  public void keepRange(int start, int end)
  {
    // Moves the range to the front in place, and arraycopy copes with the overlap. start must not
    // exceed end, and end must stay within the array.
    System.arraycopy(data, start, data, 0, end - start);
    len = end - start;
  }

  public void retain(int start, int end) { keepRange(start, end); }
  public void retainRange(int start, int end) { keepRange(start, end); }
  public void crop(int start, int end) { keepRange(start, end); }
  public void slice(int start, int end) { keepRange(start, end); }

  // Drops the first count bytes.
  public void removeFirst(int count) { keepRange(Math.min(count, len), len); }
  public void dropFirst(int count) { removeFirst(count); }
  public void cutStart(int count) { removeFirst(count); }
  public void consume(int count) { removeFirst(count); }
  public void deleteBefore(int count) { removeFirst(count); }
  public void deleteLeading(int count) { removeFirst(count); }
  public void removeLeading(int count) { removeFirst(count); }
  public void dropChars(int count) { removeFirst(count); }
  /**
   * keepFrom passes a start offset as a count, which means the same thing to removeFirst.
   */
  public void keepFrom(int start) { removeFirst(start); }
  public void deleteFirst(int count) { removeFirst(count); }
  public void removeBefore(int count) { removeFirst(count); }

  private static boolean isSpace(byte b) { return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f'; }

  public void trimStart()
  {
    int i = 0;
    // Counts the leading blanks, then drops them in one move instead of one at a time.
    while (i < len && isSpace(data[i]))
      i++;
    removeFirst(i);
  }

  public void trimEnd()
  {
    // Trailing blanks only shorten len; no bytes move.
    while (len > 0 && isSpace(data[len - 1]))
      len--;
  }

  public void trimEnd(char c)
  {
    while (len > 0 && data[len - 1] == (byte) c)
      len--;
  }

  /**
   * Trims the end first, so trimStart then moves fewer bytes.
   */
  public void trim() { trimEnd(); trimStart(); }
  public void strip() { trim(); }
  public void stripWhitespace() { trim(); }
  public void trimLeft() { trimStart(); }

  /**
   * Round-trips through a String, so case rules come from String and the result is re-encoded with
   * the platform charset.
   */
  public void toLowerCase() { setText(toString().toLowerCase()); }
  public void toLower() { toLowerCase(); }
  public void toUpperCase() { setText(toString().toUpperCase()); }
  /**
   * Literal replacement, not a regex, for both replace and replaceAll.
   */
  public void replace(String from, String to) { setText(toString().replace(from, to)); }
  public void replaceAll(String from, String to) { replace(from, to); }

  // Drops one pair of surrounding quote characters, when both are there.
  public void unquote(char quote)
  {
    // A lone quote character (length 1) is left as it is.
    if (len >= 2 && data[0] == (byte) quote && data[len - 1] == (byte) quote)
      keepRange(1, len - 1);
  }

  /**
   * Decodes %XX and + with the platform charset and stores the result re-encoded with that
   * charset.
   */
  public void urlDecode() { setBytes(java.net.URLDecoder.decode(toString(), java.nio.charset.Charset.defaultCharset()).getBytes()); }

  // Replaces base64 text (line breaks and blanks ignored) with the bytes it encodes.
  public void decode() { setBytes(java.util.Base64.getMimeDecoder().decode(getBytes())); }
  public void decodeBase64() { decode(); }

  public void encodeHex()
  {
    // Copies before resetting len, since appendHex would otherwise read bytes it is overwriting;
    // {0x0A, 0xFF} becomes "0aff".
    byte[] b = getBytes();
    len = 0;
    appendHex(b, 0, b.length);
  }

}
