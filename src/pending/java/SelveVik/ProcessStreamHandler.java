package SelveVik;

/**
 * Terminal channel that forwards process output and events to its owner callback.
 */
public class ProcessStreamHandler extends TerminalChannel {

  private ProcessEventListener callback = null;

  public ProcessStreamHandler(Object arg, Object opts) {
    super(arg, opts);

    if (arg instanceof ProcessEventListener) {
      callback = (ProcessEventListener) arg;
    }

    setStreamingEnabled(true);
    setCommandMode(true);
    disconnectOnChannelClose = false;
    useTerminal = false;
  }

  @Override
  public void reset() {
    super.reset();

    disconnectOnChannelClose = false;
  }

  @Override
  public void setOwner(Object newOwner) {
    if (newOwner instanceof ProcessEventListener) {
      callback = (ProcessEventListener) newOwner;
    }
    super.setOwner(newOwner);
  }

  @Override
  protected String getConfigValue(Attribute4 conf) {
    if (conf.matchesName("CommandHasExited")) {
      return "" + channelClosed;
    }
    if (conf.matchesName("CloseStdIn")) {
      try {
        closeStdIn();
      } finally {
        completeRequest();
      }
      return "";
    } else {
      return super.getConfigValue(conf);
    }
  }

  private void closeStdIn() {

    synchronized (channelLock) {
      // wait until the remote process has exited
      while (!channelClosed) {
        waitForEvents();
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
          stdInChannel.closeInput();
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
      callback.onConnectionEvent(id, detail);
    }
  }

  @Override
  public void fireProtocolEvent(int id, String detail) {
    if (callback != null) {
      callback.onProtocolEvent(id, detail);
    }
  }

  @Override
  public void logMessage(int level, String str) {
    if (callback != null) {
      callback.onLog(level, str);
    }
  }

  @Override
  public void onStdErr(byte[] buf) {
    if (callback != null) {
      callback.onStdErr(buf);
    }
  }

  @Override
  public void onStdOut(byte[] buf) {
    if (callback != null) {
      callback.onStdOut(buf);
    }
  }
}
