package SelveVik;

/** The Box user's account fields a client reports (max_upload_size as AccountMaxFileSize). */
public class AccountInfo {
  private long maxFileSize = 0;

  public long getMaxFileSize() { return maxFileSize; }
  public void setMaxFileSize(long value) { maxFileSize = value; }

  public void clear() {
    maxFileSize = 0;
  }
}
