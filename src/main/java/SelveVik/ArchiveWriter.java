package SelveVik;

public class ArchiveWriter implements EventListener3
{
  private PgpMessageProcessor encoder = null;
  private ElementHandler listener = null;
  
  public ArchiveWriter()
  {
    this(null);
  }
  
  public ArchiveWriter(ElementHandler handler)
  {
    this(handler, null);
  }
  
  public ArchiveWriter(ElementHandler handler, Object client)
  {
    listener = handler;
    try
    {
      encoder = new PgpMessageProcessor(this, ((client == null) ? this : client)); 
      encoder.initializing = true;
      encoder.onStatus(false);
      encoder.setArmored(false);
      encoder.setOperationFlags(0);
      encoder.setClearSignature(false);
      encoder.setCompressionAlgorithm("zip");
      encoder.setDetachedSignature(false);
      encoder.setEncryptionAlgorithm("AES128");
      encoder.setInputFile("");
      encoder.setInputMessage(new byte[0]);
      encoder.setOutputFile("");
      encoder.setOutputMessage(new byte[0]);
      encoder.setOverwrite(false);
      encoder.setHashAlgorithm("SHA256");
    }
    catch(ProviderException e)
    { }
    encoder.initializing = false;
  }
  
  public String convert(String name)
  {
      try
      {
        return encoder.getConfigValueByName(name);
      }
      catch(ProviderException ex)
      {
        throw new ErrorCodeException( ex );
      }
  }
  
  @Override
  public void logMessage(int type, String message)
  {
    if (listener != null)
    {
      listener.writeNumberedValue(type, message);
    }
  }
  
  @Override
  public void onMessage(String fileName, String md5, String fileSize, String[] timestamps)
  {
    if (listener != null)
    {
      listener.writeRepeatedElement(fileName, md5, fileSize, timestamps);
    }
  }
  
  @Override
  public void onFrame(long progress, int time, int fileSize, boolean[] comands)
  {
    if (listener != null)
    {
      listener.writeFlags(progress, time, fileSize, comands);
    }
  }

  @Override
  public void onEvent(String processId, String message, String eventType)
  {
    if (listener != null)
    {
      listener.writeSimpleElement( processId,  message,  eventType);
    }
  }

  @Override
  public void onDetail( String commandLine, String currentDirectory,  String restoreDirectory, String commandType)
  {
    if (listener != null)
    {
      listener.writeCompositeElement(commandLine, currentDirectory, restoreDirectory, commandType);
    }
  }

  @Override
  public void onWarning(String preambleMessage)
  {
    if (listener != null)
    {
      listener.writeText( preambleMessage );
    }
  }

  @Override
  public void onCount(String createDate, String modifyDate, int operationFlags)
  {
    if (listener != null)
    {
      listener.writeIndexed(createDate, modifyDate, operationFlags );
    }
  }
 
}
