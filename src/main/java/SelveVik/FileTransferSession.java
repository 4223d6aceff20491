package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Session that picks one of several provider back ends by providerType, creates it lazily and
 * forwards its events to the enclosing listener, if any.
 */
public class FileTransferSession extends ScriptSession
  implements BinaryEventHandler
{
  private BinaryEventHandler parentListener;
  private int operationId;
  protected boolean recursiveDirList;
  private int maxRetries;
  private int providerType;
  private long lastTransferTime;
  private int busyCount;
  private FileTransferAmazonS3Client vectorBuffers;
  private FileTransferAzureBlobClient markedPair;
  private FileTransferAzureFileClient flaggedPair;
  private FileTransferB2Client sessionState;
  private FileTransferBoxClient cryptoPair;
  private FileTransferDigitalOceanClient transferTask;
  private FileTransferDropboxClient cachedEntry;
  private FileTransferGoogleDriveClient pairedSession;
  private FileTransferGoogleCloudStorageClient listenerHolder;
  private FileTransferHdfsClient executionState;
  private FileTransferIbmCloudStorageClient keyedPair;
  private FileTransferLinodeClient headerEntry;
  private FileTransferOneDriveClient resourceIndexField;
  private FileTransferWasabiClient transferConfig;
  private ResettableBuffers buffers;
  private boolean transferEventOnly;
  private PacketBuffer fileMask;
  private PacketBuffer dateFormat;
  private PacketBuffer defaultDirectory;
  private PacketBuffer encryptionIV;
  private PacketBuffer encryptionKey;
  private boolean ignoreFileMaskCasing;
  private StringHolder tempPrefix;
  private PacketBuffer scratchBuffer;
  private boolean newVersionOnOverwrite;
  private boolean transferPending;
  private PacketBuffer localPath;
  private PacketBuffer remotePath;
  private StringList pathSegments;
  private Vector normalizedNames;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private ProxySettings proxySettings;
  private CertificateEntry eventHandler;
  private ProxyConfig proxyConfig;
  /**
   * Candidate timestamp patterns, most specific first. The active format itself lives in
   * dateFormat.
   */
  public static final String[] dateFormats = {
    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.fff'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.SS'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.ff'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.S'Z'",
    "yyyy-MM-dd'T'HH:mm:ss.f'Z'",
    "yyyy-MM-dd'T'HH:mm:ss'Z'",
    "yyyy-MM-dd'T'HH:mm:sszzzz",
    "yyyy-MM-dd HH:mm:ss",
    "yyyyMMdd HH:mm:ss",
    "E, dd MMM yyyy HH:mm:ss z",
    "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'"
  };
  
  /**
   * With AllowTransferEventOnly set, the active provider is flushed before each chunk is
   * forwarded. Provider 5 has no case and is never flushed.
   */
  public void notifyData(int count, long offset, int length, byte[] bytes)
  {
    if (transferEventOnly)
    {
      // A provider that has not been created yet is still null here, so this flush would throw.
      switch (providerType)
      {
        case 0:  vectorBuffers.flush(); break;
        case 1:  cryptoPair.flush(); break;
        case 2:  cachedEntry.flush(); break;
        case 3:  pairedSession.flush(); break;
        case 4:  resourceIndexField.flush(); break;
        case 6:  markedPair.flush(); break;
        case 7:  transferConfig.flush(); break;
        case 8:  transferTask.flush(); break;
        case 9:  listenerHolder.flush(); break;
        case 10:  executionState.flush(); break;
        case 11:  flaggedPair.flush(); break;
        case 12:  sessionState.flush(); break;
        case 13:  keyedPair.flush(); break;
        case 14:  headerEntry.flush(); break;
      }
    }
    writeBinary(count, offset, length, bytes);
  }
  
  public void relayEntry(byte[] data, String key, String iv, String tag, boolean[] include)
  {
    onServerCertificate(data, key, iv, tag, include);
  }
  
  public void relayLog(int type, String text)
  {
    logMessage(type, text);
  }
  
  public void relayFlag(int code)
  {
    writeFlag(code);
  }
  
  public void relayNamedString(int record, String attribute, String value)
  {
    writeNamedString(record, attribute, value);
  }
  
  public void relayDecimal(int record, long offset, long value, int length)
  {
    writeDecimal(record, offset, value, length);
  }
  
  public void relayNotify(String text)
  {
    onTlsStatus(text);
  }
  
  public void relayEmptyRecord(int length)
  {
    writeEmpty(length);
  }
  
  /**
   * The outer object receives the forwarded events only when it implements BinaryEventHandler.
   * Otherwise every event is dropped.
   */
  public FileTransferSession(Object outer, Object enclosing)
  {
    super(enclosing);
    buffers = new ResettableBuffers();
    fileMask = new PacketBuffer();
    dateFormat = new PacketBuffer();
    defaultDirectory = new PacketBuffer();
    encryptionIV = new PacketBuffer();
    encryptionKey = new PacketBuffer();
    tempPrefix = new StringHolder();
    scratchBuffer = new PacketBuffer();
    localPath = new PacketBuffer();
    remotePath = new PacketBuffer();
    pathSegments = new StringList();
    normalizedNames = new Vector();
    if (outer instanceof BinaryEventHandler)
      parentListener = (BinaryEventHandler) outer;
    proxyConfig = new ProxyConfig();
    proxySettings = new ProxySettings();
    // Runs after all buffers exist, because reset calls reset or clear on each of them.
    reset();
  }
  
  /**
   * Drops every provider instance, so the next config access creates a fresh one. Case-insensitive
   * masks and the default date format are restored.
   */
  private void reset()
  {
    transferEventOnly = false;
    busyCount = 0;
    outputStream = null;
    maxRetries = 0;
    ignoreFileMaskCasing = true;
    newVersionOnOverwrite = false;
    transferPending = false;
    recursiveDirList = false;
    pathSegments.clear();
    providerType = 0;
    lastTransferTime = 0L;
    inputStream = null;
    operationId = 0;
    vectorBuffers = null;
    markedPair = null;
    flaggedPair = null;
    sessionState = null;
    cryptoPair = null;
    transferTask = null;
    cachedEntry = null;
    pairedSession = null;
    listenerHolder = null;
    executionState = null;
    keyedPair = null;
    headerEntry = null;
    resourceIndexField = null;
    transferConfig = null;
    buffers.reset();
    fileMask.reset();
    dateFormat.setText("yyyy-MM-dd'T'HH:mm:ss");
    normalizedNames.clear();
    defaultDirectory.reset();
    encryptionIV.reset();
    encryptionKey.reset();
    tempPrefix.clear();
    scratchBuffer.reset();
    localPath.reset();
    remotePath.reset();
  }
  
  public void setFileMask(String mask)
  {
    fileMask.setText(mask);
  }
  
  public void setMaxRetries(int attempts)
  {
    maxRetries = attempts;
  }
  
  public String getEncryptionIV()
  {
    return encryptionIV.getText();
  }
  
  public void setEncryptionIV(String iv)
  {
    encryptionIV.setText(iv);
  }
  
  public String getEncryptionKey()
  {
    return encryptionKey.getText();
  }
  
  public void setEncryptionKey(String key)
  {
    encryptionKey.setText(key);
  }
  
  public void setTempPrefix(String prefix)
  {
    tempPrefix.setValue(prefix);
  }
  
  public void setTransferPending(boolean flag)
  {
    transferPending = flag;
  }
  
  /**
   * Despite its name, this sets localPath. Backslashes become forward slashes.
   */
  public void setRemoteRoot(String root)
  {
    localPath.setText(root);
    localPath.replaceAll("\\", "/");
  }
  
  /**
   * Relative paths update pathSegments and rebuild remotePath from them. An absolute path replaces
   * the segments, and an empty path resets to the root.
   */
  public void changeDirectory(String dir)
  {
    PacketBuffer path = new PacketBuffer();
    checkNotBusy();
    path.setText(dir);
    path.replaceAll("\\", "/");
    if (path.length() > 0)
    {
      StringList list = new StringList();
      // An absolute path replaces the whole segment list instead of walking it. Dots are then kept
      // literally.
      boolean pathAppended = path.startsWith("/");
      splitPath(path.getText(), "/", list);
      
      if (pathAppended)
      {
        pathSegments.clear();
        for (int i = 0; i < list.size(); i++)
          pathSegments.add(list.get(i));
      }
      else
      {
        for (int i = 0; i < list.size(); i++)
        {
          // Segments equal to "." are skipped. Each ".." pops one segment, and at the root it
          // fails with 604.
          if (compare(".", list.get(i)) != 0)
          {
            if (compare("..", list.get(i)) == 0)
            {
              if (pathSegments.size() > 0)
                pathSegments.removeAt(pathSegments.size() - 1);
              else
                throw new ProviderException(604, "Cannot change to parent directory. The current directory is the root.");
            }
            else
              pathSegments.add(list.get(i));
          }
        }
      }
      // Rebuilt as "/a/b" from the segments. For example, a current "a" plus "b/../c" gives
      // "/a/c".
      remotePath.reset();
      for (int i = 0; i < pathSegments.size(); i++)
      {
        remotePath.append("/");
        remotePath.append(pathSegments.get(i));
      }
    }
    else
    {
      // An empty path resets to the root.
      remotePath.setText("");
      pathSegments.clear();
    }
  }
  
  public void setEventHandler(CertificateEntry handler)
  {
    eventHandler = handler;
  }
  
  public void initRuntime(int id)
  {
    operationId = id;
  }
  
  /**
   * A bare accessor reads the setting and returns its text. Otherwise it writes the setting and
   * returns "". Names not handled here go to the active provider, then to the superclass.
   */
  @Override
  protected String getConfigValue(PropertyAccessor accessor)
    throws ProviderException
  {
    if (accessor.matchesName("AllowTransferEventOnly"))
    {
      if (accessor.isBare())
        return new StringBuilder().append(transferEventOnly).append("").toString();
      transferEventOnly = accessor.getBoolean();
      return "";
    }
    if (accessor.matchesName("DateFormat"))
    {
      if (accessor.isBare())
        return dateFormat.getText();
      dateFormat.setText(accessor.getValue());
      return "";
    }
    if (accessor.matchesName("EncryptionIV"))
    {
      if (accessor.isBare())
        return getEncryptionIV();
      setEncryptionIV(accessor.getValue());
      return "";
    }
    if (accessor.matchesName("EncryptionKey"))
    {
      if (accessor.isBare())
        return getEncryptionKey();
      setEncryptionKey(accessor.getValue());
      return "";
    }
    if (accessor.matchesName("IgnoreFileMaskCasing"))
    {
      if (accessor.isBare())
        return new StringBuilder().append(ignoreFileMaskCasing).append("").toString();
      ignoreFileMaskCasing = accessor.getBoolean();
      return "";
    }
    if (accessor.matchesName("NewVersionOnOverwrite"))
    {
      if (accessor.isBare())
        return newVersionOnOverwrite ? "True" : "False";
      newVersionOnOverwrite = accessor.getBoolean();
      return "";
    }
    // Read only. It is valid just for providerType 3. An index out of range yields "" instead of
    // throwing.
    if ((accessor.matchesName("NormalizedFileName")) && (accessor.isBare()))
    {
      if (providerType != 3)
        throw new ProviderException(601, "NormalizedFileName can only be used with the GoogleDrive provider.");
      int index = accessor.getIndex();
      if ((index >= 0) && (index < normalizedNames.size()))
        return ((ParseState3) normalizedNames.get(index)).getText();
      return "";
    }
    if (accessor.matchesName("RecursiveDirList"))
    {
      if (accessor.isBare())
        return new StringBuilder().append(recursiveDirList).append("").toString();
      recursiveDirList = accessor.getBoolean();
      return "";
    }
    // Each provider is built with an adapter that points back at this session. The adapter's
    // target is set after construction to close the cycle. Type 5 has no case and falls through to
    // the superclass.
    switch (providerType)
    {
      case 0:
      {
        if (vectorBuffers == null)
        {
          FileTransferAmazonS3EventForwarder handler = new FileTransferAmazonS3EventForwarder(this);
          vectorBuffers = new FileTransferAmazonS3Client(handler, syncObject);
          handler.setTarget(vectorBuffers);
        }
        return vectorBuffers.getConfigValue(accessor);
      }
      case 1:
      {
        if (cryptoPair == null)
        {
          FileTransferBoxEventForwarder gate = new FileTransferBoxEventForwarder(this);
          cryptoPair = new FileTransferBoxClient(gate, syncObject);
          gate.setTarget(cryptoPair);
        }
        return cryptoPair.getConfigValue(accessor);
      }
      case 2:
      {
        if (cachedEntry == null)
        {
          FileTransferDropboxEventForwarder owned = new FileTransferDropboxEventForwarder(this);
          cachedEntry = new FileTransferDropboxClient(owned, syncObject, this);
          owned.setOwner(cachedEntry);
        }
        return cachedEntry.getConfigValue(accessor);
      }
      case 3:
      {
        if (pairedSession == null)
        {
          FileTransferGoogleDriveEventForwarder check = new FileTransferGoogleDriveEventForwarder(this);
          pairedSession = new FileTransferGoogleDriveClient(check, syncObject, this);
          check.setTarget(pairedSession);
        }
        return pairedSession.getConfigValue(accessor);
      }
      case 4:
      {
        if (resourceIndexField == null)
        {
          FileTransferOneDriveEventForwarder owned = new FileTransferOneDriveEventForwarder(this);
          resourceIndexField = new FileTransferOneDriveClient(owned, syncObject, this);
          owned.setOwner(resourceIndexField);
        }
        return resourceIndexField.getConfigValue(accessor);
      }
      case 6:
      {
        if (markedPair == null)
        {
          FileTransferAzureBlobEventForwarder ownable = new FileTransferAzureBlobEventForwarder(this);
          markedPair = new FileTransferAzureBlobClient(ownable, syncObject);
          ownable.setOwner(markedPair);
        }
        return markedPair.getConfigValue(accessor);
      }
      case 7:
      {
        if (transferConfig == null)
        {
          FileTransferWasabiEventForwarder binder = new FileTransferWasabiEventForwarder(this);
          transferConfig = new FileTransferWasabiClient(binder, syncObject);
          binder.setTarget(transferConfig);
        }
        return transferConfig.getConfigValue(accessor);
      }
      case 8:
      {
        if (transferTask == null)
        {
          FileTransferDigitalOceanEventForwarder adapter = new FileTransferDigitalOceanEventForwarder(this);
          transferTask = new FileTransferDigitalOceanClient(adapter, syncObject);
          adapter.setTarget(transferTask);
        }
        return transferTask.getConfigValue(accessor);
      }
      case 9:
      {
        if (listenerHolder == null)
        {
          FileTransferGoogleCloudStorageEventForwarder adapter = new FileTransferGoogleCloudStorageEventForwarder(this);
          listenerHolder = new FileTransferGoogleCloudStorageClient(adapter, syncObject, this);
          adapter.setTarget(listenerHolder);
        }
        return listenerHolder.getConfigValue(accessor);
      }
      case 10:
      {
        if (executionState == null)
        {
          FileTransferHdfsEventForwarder activity = new FileTransferHdfsEventForwarder(this);
          executionState = new FileTransferHdfsClient(activity, syncObject, this);
          activity.setOwner(executionState);
        }
        return executionState.getConfigValue(accessor);
      }
      case 11:
      {
        if (flaggedPair == null)
        {
          FileTransferAzureFileEventForwarder adapter = new FileTransferAzureFileEventForwarder(this);
          flaggedPair = new FileTransferAzureFileClient(adapter, syncObject);
          adapter.setDelegate(flaggedPair);
        }
        return flaggedPair.getConfigValue(accessor);
      }
      case 12:
      {
        if (sessionState == null)
        {
          FileTransferB2EventForwarder adapter = new FileTransferB2EventForwarder(this);
          sessionState = new FileTransferB2Client(adapter, syncObject);
          adapter.setDelegate(sessionState);
        }
        return sessionState.getConfigValue(accessor);
      }
      case 13:
      {
        if (keyedPair == null)
        {
          FileTransferIbmCloudStorageEventForwarder binding = new FileTransferIbmCloudStorageEventForwarder(this);
          keyedPair = new FileTransferIbmCloudStorageClient(binding, syncObject, this);
          binding.setTarget(keyedPair);
        }
        return keyedPair.getConfigValue(accessor);
      }
      case 14:
      {
        if (headerEntry == null)
        {
          FileTransferLinodeEventForwarder factory = new FileTransferLinodeEventForwarder(this);
          headerEntry = new FileTransferLinodeClient(factory, syncObject, this);
          factory.setTarget(headerEntry);
        }
        return headerEntry.getConfigValue(accessor);
      }
    }
    return super.getConfigValue(accessor);
  }
  
  @Override
  public void interrupt()
  {
    // Providers never created are skipped, so interrupting before any use does nothing.
    switch (providerType)
    {
      case 0:
        if (vectorBuffers != null)
          vectorBuffers.interrupt();
        break;
      case 1:
        if (cryptoPair != null)
          cryptoPair.interrupt();
        break;
      case 2:
        if (cachedEntry != null)
          cachedEntry.interrupt();
        break;
      case 3:
        if (pairedSession != null)
          pairedSession.interrupt();
        break;
      case 4:
        if (resourceIndexField != null)
          resourceIndexField.interrupt();
        break;
      case 6:
        if (markedPair != null)
          markedPair.interrupt();
        break;
      case 7:
        if (transferConfig != null)
          transferConfig.interrupt();
        break;
      case 8:
        if (transferTask != null)
          transferTask.interrupt();
        break;
      case 9:
        if (listenerHolder != null)
          listenerHolder.interrupt();
        break;
      case 10:
        if (executionState != null)
          executionState.interrupt();
        break;
      case 11:
        if (flaggedPair != null)
          flaggedPair.interrupt();
        break;
      case 12:
        if (sessionState != null)
          sessionState.interrupt();
        break;
      case 13:
        if (keyedPair != null)
          keyedPair.interrupt();
        break;
      case 14:
        if (headerEntry != null)
          headerEntry.interrupt();
        break;
    }
  }
  
  private void checkNotBusy()
  {
    // Any nonzero busyCount blocks path changes with code 143.
    if (busyCount != 0)
      throw new ProviderException(143, "Busy performing current action");
  }
  
  /**
   * Empty pieces are dropped, so "a//b/" yields [a, b] and leading, trailing or doubled separators
   * vanish.
   */
  private void splitPath(String pathName, String separator, StringList list)
  {
    list.clear();
    String[] parts = StringUtil.split(pathName, separator);
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].length() > 0)
        list.add(parts[i]);
    }
  }
  
  @Override
  public void writeEmpty(int count)
  {
    if (parentListener != null)
      parentListener.writeEmpty(count);
  }
  
  @Override
  public void logMessage(int type, String text)
  {
    if (parentListener != null)
      parentListener.logMessage(type, text);
  }
  
  @Override
  public void writeNamedString(int record, String attribute, String value)
  {
    if (parentListener != null)
      parentListener.writeNamedString(record, attribute, value);
  }
  
  @Override
  public void writeDecimal(int record, long offset, long value, int length)
  {
    if (parentListener != null)
      parentListener.writeDecimal(record, offset, value, length);
  }
  
  @Override
  public void onServerCertificate(byte[] data, String key, String iv, String tag, boolean[] include)
  {
    if (parentListener != null)
      parentListener.onServerCertificate(data, key, iv, tag, include);
  }
  
  @Override
  public void onTlsStatus(String message)
  {
    if (parentListener != null)
      parentListener.onTlsStatus(message);
  }
  
  @Override
  public void writeFlag(int code)
  {
    if (parentListener != null)
      parentListener.writeFlag(code);
  }
  
  @Override
  public void writeBinary(int offset, long position, int value, byte[] data)
  {
    if (parentListener != null)
      parentListener.writeBinary(offset, position, value, data);
  }

  // The names the event forwarders (ForwardingEventListener) call, in the order of their events.
  public void reportProgress(int value) { relayEmptyRecord(value); }
  public void reportMessage(int level, String message) { relayLog(level, message); }
  public void reportResponse(int code, String text, String detail) { relayNamedString(code, text, detail); }
  public void reportCounters(int id, long done, long total, int percent) { relayDecimal(id, done, total, percent); }
  public void reportContent(byte[] content, String name, String type, String details, boolean[] flags) { relayEntry(content, name, type, details, flags); }
  public void reportText(String message) { relayNotify(message); }
  public void reportStatus(int status) { relayFlag(status); }
  public void reportData(int id, long size, int length, byte[] data) { notifyData(id, size, length, data); }

  /** Path segments are compared exactly ("." and ".." are the special ones). */
  private static int compare(String a, String b)
  {
    return a.compareTo(b);
  }
}
