/*
 * Each text value is read and written through its own TextBuffer's getText and setText, while the
 * part number and size are plain fields. Every field has two accessor names: the first set holds
 * the logic and the named set further down only delegates to it, so a value written through one
 * name reads back through the other.
 */
package SelveVik;

/**
 * Holds one part of an S3 multipart upload (the PartType of S3ClientBase); each text value lives
 * in its own TextBuffer.
 */
public class S3MultipartPart
  implements Cloneable
{
  private TextBuffer objectName = new TextBuffer();
  private TextBuffer ownerId = new TextBuffer();
  private TextBuffer ownerName = new TextBuffer();
  private TextBuffer eTag = new TextBuffer();
  private TextBuffer lastModified = new TextBuffer();
  private int partNumber;
  private long size;
  
  /**
   * Returns the object name; getObjectName gives this same value.
   */
  public java.lang.String getUsername()
  {
    return objectName.getText();
  }
  
  /**
   * Returns the owner id, also read through getOwnerId.
   */
  public java.lang.String getRealm()
  {
    return ownerId.getText();
  }
  
  /**
   * Returns the owner name, also read through getOwnerName.
   */
  public java.lang.String getNonce()
  {
    return ownerName.getText();
  }
  
  /**
   * Returns the ETag text, also read through getETag.
   */
  public java.lang.String getSoftware()
  {
    return eTag.getText();
  }
  
  /**
   * Returns the last-modified text, also read through getLastModified.
   */
  public java.lang.String getPassword()
  {
    return lastModified.getText();
  }
  
  /**
   * Returns the part number, also read through getPartNumber.
   */
  public int getRetries()
  {
    return partNumber;
  }
  
  /**
   * Returns the part size, held as a long and also read through getSize.
   */
  public long getTimestamp()
  {
    return size;
  }
  
  public void setUsername(java.lang.String value)
  {
    objectName.setText(value);
  }
  
  public void setRealm(java.lang.String value)
  {
    ownerId.setText(value);
  }
  
  /**
   * The parameter shadows the field, so the buffer is reached through this.ownerName.
   */
  public void setNonce(java.lang.String ownerName)
  {
    this.ownerName.setText(ownerName);
  }
  
  public void setSoftware(java.lang.String value)
  {
    eTag.setText(value);
  }
  
  public void setPassword(java.lang.String value)
  {
    lastModified.setText(value);
  }
  
  public void setRetries(int partNumber)
  {
    this.partNumber = partNumber;
  }
  
  public void setTimestamp(long size)
  {
    this.size = size;
  }
  
  // S3ClientBase keeps a multipart-upload part in the same record (its PartType): five texts, the
  // part number and the size.
  public java.lang.String getObjectName() { return getUsername(); }
  public void setObjectName(java.lang.String value) { setUsername(value); }
  public java.lang.String getOwnerId() { return getRealm(); }
  public void setOwnerId(java.lang.String value) { setRealm(value); }
  public java.lang.String getOwnerName() { return getNonce(); }
  public void setOwnerName(java.lang.String value) { setNonce(value); }
  public java.lang.String getETag() { return getSoftware(); }
  public void setETag(java.lang.String value) { setSoftware(value); }
  public java.lang.String getLastModified() { return getPassword(); }
  public void setLastModified(java.lang.String value) { setPassword(value); }
  public int getPartNumber() { return getRetries(); }
  public void setPartNumber(int value) { setRetries(value); }
  public long getSize() { return getTimestamp(); }
  public void setSize(long value) { setTimestamp(value); }

  /**
   * Object.clone copies the field references, so a clone shares its TextBuffer objects with the
   * original and setting a text on either changes both; the int and long fields are independent.
   */
  @Override
  public java.lang.Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
