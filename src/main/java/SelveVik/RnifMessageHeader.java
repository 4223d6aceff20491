package SelveVik;

/**
 * Implements common RNIF message header behavior.
 */
public abstract class RnifMessageHeader extends XmlDocument
{
  protected String                value = "";

  protected boolean               written = false;

  private String                  headerName = "";

  private int                     version = 1;

  public RnifMessageHeader(Object input, String headerName)
  {
    super(null, input);
    this.headerName = headerName;
  }

  /**
   * Returns the version only after init confirms it is 0 or 1; otherwise error 3004 is thrown.
   */
  protected int isLenient()  throws ProtocolException
  {
    init();
    return version;
  }

  /**
   * Validates the RNIF version value, which must be 0 or 1.
   */
  private void init()  throws ProtocolException
  {
    if (version < 0 || version >= 2)
    {
        throw new ProtocolException(3004,
                "Invalid RNIF version value.");
    }
  }

  public void resolveElement(String value, boolean pure)
    throws ProtocolException
  {
    synchronized (syncObject)
    {
      // Let the header know what it's representing
      restart();
      // DOM building is switched on before the value is appended, so that input is parsed into
      // nodes; the subclass reset hook runs only after the new value is loaded.
      setBuildDom(true);
      this.value = value;
      appendInput(value);
      reset();

      // The parser is reset only in pure mode.
      if (pure) super.resetParser();

      // Set it as not yet written out.
      this.written = false;
    }
  }

  // ERROR CHECKING

  protected boolean readField(String name, boolean required)
      throws ProtocolException
  {
    synchronized (syncObject)
    {
        // Returns true only when the node exists; a missing optional field returns false without
        // an error.
        if (hasNode(name))
        {
            requireNode(name);
            return true;
        }

        if (required)
        {
            String msg = headerName + " header is missing the required field \""
                    + name + "\".";
            throw new ProtocolException(3007, msg);
        }
        return false;
    }
  }

  protected void writeField(PacketBuffer comBuffer, String name, boolean required)
      throws ProtocolException
  {
    // A missing optional field writes an empty string in its place.
    comBuffer.setText(readField(name, required) ? getNodeString() : "");
  }

  protected void writeFieldChecked(PacketBuffer comBuffer, String fieldName,
      String checkRef, boolean required)  throws ProtocolException
  {
    writeField(comBuffer, fieldName, required);
    // The check reference is always treated as required, so error 3007 is thrown when it is
    // absent, even if the field itself is optional.
    readField(checkRef, true);
  }

  protected void writeValue(PacketBuffer comBuffer, String value)
  {
    // Only writeValue and writeYesNo mark the header as written; writeField does not.
    comBuffer.setText(value);
    written = true;
  }

  protected void writeYesNo(PacketBuffer comBuffer, boolean value)  
  {
    writeValue(comBuffer, value ? "Yes" : "No");
  }

  /**
   * Marks the header as not yet written, as after loading; the subclasses call it once their
   * defaults are set, so defaults alone are not output.
   */
  protected void resetState()
  {
    written = false;
  }

  protected abstract void reset()  throws ProtocolException;

}
