/*
 * Runs an SSH terminal session over one channel, stdInChannel, on top of SshClientBase. Data
 * arriving on that channel is copied raw to stdOutStream or stdErrStream, then passed through the
 * optional EscapeSequenceFilter to the abstract onStdOut or onStdErr. Requests on the channel
 * record the exit status or signal. Closing it sets channelClosed, signals syncObject and may log
 * off. Settings are read and written by name through getConfigValue. resetChannelDefaults restores
 * them and closes any streams, both on construction and on reset.
 */
package SelveVik;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class TerminalChannel extends SshClientBase {
  protected static String nulString = "\0";
  protected static byte[] nulBytes = StringUtil.encodeString(nulString);

  // stuff for all terminals
  protected boolean useTerminal = true;
  protected String terminalType = "vt100";
  protected String commandEol = "\n";
  protected String commandPrefix = "";
  protected String stdInFileName = "";
  protected SshChannel stdInChannel = null;
  /**
   * An empty mode list is only the terminating zero byte, which getTerminalModes shows as an empty
   * string.
   */
  protected byte[] terminalModes = { 0 };
  protected int exitStatus = 0;
  protected String exitSignal = "";
  protected boolean channelClosed = false;
  protected InputStream stdInStream = null;
  protected OutputStream stdOutStream = null;
  protected OutputStream stdErrStream = null;
  protected int terminalWidth = 80;
  protected int terminalHeight = 24;
  protected boolean terminalUsePixel = false;
  protected boolean disconnectOnChannelClose = true;
  protected EscapeSequenceFilter inputFilter = null;

  public TerminalChannel(Object provider, Object logMessageHandler) {
    super(provider, logMessageHandler);
    resetChannelDefaults();
  }

  /**
   * terminalType, useTerminal and stdInFileName are not set here, so they keep their values across
   * reset().
   */
  private void resetChannelDefaults() {
    commandEol = "\n";
    commandPrefix = "";
    stdInChannel = null;
    terminalModes = new byte[] { 0 };
    exitStatus = 0;
    exitSignal = "";
    channelClosed = false;
    terminalWidth = 80;
    terminalHeight = 24;
    terminalUsePixel = false;
    disconnectOnChannelClose = true;
    inputFilter = null;

    // An IOException on close is swallowed, and the field is still cleared.
    if (stdInStream != null) {
      try {
        stdInStream.close();
      }
      catch (IOException ex) {
      }
      stdInStream = null;
    }

    if (stdOutStream != null) {
      try {
        stdOutStream.close();
      }
      catch (IOException ex) {
      }
      stdOutStream = null;
    }

    if (stdErrStream != null) {
      try {
        stdErrStream.close();
      }
      catch (IOException ex) {
      }
      stdErrStream = null;
    }

  }

  /**
   * Return true if the input filter is enabled
   */
  public boolean hasInputFilter() {
    return inputFilter != null;
  }

  /**
   * Enable or disable the input filter.
   */
  public void setInputFilterEnabled(boolean value) {
    if (value) {
      // Each enable creates a fresh filter, dropping whatever state the previous one held.
      inputFilter = new EscapeSequenceFilter();
    }
    else {
      inputFilter = null;
    }
  }

  /**
   * Get the end of line string used for commands
   */
  public String getCommandEol() {
    return commandEol;
  }

  /**
   * Set the end of line string used for commands
   */
  public void setCommandEol(String value) {
    // Null is stored as an empty string, so getCommandEol never returns null.
    commandEol = value == null ? "" : value;
  }

  /**
   * Get the terminal type.
   */
  public String getTerminalType() {
    return terminalType;
  }

  /**
   * Set the terminal type.
   */
  public void setTerminalType(String value) {
    terminalType = value;
  }

  /**
   * Get the terminal modes.
   */
  public String getTerminalModes() {
    // Reads pairs of a mode byte and an int value until a zero mode; what setTerminalModes("53=1")
    // wrote reads back as "53=1".
    BinaryPacketBuffer bb = new BinaryPacketBuffer(terminalModes);
    int mode = 0;
    StringBuffer sb = new StringBuffer();
    while ((mode = bb.readByte()) != 0) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(mode + "=" + bb.readInt());
    }
    return sb.toString();
  }

  /**
   * Set the terminal modes as a comma separated list of "mode=value" pairs.
   */
  public void setTerminalModes(String value) {
    // Example: "53=1,3=127" writes 53, the int 1, 3, the int 127 and then a closing 0.
    String[] modes = StringUtil.split(value, ",", true);
    BinaryPacketBuffer bb = new BinaryPacketBuffer();
    for (int i = 0; i < modes.length; i++) {
      String[] param = StringUtil.split(modes[i], "=", true);
      // The mode must fit a signed byte, so a value of 128 or more throws NumberFormatException.
      byte mode = Byte.parseByte(param[0]);
      // A zero mode ends the list early and later entries are dropped, because zero is the
      // terminator.
      if (mode == 0) {
        break;
      }
      bb.writeByte(mode);
      bb.writeInt(Integer.parseInt(param[1]));
    }
    // terminal modes have a terminating byte
    bb.writeByte(0);
    terminalModes = bb.toByteArray();
  }

  /**
   * Send the file given by "fileName" to StdIn.
   */
  protected void sendStdInFile(String fileName) {
    // send now if the channel is open, otherwise remember the file for later
    if (stdInChannel != null && !stdInChannel.isEof()) {
      FileInputStream fis = null;
      int read = 0;
      boolean stop = false;
      try {
        // opening throws if it doesn't exist
        fis = new FileInputStream(fileName);
        read = 0;
        long totRead = 0;
        // The file is sent in chunks of 16384 bytes, and the running total is logged after each
        // write.
        byte[] buf = new byte[16384];
        logMessage("[StdInFile] Start sending \"" + fileName + "\".");
        while ((read = fis.read(buf, 0, buf.length)) > 0) {
          totRead += read;
          stdInChannel.writeData(buf, 0, read);
          logMessage("[StdInFile] " + totRead + " bytes sent for \"" + fileName + "\".");

          // exception is an inherited error field; once it is set, sending stops and the finish
          // message is not logged.
          if (exception != null) {
            logMessage("[StdInFile] " + exception.getMessage());
            stop = true;
            break;
          }
        }
        if (!stop) {
          logMessage("[StdInFile] Finish sending \"" + fileName + "\".");
        }
      }
      catch (IOException ex) {
        // A missing file or a read error comes out as ProviderException 305.
        throw new ProviderException(305,
            "An I/O exception has occurred: " + ProviderException.describe(ex));
      }
      finally {
        if (fis != null) {
          try {
            fis.close();
          }
          catch (Exception ex2) {
          }
          fis = null;
        }
        // The name is cleared on success and on failure alike, so a given file is attempted once
        // by this call.
        stdInFileName = "";
      }
    }
    else {
      // With no open channel, the name is stored in stdInFileName instead of being sent.
      stdInFileName = fileName;
    }
  }

  @Override
  public void reset() {
    // reset this class's properties, then the base class's
    resetChannelDefaults();
    super.reset();
  }

  public void isCrLfClean(byte[] request) {
    // Writes the whole array to stdin through appendInput.
    appendInput(request, 0, request.length);
  }

  /**
   * Write the specified request to stdin.
   */
  public void appendInput(byte[] request, int offset, int length) {
    // Without a channel, the data is dropped without any error.
    if (stdInChannel != null) {
      stdInChannel.writeData(request, offset, length);
    }
  }

  @Override
  public void interrupt() throws ProviderException {
    interruptInternal();
  }

  @Override
  protected String getConfigValue(PropertyAccessor pa) {
    // A bare property returns its current value. Otherwise the value is applied, and the method
    // ends by returning an empty string.
    if (pa.matchesName("CommandEOL")) {
      if (pa.isBare()) {
        return getCommandEol();
      }
      setCommandEol(pa.getValue());
    }
    else
      if (pa.matchesName("TerminalModes")) {
        if (pa.isBare()) {
          return getTerminalModes();
        }
        setTerminalModes(pa.getValue());
      }
      else
        if (pa.matchesName("EncodedTerminalModes")) {
          if (pa.isBare()) {
            return StringUtil.encodeBytes(terminalModes);
          }
          // The converted bytes are stored as they are, without parsing or a terminator being
          // added.
          terminalModes = StringUtil.encodeString(pa.getValue());
        }
        else
          if (pa.matchesName("TerminalWidth")) {
            if (pa.isBare()) {
              return Integer.toString(terminalWidth);
            }
            terminalWidth = pa.getInt();
          }
          else
            if (pa.matchesName("TerminalHeight")) {
              if (pa.isBare()) {
                return Integer.toString(terminalHeight);
              }
              terminalHeight = pa.getInt();
            }
            else
              if (pa.matchesName("TerminalUsePixel")) {
                if (pa.isBare()) {
                  return Boolean.toString(terminalUsePixel);
                }
                terminalUsePixel = pa.getBoolean();
              }
              else
                if (pa.matchesName("StdInFile") && !pa.isBare()) {
                  sendStdInFile(pa.getValue());
                }
                else
                  if (pa.matchesName("DisconnectOnChannelClose")) {
                    if (pa.isBare()) {
                      return Boolean.toString(disconnectOnChannelClose);
                    }
                    disconnectOnChannelClose = pa.getBoolean();
                  }
                  else
                    if (pa.matchesName("UseTerminal")) {
                      if (pa.isBare()) {
                        return Boolean.toString(useTerminal);
                      }
                      useTerminal = pa.getBoolean();
                    }
                    else
                      if (pa.matchesName("TerminalType")) {
                        if (pa.isBare()) {
                          return getTerminalType();
                        }
                        setTerminalType(pa.getValueString());
                      }
                      else {
                        return super.getConfigValue(pa);
                      }
    return "";
  }

  /**
   * Called when standard error data is received.
   */
  public abstract void onStdErr(byte[] data);

  /**
   * Called when standard output data is received.
   */
  public abstract void onStdOut(byte[] data);

  @Override
  protected void onChannelClose(SshChannel channel) {
    // Closes of any other channel are ignored.
    if (channel == stdInChannel) {
      // channel is closed
      channelClosed = true;
      // wake up waiters on the sync object
      HashtableUtil.signal(this.syncObject);

      if (disconnectOnChannelClose) {
        logoff();
      }
    }
  }

  @Override
  protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer message) {
    if (channel == stdInChannel) {
      // output data
      byte[] data = message.readBytes();

      // The stream gets the raw bytes before filtering, while onStdOut gets the filtered ones.
      if (stdOutStream != null) {
        try {
          stdOutStream.write(data, 0, data.length);
        }
        catch (IOException ex) {
          // After a write failure the stream is dropped, so later data goes only to onStdOut.
          reportError(304,
              "Could not write to StdOutStream: " + ProviderException.describe(ex));
          stdOutStream = null;
        }
      }

      if (inputFilter != null) {
        data = inputFilter.filter(data);
      }

      onStdOut(data);
    }
  }

  @Override
  protected void onChannelExtendedData(SshChannel channel, BinaryPacketBuffer message) {
    if (channel == stdInChannel) {
      // stderr data
      int dataType = message.readInt();
      // Only extended type 1 is passed on; any other type is reported as error 304, and its bytes
      // are left unread.
      if (dataType == 1) {
        byte[] data = message.readBytes();

        if (stdErrStream != null) {
          try {
            stdErrStream.write(data, 0, data.length);
          }
          catch (IOException ex) {
            reportError(304,
                "Could not write to StdErrStream: " + ProviderException.describe(ex));
            stdErrStream = null;
          }
        }
        if (inputFilter != null) {
          data = inputFilter.filter(data);
        }

        onStdErr(data);
      }
      else {
        reportError(304,
            "Unexpected channel extended data type: " + dataType + ".");
      }
    }
  }

  /**
   * Called when the channel notifies of requests
   */
  @Override
  protected void onChannelRequest(SshChannel channel, String requestName, BinaryPacketBuffer message,
      boolean[] wantReply) {
    if (channel == stdInChannel) {
      if (requestName.equals("exit-status")) {
        // exit code
        exitStatus = message.readInt();
      }
      else
        if (requestName.equals("exit-signal")) {
          // Fields are read in order: a blob and a boolean are skipped, the string is kept as
          // exitSignal, and a final blob is dropped.
          message.readBlob();
          message.readBoolean();
          exitSignal = message.readString("UTF8");
          message.readBlob();
        }
        else
          if (requestName.equals("keepalive@openssh.com")) {
            // keepalive requests get no reply here: the transport answers them itself
            wantReply[0] = false;
            // Returning here keeps the false reply instead of the true one set below.
            return;
          }
    }
    // Every other request, including those on other channels, is marked as wanting a reply.
    wantReply[0] = true;
  }
}
