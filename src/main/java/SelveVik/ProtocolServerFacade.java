/*
 * Adapts a ProtocolServer to a RecordWriter. The facade registers itself with the server as its
 * parameter setter, and each ParameterSetter callback is forwarded to the matching writer method,
 * or dropped when there is no writer. The constructor sets up the server with zero timeouts, no
 * authentication and no listening while its initializing flag is raised. translate looks up
 * configuration values on the server by name.
 */
package SelveVik;

public class ProtocolServerFacade implements ParameterSetter
{
  private ProtocolServer server = null;
  private RecordWriter writer = null;

  public ProtocolServerFacade()
  {
    // With no writer, every callback is ignored, but the server is still set up, so translate
    // keeps working.
    this(null);
  }

  public ProtocolServerFacade(RecordWriter writer)
  {
    this(writer, null);
  }

  public ProtocolServerFacade(RecordWriter writer, Object sessionContext)
  {
    this.writer = writer;
    try
    {
      // When no session context is supplied, the facade itself is used as the context.
      server = new ProtocolServer(this, sessionContext == null ? this : sessionContext);
      // The initializing flag is raised around the setup calls and cleared afterwards. A
      // ProviderException during setup is swallowed, so any settings after the failing call are
      // left unapplied.
      server.initializing = true;
      server.onStatus(false);
      server.setDefaultConnectionTimeout(0);
      server.setRequireAuth(false);
      server.setDefaultTimeout(0);
      server.setListening(false);
    }
    catch(ProviderException ignore) {}
    server.initializing = false;
  }

  public String translate(String message)
  {
    try
    {
      // A ProviderException is rethrown as ErrorCodeException, an unchecked exception, because
      // translate declares no throws clause.
      return server.getConfigValueByName(message);
    }
    catch(ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }
  }

  @Override
  public void setBooleanValue(String protocolPath, boolean value)
  {
    if (writer != null)
      writer.putBoolean(protocolPath, value);
  }

  @Override
  public void setBooleanArray(String protocolPath, boolean[] value)
  {
    if (writer != null)
      writer.putBooleanArray(protocolPath, value);
  }

  @Override
  public void setStringValue(String protocolPath, int field, String value)
  {
    if (writer != null)
      writer.putIndexedString(protocolPath, field, value);
  }

  @Override
  public void setBooleanArrayValue(String protocolPath, int field, boolean[] value)
  {
    if (writer != null)
      writer.putIndexedBooleanArray(protocolPath, field, value);
  }

  @Override
  public void setTextValue(String protocolPath, int index, String value)
  {
    if (writer != null)
      writer.putTaggedString(protocolPath, index, value);
  }

  @Override
  public void setNullValue(String protocolPath)
  {
    // A null value maps to putKey while setEmptyValue maps to putEnd, so null and empty values are
    // written differently.
    if (writer != null)
      writer.putKey(protocolPath);
  }

  @Override
  public void setFixedValue(String protocolPath, int length, String value)
  {
    if (writer != null)
      writer.putLabeledString(protocolPath, length, value);
  }

  @Override
  public void setQualifiedValue(String protocolPath, int type, String value, String catalog)
  {
    if (writer != null)
      writer.putQualifiedString(protocolPath, type, value, catalog);
  }

  @Override
  public void onBlob(String protocolPath, byte[] value, String catalog, String schema, String table, boolean[] flags)
  {
    if (writer != null)
      writer.putBinaryRecord(protocolPath, value, catalog, schema, table, flags);
  }

  @Override
  public void onTable(String path, String value, String catalogName, int[] flags, String[] written, String[] loaded, String[] schemaName)
  {
    if (writer != null)
      writer.putCompositeRecord(path, value, catalogName, flags, written, loaded, schemaName);
  }

  @Override
  public void onValue(String path, String value)
  {
    if (writer != null)
      writer.putPair(path, value);
  }

  @Override
  public void setEmptyValue(String protocolPath)
  {
    if (writer != null)
      writer.putEnd(protocolPath);
  }

  @Override
  public void setBinaryValue(String protocolPath, long value, byte[] data)
  {
    if (writer != null)
      writer.putBytesWithId(protocolPath, value, data);
  }
}
