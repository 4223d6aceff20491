package SelveVik;

/** A Drive file resource of a listing (Drive API files resource: name, mimeType, iconLink, resourceKey). */
public class DriveItem {
  private final String name;
  private final String mimeType;
  private final String iconLink;
  private final String resourceKey;

  public DriveItem(String name, String mimeType, String iconLink, String resourceKey) {
    this.name = name == null ? "" : name;
    this.mimeType = mimeType == null ? "" : mimeType;
    this.iconLink = iconLink == null ? "" : iconLink;
    this.resourceKey = resourceKey == null ? "" : resourceKey;
  }

  public String getName() { return name; }
  public String getMimeType() { return mimeType; }
  public String getIconLink() { return iconLink; }
  public String getResourceKey() { return resourceKey; }
}
