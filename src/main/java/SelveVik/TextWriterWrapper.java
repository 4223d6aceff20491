package SelveVik;

// Wraps a JsonStreamWriter engine and forwards its events to a JsonParseListener.
public class TextWriterWrapper implements JsonParseListener
{

  /**
   * Created in the constructor and never reassigned by the members below.
   */
  private JsonStreamWriter engine;


  /**
   * While null, every engine event is dropped; setListener can swap it at any time.
   */
  private JsonParseListener listener;


  // Creates a wrapper without an event listener.
  public TextWriterWrapper()
  {
    this(null);
  }

  // Creates a wrapper that forwards events to the given listener.
  public TextWriterWrapper(JsonParseListener handler)
  {
    this(handler, null);
  }

  // Creates a wrapper; the engine reports to host, or to this wrapper when host is null.
    public TextWriterWrapper(JsonParseListener listener, Object host)
    {
        engine = null;
        listener = null;

        this.listener = listener;

        try {
            // The wrapper is passed as the event logger, so engine callbacks arrive at the on*
            // methods below. When host is null the wrapper is also passed as the second argument.
            engine = new JsonStreamWriter(this, host == null ? this : host);
            // Raised while the defaults below are applied, and cleared after the try block even if
            // a setter throws.
            engine.initializing = true;
            engine.onStatus(false);
            engine.setCacheContent(true);
            engine.setPrefix("");
            engine.setInputFile("");

            engine.setOutput("");
            engine.setOutputFile("");
            engine.setSingleRecord(false);
            engine.setAutoFlush(true);
            engine.setRootElement("");
            engine.setStopXPath("");
            engine.setRecordStart("");
            engine.setPathNotation("");
        } catch (ProviderException ex) {
        }

        // Any setter that failed above leaves the remaining defaults unapplied. The engine is used
        // as it stands.
        engine.initializing = false;
    }

  // Set parser event handler.
  public void setListener(JsonParseListener listener)
  {
    this.listener = listener;
  }

  // Sets the engine's content caching flag.
  public void setFlag(boolean value)
  {
    try
    {
      engine.setCacheContent(value);
    }
    catch (ProviderException ex)
    {
      // ProtocolException is checked; wrapping it in CryptoRuntimeException keeps these members
      // free of throws clauses. Every wrapper below follows the same pattern.
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Sets the engine's prefix.
  public void setRawText(String text)
  {
    try
    {
      engine.setPrefix(text);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Sets the engine's input file.
  public void setTerminator(String text)
  {
    try
    {
      engine.setInputFile(text);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Gets the number of entries in the name stack.
  public int getCount()
  {
    return engine.getNameStack().size();
  }

  // Gets the position value of the given name stack entry.
  public int getFieldType(int ordinal)
  {
    // ordinal must lie in 0..getCount()-1. Entries are cast to PathNode3; another type throws
    // ClassCastException.
    return ((PathNode3) engine.getNameStack().get(ordinal)).getPositionValue();
  }

  // Gets the name of the given name stack entry.
  public String getFieldName(int ordinal)
  {
    return ((PathNode3) engine.getNameStack().get(ordinal)).getName();
  }

  // Gets the value of the given name stack entry.
  public String getFieldValue(int ordinal)
  {
    return ((PathNode3) engine.getNameStack().get(ordinal)).getValue();
  }

  // Gets the current path.
  public String getStringValue()
  {
    return engine.getPath();
  }

  // Gets the current nesting level.
  public int getIntValue()
  {
    return engine.getNestingLevel();
  }

  // Gets the current element name.
  public String getString()
  {
    return engine.getElementName();
  }

  // Sets the element name that starts a new record.
  public void setName(String name)
  {
    try
    {
      engine.setRecordStart(name);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Gets the current XPath.
  public String getName()
  {
    return engine.getXPath();
  }

  // Gets the last record.
  public String getPrefix()
  {
    return engine.getLastRecord();
  }

  // Gets the last XML output.
  public String getSuffix()
  {
    return engine.getLastXml();
  }

  // Feeds characters from a character array to the engine.
  public void writeChars(char[] buffer, int index, int count)
  {
    try
    {
      engine.feedInput(buffer, index, count);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Quotes and escapes a string literal.
  public String quote(String literal)
  {
    try
    {
      return engine.quote(literal);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Returns whether the engine accepts the given path.
  public boolean isValid(String output)
  {
    try
    {
      return engine.checkPath(output);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Processes the pending input.
  public void reset()
  {
    try
    {
      // This runs processInput on the engine. The engine's reset is reached through close().
      engine.processInput();
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Resets the engine.
  public void close()
  {
    try
    {
      engine.reset();
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Returns whether the engine finds the given name.
  public boolean contains(String text)
  {
    try
    {
      return engine.checkName(text);
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Toggles the engine's closed state, if there is an engine.
  public void release()
  {
    try
    {
      // The only member that tolerates a null engine.
      if (engine != null)
      {
        engine.toggleClosed();
      }
    }
    catch (ProviderException ex)
    {
      throw  new CryptoRuntimeException(ex);
    }
  }

  // Reports element text to the listener.
  @Override
  public void onElementText(String value)
  {
    // Events are forwarded only while a listener is set; otherwise they are silently dropped.
    if (listener != null)
    {
      listener.onElementText(value);
    }
  }

  // Reports the end of the stream to the listener.
  @Override
  public void onEnd()
  {
    if (listener != null)
    {
      listener.onEnd();
    }
  }

  // Reports an element end to the listener.
  @Override
  public void onElementEnd(String name)
  {
    if (listener != null)
    {
      listener.onElementEnd(name);
    }
  }

  // Reports an error code and message to the listener.
  @Override
  public void onError(int code, String message)
  {
    if (listener != null)
    {
      listener.onError(code, message);
    }
  }

  // Reports written output to the listener.
  @Override
  public void onOutput(String value)
  {
    if (listener != null)
    {
      listener.onOutput(value);
    }
  }

  // Reports a comment to the listener.
  @Override
  public void onComment(String value)
  {
    if (listener != null)
    {
      listener.onComment(value);
    }
  }

  // Reports the start of the stream to the listener.
  @Override
  public void onBegin()
  {
    if (listener != null)
    {
      listener.onBegin();
    }
  }

  // Reports an element start to the listener.
  @Override
  public void onElementStart(String value)
  {
    if (listener != null)
    {
      listener.onElementStart(value);
    }
  }
}
