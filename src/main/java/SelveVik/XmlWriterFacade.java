package SelveVik;

/**
 * Wraps an XmlWriter set up with CRLF newlines, tab indentation and an empty file path. convert
 * looks up configuration values by name, and every status message is forwarded to an optional
 * IndexedConsumer.
 */
public class XmlWriterFacade
  implements XmlWriterListener
{
  private XmlWriter engine = null;
  private IndexedConsumer listener = null;
  
  public XmlWriterFacade()
  {
    this(null);
  }
  
  public XmlWriterFacade(IndexedConsumer paramIndexedConsumer)
  {
    this(paramIndexedConsumer, null);
  }
  
  public XmlWriterFacade(IndexedConsumer paramIndexedConsumer, Object paramObject)
  {
    listener = paramIndexedConsumer;
    try
    {
      // When no owner object is given, the facade itself is passed as the second argument.
      engine = new XmlWriter(this, paramObject == null ? this : paramObject);
      // Setup runs with initializing set to true, and the flag is cleared once setup ends.
      engine.initializing = true;
      engine.onStatus(false);
      engine.setNewLine("\r\n");
      engine.setIndent("\t");
      engine.setFilePath("");
    }
    catch (ProviderException localProviderException) {}
    engine.initializing = false;
  }
  
  public String convert(String paramString)
  {
    try
    {
      return engine.getConfigValueByName(paramString);
    }
    catch (ProviderException localProviderException)
    {
      // Lookup failures surface unchecked as a CryptoRuntimeException wrapping the original
      // exception.
      throw new CryptoRuntimeException(localProviderException);
    }
  }
  
  @Override
  public void onMessage(int paramInt, String paramString)
  {
    // Messages are dropped when no consumer was supplied.
    if (listener != null) {
      listener.accept(paramInt, paramString);
    }
  }
}
