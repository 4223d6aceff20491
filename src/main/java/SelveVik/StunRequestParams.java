package SelveVik;

/**
 * Holds credentials and retry state for a STUN request; each text value lives in its own
 * TextBuffer.
 */
public class StunRequestParams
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
  
  @Override
  public java.lang.Object clone()
    throws CloneNotSupportedException
  {
    // Shallow copy: the clone shares the same TextBuffer objects, so setting text on the clone
    // also changes the original.
    return super.clone();
  }
}
