package SelveVik;

/**
 * Terminal channel that forwards process output and events to its owner callback.
 */
public class ProcessStreamHandler extends TerminalChannel {

  private SshShellListener callback = null;
  // Output is handed to the callback as it arrives; when off it only goes to StdOut/StdErrStream.
  private boolean streamingEnabled = false;
  // A command runs without a pseudo-terminal.
  private boolean commandMode = false;

  public ProcessStreamHandler(Object arg, Object opts) {
    super(arg, opts);

    if (arg instanceof SshShellListener) {
      callback = (SshShellListener) arg;
    }

    setStreamingEnabled(true);
    setCommandMode(true);
    disconnectOnChannelClose = false;
    useTerminal = false;
  }

  public boolean isStreamingEnabled() {
    return streamingEnabled;
  }

  public void setStreamingEnabled(boolean value) {
    streamingEnabled = value;
  }

  public boolean isCommandMode() {
    return commandMode;
  }

  public void setCommandMode(boolean value) {
    commandMode = value;
    useTerminal = !value;
  }

  @Override
  public void reset() {
    super.reset();

    disconnectOnChannelClose = false;
  }

  @Override
  public void setOwner(Object newOwner) {
    if (newOwner instanceof SshShellListener) {
      callback = (SshShellListener) newOwner;
    }
    super.setOwner(newOwner);
  }

  @Override
  protected String getConfigValue(ConfigSetting conf) {
    if (conf.matchesName("CommandHasExited")) {
      return "" + channelClosed;
    }
    if (conf.matchesName("CloseStdIn")) {
      try {
        closeStdIn();
      } finally {
        popMasterThread();
      }
      return "";
    } else {
      return super.getConfigValue(conf);
    }
  }

  /**
   * Runs command on the server: connects first when not connected, opens a session channel (with
   * a pseudo-terminal unless in command mode), sends a pending StdInFile and waits until the
   * remote process has exited and closed the channel. The connection stays open for the next
   * command (DisconnectOnChannelClose is off).
   */
  public void execute(String command) {
    synchronized (syncObject) {
      if (!isConnected()) {
        connect(true);
      }
      channelClosed = false;
      exitStatus = 0;
      exitSignal = "";
      resetMasterThread();
      try {
        stdInChannel = openChannel("session");
        if (useTerminal) {
          openTerminal(stdInChannel, getTerminalType(), terminalWidth, terminalHeight, terminalUsePixel, StringUtil.decodeString(terminalModes));
        }
        startService(stdInChannel, "exec", command);
        if (stdInFileName.length() > 0) {
          sendStdInFile(stdInFileName);
        }
        while (!channelClosed) {
          waitRemaining();
        }
      } finally {
        popMasterThread();
      }
    }
  }

  private void closeStdIn() {

    synchronized (syncObject) {
      // send EOF on standard input, then wait until the remote process has exited
      if (stdInChannel != null) {
        stdInChannel.sendClose();
      }
      while (!channelClosed) {
        waitRemaining();
        if (channelClosed) {
          break;
        }
        if (!isConnected()) {
          stdInChannel = null;
          throw new ProviderException(1001, "Command execution failed: server disconnected before the process exited.");
        }
      }
      try {
        if (stdInChannel != null) {
          stdInChannel.sendEof();
        }
      } catch (ProviderException pe) {
        logMessage(pe.getErrorCode(), pe.getMessage());
      } finally {
        stdInChannel = null;
      }
    }
  }

  @Override
  public void fireConnectionEvent(int id, String detail) {
    if (callback != null) {
      callback.notifyStatus(id, detail);
    }
  }

  @Override
  public void fireProtocolEvent(int id, String detail) {
    if (callback != null) {
      callback.notifyWarning(id, detail);
    }
  }

  @Override
  public void logMessage(int level, String str) {
    if (callback != null) {
      callback.notifyError(level, str);
    }
  }

  @Override
  public void onStdErr(byte[] buf) {
    if (callback != null && streamingEnabled) {
      callback.sendBytes(buf);
    }
  }

  @Override
  public void onStdOut(byte[] buf) {
    if (callback != null && streamingEnabled) {
      callback.sendChunk(buf);
    }
  }
}
