/*
 * Runs shell commands, exec commands, SCP transfers and SFTP file operations over one SSH
 * connection, picking one of four shared channels (ids 0 to 3) by the channelType field. Callers
 * drive it through getConfigValue, where a bare property reads a setting and a valued one writes
 * it or starts an operation. The public operation methods check channelType and then pass an
 * action code to runOperation, which connects if needed, attaches the channel and runs the step
 * while holding syncObject. Operations that return a transaction id stay in the operations table
 * until a completion callback removes them by that id; cancel, disconnect and close all walk that
 * table. Channel callbacks arrive through the ResultWriter methods and the on* methods and are
 * passed on to the owner when it implements ChannelListener.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Which channel the properties and operations act on is chosen by channelType, whose values 0 to 3
 * are named in channelTypeName; the ResultWriter methods at the end route SFTP channel reports
 * into the on* forwarding methods.
 */
public class SftpSessionBase extends SshClientBase implements ResultWriter {

  /**
   * Returns true once an SCP interrupt has been requested.
   */
  public boolean getClosing() {
    // interrupt sets this flag only when channelType is 2. reset clears it, and so does
    // runOperation at the start of any SCP action (5 to 8).
    return closing2;
  }
  /**
   * While true, a second SCP interrupt returns at once without waking waiters or interrupting
   * again.
   */
  private boolean closing2;

  /**
   * Generates a unique name from this instance's hash code and a running counter.
   */
  @Override
  public String getName() {
    // The counter goes up on every call, so repeated calls give distinct names; with a hash code
    // of 1234 the first two calls return "1234.1" and "1234.2". Local loop variables with the same
    // name in other methods do not touch this field.
    idCounter++;
    return hashCode() + "." + idCounter;
  }
  /**
   * interrupt sets this when channelType is 3 and the session is connected, and later SFTP
   * interrupts are ignored while it is set; only the CloseStdIn property clears it.
   */
  private boolean closingStdIn;

  /**
   * The owner also receives every forwarded event, but only when it implements ChannelListener;
   * otherwise eventListener stays null and the forwarding calls are skipped.
   */
  public SftpSessionBase(Object owner, Object prevConnection) {
    super(owner, prevConnection);
    // Events reach the owner only when it implements ChannelListener.
    if (owner instanceof ChannelListener) {
      eventListener = (ChannelListener) owner;
    }
    // The operations table and the listing start empty. An empty ignore list makes the filter loop
    // in onDirectoryEntry run zero times, so every listed entry is kept.
    operations = new Hashtable();
    listedEntries = new Vector();
    ignoredEntries = new String[0];
    // The four shared channels, one per ChannelType, keep the channel ids 0 to 3; openChannel
    // makes more on demand and skips these ids.
    shellChannel = new TerminalSession("0");
    execChannel = new ExecCommandChannel("1");
    scpChannel = new ScpChannel("2");
    sftpChannel = new SftpChannel("3");
  }

  // A connect empties the channel table; the shared channels go back in once the session is up.
  @Override
  protected void resetConnection() {
    super.resetConnection();
    // The ids passed to initLocal match the id strings given in the constructor.
    // super.resetConnection must run first, because it empties the channel table that
    // registerChannels then fills again.
    shellChannel.initLocal(0, getMaxWindowSize(), getMaxPacketSize());
    execChannel.initLocal(1, getMaxWindowSize(), getMaxPacketSize());
    scpChannel.initLocal(2, getMaxWindowSize(), getMaxPacketSize());
    sftpChannel.initLocal(3, getMaxWindowSize(), getMaxPacketSize());
    registerChannels();
  }

  // After CloseStdIn the one-shot stdin close may run again.
  private void clearStdInState() {
    closingStdIn = false;
  }
  /**
   * Selects the active channel kind: 0 shell, 1 exec, 2 SCP, 3 SFTP, as named by channelTypeName.
   * Properties and operations that do not match it either do nothing or throw error 1039.
   */
  private int channelType;

  /**
   * Resets this session and the state of all four channel handlers.
   */
  @Override
  public void reset() {
    // The superclass reset runs first. Then the SCP interrupt flag is cleared and each of the four
    // shared channels is detached, so the next operation on that channel attaches it again.
    super.reset();
    closing2 = false;
    shellChannel.detach();
    execChannel.detach();
    scpChannel.detach();
    sftpChannel.detach();
  }

  /**
   * Property dispatcher: a bare property reads the current value and returns it as a string, while
   * one with a value stores that value, or runs the named operation, and returns "". Some names
   * are read-only or action-only and match only in bare or only in valued form; any name or form
   * not matched here goes to the superclass.
   */
  @Override
  protected String getConfigValue(PropertyAccessor property) {

    if (property.matchesName("ShellPrompt")) {
      if (property.isBare()) {
        // Prompt settings are kept as bytes on the shell channel, so reads decode them with
        // StringUtil2.fromBytes and writes encode them with StringUtil2.encodeString.
        return StringUtil2.fromBytes(shellChannel.getPromptBytes());
      }
      shellChannel.setPromptBytes(StringUtil2.encodeString(property.getValue()));
    } else if (property.matchesName("ShellPromptExpression")) {
      if (property.isBare()) {
        return shellChannel.getPromptText();
      }
      shellChannel.setPromptText(property.getValue());
    } else if (property.matchesName("UseTerminal")) {
      if (property.isBare()) {
        // This pattern repeats for the terminal settings below: only channelType 0 or 1 touches a
        // channel. With channelType 2 or 3, a bare read matches no return, skips both setters and
        // ends at the final return "" without calling property.getBoolean.
        if (channelType == 0) {
          return "" + shellChannel.isAllocatePty();
        } else if (channelType == 1) {
          return "" + execChannel.isAllocatePty();
        }
      }

      if (channelType == 0) {
        shellChannel.setAllocatePty(property.getBoolean());
      }
      if (channelType == 1) {
        execChannel.setAllocatePty(property.getBoolean());
      }
    } else if (property.matchesName("TerminalType")) {
      if (property.isBare()) {
        if (channelType == 0) {
          return shellChannel.getTerminalType();
        } else if (channelType == 1) {
          return execChannel.getTerminalType();
        }
      }

      if (channelType == 0) {
        shellChannel.setTerminalType(property.getValueString());
      }
      if (channelType == 1) {
        execChannel.setTerminalType(property.getValueString());
      }
    } else if (property.matchesName("ExtraUserPrompt")) {
      if (property.isBare()) {
        return StringUtil2.fromBytes(shellChannel.getFirstPrompt());
      }
      shellChannel.setFirstPrompt(StringUtil2.encodeString(property.getValue()));
    } else if (property.matchesName("ExtraUser")) {
      if (property.isBare()) {
        return StringUtil2.fromBytes(shellChannel.getFirstResponse());
      }
      shellChannel.setFirstResponse(StringUtil2.encodeString(property.getValue()));
    } else if (property.matchesName("ExtraPasswordPrompt")) {
      if (property.isBare()) {
        return StringUtil2.fromBytes(shellChannel.getSecondPrompt());
      }
      shellChannel.setSecondPrompt(StringUtil2.encodeString(property.getValue()));
    } else if (property.matchesName("ExtraPassword")) {
      if (property.isBare()) {
        return StringUtil2.fromBytes(shellChannel.getSecondResponse());
      }
      shellChannel.setSecondResponse(StringUtil2.encodeString(property.getValue()));
    } else if (property.matchesName("UpdateTerminalSize") && property.isBare()) {
      // Does nothing unless the shell channel asks for a PTY. Otherwise the channel is attached
      // first if needed, so the size update has an open channel, and its current columns, rows and
      // pixel flag are sent.
      if (shellChannel.isAllocatePty()) {
        if (!shellChannel.isAttached()) {
          shellChannel.attach(this);
        }
        updateTerminalSize(shellChannel, shellChannel.getColumns(),
            shellChannel.getRows(),
            shellChannel.isX11Forwarding());
      }
    } else if (property.matchesName("StripANSI")) {
      if (property.isBare()) {
        // Whether an escape filter is installed on the shell channel is the whole setting: writing
        // True installs a new EscapeSequenceFilter and writing False removes it.
        return shellChannel.getTransformer() != null ? "True" : "False";
      }
      if (property.getBoolean()) {
        shellChannel.setTransformer(new EscapeSequenceFilter());
      } else {
        shellChannel.setTransformer((EscapeSequenceFilter) null);
      }
    } else if (property.matchesName("CommandEOL")) {
      // SessionItem type 0 uses the shell channel. Every other type falls back to the exec channel.
      SshSessionChannel commandChannel = (channelType == 0 ? shellChannel : execChannel);
      if (property.isBare()) {
        return commandChannel.getLineSeparator();
      }
      commandChannel.setLineSeparator(property.getValue());
    } else if (property.matchesName("TerminalModes")) {
      if (property.isBare()) {
        // The stored modes are (code byte, int value) pairs ended by a 0 byte, and the loop stops
        // at that byte. For example, code 1 with value 3 followed by the 0 byte reads back as
        // "1=3".
        BinaryPacketBuffer modes = new BinaryPacketBuffer(shellChannel.getTerminalModes());
        byte code;
        StringBuffer buffer = new StringBuffer();
        while ((code = modes.readByte()) != 0) {
          if (buffer.length() > 0) {
            buffer.append(",");
          }

          buffer.append(code + "=" + modes.readInt());
        }
        return buffer.toString();
      }
      // Each comma-separated "code=value" entry becomes a byte and an int. A code of 0 stops
      // parsing early, because 0 is the terminator written after the loop; "1=3,0=9,5=2" keeps
      // only 1=3. A code outside the byte range -128..127 makes Byte.parseByte throw
      // NumberFormatException.
      String[] entries = StringUtil2.split(property.getValue(), ",", true);
      String[] pair;
      BinaryPacketBuffer modes = new BinaryPacketBuffer();
      for (int idCounter = 0; idCounter < entries.length; idCounter++) {
        pair = StringUtil2.split(entries[ idCounter], "=", true);
        byte parseByte = Byte.parseByte(pair[0]);
        if (parseByte == 0) {
          break;
        }
        modes.writeByte(parseByte);
        modes.writeInt(Integer.parseInt(pair[1]));
      }

      // mode list terminator
      modes.writeByte(0);
      // The setter only touches the shell channel, whatever channelType is, unlike
      // EncodedTerminalModes below.
      shellChannel.setTerminalModes(modes.toByteArray());
      return "";
    } else if (property.matchesName("EncodedTerminalModes")) {
      if (property.isBare()) {
        if (channelType == 0) {
          return StringUtil2.fromBytes(shellChannel.getTerminalModes());
        } else if (channelType == 1) {
          return StringUtil2.fromBytes(execChannel.getTerminalModes());
        }
      }
      if (channelType == 0) {
        shellChannel.setTerminalModes(StringUtil2.encodeString(property.getValue()));
      }
      if (channelType == 1) {
        execChannel.setTerminalModes(StringUtil2.encodeString(property.getValue()));
      }
    } else if (property.matchesName("TerminalWidth")) {

      if (property.isBare()) {
        if (channelType == 0) {
          return "" + shellChannel.getColumns();
        } else if (channelType == 1) {
          return "" + execChannel.getColumns();
        }
      }
      if (channelType == 0) {
        shellChannel.setColumns(property.getInt());
      }
      if (channelType == 1) {
        execChannel.setColumns(property.getInt());
      }
    } else if (property.matchesName("TerminalHeight")) {
      if (property.isBare()) {
        if (channelType == 0) {
          return "" + shellChannel.getRows();
        } else if (channelType == 1) {
          return "" + execChannel.getRows();
        }
      }
      if (channelType == 0) {
        shellChannel.setRows(property.getInt());
      }
      if (channelType == 1) {
        execChannel.setRows(property.getInt());
      }

    } else if (property.matchesName("TerminalUsePixel")) {
      if (property.isBare()) {
        if (channelType == 0) {
          return "" + shellChannel.isX11Forwarding();
        } else if (channelType == 1) {
          return "" + execChannel.isX11Forwarding();
        }
      }
      if (channelType == 0) {
        shellChannel.setX11Forwarding(property.getBoolean());
      }
      if (channelType == 1) {
        execChannel.setX11Forwarding(property.getBoolean());
      }
    } else if (property.matchesName("StdInFile") && !property.isBare()) {
      // Write-only. It uses the same channel choice as CommandEOL: the shell channel for type 0,
      // the exec channel for any other type.
      SshSessionChannel commandChannel = (channelType == 0 ? shellChannel : execChannel);
      commandChannel.setStdin(property.getValue());
    } else if (property.matchesName("CommandHasExited") && property.isBare()) {
      // Read-only. It reports the exec channel's closing state whether or not channelType is 1.
      return "" + execChannel.isClosing();
    } else if (property.matchesName("CloseStdIn")) {
      try {
        // Waits for the exec command to exit. The finally block clears the stdin interrupt flag
        // even if the wait throws, so a later SFTP interrupt can run again.
        execChannel.waitForExit();
      } finally {
        clearStdInState();
      }

    } else if (property.matchesName("RecursiveMode")) {
      if (property.isBare()) {
        return "" + scpChannel.isRecursive();
      }
      scpChannel.setRecursive(property.getBoolean());
    } else if (property.matchesName("DirectoryPermissions")) {
      if (property.isBare()) {
        return scpChannel.getDirMode();
      }
      scpChannel.setDirMode(property.getValue());
    } else if (property.matchesName("IgnoreWarning")) {
      if (property.isBare()) {
        return "" + scpChannel.isContinueOnError();
      }
      scpChannel.setContinueOnError(property.getBoolean());
    } else if (property.matchesName("ServerResponseWindow")) {
      if (property.isBare()) {
        return "" + scpChannel.getKeepAliveInterval();
      }
      scpChannel.setKeepAliveInterval(property.getInt());
    } else if (property.matchesName("LastModifiedTime") && property.isBare()) {
      return scpChannel.getFormattedModTime();
    } else if (property.matchesName("LastAccessedTime") && property.isBare()) {
      return scpChannel.getFormattedAccessTime();
    } else if (property.matchesName("PreserveFileTime")) {
      if (property.isBare()) {
        // The same property maps to the SCP timestamp flag for type 2 and to the SFTP one for type
        // 3. For types 0 and 1 a read returns "" and a write is dropped.
        if (channelType == 2) {
          return "" + scpChannel.isPreserveTimes();
        } else if (channelType == 3) {
          return "" + sftpChannel.isPreserveTimestamps();
        }
      }
      if (channelType == 2) {
        scpChannel.setPreserveTimes(property.getBoolean());
      }
      if (channelType == 3) {
        sftpChannel.setPreserveTimestamps(property.getBoolean());
      }
    } else if (property.matchesName("FileTimeFormat")) {
      if (property.isBare()) {
        return sftpChannel.getFilterDelimiter();
      }
      sftpChannel.setFilterDelimiter(property.getValueString());
    } else if (property.matchesName("TransferMode")) {
      if (property.isBare()) {
        return "" + sftpChannel.getOpenFlags();
      }
      sftpChannel.setOpenFlags(property.getInt());
    } else if (property.matchesName("DisableRealPath")) {
      if (property.isBare()) {
        // The channel stores the opposite flag, so writing True turns path canonicalization off
        // and reading negates the stored value back.
        return "" + !sftpChannel.isCanonicalizePaths();
      }
      sftpChannel.setCanonicalizePaths(!property.getBoolean());
    } else if (property.matchesName("MaxFileData")) {
      if (property.isBare()) {
        return "" + sftpChannel.getBufferSize();
      }
      sftpChannel.setBufferSize(property.getInt());
    } else if (property.matchesName("ProtocolVersion")) {
      if (property.isBare()) {
        return "" + sftpChannel.getMaxVersion();
      }
      sftpChannel.setMaxVersion(property.getInt());
    } else if (property.matchesName("IgnoreFileMaskCasing")) {
      if (property.isBare()) {
        return "" + sftpChannel.isResumeTransfers();
      }
      sftpChannel.setResumeTransfers(property.getBoolean());
    } else if (property.matchesName("TransferredDataLimit")) {
      if (property.isBare()) {
        return "" + sftpChannel.getMaxTransferBytes();
      }
      sftpChannel.setMaxTransferBytes(property.getLong());
    } else if (property.matchesName("ResetRemotePath")) {
      if (property.isBare()) {
        return sftpChannel.getRemoteDirectory();
      }
      sftpChannel.setRemoteDirectory(property.getValue());
    } else if (property.matchesName("LocalEOL")) {
      if (property.isBare()) {
        return "" + sftpChannel.getPathEncoding();
      }
      sftpChannel.setPathEncoding(property.getValueString());
    } else if (property.matchesName("ServerEOL")) {
      if (property.isBare()) {
        return "" + sftpChannel.getContentEncoding();
      }
      sftpChannel.setContentEncoding(property.getValueString());
    } else if (property.matchesName("RealTimeUpload")) {
      if (property.isBare()) {
        return "" + sftpChannel.isPipelineReads();
      }
      sftpChannel.setPipelineReads(property.getBoolean());
    } else if (property.matchesName("RealTimeUploadAgeLimit")) {
      if (property.isBare()) {
        return "" + sftpChannel.getWriteBlockCount();
      }
      sftpChannel.setWriteBlockCount(property.getInt());
    } else if (property.matchesName("IgnoreEntries")) {
      if (property.isBare()) {
        // The list is read as a comma-joined string and written by splitting on commas;
        // onDirectoryEntry uses it to drop entries by name.
        return StringUtil2.join(ignoredEntries, ",");
      } else {
        this.ignoredEntries = StringUtil2.split(property.getValue(), ",", true, false);
      }
    } else if (property.matchesName("NegotiatedProtocolVersion") && property.isBare()) {
      return "" + sftpChannel.getVersion();
    } else if (property.matchesName("AllowBackslashInName")) {
      if (property.isBare()) {
        return "" + sftpChannel.isUtf8Paths();
      }
      sftpChannel.setUtf8Paths(property.getBoolean());
    } else if (property.matchesName("ReadLink") && !property.isBare()) {
      return sftpChannel.readLink(property.getValue(), false);
    } else if (property.matchesName("MaxOutstandingPackets")) {
      if (property.isBare()) {
        return "" + sftpChannel.getQueueLimit();
      }
      sftpChannel.setQueueLimit(property.getInt());
    } else if (property.matchesName("FileMaskDelimiter")) {
      if (property.isBare()) {
        return sftpChannel.getNameFilter();
      }
      sftpChannel.setNameFilter(property.getValueString());
    } else if (property.matchesName("GetSymLinkAttrs")) {
      if (property.isBare()) {
        return "" + sftpChannel.isUseExtendedStat();
      }
      // Cached attributes are cleared only when the flag really changes. Writing the value it
      // already has leaves the cache as it is.
      if (sftpChannel.isUseExtendedStat() != property.getBoolean()) {
        sftpChannel.setUseExtendedStat(property.getBoolean());
        sftpChannel.clearAttributes();
      }
    } else if (property.matchesName("AttrAccessTime") && property.isBare()) {
      // The Attr* reads come from the entry the SFTP channel last listed. When there is none, text
      // attributes return "" and numeric ones return "-1".
      return sftpChannel.getLastListedEntry() == null ? ""
          : FileUtils.formatDate(
          sftpChannel.getLastListedEntry().mtime,
          sftpChannel.getFilterDelimiter(),
          "MM/dd/yyyy HH:mm:ss");
    } else if (property.matchesName("AttrCreationTime") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? ""
          : FileUtils.formatDate(
          sftpChannel.getLastListedEntry().atime,
          sftpChannel.getFilterDelimiter(),
          "MM/dd/yyyy HH:mm:ss");
    } else if (property.matchesName("AttrFileType") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? "-1" : sftpChannel.getLastListedEntry().format + "";
    } else if (property.matchesName("AttrGroupId") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? "" : sftpChannel.getLastListedEntry().group;
    } else if (property.matchesName("AttrLinkCount") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? "-1" : sftpChannel.getLastListedEntry().fileIndex + "";
    } else if (property.matchesName("AttrOwnerId") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? "" : sftpChannel.getLastListedEntry().owner;
    } else if (property.matchesName("AttrPermission") && property.isBare()) {
      return sftpChannel.getLastListedEntry() == null ? "-1" : sftpChannel.getLastListedEntry().mode + "";
    } else if (property.matchesName("SftpServerExec")) {
      if (property.isBare()) {
        return sftpChannel.getFallbackCommand();
      } else {
        sftpChannel.setFallbackCommand(property.getValueString());
      }
    } else if (property.matchesName("Append") && property.isBare()) {
      // These action names run the matching public method. Bare ones take no argument and valued
      // ones pass the property value. A channel-type mismatch or missing input throws out of
      // getConfigValue.
      append();
    } else if (property.matchesName("CreateFile") && !property.isBare()) {
      createFile(property.getValue());
    } else if (property.matchesName("DeleteFile") && !property.isBare()) {
      deleteFile(property.getValue());
    } else if (property.matchesName("Download") && property.isBare()) {
      download();
    } else if (property.matchesName("Execute") && !property.isBare()) {
      execute(property.getValue());
    } else if (property.matchesName("ListDirectory") && property.isBare()) {
      listDirectory();
    } else if (property.matchesName("MakeDirectory") && !property.isBare()) {
      makeDirectory(property.getValue());
    } else if (property.matchesName("RemoveDirectory") && !property.isBare()) {
      removeDirectory(property.getValue());
    } else if (property.matchesName("RenameFile") && !property.isBare()) {
      renameFile(property.getValue());
    } else if (property.matchesName("UpdateFileAttributes") && property.isBare()) {
      updateFileAttributes();
    } else if (property.matchesName("Upload") && property.isBare()) {
      upload();
    } else {
      // Unmatched names, and matched names used in the wrong bare/valued form, are handled by the
      // superclass.
      return super.getConfigValue(property);
    }

    // Every write and every action branch that does not return early ends here with an empty
    // string.
    return "";
  }

  /**
   * The four shared channels, registered under ids 0 to 3 by registerChannels; extra channels from
   * openChannel sit beside them in the channel table.
   */
  private TerminalSession shellChannel;
  private ExecCommandChannel execChannel;
  private ScpChannel scpChannel;
  private SftpChannel sftpChannel;
  /**
   * Holds the result of the exists check made by action 16.
   */
  private boolean sftpFlag;
  /**
   * Filled by the stat of action 17 and sent by action 18; updateFileAttributes refuses to run
   * while it is null.
   */
  private FileAttributes fileAttributes;
  /**
   * Entries added by onDirectoryEntry. It is cleared before each directory read (actions 24 and
   * 25) and on a directory change (action 9).
   */
  private Vector listedEntries;
  private String[] ignoredEntries;

  public void append() {
    // SFTP only. Action 30 reaches sftpChannel.upload with both flags false.
    requireChannelType(3);
    runOperation(30,(Object) null);
  }

  public void createFile(String s) {
    requireChannelType(3);
    // An empty name is rejected with error 1107 before any connect is attempted; a null name
    // throws NullPointerException at the length check.
    if (s.length() == 0) {
      throw new ProtocolException(1107,
          "You must set RemoteFile before attempting a download or upload.");
    }
    runOperation(10,(Object) s);
  }

  public void deleteFile(String s) {
    // SFTP only. Unlike createFile, the name is passed on without an empty check.
    requireChannelType(3);
    runOperation(12,(Object) s);
  }

  public void download() {
    // Accepts SCP or SFTP. For SCP, missing input is reported through onError and the method
    // returns without throwing; for SFTP, a missing remote name throws error 1107 instead.
    verifyChannelType(2, 3);
    if (channelType == 2) {
      // The SCP local target can be either an output stream or a local path, and only both missing
      // stops the download; the remote side likewise needs a file or a directory.
      if (scpChannel.getOutputStream() == null && StringUtil2.isNullOrEmpty(scpChannel.getLocalPath())) {
        onError(1101,
            "You must set LocalFile or DownloadStream before attempting to download.");
        return;
      }
      if (StringUtil2.isNullOrEmpty(scpChannel.getRemoteFile()) && StringUtil2.isNullOrEmpty(scpChannel.getRemoteDir())) {
        onError(1101,
            "You must set RemoteFile or RemotePath before attempting a download or upload.");
        return;
      }
      runOperation(5,(Object) null);
    } else if (channelType == 3) {
      if (StringUtil2.isNullOrEmpty(sftpChannel.getRemoteName())) {
        throw new ProtocolException(1107,
            "You must set RemoteFile before attempting a download or upload.");
      }
      runOperation(26,(Object) null);
    }
  }

  public void listDirectory() {
    requireChannelType(3);
    // The empty-path check applies only once the SFTP channel is attached; before that the listing
    // goes ahead and runOperation attaches the channel after connecting.
    if (sftpChannel.isAttached() && sftpChannel.getRemoteDirectory().length() == 0) {
      throw new ProtocolException(1106,
          "You must set RemotePath before attempting to list the directory.");
    }
    runOperation(24,(Object) null);
  }

  public void makeDirectory(String s) {
    requireChannelType(3);
    runOperation(20,(Object) s);
  }

  public void removeDirectory(String s) {
    requireChannelType(3);
    runOperation(22,(Object) s);
  }

  public void renameFile(String s) {
    requireChannelType(3);
    runOperation(14,(Object) s);
  }

  public void updateFileAttributes() {
    requireChannelType(3);
    // The attributes must come from an earlier stat (action 17) or from code outside this class
    // that sets the field.
    if (fileAttributes == null) {
      throw new ProtocolException(1100,
          "FileAttributes must be set to a valid value before attempting to update remote file properties.");
    }

    runOperation(18,(Object) null);
  }

  public void upload() {
    verifyChannelType(2, 3);
    if (channelType == 2) {
      // For SCP the remote target is checked before the local source, the reverse of download's
      // order; both failures go to onError and return without throwing.
      if (StringUtil2.isNullOrEmpty(scpChannel.getRemoteFile()) && StringUtil2.isNullOrEmpty(scpChannel.getRemoteDir())) {
        onError(1101,
            "You must set RemoteFile or RemotePath before attempting a download or upload.");
        return;
      }
      if (scpChannel.getInputStream() == null && StringUtil2.isNullOrEmpty(scpChannel.getLocalPath())) {
        onError(1101,
            "You must set LocalFile or DownloadStream before attempting to download.");
        return;
      }

      // Action 7 uploads over the shared SCP channel, and action 28 over the SFTP channel calls
      // sftpChannel.upload with the first flag true.
      runOperation(7,(Object) null);
    } else if (channelType == 3) {
      if (StringUtil2.isNullOrEmpty(sftpChannel.getRemoteName())) {
        throw new ProtocolException(1107,
            "You must set RemoteFile before attempting a download or upload.");
      }
      runOperation(28,(Object) null);
    }
  }

  public void execute(String s) {
    verifyChannelType(0, 1);
    // A null or empty command returns without connecting or raising an error.
    if (StringUtil2.isNullOrEmpty(s)) {
      return;
    }
    // The shell type runs action 1 and the exec type runs action 3; both use the shared channel
    // and return no id to track.
    if (channelType == 0) {
      runOperation(1,(Object) s);
    }
    if (channelType == 1) {
      runOperation(3,(Object) s);
    }
  }
  /**
   * Maps a transaction id to its ChannelOperation. runOperation adds entries; the completion
   * callbacks remove them by the same name.
   */
  private Hashtable operations;
  private int idCounter;

  /**
   * Runs the given action on its channel, connecting first when needed.
   * Actions that return a transaction id are tracked until they finish.
   *
   * @param action The command to perform while connected.
   * @param value Parameter to associate with the command.
   */
  private String runOperation(int action,Object value) {
    String status = "";
    SessionItem chan = null;
    synchronized (syncObject) {
      // Action 9 (directory change) skips the automatic connect; every other action connects first
      // when the session is down.
      if (action != 9 && !isConnected()) {
        connect(true);
      }
      // A new SCP transfer starts with the interrupt flag cleared.
      if (action >= 5 && action <= 8) {
        closing2 = false;
      }
      // SFTP actions (9 to 31) attach the shared SFTP channel once, and only while connected; the
      // attach must come before the switch because the SFTP calls below go through that channel.
      if (action >= 9 && action <= 31 && !sftpChannel.isAttached() && isConnected()) {
        sftpChannel.attach(this);
      }
      switch (action) {
        // The odd shell, exec and SCP cases use the shared channel and leave chan null, so their
        // results are not tracked. The even cases 2, 4, 6 and 8 open a new channel, link it to the
        // shared one with onChildAdded, enable it and keep the returned status as a transaction
        // id.
        case 1: {
          TerminalSession shellChannel = this.shellChannel;
          shellChannel.setCommand((String) value);
          if (!shellChannel.isAttached()) {
            shellChannel.attach(this);
          }
          shellChannel.awaitResponse();
          break;
        }
        case 2: {
          TerminalSession shellChannel = (TerminalSession) openChannel(0);
          shellChannel.onChildAdded(this.shellChannel);
          shellChannel.setCommand((String) value);
          shellChannel.setEnabled(true);
          if (!shellChannel.isAttached()) {
            shellChannel.attach(this);
          }
          status = shellChannel.awaitResponse();
          chan = shellChannel;
          break;
        }
        case 3: {
          ExecCommandChannel execChannel = this.execChannel;
          execChannel.setCommand((String) value);
          if (!execChannel.isAttached()) {
            execChannel.attach(this);
          }
          execChannel.pumpStdIn();
          break;
        }
        case 4: {
          ExecCommandChannel execChannel = (ExecCommandChannel) openChannel(1);
          execChannel.onChildAdded(this.execChannel);
          execChannel.setCommand((String) value);
          execChannel.setEnabled(true);
          if (!execChannel.isAttached()) {
            execChannel.attach(this);
          }
          status = execChannel.pumpStdIn();
          chan = execChannel;
          break;
        }
        case 5: {
          ScpChannel scpChannel = this.scpChannel;
          scpChannel.buildCommand(true);
          if (!scpChannel.isAttached()) {
            scpChannel.attach(this);
          }
          scpChannel.download();
          break;
        }
        case 6: {
          ScpChannel scpChannel = (ScpChannel) openChannel(2);
          scpChannel.onChildAdded(this.scpChannel);
          scpChannel.buildCommand(true);
          scpChannel.setEnabled(true);
          if (!scpChannel.isAttached()) {
            scpChannel.attach(this);
          }
          status = scpChannel.download();
          chan = scpChannel;
          break;
        }
        case 7: {
          ScpChannel scpChannel = this.scpChannel;
          scpChannel.buildCommand(false);
          if (!scpChannel.isAttached()) {
            scpChannel.attach(this);
          }
          scpChannel.upload();
          break;
        }
        case 8: {
          ScpChannel scpChannel = (ScpChannel) openChannel(2);
          scpChannel.onChildAdded(this.scpChannel);
          scpChannel.buildCommand(false);
          scpChannel.setEnabled(true);
          if (!scpChannel.isAttached()) {
            scpChannel.attach(this);
          }
          status = scpChannel.upload();
          chan = scpChannel;
          break;
        }
        case 9: {
          // Changing directory empties the stored listing, so entries from the previous directory
          // are not mixed with new ones.
          sftpChannel.changeDirectory((String) value);
          listedEntries.clear();
          break;
        }
        // In each paired SFTP case the second code passes true as the channel call's flag; for
        // example, 10 calls openFile(false) and 11 calls openFile(true).
        case 10:
        case 11: {
          SftpChannel sftpChannel = this.sftpChannel;
          sftpChannel.setRemoteName((String) value);
          status = sftpChannel.openFile(action == 11);
          chan = sftpChannel;
          break;
        }
        case 12:
        case 13: {
          SftpChannel sftpChannel = this.sftpChannel;
          sftpChannel.setRemoteName((String) value);
          status = sftpChannel.deleteFile(action == 13);
          chan = sftpChannel;
          break;
        }
        case 14:
        case 15: {
          SftpChannel sftpChannel = this.sftpChannel;
          status = sftpChannel.renameFile((String) value, action == 15);
          chan = sftpChannel;
          break;
        }
        case 16: {
          // Actions 16 and 17 only store their results in fields and leave chan null, so nothing
          // is tracked for them.
          sftpFlag = sftpChannel.exists(false);
          break;
        }
        case 17: {
          fileAttributes = sftpChannel.statFile(false);
          break;
        }
        case 18:
        case 19: {
          SftpChannel sftpChannel = this.sftpChannel;
          status = sftpChannel.setAttributes(fileAttributes, action == 19);
          chan = sftpChannel;
          break;
        }
        case 20:
        case 21: {
          SftpChannel sftpChannel = this.sftpChannel;
          status = sftpChannel.makeDirectory((String) value, action == 21);
          chan = sftpChannel;
          break;
        }
        case 22:
        case 23: {
          SftpChannel sftpChannel = this.sftpChannel;
          status = sftpChannel.removeDirectory((String) value, action == 23);
          chan = sftpChannel;
          break;
        }
        case 24:
        case 25: {
          SftpChannel sftpChannel = this.sftpChannel;
          // The stored listing is cleared before the read, so it holds only the entries this read
          // reports through onDirectoryEntry.
          listedEntries.clear();
          status = sftpChannel.readDirectory(action == 25);
          chan = sftpChannel;
          break;
        }
        case 26:
        case 27: {
          SftpChannel sftpChannel = this.sftpChannel;
          status = sftpChannel.download(action == 27);
          chan = sftpChannel;
          break;
        }
        case 28:
        case 29:
        case 30:
        case 31: {
          SftpChannel sftpChannel = this.sftpChannel;
          // The two flags are derived from the code: 28 gives (true, false), 29 gives (true,
          // true), 30 gives (false, false) and 31 gives (false, true).
          status = sftpChannel.upload(action == 28 || action == 29,
              action == 31||action == 29);
          chan = sftpChannel;
          break;
        }
      }

      // Only a channel step that returned a non-empty status is tracked, keyed by that status
      // string, so the matching completion callback can remove it.
      if (chan != null && !StringUtil2.isNullOrEmpty(status)) {
        ChannelOperation executed = new ChannelOperation(status, chan);
        HashtableUtil.put(operations,status,executed);
      }
    }
    return status;
  }

  /**
   * Cancels the operation represented by the given transaction ID.
   *
   * @param transactionId Id of the transaction to cancel.
   */
  public void cancelOperation(String transactionId) {
    // An unknown id does nothing. An SFTP operation is cancelled by id on the shared SFTP channel,
    // while any other channel gets error 1040 set. The entry stays in the table until its
    // completion callback removes it.
    ChannelOperation channelOperation = (ChannelOperation) HashtableUtil.get(operations,transactionId);
    if (channelOperation != null) {
      if (channelOperation.channel instanceof SftpChannel) {
        sftpChannel.cancelPending(transactionId);
      } else {
        channelOperation.channel.setError(1040, "Operation has been canceled.");
      }
    }
  }

  /**
   * Cancels all of the pending transactions at once.
   */
  public void cancelAllOperations() {
    Enumerator queue;
    // Each tracked entry is visited once. SFTP entries call cancelAll on their channel, once per
    // entry, and other channels get error 1040 and a pushData so the error is delivered.
    if (HashtableUtil.size(operations) > 0) {

      queue = HashtableUtil.keys(this.operations);
      while (queue.fetchNextItem()) {
        ChannelOperation channelOperation = (ChannelOperation) HashtableUtil.get(this.operations,(String) queue.getValue());
        if (channelOperation.channel instanceof SftpChannel) {
          ((SftpChannel) channelOperation.channel).cancelAll();
        } else {
          channelOperation.channel.setError(1040, "Operation has been canceled.");
          channelOperation.channel.pushData();
        }
      }
    }
  }

  /**
   * Gives the names used in the channel-type error message; values outside 0 to 3 give "Unknown".
   */
  private String channelTypeName(int channelType) {
    switch (channelType) {
      case 0: {
        return "SShell";
      }
      case 1: {
        return "SExec";
      }
      case 2: {
        return "SCP";
      }
      case 3: {
        return "Sftp";
      }
      default: {
        return "Unknown";
      }
    }
  }

  private void requireChannelType(int channelType) throws ProtocolException {
    // Passing -1 as the second allowed type means only the one named type is accepted, and it also
    // limits the error message to that one name.
    verifyChannelType(channelType, -1);
  }

  private void verifyChannelType(int channelType1, int channelType2) throws ProtocolException {
    // Throws error 1039 when channelType matches neither argument. For example,
    // verifyChannelType(2, 3) with channelType 0 builds "...type 'SCP' or 'Sftp' is required but
    // does not exist...".
    if (channelType1 != channelType && channelType2 != channelType) {
      String message = "This operation cannot be completed with the selected ChannelType. A channel of type '" + channelTypeName(channelType1);
      if (channelType2 != -1) {
        message += "' or '";
        message += channelTypeName(channelType2);
      }
      message += "' is required but does not exist. Set ChannelType and try again.";
      throw new ProtocolException(1039, message);
    }
  }

  public void logPacket(BinaryPacketBuffer b, boolean asTransmit) {
    // Packets are logged only above log level 1; from level 3 upward the third formatPacket
    // argument is true, and the last one comes from isLogSftpFileData.
    if (getLogLevel() > 1) {
      log(getLogLevel(), SftpClient.formatPacket(b, asTransmit,
          getLogLevel() > 2, isLogSftpFileData()), "Info");
    }
  }

  protected void registerChannels() {
    // Each shared channel goes into the table under its own getId() key, so channel messages for
    // ids 0 to 3 reach these objects.
    HashtableUtil.put(channels,shellChannel.getId(),shellChannel);
    HashtableUtil.put(channels,execChannel.getId(),execChannel);
    HashtableUtil.put(channels,scpChannel.getId(),scpChannel);
    HashtableUtil.put(channels,sftpChannel.getId(),sftpChannel);
  }

  /**
   * For SCP, the first interrupt sets closing2 and wakes waiters on syncObject, and later ones
   * return early. For SFTP, the same is done with closingStdIn and only while connected. Other
   * types interrupt directly. The interruptInternal calls run after the lock is released.
   */
  @Override
  public void interrupt() throws ProtocolException {
    if (channelType == 2) {
      synchronized (syncObject) {
        if (closing2) {
          return;
        }
        closing2 = true;
        HashtableUtil.notifyWaiters(syncObject);
      }
      interruptInternal();
    } else if (channelType == 3) {
      if (!isConnected()) {
        return;
      }
      synchronized (syncObject) {
        if (closingStdIn) {
          return;
        }
        closingStdIn = true;
        HashtableUtil.notifyWaiters(syncObject);
      }
      super.interruptInternal();
    } else {
      interruptInternal();
    }
  }

  /**
   * Waits for pending events, passes any error to every channel and finishes
   * the channels that are done; finished SCP channels are dropped.
   */
  @Override
  public void doEvents() throws ProtocolException {

    // An error from waitFor is kept and set on every channel in the table instead of being thrown
    // from this method, so each channel can report it.
    ProtocolException ex = null;

    try {
      waitFor(0);
    } catch (ProtocolException e) {
      ex = e;
    }

    int idCounter;
    Hashtable chs = getChannels();
    Vector scpChannels = new Vector();

    for (Enumerator it = HashtableUtil.keys(channels); it.fetchNextItem();) {
      SessionItem channel = (SessionItem) HashtableUtil.get(chs,(String) it.getValue());
      if (ex != null) {
        channel.setError(ex.getCode(), ex.getMessage());
      }

      if (channel instanceof ExecCommandChannel) {
        // Exec channels are pushed only when open and their session index is not 0; shell channels
        // are pushed whenever open.
        if (channel != null && channel.isOpen() && channel.getSessionIndex() != 0) {
          channel.pushData();
        }
      } else if (channel instanceof TerminalSession) {

        if (channel != null && channel.isOpen()) {
          channel.pushData();
        }
      } else if (channel instanceof ScpChannel) {

        if (channel != null && channel.isOpen()) {
          channel.pushData();

          // Open SCP channels that are enabled but no longer attached are collected here and
          // removed only after the loop, so the key enumeration is not changed while it runs.
          if (channel.isEnabled()) {
            if (!channel.isAttached()) {
              scpChannels.add(channel.getId());
            }
          }
        }
      } else if (channel instanceof SftpChannel) {

        if (channel != null) {
          // SFTP channels are pushed only while not enabled.
          if (!channel.isEnabled()) {
            channel.pushData();
          }
        }
      }
    }

    for (idCounter = scpChannels.size() - 1; idCounter >= 0; idCounter--) {
      channels.remove(scpChannels.get(idCounter));
    }

  }

  @Override
  public void onCloseChanged(boolean isClosed) {
    if (HashtableUtil.size(operations) > 0) {
      Enumerator it = HashtableUtil.keys(this.operations);
      while (it.fetchNextItem()) {
        cancelOperation(((String) it.getValue()));
      }

      while (HashtableUtil.size(operations) > 0) {
        doEvents();
      }
    }
    super.onCloseChanged(isClosed);
  }

  @Override
  protected void onChannelClose(SshChannel channel) {
    // A closing SCP channel is put back into the channel table under its id so the next doEvents
    // can push it and then drop it; every closed channel is then released.
    if (channel instanceof ScpChannel) {
      HashtableUtil.put(getChannels(),channel.getId(),channel);
    }
    ((SessionItem) channel).release();
  }

  /**
   * Channel data goes to the SessionItem's onEvent, extended data to onMessage and requests to
   * handleRequest, which can mark failure through the one-element array; each cast assumes the
   * channel is a SessionItem.
   */
  @Override
  protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer packet) {
    ((SessionItem) channel).onEvent(packet);
  }

  @Override
  protected void onChannelExtendedData(SshChannel channel, BinaryPacketBuffer packet) {
    ((SessionItem) channel).onMessage(packet);
  }

  @Override
  protected void onChannelRequest(SshChannel c, String request, BinaryPacketBuffer packet, boolean[] failure) {
    ((SessionItem) c).handleRequest(request, packet, failure);
  }

  private SessionItem openChannel(int channelType) {

    // The search for a free id starts at nextChannelId and wraps modulo getMaxChannelCount,
    // skipping the shared ids 0 to 3 because they are in use. For example, with nextChannelId 4, a
    // maximum of 8 and ids 4 and 5 taken, id 6 is chosen; if the scan comes back to the start,
    // error 1020 is thrown.
    int id = this.nextChannelId;
    while (HashtableUtil.get(channels,"" + id) != null) {
      id = (id + 1) % getMaxChannelCount();
      if (id == this.nextChannelId) {
        throw new ProtocolException(1020, "No channels available.");
      }
    }

    // The chosen id is remembered, and since it is then taken, the next call's scan moves on from
    // it.
    this.nextChannelId = id;

    logMessage("Attempting to open \"session\" channel [" + id + "].");

    SessionItem newChannel = null;
    switch (channelType) {
      case 0:
        newChannel = new TerminalSession("" + id);
        break;
      case 1:
        newChannel = new ExecCommandChannel("" + id);
        break;
      case 2:
        newChannel = new ScpChannel("" + id);
        break;
      case 3:
        newChannel = new SftpChannel("" + id);
        break;
    }

    // The new channel gets the same window and packet limits as the shared ones and is put into
    // the table before it is returned, so its messages can be routed.
    newChannel.initLocal(id, getMaxWindowSize(), getMaxPacketSize());

    HashtableUtil.put(channels,"" + id,newChannel);

    return newChannel;
  }
  
  /**
   * Null when the owner is not a ChannelListener; each on* method checks it and skips forwarding
   * when it is null.
   */
  private ChannelListener eventListener;

  public void onLog(int level, String message) {
    if (eventListener != null) {
      eventListener.onLog(level, message);
    }
  }

  public void onStatus(String data, int length, String dataType, String trustFingerprint) {
    if (eventListener != null) {
      // The listener's onStatus takes three values, so trustFingerprint is not passed on.
      eventListener.onStatus(data, length, dataType);
    }
  }

  public void onDisconnected(int cause, String message) {
    // Tracked operations are cancelled before the listener hears of the disconnect. For SFTP the
    // shared channel is also reset and detached, so the next SFTP action attaches it again after
    // reconnecting.
    cancelAllOperations();

    if (channelType == 3) {
      sftpChannel.reset();
      sftpChannel.detach();
    }

    if (eventListener != null) {
      eventListener.onDisconnected(cause, message);
    }
  }

  public void onError(int code, String message) {
    if (eventListener != null) {
      // The shorter onError forms fill the listener's unused text fields with empty strings.
      eventListener.onError("", code, message, "", "");
    }
  }

  public void onError(String message, int code, String onRaise) {
    if (eventListener != null) {
      eventListener.onError(message, code, onRaise, "", "");
    }
  }

  public void onError(String message, int offset, String onRaise, String data, String extra) {
    if (eventListener != null) {
      eventListener.onError(message, offset, onRaise, data, extra);
    }
  }

  public void onData(String id, SshChannel channelId, byte[] data) {
    if (eventListener != null) {
      eventListener.onData(id, data);
    }
  }

  public void onExtendedData(String id, SshChannel channelId, byte[] data) {
    if (eventListener != null) {
      eventListener.onExtendedData(id, data);
    }
  }

  public void onDirectoryEntry(String evt, DirectoryEntry data) {
    int idCounter;
    // An entry is skipped when its name equals a configured name after that name is lowercased;
    // the entry name itself is not lowercased. With ".Git" configured, ".git" is skipped but
    // ".Git" is kept.
    for (idCounter = 0; idCounter < ignoredEntries.length; idCounter++) {
      if (data.getName().equals(ignoredEntries[idCounter].toLowerCase())) {
        return;
      }
    }

    // Kept entries are stored even when no listener is set; skipped ones are neither stored nor
    // forwarded.
    listedEntries.addElement(data);

    if (eventListener != null) {
      eventListener.onDirectoryEntry(evt, data.getEntry(), data.getName(), data.getKind(), data.getSize(), data.getDate(), data.getTimeText());
    }
  }

  public void onNotification(String id, int channelId, String message, String param1, String param2) {
    if (eventListener != null) {
      eventListener.onNotification(id, channelId, message, param1, param2);
    }
  }

  public void onPrompt(String name, int origSize, String code, String key, String trustFingerprint, String data[]) {
    if (eventListener != null) {
      eventListener.onPrompt(name, origSize, code, key, trustFingerprint, data);
    }
  }

  public void onTransfer(String name, int originator, String code, String key, String trustFingerprint, long data, int data_len, byte[] param) {
    if (eventListener != null) {
      // A fresh one-element array set to false is handed to the listener, which may set it; this
      // overload does not read it back.
      boolean[] range = new boolean[1];
      range[0] = false;

      eventListener.onTransfer(name, originator, code, key, trustFingerprint, data, data_len,
          param, range);
    }
  }

  public void onTransfer(String name, int originator, String code, String key, String trustFingerprint, long data, int data_len, byte[] param, boolean[] range) {
    if (eventListener != null) {
      eventListener.onTransfer(name, originator, code, key, trustFingerprint, data, data_len,
          param, range);
    }
  }

  public void onCommandComplete(String name, int code, String onRaise, int mode) {
    // Each completion callback removes its id from operations before forwarding, which is what
    // lets the wait loop in onCloseChanged finish.
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onCommandComplete(name, code, onRaise, mode);
    }
  }

  public void onDownloadComplete(String name, int originator, String key, String keyLength, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onDownloadComplete(name, originator, key, keyLength, trustFingerprint, signature);
    }
  }

  public void onUploadComplete(String name, int originator, String key, String keyLength, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onUploadComplete(name, originator, key, keyLength, trustFingerprint, signature);
    }
  }

  public void onScpDownloadComplete(String name, int code, String onRaise, String mode, String _local) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onScpDownloadComplete(name, code, onRaise, mode, _local);
    }
  }

  public void onFileCreated(String name, int originator, String key, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onFileCreated(name, originator, key, trustFingerprint, signature);
    }
  }

  public void onFileDeleted(String name, int originator, String key, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onFileDeleted(name, originator, key, trustFingerprint, signature);
    }
  }

  public void onDirectoryCreated(String name, int originator, String key, String trustFingerprint) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onDirectoryCreated(name, originator, key, trustFingerprint);
    }
  }

  public void onDirectoryRemoved(String name, int originator, String key, String trustFingerprint) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onDirectoryRemoved(name, originator, key, trustFingerprint);
    }
  }

  public void onFileRenamed(String name, int originator, String key, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onFileRenamed(name, originator, key, trustFingerprint, signature);
    }
  }

  public void onScpUploadComplete(String name, int originator, String key, String trustFingerprint, String signature, String nodeName) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onScpUploadComplete(name, originator, key, trustFingerprint, signature, nodeName);
    }
  }

  public void onAttributesUpdated(String name, int originator, String key, String trustFingerprint, String signature) {
    operations.remove(name);
    if (eventListener != null) {
      eventListener.onAttributesUpdated(name, originator, key, trustFingerprint, signature);
    }
  }

  // ResultWriter: the names the SFTP channel reports through.

  @Override
  public boolean isOpen() {
    // Reports the superclass's close-stream-after-transfer setting.
    return getCloseStreamAfterTransfer();
  }

  @Override
  public void log(int code, String message) {
    // SFTP channel log reports are forwarded as listener errors with an empty name.
    onError(code, message);
  }

  @Override
  public void fireError(String name, int code, String message, String localFile, String remoteFile) {
    onError(name, code, message, localFile, remoteFile);
  }

  @Override
  public void fireTransferStart(String name, int direction, String localFile, String remoteFile, String remotePath, String[] localFileOut) {
    // Start-of-transfer reports go to onPrompt, and the localFileOut array passes through as-is,
    // so a value the listener writes into it reaches the channel.
    onPrompt(name, direction, localFile, remoteFile, remotePath, localFileOut);
  }

  @Override
  public void fireTransferProgress(String name, int direction, String localFile, String remoteFile, String remotePath,
      long bytesTransferred, int percentDone, byte[] data, boolean[] cancel) {
    // The cancel array goes through to the listener, so a value it sets there is seen by the SFTP
    // channel that passed it in.
    onTransfer(name, direction, localFile, remoteFile, remotePath, bytesTransferred, percentDone, data, cancel);
  }

  @Override
  public void fireTransferEnd(String name, int direction, String localFile, String remoteFile, String remotePath) {
    // The end of a transfer is forwarded as a notification, with the direction in the channel-id
    // slot.
    onNotification(name, direction, localFile, remoteFile, remotePath);
  }

  @Override
  public void fireDirList(String name, DirectoryEntry entry) {
    onDirectoryEntry(name, entry);
  }

  @Override
  public void fireDirListComplete(String name, int code, String message, String remotePath) {
    // A finished listing is reported as a command completion with mode 0; this removes its
    // transaction id, and remotePath is not passed on.
    onCommandComplete(name, code, message, 0);
  }

  @Override
  public void fireCreateFileComplete(String name, int code, String message, String remoteFile, String remotePath) {
    onFileCreated(name, code, message, remoteFile, remotePath);
  }

  @Override
  public void fireDeleteComplete(String name, int code, String message, String remoteFile, String remotePath) {
    onFileDeleted(name, code, message, remoteFile, remotePath);
  }

  @Override
  public void fireRenameComplete(String name, int code, String message, String remoteFile, String remotePath, String newName) {
    // The new name is forwarded in place of remotePath.
    onFileRenamed(name, code, message, remoteFile, newName);
  }

  @Override
  public void fireSetAttributesComplete(String name, int code, String message, String remoteFile, String remotePath) {
    onAttributesUpdated(name, code, message, remoteFile, remotePath);
  }

  @Override
  public void fireMakeDirectoryComplete(String name, int code, String message, String remotePath) {
    onDirectoryCreated(name, code, message, remotePath);
  }

  @Override
  public void fireRemoveDirectoryComplete(String name, int code, String message, String remoteFile, String remotePath) {
    // Only the remote file is forwarded, and remotePath is not passed on.
    onDirectoryRemoved(name, code, message, remoteFile);
  }

  @Override
  public void fireDownloadComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath) {
    onDownloadComplete(name, code, message, localFile, remoteFile, remotePath);
  }

  @Override
  public void fireUploadComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath) {
    onUploadComplete(name, code, message, localFile, remoteFile, remotePath);
  }

  @Override
  public void fireAppendComplete(String name, int code, String message, String localFile, String remoteFile, String remotePath) {
    // Append completion is reported through the same upload-complete event as an upload, which
    // also removes its transaction id.
    onUploadComplete(name, code, message, localFile, remoteFile, remotePath);
  }
}
