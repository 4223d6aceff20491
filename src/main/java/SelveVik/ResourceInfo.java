package SelveVik;

/** The fields of a Box item (file or folder) that the item listing reports beyond the common ones. */
public class ResourceInfo {
  private final String clientCreatedTime;
  private final String clientModifiedTime;
  private final String expirationTime;
  private final String purgeTime;
  private final boolean downloadable;
  private final String sharedLinkDownloadUrl;
  private final String sharedLinkExpiration;

  public ResourceInfo(String clientCreatedTime, String clientModifiedTime, String expirationTime, String purgeTime,
                      boolean downloadable, String sharedLinkDownloadUrl, String sharedLinkExpiration) {
    this.clientCreatedTime = orEmpty(clientCreatedTime);
    this.clientModifiedTime = orEmpty(clientModifiedTime);
    this.expirationTime = orEmpty(expirationTime);
    this.purgeTime = orEmpty(purgeTime);
    this.downloadable = downloadable;
    this.sharedLinkDownloadUrl = orEmpty(sharedLinkDownloadUrl);
    this.sharedLinkExpiration = orEmpty(sharedLinkExpiration);
  }

  private static String orEmpty(String value) { return value == null ? "" : value; }

  public String getClientCreatedTime() { return clientCreatedTime; }
  public String getClientModifiedTime() { return clientModifiedTime; }
  public String getExpirationTime() { return expirationTime; }
  public String getPurgeTime() { return purgeTime; }
  /** The shared link permits downloads. */
  public boolean canDownload() { return downloadable; }
  public String getSharedLinkDownloadUrl() { return sharedLinkDownloadUrl; }
  public String getSharedLinkExpiration() { return sharedLinkExpiration; }
}
