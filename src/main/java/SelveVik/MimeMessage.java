package SelveVik;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Vector;

/**
 * A received receipt (MDN) as its header block and raw body. The disposition-notification part is
 * found in the body: inside multipart/report (RFC 6522), itself optionally inside multipart/signed
 * (RFC 1847, as AS2 signed receipts are, RFC 4130 7.4), and its fields are read per RFC 8098 3.1.
 */
public class MimeMessage
{
  private String headers = "";
  private byte[] data = new byte[0];
  // Whether the receipt's signature was already checked by whoever built this message.
  private boolean verified = false;
  private Vector notificationFields = null;

  public MimeMessage()
  {
  }

  public MimeMessage(String headers, byte[] data, boolean verified)
  {
    this.headers = headers == null ? "" : headers;
    this.data = data == null ? new byte[0] : data;
    this.verified = verified;
  }

  public String getHeaders()
  {
    return headers;
  }

  public byte[] getData()
  {
    return data;
  }

  public boolean isVerified()
  {
    return verified;
  }

  /**
   * The Original-Message-ID of the notification (the id of the message it answers), "" if absent.
   */
  public String getMessageId()
  {
    return getField("Original-Message-ID");
  }

  /**
   * The Disposition field, e.g. "automatic-action/MDN-sent-automatically; processed".
   */
  public String getDisposition()
  {
    return getField("Disposition");
  }

  /**
   * The Received-Content-MIC field of an AS2 receipt (RFC 4130 7.4.3), "" if absent.
   */
  public String getReceivedMic()
  {
    return getField("Received-Content-MIC");
  }

  public String getField(String name)
  {
    if (notificationFields == null)
    {
      notificationFields = new Vector();
      Vector top = new Vector();
      HeaderBlock.parse(top, headers);
      String fields = findNotification(top, data, 0);
      if (fields != null)
      {
        HeaderBlock.parse(notificationFields, fields);
      }
    }
    return HeaderBlock.getHeaderText(notificationFields, name).trim();
  }

  /**
   * Returns the field block of the first message/disposition-notification part under the entity
   * with these headers and body, or null when there is none.
   */
  private static String findNotification(Vector partHeaders, byte[] body, int depth)
  {
    String contentType = HeaderBlock.getHeaderText(partHeaders, "Content-Type");
    String type = mediaType(contentType);
    byte[] content = decodeTransfer(HeaderBlock.getHeaderText(partHeaders, "Content-Transfer-Encoding"), body);
    if (type.equals("message/disposition-notification"))
    {
      return latin1(content);
    }
    if (!type.startsWith("multipart/") || depth > 8)
    {
      return null;
    }
    String boundary = parameter(contentType, "boundary");
    if (boundary.length() == 0)
    {
      return null;
    }
    Vector parts = splitMultipart(content, boundary);
    for (int i = 0; i < parts.size(); i++)
    {
      byte[] part = (byte[])parts.elementAt(i);
      int end = indexOf(part, "\r\n\r\n".getBytes(), 0);
      String head;
      byte[] partBody;
      if (startsWithCrlf(part))
      {
        // No headers: the part is text/plain (RFC 2046 5.1.1).
        head = "";
        partBody = copy(part, 2, part.length);
      }
      else if (end < 0)
      {
        head = latin1(part);
        partBody = new byte[0];
      }
      else
      {
        head = latin1(copy(part, 0, end + 2));
        partBody = copy(part, end + 4, part.length);
      }
      Vector h = new Vector();
      HeaderBlock.parse(h, head);
      String found = findNotification(h, partBody, depth + 1);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  private static boolean startsWithCrlf(byte[] b)
  {
    return b.length >= 2 && b[0] == '\r' && b[1] == '\n';
  }

  /**
   * The body parts between "--boundary" delimiter lines, up to the close delimiter (RFC 2046 5.1.1).
   * The CRLF before each delimiter belongs to the delimiter.
   */
  private static Vector splitMultipart(byte[] body, String boundary)
  {
    Vector parts = new Vector();
    byte[] delimiter = ("--" + boundary).getBytes();
    int pos = findDelimiter(body, delimiter, 0);
    while (pos >= 0)
    {
      int lineEnd = pos + delimiter.length;
      if (lineEnd + 1 < body.length && body[lineEnd] == '-' && body[lineEnd + 1] == '-')
      {
        break;
      }
      // Skip transport padding up to the end of the delimiter line.
      int eol = indexOf(body, "\r\n".getBytes(), lineEnd);
      if (eol < 0)
      {
        break;
      }
      int start = eol + 2;
      int next = findDelimiter(body, delimiter, start);
      if (next < 0)
      {
        parts.addElement(copy(body, start, body.length));
        break;
      }
      int end = next;
      if (end >= start + 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
      {
        end -= 2;
      }
      parts.addElement(copy(body, start, Math.max(start, end)));
      pos = next;
    }
    return parts;
  }

  // A delimiter counts only at the start of the body or of a line.
  private static int findDelimiter(byte[] body, byte[] delimiter, int from)
  {
    int pos = indexOf(body, delimiter, from);
    while (pos > 0 && !(pos >= 2 && body[pos - 2] == '\r' && body[pos - 1] == '\n'))
    {
      pos = indexOf(body, delimiter, pos + 1);
    }
    return pos;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from)
  {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pattern.length; i++)
    {
      for (int j = 0; j < pattern.length; j++)
      {
        if (data[i + j] != pattern[j])
        {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  private static byte[] copy(byte[] data, int from, int to)
  {
    byte[] out = new byte[Math.max(0, to - from)];
    System.arraycopy(data, from, out, 0, out.length);
    return out;
  }

  private static String latin1(byte[] data)
  {
    return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  private static String mediaType(String contentType)
  {
    int semi = contentType.indexOf(';');
    return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
  }

  /**
   * A Content-Type parameter value (RFC 2045 5.1), unquoted; "" if absent.
   */
  private static String parameter(String contentType, String name)
  {
    int i = contentType.indexOf(';');
    while (i >= 0 && i < contentType.length())
    {
      int eq = contentType.indexOf('=', i);
      if (eq < 0)
      {
        break;
      }
      String key = contentType.substring(i + 1, eq).trim();
      int p = eq + 1;
      while (p < contentType.length() && Character.isWhitespace(contentType.charAt(p)))
      {
        p++;
      }
      String value;
      int next;
      if (p < contentType.length() && contentType.charAt(p) == '"')
      {
        StringBuilder sb = new StringBuilder();
        p++;
        while (p < contentType.length() && contentType.charAt(p) != '"')
        {
          char c = contentType.charAt(p);
          if (c == '\\' && p + 1 < contentType.length())
          {
            c = contentType.charAt(++p);
          }
          sb.append(c);
          p++;
        }
        value = sb.toString();
        next = contentType.indexOf(';', p);
      }
      else
      {
        next = contentType.indexOf(';', p);
        value = (next < 0 ? contentType.substring(p) : contentType.substring(p, next)).trim();
      }
      if (key.equalsIgnoreCase(name))
      {
        return value;
      }
      i = next;
    }
    return "";
  }

  /**
   * Undoes a base64 or quoted-printable Content-Transfer-Encoding (RFC 2045 6); 7bit, 8bit and
   * binary bodies are returned as they are.
   */
  private static byte[] decodeTransfer(String encoding, byte[] body)
  {
    String enc = encoding.trim().toLowerCase();
    if (enc.equals("base64"))
    {
      return Base64.getMimeDecoder().decode(body);
    }
    if (enc.equals("quoted-printable"))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < body.length; i++)
      {
        byte b = body[i];
        if (b == '=' && i + 2 < body.length && body[i + 1] == '\r' && body[i + 2] == '\n')
        {
          i += 2; // soft line break
        }
        else if (b == '=' && i + 2 < body.length
            && Character.digit(body[i + 1], 16) >= 0 && Character.digit(body[i + 2], 16) >= 0)
        {
          out.write(Character.digit(body[i + 1], 16) * 16 + Character.digit(body[i + 2], 16));
          i += 2;
        }
        else
        {
          out.write(b);
        }
      }
      return out.toByteArray();
    }
    return body;
  }
}
