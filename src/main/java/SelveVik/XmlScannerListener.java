package SelveVik;

/**
 * Callback set for protocol events; most receive the source name the event concerns.
 */
public interface XmlScannerListener
{
 public void onStart(String source);
 public void onClose(String source);
 public void onRecord(String source, String type, String offset, boolean route);
 public void onEnd(String source);
 public void logMessage(int code, String message);
 public void onParams(String file, String[] items);
 public void onCancel(String source);
 public void onFetch(String sql);
 public void onPrepare(String message);
 public void onBind(String source, String destination);
 public void onUpdate(String source, String type, String offset, boolean route);
 public void onRename(String source, String fileName);
}
