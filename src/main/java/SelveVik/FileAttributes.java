package SelveVik;

/**
 * The file attributes of an SFTP reply (the ATTRS of draft-ietf-secsh-filexfer, versions 3 to 6),
 * read and written by FileEntry, with the parsed values under the names the SFTP client reads.
 * FileEntry keeps the three wire times in order: mtime the first (access), atime the second
 * (create, from version 4) and ctime the modify time; before version 4 the first two ints of
 * ACMODTIME land in mtime (access) and ctime (modify).
 */
class FileAttributes extends FileEntry
{
  // Times in milliseconds, 0 when the server did not send them.
  public long modifiedTime = 0L;
  public long accessTime = 0L;
  public long creationTime = 0L;
  // The POSIX mode bits, type bits included.
  public int permissions = 0;
  // SSH_FILEXFER_TYPE_*: 1 regular, 2 directory, 3 symbolic link, 4 special, 5 unknown.
  public int fileType = 5;
  // Version 6 link count (flag 0x2000, which FileEntry reads as fileIndex).
  public int linkCount = 0;
  public boolean directory = false;
  public boolean symlink = false;

  FileAttributes()
  {
  }

  FileAttributes(BinaryPacketBuffer reader, int version)
  {
    super(reader, version);
    accessTime = getMtime();
    modifiedTime = getCtime();
    creationTime = version >= 4 ? getAtime() : 0L;
    permissions = getMode();
    linkCount = getFileIndex();
    if (version >= 4)
    {
      fileType = getFormat();
    }
    else if ((flags & 0x4) != 0)
    {
      int type = getMode() & 0xF000;
      fileType = type == 0x8000 ? 1 : type == 0x4000 ? 2 : type == 0xA000 ? 3 : 4;
    }
    directory = isDirectory || fileType == 2;
    symlink = isLink || fileType == 3;
  }

  // Sets the modify time (milliseconds) that writeTo sends.
  public void setModifiedTime(long millis)
  {
    modifiedTime = millis;
    setCtime(millis);
  }
}
