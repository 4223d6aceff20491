/*
 * Wraps a FileTransferSession, configuring it in the constructor and receiving its callbacks as
 * its BinaryEventHandler. Each callback is forwarded to the optional SecureClientListener under a
 * listener method name, and does nothing when no listener was given. sendCommand, sendRequest and
 * query call into the session and rethrow ProtocolException as CryptoRuntimeException. The three
 * alias methods at the end simply forward to those three.
 */
package SelveVik;

//------------------------------------------------------------------------------

public class SecureClient implements BinaryEventHandler
{
  private FileTransferSession client = null;
  private SecureClientListener listener = null;

  //------------------------------------------------------------------------------

  public SecureClient()
  {
    this(null);
  }

  //------------------------------------------------------------------------------

  public SecureClient(SecureClientListener l)
  {
    this(l, null);
  }

  //------------------------------------------------------------------------------

  public SecureClient(SecureClientListener l, Object o)
  {
    listener = l;

    try
    {
      // Passes this client as the handler. The second argument is o when given, otherwise this
      // client again.
      client = new FileTransferSession(this, o==null ? this : o);
      // initializing is set true for the setup calls and set false after the try block.
      client.initializing = true;

      client.onStatus(false);
      client.setFileMask("");
      client.setMaxRetries(0);
      client.setTempPrefix("");
      client.setTransferPending(false);
      client.setLocalPath("");
      client.changeDirectory("");
      client.initRuntime(0);
      client.setTimeout(60);
    }
    catch(ProtocolException e)
    {
      // A ProtocolException from any setup step skips the remaining steps and is not reported to
      // the caller.
      ;
    }

    client.initializing = false;
  }

  //------------------------------------------------------------------------------

  public void sendCommand(String cmd)
  {
    try
    {
      // Builds a CertStoreConfig from the command text and hands it to the session through
      // setEventHandler.
      client.setEventHandler(new CertStoreConfig(cmd));
    }
    catch(ProtocolException e)
    {
      throw new CryptoRuntimeException(e);
    }
  }

  //------------------------------------------------------------------------------

  public void sendRequest(int sid, String ctxt, String token, String request)
  {
    try
    {
      // Same as sendCommand, but the CertStoreConfig is built from an id, two strings and the
      // request text.
      client.setEventHandler(new CertStoreConfig(sid, ctxt, token, request));
    }
    catch(ProtocolException e)
    {
      throw new CryptoRuntimeException(e);
    }
  }

  //------------------------------------------------------------------------------

  public String query(String parm)
  {
    try
    {
      // Looks up a session configuration value by name, and any ProtocolException becomes
      // CryptoRuntimeException.
      return client.getConfigValueByName(parm);
    }
    catch(ProtocolException e)
    {
      throw new CryptoRuntimeException(e);
    }
  }

  //------------------------------------------------------------------------------

  @Override
  public void writeEmpty(int sid)
  {
    if(listener!=null)
      listener.onOpen(sid);
  }

  //------------------------------------------------------------------------------

  @Override
  public void logMessage(int sid, String text)
  {
    if(listener!=null)
      listener.onText(sid, text);
  }

  //------------------------------------------------------------------------------

  @Override
  public void writeNamedString(int sid, String src, String dst)
  {
    if(listener!=null)
      listener.onAttribute(sid, src, dst);
  }

  //------------------------------------------------------------------------------

  @Override
  public void writeDecimal(int sid, long tmissed, long treceived, int otype)
  {
    if(listener!=null)
      listener.onRange(sid, tmissed, treceived, otype);
  }

  //------------------------------------------------------------------------------

  @Override
  public void onServerCertificate(byte[] data, String src, String dst, String file,
    boolean[] action)
  {
    // Passes the action array through, so a listener can write its decision back into it.
    if(listener!=null)
      listener.onBinary(data, src, dst, file, action);
  }

  //------------------------------------------------------------------------------

  @Override
  public void onTlsStatus(String name)
  {
    if(listener!=null)
      listener.onName(name);
  }

  //------------------------------------------------------------------------------

  @Override
  public void writeFlag(int id)
  {
    if(listener!=null)
      listener.onClose(id);
  }

  //------------------------------------------------------------------------------

  @Override
  public void writeBinary(int id, long mask, int state, byte[] data)
  {
    // Forwards the id, mask, state and data unchanged to onData.
    if(listener!=null)
      listener.onData(id, mask, state, data);
  }

  //------------------------------------------------------------------------------

  // The names SslConfigHelper calls.
  public String config(String setting) { return query(setting); }
  public void loadServerCertFile(String path) { sendCommand(path); }
  public void setServerCert(int storeType, String store, String password, String subject) { sendRequest(storeType, store, password, subject); }
}

//------------------------------------------------------------------------------
