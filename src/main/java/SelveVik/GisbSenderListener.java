/*
 * Declares callbacks for errors, header lines, data chunks, warnings, informational messages and
 * completion, extending ProxyEventListener.
 */
package SelveVik;

public interface GisbSenderListener extends ProxyEventListener {
  public abstract void notifyError(int f, String msg);
  public abstract void notifyHeader(String line, int type, String constraint);
  public abstract void notifyData(byte[] data, boolean eof);
  public abstract void notifyWarning(int type, String message);
  public abstract void notifyInfo(int level, String message);
  public abstract void notifyDone();
}
