package SelveVik;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * <p><i>Abstract</i>: Attachment of an EDI (Electronic Data Interchange) document.
 */

public class EdiAttachment extends MessagePart
{
  /**
   * Holds the attachment bytes and never null; setContent maps null to the empty default.
   */
  private byte [] content = EMPTY_CONTENT;
  private String contentType = "application/edi-x12";
  private String filePath = "";
  /**
   * Default name used until a file path or explicit name is set.
   */
  private String fileName = "rfc1767.edi";
  private String description = "";
  private String charset = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;

  /**
   * <p><i>Abstract</i>: Constructor. 
   */

  public EdiAttachment()
  {
  }

  /**
   * <p><i>Abstract</i>: Constructor. 
   *
   * @param filePath The path of the file to attach.
   * @param contentType The MIME Internet media type.
   */

  public EdiAttachment(String filePath, String contentType)
  {
    // setFilePath runs first and derives a file name from the path, which a later explicit
    // setFileName call can replace.
    setFilePath(filePath);
    setContentType(contentType);
  }

  /**
   * <p><i>Abstract</i>: Constructor. 
   *
   * @param filePath The path of the file to attach.
   * @param contentType The MIME Internet media type.
   * @param fileName The name of the attached file.
   */

  public EdiAttachment(String filePath, String contentType, String fileName)
  {
    this(filePath, contentType);
    setFileName(fileName);
  }

  public byte [] getContent()
  {
    return content;
  }

  public void setContent(byte [] content)
  {
    this.content = content==null ? EdiAttachment.EMPTY_CONTENT : content;
  }

  public String getContentType()
  {
    return contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
    // Scans the media type's parameters for charset; the last match wins, and with no match the
    // previous charset stays.
    Vector headerParameters = HeaderParameter.parseHeaderParameters(contentType);
    for(int i=0; i < headerParameters.size(); i++)
    {
      HeaderParameter header = (HeaderParameter)headerParameters.elementAt(i);
      if(header.matchesName("charset"))
      {
        charset = header.getValue();
      }
    }
  }

  /**
   * <p><i>Abstract</i>: Returns the file path.
   *
   * @return The file path.
   */

  public String getFilePath()
  {
    return filePath;
  }

  /**
   * <p><i>Abstract</i>: Sets the file path.
   *
   * @param filePath The path to set.
   */

  public void setFilePath(String filePath)
  {
    this.filePath = filePath;
    // Takes the last path element as the name, e.g. "/tmp/a.edi" gives "a.edi"; an empty last
    // element leaves the name unchanged.
    setFileName(new File(filePath).getName());
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    // Null or empty names are ignored so the current name stays.
    if(fileName == null || fileName.equals(""))
      return;

    // Sometimes a file name is surrounded in quotes. We don't want those quotes.
    int start = 0;
    int limit = fileName.length();
    for(; start < fileName.length() && fileName.charAt(start) == '"'; start++);
    // Stops at start, so a name made only of quotes becomes an empty string rather than failing.
    for(; limit > start && fileName.charAt(limit - 1) == '"'; limit--);

    this.fileName = fileName.substring(start, limit);
  }

  public String getCharset()
  {
    return charset;
  }
}
