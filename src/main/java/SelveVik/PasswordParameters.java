package SelveVik;

/**
 * Password options. The defaults are a timeout of 0, maxCount 10000, sizes 1 to 1024, and empty
 * passwords not allowed.
 */
public class PasswordParameters extends AbstractStore
{
  /** The storage for the Cache value. */
  private PacketBuffer cacheBuffer = new PacketBuffer();

  /** The storage for the Value value. */
  private PacketBuffer valueBuffer = new PacketBuffer();

  /** The storage for the Name value. */
  private PacketBuffer nameBuffer = new PacketBuffer();

  // The timeout value
  private int timeout;
  // The maximum count.
  private int maxCount;

  private int maxSize;
  private int minSize;
  private boolean strict;

  /** Handler that was passed in as the listener. */
  protected Marker6 listener = null;
  private boolean allowEmptyPassword;

  /**
   * Ctor.
   * @param listener the object to receive data.
   * @param parentInfo the object containing this object.
   */
  public PasswordParameters(Object listener, Object parentInfo)
  {
    super(parentInfo);

    // The listener is kept only when it implements Marker6.
    if( listener instanceof Marker6 )
      this.listener = (Marker6)listener;

    timeout = 0;
    maxCount = 10000;
    maxSize = 1024;
    minSize = 1;
    allowEmptyPassword = false;
    resetBuffers();
  }

  /**
   * Set the timeout value.
   */
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * Set the minimum password size.
   */
  public void setMinSize(int minSize)
  {
    this.minSize = minSize;
  }

  /**
   * Set the count value.
   */
  public void setMaxCount(int count)
  {
    this.maxCount = count;
  }

  /**
   * Set the size value.
   */
  public void setMaxSize(int size)
  {
    this.maxSize = size;
  }

  /**
   * Set the binary cache value.
   * @param v the new value
   */
  public void setCacheBytes(byte[] v)
  {
    cacheBuffer.setBytes(v);
  }

  /**
   * Set the binary value value.
   * @param v the new value
   */
  public void setValueBytes(byte[] v)
  {
    valueBuffer.setBytes(v);
  }

  /**
   * Set the strict flag.
   */
  public void setStrict(boolean strict)
  {
    this.strict = strict;
  }

  public boolean isAllowEmptyPassword() {
    return allowEmptyPassword;
  }

  public void setAllowEmptyPassword(boolean allowEmptyPassword) {
    this.allowEmptyPassword = allowEmptyPassword;
  }

  /**
   * Handles only AllowEmptyPassword here: a bare accessor reads it, otherwise it is set and "" is
   * returned. All other options go to the superclass.
   */
  @Override
  protected String getConfigValue(ConfigSetting ai) throws ProtocolException {
    if(ai.matchesName("AllowEmptyPassword")) {
      if(ai.isBare())
        return isAllowEmptyPassword() + "";

      setAllowEmptyPassword(ai.getBoolean());
    }
    else
    {
      return super.getConfigValue(ai);
    }

    return "";
  }

  /**
   * Reset all storage buffers to empty and clear the strict flag.
   */
  protected void resetBuffers() throws ProtocolException
  {
    cacheBuffer.clear();
    valueBuffer.clear();
    nameBuffer.clear();
    strict = false;
  }
}
