/*
 * Routes file-transfer settings and events between a caller and one of several storage-provider
 * clients, chosen by providerType. getConfigValue handles session-level settings itself. For any
 * other name it creates the matching client on first use and wires it to an event forwarder that
 * calls back into this session. Forwarder events arrive through the report and relay methods and
 * are passed, with arguments in the same order, to the parent BinaryEventHandler given at
 * construction. changeDirectory keeps the remote working directory as a list of segments and
 * rebuilds remotePath from it, and reset restores most state to its defaults.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FileTransferSession extends ScriptSession
  implements BinaryEventHandler
{
  /**
   * Receives every forwarded event; it stays null when the constructor's outer object is not a
   * BinaryEventHandler, and then the write methods drop events.
   */
  private BinaryEventHandler parentListener;
  /**
   * Set by initRuntime and cleared to 0 by reset.
   */
  private int operationId;
  protected boolean recursiveDirList;
  private int maxRetries;
  /**
   * Selects the client used by getConfigValue, interrupt and notifyData; reset sets it to 0, and a
   * value without a case in those switches reaches no client.
   */
  private int providerType;
  private long lastTransferTime;
  /**
   * A nonzero count makes checkNotBusy throw, which blocks changeDirectory; reset sets it to 0.
   */
  private int busyCount;
  /**
   * One client per providerType case; getConfigValue creates the one for the current type on
   * demand, and reset drops them all.
   */
  private FileTransferAmazonS3Client amazonS3Client;
  private FileTransferAzureBlobClient azureBlobClient;
  private FileTransferAzureFileClient azureFileClient;
  private FileTransferB2Client b2Client;
  private FileTransferBoxClient boxClient;
  private FileTransferDigitalOceanClient digitalOceanClient;
  private FileTransferDropboxClient dropboxClient;
  private FileTransferGoogleDriveClient googleDriveClient;
  private FileTransferGoogleCloudStorageClient googleCloudStorageClient;
  private FileTransferHdfsClient hdfsClient;
  private FileTransferIbmCloudStorageClient ibmCloudStorageClient;
  private FileTransferLinodeClient linodeClient;
  private FileTransferOneDriveClient oneDriveClient;
  private FileTransferWasabiClient wasabiClient;
  private ResettableBuffers buffers;
  /**
   * When true, notifyData flushes the current provider's client before relaying data; it is read
   * and written through the AllowTransferEventOnly setting.
   */
  private boolean transferEventOnly;
  /**
   * Set by setFileMask and emptied by reset.
   */
  private PacketBuffer fileMask;
  private PacketBuffer dateFormat;
  private PacketBuffer defaultDirectory;
  private PacketBuffer encryptionIV;
  private PacketBuffer encryptionKey;
  /**
   * Defaults to true after reset; it is read and written through the IgnoreFileMaskCasing setting.
   */
  private boolean ignoreFileMaskCasing;
  private StringHolder tempPrefix;
  private PacketBuffer scratchBuffer;
  private boolean newVersionOnOverwrite;
  private boolean transferPending;
  private PacketBuffer localPath;
  private PacketBuffer remotePath;
  /**
   * The remote working directory as segments without separators; changeDirectory rebuilds
   * remotePath from it, so the two stay in step.
   */
  private StringList pathSegments;
  /**
   * Holds ParseState3 entries, which the NormalizedFileName setting reads by index.
   */
  private Vector normalizedNames;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  private ProxySettings proxySettings;
  private CertificateEntry eventHandler;
  private ProxyConfig proxyConfig;
  /**
   * Candidate timestamp patterns: the ISO-style forms with a literal 'Z' run from three fractional
   * digits down to none, followed by an offset form, space-separated forms and day-name forms.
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
   * When transferEventOnly is set, the client for the current providerType is flushed first; a
   * providerType without a case skips the flush.
   */
  public void notifyData(int count, long offset, int length, byte[] bytes)
  {
    if (transferEventOnly)
    {
      switch (providerType)
      {
        case 0:  amazonS3Client.flush(); break;
        case 1:  boxClient.flush(); break;
        case 2:  dropboxClient.flush(); break;
        case 3:  googleDriveClient.flush(); break;
        case 4:  oneDriveClient.flush(); break;
        case 6:  azureBlobClient.flush(); break;
        case 7:  wasabiClient.flush(); break;
        case 8:  digitalOceanClient.flush(); break;
        case 9:  googleCloudStorageClient.flush(); break;
        case 10:  hdfsClient.flush(); break;
        case 11:  azureFileClient.flush(); break;
        case 12:  b2Client.flush(); break;
        case 13:  ibmCloudStorageClient.flush(); break;
        case 14:  linodeClient.flush(); break;
      }
    }
    // The data is relayed whether or not a flush ran, with arguments in the same order.
    writeBinary(count, offset, length, bytes);
  }
  
  /**
   * Each relay method maps one forwarder event onto the matching write or notification method,
   * which hands it on to parentListener.
   */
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
   * outer supplies the parent listener, and enclosing goes to the superclass.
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
    // reset has to run last because it calls reset, setText and clear on the buffers and lists
    // created above, which would still be null if it ran earlier.
    reset();
  }
  
  /**
   * Restores defaults: providerType 0, file-mask casing ignored, date format
   * yyyy-MM-dd'T'HH:mm:ss, all provider clients dropped, and all buffers, lists and streams
   * cleared. parentListener, the proxy objects and eventHandler are left as they are.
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
    amazonS3Client = null;
    azureBlobClient = null;
    azureFileClient = null;
    b2Client = null;
    boxClient = null;
    digitalOceanClient = null;
    dropboxClient = null;
    googleDriveClient = null;
    googleCloudStorageClient = null;
    hdfsClient = null;
    ibmCloudStorageClient = null;
    linodeClient = null;
    oneDriveClient = null;
    wasabiClient = null;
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
   * Backslashes become forward slashes.
   */
  public void setLocalPath(String root)
  {
    localPath.setText(root);
    // Example: "C:\data\in" is stored as "C:/data/in".
    localPath.replaceAll("\\", "/");
  }
  
  /**
   * Relative paths update pathSegments and rebuild remotePath from them. An absolute path replaces
   * the segments, and an empty path resets to the root.
   */
  public void changeDirectory(String dir)
  {
    PacketBuffer path = new PacketBuffer();
    // A busy session throws error 143 here, before anything is changed.
    checkNotBusy();
    path.setText(dir);
    // Backslashes are normalized before the absolute test, so "\x" counts as absolute.
    path.replaceAll("\\", "/");
    if (path.length() > 0)
    {
      StringList list = new StringList();
      // An absolute path replaces the whole segment list instead of walking it. Dots are then kept
      // literally.
      boolean pathAppended = path.startsWith("/");
      // Empty parts are dropped, so "a//b/" walks as [a, b].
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
          // Example: segments [a, b] with "../c" pop b and push c, giving [a, c]; a "." part is
          // skipped.
          if (compare(".", list.get(i)) != 0)
          {
            if (compare("..", list.get(i)) == 0)
            {
              // Segments are changed in place, so for [a] with "../.." the first ".." pops a and
              // the second throws error 604, leaving the segments empty while remotePath still
              // reads "/a".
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
      // Every segment gets a leading "/", so [a, c] becomes "/a/c"; with no segments, as after
      // "/", nothing is appended after the reset.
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
   * Each named setting follows one pattern: a bare accessor reads the current value as text, and
   * any other accessor stores a new value and returns an empty string. Names are tested in order,
   * and a name not handled here goes to the current provider's client, or to the superclass when
   * providerType has no case.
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
    // Read-only: a non-bare NormalizedFileName access skips this block and carries on to
    // RecursiveDirList and then the provider client.
    if ((accessor.matchesName("NormalizedFileName")) && (accessor.isBare()))
    {
      // Only providerType 3 is accepted; any other type throws error 601.
      if (providerType != 3)
        throw new ProviderException(601, "NormalizedFileName can only be used with the GoogleDrive provider.");
      int index = accessor.getIndex();
      // An index outside 0 to size-1, such as 5 with three entries, yields an empty string instead
      // of an error.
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
    // For each case the forwarder is built with this session, the client is built around the
    // forwarder, and then the forwarder is pointed at the client. Because each refers to the
    // other, that last link can only be set after construction. Later calls reuse the stored
    // client, and every client shares syncObject.
    switch (providerType)
    {
      case 0:
      {
        if (amazonS3Client == null)
        {
          FileTransferAmazonS3EventForwarder handler = new FileTransferAmazonS3EventForwarder(this);
          amazonS3Client = new FileTransferAmazonS3Client(handler, syncObject);
          handler.setTarget(amazonS3Client);
        }
        return amazonS3Client.getConfigValue(accessor);
      }
      case 1:
      {
        if (boxClient == null)
        {
          FileTransferBoxEventForwarder gate = new FileTransferBoxEventForwarder(this);
          boxClient = new FileTransferBoxClient(gate, syncObject);
          gate.setTarget(boxClient);
        }
        return boxClient.getConfigValue(accessor);
      }
      case 2:
      {
        if (dropboxClient == null)
        {
          FileTransferDropboxEventForwarder owned = new FileTransferDropboxEventForwarder(this);
          dropboxClient = new FileTransferDropboxClient(owned, syncObject, this);
          owned.setOwner(dropboxClient);
        }
        return dropboxClient.getConfigValue(accessor);
      }
      case 3:
      {
        if (googleDriveClient == null)
        {
          FileTransferGoogleDriveEventForwarder check = new FileTransferGoogleDriveEventForwarder(this);
          googleDriveClient = new FileTransferGoogleDriveClient(check, syncObject, this);
          check.setTarget(googleDriveClient);
        }
        return googleDriveClient.getConfigValue(accessor);
      }
      case 4:
      {
        if (oneDriveClient == null)
        {
          FileTransferOneDriveEventForwarder owned = new FileTransferOneDriveEventForwarder(this);
          oneDriveClient = new FileTransferOneDriveClient(owned, syncObject, this);
          owned.setOwner(oneDriveClient);
        }
        return oneDriveClient.getConfigValue(accessor);
      }
      case 6:
      {
        if (azureBlobClient == null)
        {
          FileTransferAzureBlobEventForwarder ownable = new FileTransferAzureBlobEventForwarder(this);
          azureBlobClient = new FileTransferAzureBlobClient(ownable, syncObject);
          ownable.setOwner(azureBlobClient);
        }
        return azureBlobClient.getConfigValue(accessor);
      }
      case 7:
      {
        if (wasabiClient == null)
        {
          FileTransferWasabiEventForwarder binder = new FileTransferWasabiEventForwarder(this);
          wasabiClient = new FileTransferWasabiClient(binder, syncObject);
          binder.setTarget(wasabiClient);
        }
        return wasabiClient.getConfigValue(accessor);
      }
      case 8:
      {
        if (digitalOceanClient == null)
        {
          FileTransferDigitalOceanEventForwarder adapter = new FileTransferDigitalOceanEventForwarder(this);
          digitalOceanClient = new FileTransferDigitalOceanClient(adapter, syncObject);
          adapter.setTarget(digitalOceanClient);
        }
        return digitalOceanClient.getConfigValue(accessor);
      }
      case 9:
      {
        if (googleCloudStorageClient == null)
        {
          FileTransferGoogleCloudStorageEventForwarder adapter = new FileTransferGoogleCloudStorageEventForwarder(this);
          googleCloudStorageClient = new FileTransferGoogleCloudStorageClient(adapter, syncObject, this);
          adapter.setTarget(googleCloudStorageClient);
        }
        return googleCloudStorageClient.getConfigValue(accessor);
      }
      case 10:
      {
        if (hdfsClient == null)
        {
          FileTransferHdfsEventForwarder activity = new FileTransferHdfsEventForwarder(this);
          hdfsClient = new FileTransferHdfsClient(activity, syncObject, this);
          activity.setOwner(hdfsClient);
        }
        return hdfsClient.getConfigValue(accessor);
      }
      case 11:
      {
        if (azureFileClient == null)
        {
          FileTransferAzureFileEventForwarder adapter = new FileTransferAzureFileEventForwarder(this);
          azureFileClient = new FileTransferAzureFileClient(adapter, syncObject);
          adapter.setDelegate(azureFileClient);
        }
        return azureFileClient.getConfigValue(accessor);
      }
      case 12:
      {
        if (b2Client == null)
        {
          FileTransferB2EventForwarder adapter = new FileTransferB2EventForwarder(this);
          b2Client = new FileTransferB2Client(adapter, syncObject);
          adapter.setDelegate(b2Client);
        }
        return b2Client.getConfigValue(accessor);
      }
      case 13:
      {
        if (ibmCloudStorageClient == null)
        {
          FileTransferIbmCloudStorageEventForwarder binding = new FileTransferIbmCloudStorageEventForwarder(this);
          ibmCloudStorageClient = new FileTransferIbmCloudStorageClient(binding, syncObject, this);
          binding.setTarget(ibmCloudStorageClient);
        }
        return ibmCloudStorageClient.getConfigValue(accessor);
      }
      case 14:
      {
        if (linodeClient == null)
        {
          FileTransferLinodeEventForwarder factory = new FileTransferLinodeEventForwarder(this);
          linodeClient = new FileTransferLinodeClient(factory, syncObject, this);
          factory.setTarget(linodeClient);
        }
        return linodeClient.getConfigValue(accessor);
      }
    }
    // Reached only when providerType matches none of the cases above.
    return super.getConfigValue(accessor);
  }
  
  @Override
  public void interrupt()
  {
    // Interrupts only the current provider's client and only if it has been created; otherwise, or
    // for a providerType without a case, nothing happens.
    switch (providerType)
    {
      case 0:
        if (amazonS3Client != null)
          amazonS3Client.interrupt();
        break;
      case 1:
        if (boxClient != null)
          boxClient.interrupt();
        break;
      case 2:
        if (dropboxClient != null)
          dropboxClient.interrupt();
        break;
      case 3:
        if (googleDriveClient != null)
          googleDriveClient.interrupt();
        break;
      case 4:
        if (oneDriveClient != null)
          oneDriveClient.interrupt();
        break;
      case 6:
        if (azureBlobClient != null)
          azureBlobClient.interrupt();
        break;
      case 7:
        if (wasabiClient != null)
          wasabiClient.interrupt();
        break;
      case 8:
        if (digitalOceanClient != null)
          digitalOceanClient.interrupt();
        break;
      case 9:
        if (googleCloudStorageClient != null)
          googleCloudStorageClient.interrupt();
        break;
      case 10:
        if (hdfsClient != null)
          hdfsClient.interrupt();
        break;
      case 11:
        if (azureFileClient != null)
          azureFileClient.interrupt();
        break;
      case 12:
        if (b2Client != null)
          b2Client.interrupt();
        break;
      case 13:
        if (ibmCloudStorageClient != null)
          ibmCloudStorageClient.interrupt();
        break;
      case 14:
        if (linodeClient != null)
          linodeClient.interrupt();
        break;
    }
  }
  
  private void checkNotBusy()
  {
    // busyCount is the only condition tested, and any nonzero value blocks the call.
    if (busyCount != 0)
      throw new ProviderException(143, "Busy performing current action");
  }
  
  /**
   * The list is cleared first and then gets the non-empty parts, so leading, trailing and doubled
   * separators vanish: "/a//b/" gives [a, b].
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
    // This and each following override pass their arguments unchanged to parentListener and drop
    // them when there is none.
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
  /**
   * Argument order is kept, so done, total and percent reach writeDecimal as its offset, value and
   * length.
   */
  public void reportCounters(int id, long done, long total, int percent) { relayDecimal(id, done, total, percent); }
  public void reportContent(byte[] content, String name, String type, String details, boolean[] flags) { relayEntry(content, name, type, details, flags); }
  public void reportText(String message) { relayNotify(message); }
  public void reportStatus(int status) { relayFlag(status); }
  public void reportData(int id, long size, int length, byte[] data) { notifyData(id, size, length, data); }

  /** Path segments are compared exactly ("." and ".." are the special ones). */
  private static int compare(String a, String b)
  {
    // Case-sensitive; changeDirectory only tests whether the result is zero.
    return a.compareTo(b);
  }
}
