package SelveVik;

/**
 * One entry of a remote directory listing (SSH_FXP_NAME, draft-ietf-secsh-filexfer): the long name
 * as the server formats it, the file name, its kind, size and formatted modification time.
 */
class DirectoryEntry
{
  private String longName = "";
  private String fileName = "";
  // SSH_FILEXFER_TYPE_*: 1 regular, 2 directory, 3 symbolic link, 4 special, 5 unknown.
  private int fileType = 5;
  private int mode = 0;
  private long size = 0L;
  private String date = "";
  private int ownerId = -1;
  private int groupId = -1;

  DirectoryEntry(String longName, String fileName, boolean directory, boolean symlink, long size, String date)
  {
    this(longName, fileName, symlink ? 3 : directory ? 2 : 1, 0, size, date);
  }

  DirectoryEntry(String longName, String fileName, int fileType, int permissions, long size, String date)
  {
    this.longName = longName;
    this.fileName = fileName;
    this.fileType = fileType;
    this.mode = permissions;
    this.size = size;
    this.date = date;
  }

  public String getText()
  {
    return longName;
  }

  public String getEntry()
  {
    return longName;
  }

  public String getFileName()
  {
    return fileName;
  }

  public String getName()
  {
    return fileName;
  }

  public int getKind()
  {
    return fileType;
  }

  public boolean isDirectory()
  {
    return fileType == 2;
  }

  public boolean isSymlink()
  {
    return fileType == 3;
  }

  public long getSize()
  {
    return size;
  }

  public String getDate()
  {
    return date;
  }

  public String getTimeText()
  {
    return date;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public void setOwnerId(int ownerId)
  {
    this.ownerId = ownerId;
  }

  public void setGroupId(int groupId)
  {
    this.groupId = groupId;
  }
}
