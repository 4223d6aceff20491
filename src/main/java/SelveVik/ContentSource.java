package SelveVik;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

/**
 * A MIME multipart message (RFC 2045, RFC 2046). encode/build joins the parts into a body
 * delimited by a boundary; decode splits a multipart body back into parts. The parts it makes
 * are deferred: each keeps its offset and size in the message and loads its body through
 * loadPart on first access.
 */
class ContentSource extends BaseObject implements PartContainer
{
  private static final String CRLF = "\r\n";

  private Object listener;
  private Object syncObject;

  private Vector parts = new Vector();
  private String contentType = "multipart/mixed";
  private String boundary = "";
  // the whole message, headers and body, as given to or made by this object
  private byte[] message = MessagePart.EMPTY_CONTENT;
  private byte[] body = MessagePart.EMPTY_CONTENT;
  // true when message holds the body only (setMessage), false when it starts with headers
  private boolean bodyOnly = false;

  private boolean writeHeaders = true;
  private boolean unquotedBoundary = false;
  private boolean stripHeaders = true;
  private boolean dontFoldHeaders = false;
  private boolean rawMode = false;
  private boolean enabled = true;
  private boolean sanitizeFileNames = false;
  private int maxParts = 0;
  private int progress = 0;
  private int defaultEncodingIndex = -1;
  private String defaultCharset = "";

  public ContentSource(Object listener, Object syncObject)
  {
    this.listener = listener;
    this.syncObject = syncObject;
  }

  public void clear()
  {
    parts.clear();
    contentType = "multipart/mixed";
    boundary = "";
    message = MessagePart.EMPTY_CONTENT;
    body = MessagePart.EMPTY_CONTENT;
    bodyOnly = false;
    progress = 0;
  }

  // ---- settings

  public void setWriteHeaders(boolean value) { writeHeaders = value; }

  /** True writes the boundary parameter without quotes (as setDontQuoteBoundary). */
  public void setQuoteBoundary(boolean value) { unquotedBoundary = value; }

  public void setDontQuoteBoundary(boolean value) { unquotedBoundary = value; }

  /** True (the default) gives decoded parts their body only; false keeps each part's header lines ahead of its body. */
  public void setStripHeaders(boolean value) { stripHeaders = value; }

  public void setDontFoldHeaders(boolean value) { dontFoldHeaders = value; }

  /** True writes the part bodies as they are, without their transfer encoding. */
  public void setRawMode(boolean value) { rawMode = value; }

  public void setEnabled(boolean value) { enabled = value; }

  public boolean isEnabled() { return enabled; }

  /** The most parts decode accepts; 0 means no limit. */
  public void setMaxParts(int value) { maxParts = value; }

  public void setProgress(int value) { progress = value; }

  public int getProgress() { return progress; }

  public void setSanitizeFileNames(boolean value) { sanitizeFileNames = value; }

  public void setDefaultEncodingIndex(int value) { defaultEncodingIndex = value; }

  public void setDefaultCharset(String value) { defaultCharset = value == null ? "" : value; }

  /** The media type of the message, for example multipart/mixed, or a whole Content-Type header. */
  public void setContentType(String value)
  {
    String type = value == null ? "" : value.trim();
    if (type.regionMatches(true, 0, "Content-Type:", 0, 13))
      type = type.substring(13).trim();
    contentType = type;
    String b = parameter(type, "boundary");
    if (b.length() > 0)
      boundary = b;
  }

  public String getContentType() { return contentType; }

  public String getBoundary()
  {
    if (boundary.length() == 0)
      boundary = "boundary-" + Long.toHexString(System.nanoTime()) + "-" + Integer.toHexString(System.identityHashCode(this));
    return boundary;
  }

  public void setBoundary(String value) { boundary = value == null ? "" : value; }

  /** The multipart body, without the message headers; decode then needs setContentType. */
  public void setMessage(byte[] value)
  {
    message = value == null ? MessagePart.EMPTY_CONTENT : value;
    bodyOnly = true;
  }

  /** A whole message: headers, an empty line, then the multipart body. */
  public void setInput(byte[] value)
  {
    message = value == null ? MessagePart.EMPTY_CONTENT : value;
    bodyOnly = false;
  }

  // ---- parts

  public Vector getParts() { return parts; }

  public int getPartCount() { return parts.size(); }

  public MimeBodyPart getPart(int index) { return (MimeBodyPart) parts.elementAt(index); }

  public MimeBodyPart createPart() { return newState(); }

  /** Makes the part object for one body part of this message. */
  protected MimeBodyPart newState()
  {
    return new MimeBodyPart(false, this);
  }

  public void setPartContentType(int index, String value) { getPart(index).setContentType(value); }

  public void setPartEncoding(int index, int encodingIndex) { getPart(index).setEncodingIndex(encodingIndex); }

  public void setPartData(int index, byte[] data) { getPart(index).setContent(data); }

  // ---- encoding

  /** Joins the parts into the multipart body and the message. */
  public void encode() throws ProviderException
  {
    String delimiter = getBoundary();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < parts.size(); i++)
    {
      MimeBodyPart part = getPart(i);
      write(out, "--" + delimiter + CRLF);
      Vector partHeaders = part.getHeaders();
      for (int h = 0; h < partHeaders.size(); h++)
      {
        SpacedText header = (SpacedText) partHeaders.elementAt(h);
        write(out, headerLine(header.getLabel(), header.getText()));
      }
      write(out, CRLF);
      byte[] content = part.getContentBytes();
      byte[] encoded = rawMode ? content : encodeTransfer(content, part.getEncodingIndex());
      out.write(encoded, 0, encoded.length);
      write(out, CRLF);
      progress = (i + 1) * 100 / parts.size();
    }
    write(out, "--" + delimiter + "--" + CRLF);
    body = out.toByteArray();

    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    if (writeHeaders)
    {
      Vector headers = getHeaders();
      for (int h = 0; h < headers.size(); h++)
      {
        SpacedText header = (SpacedText) headers.elementAt(h);
        write(whole, headerLine(header.getLabel(), header.getText()));
      }
      write(whole, CRLF);
    }
    whole.write(body, 0, body.length);
    message = whole.toByteArray();
    bodyOnly = !writeHeaders;
  }

  public void build() throws ProviderException
  {
    encode();
  }

  /** MIME-Version and the Content-Type carrying the boundary. */
  public Vector getHeaders()
  {
    Vector headers = new Vector();
    headers.addElement(new SpacedText("MIME-Version", "1.0"));
    String type = contentType;
    int semi = type.indexOf(';');
    if (semi >= 0)
      type = type.substring(0, semi).trim();
    String b = getBoundary();
    headers.addElement(new SpacedText("Content-Type", type + "; boundary=" + (unquotedBoundary ? b : "\"" + b + "\"")));
    return headers;
  }

  public byte[] getMessage() { return message; }

  public byte[] getBytes() { return message; }

  public String getText() { return StringUtil.bytesToString(message); }

  public byte[] getEncodedBody() { return body; }

  public byte[] getBody() { return body; }

  // ---- decoding

  /** Splits the message into its parts. */
  public void decode() throws ProviderException
  {
    parts.clear();
    int start = 0;
    if (!bodyOnly)
    {
      int end = headerEnd(message, 0);
      if (end < 0)
        throw new ProviderException(1200, "Invalid MIME message: no empty line after the headers.");
      Vector headers = new Vector();
      HeaderBlock.parse(headers, StringUtil.bytesToString(message, 0, end));
      for (int h = 0; h < headers.size(); h++)
      {
        SpacedText header = (SpacedText) headers.elementAt(h);
        if (header.matchesLabel("Content-Type"))
          setContentType(header.getText());
      }
      start = skipLineBreak(message, end);
      start = skipLineBreak(message, start);
    }
    if (boundary.length() == 0)
      throw new ProviderException(1200, "Invalid MIME message: no boundary in the content type.");
    body = Arrays.copyOfRange(message, start, message.length);

    byte[] delimiter = StringUtil.getBytes("--" + boundary);
    int pos = findDelimiter(message, delimiter, start);
    while (pos >= 0)
    {
      int after = pos + delimiter.length;
      // the close delimiter ends the body
      if (after + 1 < message.length && message[after] == '-' && message[after + 1] == '-')
        break;
      int partStart = nextLine(message, after);
      int next = findDelimiter(message, delimiter, partStart);
      if (next < 0)
        throw new ProviderException(1200, "Invalid MIME message: missing close delimiter.");
      // the line break before the next delimiter belongs to it
      int partEnd = next;
      if (partEnd > partStart && message[partEnd - 1] == '\n')
        partEnd--;
      if (partEnd > partStart && message[partEnd - 1] == '\r')
        partEnd--;
      if (maxParts > 0 && parts.size() >= maxParts)
        throw new ProviderException(1200, "Invalid MIME message: more than " + maxParts + " parts.");
      parts.addElement(makePart(partStart, partEnd));
      pos = next;
    }
  }

  private MimeBodyPart makePart(int start, int end)
  {
    MimeBodyPart part = newState();
    int bodyStart = start;
    if (isLineBreak(message, start))
    {
      // no headers
      bodyStart = skipLineBreak(message, start);
    }
    else
    {
      int headersEnd = headerEnd(message, start);
      if (headersEnd < 0 || headersEnd > end)
        headersEnd = end;
      part.setHeadersFromString(StringUtil.bytesToString(message, start, headersEnd - start));
      bodyStart = Math.min(end, skipLineBreak(message, skipLineBreak(message, headersEnd)));
    }
    if (stripHeaders)
    {
      part.offset = bodyStart;
      part.size = end - bodyStart;
    }
    else
    {
      part.offset = start;
      part.size = end - start;
    }
    return part;
  }

  // ---- PartContainer

  public int getDefaultEncodingIndex() { return defaultEncodingIndex; }

  public String getDefaultCharset() { return defaultCharset; }

  public boolean isSanitizeFileNames() { return sanitizeFileNames; }

  public boolean isUnquotedBoundary() { return unquotedBoundary; }

  /**
   * Loads a deferred part's body from the message, undoing its transfer encoding unless headers
   * are kept or raw mode is on. A part bound to a file is left alone when skipIfFile is set.
   */
  public void loadPart(MimeBodyPart part, boolean skipIfFile)
  {
    if (skipIfFile && part.getFile().length() > 0)
      return;
    if (part.offset < 0 || part.size < 0)
    {
      part.content = MessagePart.EMPTY_CONTENT;
      return;
    }
    byte[] raw = Arrays.copyOfRange(message, (int) part.offset, (int) (part.offset + part.size));
    part.content = (rawMode || !stripHeaders) ? raw : decodeTransfer(raw, part.getEncodingIndex());
  }

  // ---- helpers

  private String headerLine(String label, String text)
  {
    String line = label + ": " + text;
    if (!dontFoldHeaders && line.length() > 76)
    {
      // fold after parameter separators (RFC 5322 2.2.3)
      StringBuilder folded = new StringBuilder();
      int lineStart = 0;
      for (int i = 0; i < line.length(); i++)
      {
        char ch = line.charAt(i);
        folded.append(ch);
        if (ch == ';' && i + 1 < line.length() && line.charAt(i + 1) == ' ' && i - lineStart > 40)
        {
          folded.append(CRLF).append('\t');
          lineStart = i;
          i++;
        }
      }
      line = folded.toString();
    }
    return line + CRLF;
  }

  /** 1 quoted-printable, 2 base64; other encodings (7bit, 8bit, binary) are written as they are. */
  private static byte[] encodeTransfer(byte[] data, int encodingIndex)
  {
    if (encodingIndex == 2)
      return Base64.getMimeEncoder(76, StringUtil.getBytes(CRLF)).encode(data);
    if (encodingIndex == 1)
      return AuthBuffer.encodeQuotedPrintable(data);
    return data;
  }

  private static byte[] decodeTransfer(byte[] data, int encodingIndex)
  {
    if (encodingIndex == 2)
      return Base64.getMimeDecoder().decode(data);
    if (encodingIndex == 1)
      return new QuotedPrintableDecoder().decode(data, 0, data.length);
    return data;
  }

  private static String parameter(String headerValue, String name)
  {
    int semi = headerValue.indexOf(';');
    if (semi < 0)
      return "";
    try
    {
      String value = HeaderParameter.getParameterValue(HeaderParameter.parseHeaderParameters(headerValue.substring(semi + 1)), name);
      return value == null ? "" : value;
    }
    catch (ProtocolException e)
    {
      return "";
    }
  }

  private static void write(ByteArrayOutputStream out, String text)
  {
    byte[] b = StringUtil.getBytes(text);
    out.write(b, 0, b.length);
  }

  // the index of the line break that ends the header block starting at from, or -1
  private static int headerEnd(byte[] data, int from)
  {
    for (int i = from; i < data.length; i++)
    {
      if (data[i] == '\n')
      {
        int next = i + 1;
        if (next < data.length && data[next] == '\r')
          next++;
        if (next < data.length && data[next] == '\n')
          return (i > from && data[i - 1] == '\r') ? i - 1 : i;
      }
    }
    return -1;
  }

  private static boolean isLineBreak(byte[] data, int pos)
  {
    return pos < data.length && (data[pos] == '\n' || (data[pos] == '\r' && pos + 1 < data.length && data[pos + 1] == '\n'));
  }

  private static int skipLineBreak(byte[] data, int pos)
  {
    if (pos < data.length && data[pos] == '\r')
      pos++;
    if (pos < data.length && data[pos] == '\n')
      pos++;
    return pos;
  }

  private static int nextLine(byte[] data, int pos)
  {
    while (pos < data.length && data[pos] != '\n')
      pos++;
    return Math.min(data.length, pos + 1);
  }

  // a delimiter counts only at the start of a line
  private static int findDelimiter(byte[] data, byte[] delimiter, int from)
  {
    for (int i = from; i + delimiter.length <= data.length; i++)
    {
      if (i > 0 && data[i - 1] != '\n')
        continue;
      int k = 0;
      while (k < delimiter.length && data[i + k] == delimiter[k])
        k++;
      if (k == delimiter.length)
        return i;
    }
    return -1;
  }
}
