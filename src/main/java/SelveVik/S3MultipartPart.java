package SelveVik;

/**
 * Holds credentials and retry state for a STUN request; each text value lives in its own
 * TextBuffer.
 */
public class S3MultipartPart
  implements Cloneable
{
  private TextBuffer username = new TextBuffer();
  private TextBuffer realm = new TextBuffer();
  private TextBuffer nonce = new TextBuffer();
  private TextBuffer software = new TextBuffer();
  private TextBuffer password = new TextBuffer();
  private int retries;
  private long timestamp;
  
  public java.lang.String getUsername()
  {
    return username.getText();
  }
  
  public java.lang.String getRealm()
  {
    return realm.getText();
  }
  
  public java.lang.String getNonce()
  {
    return nonce.getText();
  }
  
  public java.lang.String getSoftware()
  {
    return software.getText();
  }
  
  public java.lang.String getPassword()
  {
    return password.getText();
  }
  
  public int getRetries()
  {
    return retries;
  }
  
  public long getTimestamp()
  {
    return timestamp;
  }
  
  public void setUsername(java.lang.String value)
  {
    username.setText(value);
  }
  
  public void setRealm(java.lang.String value)
  {
    realm.setText(value);
  }
  
  public void setNonce(java.lang.String nonce)
  {
    this.nonce.setText(nonce);
  }
  
  public void setSoftware(java.lang.String value)
  {
    software.setText(value);
  }
  
  public void setPassword(java.lang.String value)
  {
    password.setText(value);
  }
  
  public void setRetries(int retries)
  {
    this.retries = retries;
  }
  
  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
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

  @Override
  public java.lang.Object clone()
    throws CloneNotSupportedException
  {
    // Shallow copy: the clone shares the same TextBuffer objects, so setting text on the clone
    // also changes the original.
    return super.clone();
  }
}
