package SelveVik;

/**
 * SFTP packet types, status codes and file types (draft-ietf-secsh-filexfer-02, protocol version
 * 3, with the status code INVALID_HANDLE of version 4 and later). Packet types are bytes as on
 * the wire: 200 and 201 read back as negative bytes.
 */
public class SftpCodes
{
  public static final byte SSH_FXP_INIT = 1;
  public static final byte SSH_FXP_VERSION = 2;
  public static final byte SSH_FXP_OPEN = 3;
  public static final byte SSH_FXP_CLOSE = 4;
  public static final byte SSH_FXP_READ = 5;
  public static final byte SSH_FXP_WRITE = 6;
  public static final byte SSH_FXP_LSTAT = 7;
  public static final byte SSH_FXP_FSTAT = 8;
  public static final byte SSH_FXP_SETSTAT = 9;
  public static final byte SSH_FXP_FSETSTAT = 10;
  public static final byte SSH_FXP_OPENDIR = 11;
  public static final byte SSH_FXP_READDIR = 12;
  public static final byte SSH_FXP_REMOVE = 13;
  public static final byte SSH_FXP_MKDIR = 14;
  public static final byte SSH_FXP_RMDIR = 15;
  public static final byte SSH_FXP_REALPATH = 16;
  public static final byte SSH_FXP_STAT = 17;
  public static final byte SSH_FXP_RENAME = 18;
  public static final byte SSH_FXP_STATUS = 101;
  public static final byte SSH_FXP_HANDLE = 102;
  public static final byte SSH_FXP_DATA = 103;
  public static final byte SSH_FXP_NAME = 104;
  public static final byte SSH_FXP_ATTRS = 105;
  public static final byte SSH_FXP_EXTENDED = (byte) 200;
  public static final byte SSH_FXP_EXTENDED_REPLY = (byte) 201;

  public static final int SSH_FX_OK = 0;
  public static final int SSH_FX_EOF = 1;
  public static final int SSH_FX_NO_SUCH_FILE = 2;
  public static final int SSH_FX_PERMISSION_DENIED = 3;
  public static final int SSH_FX_FAILURE = 4;
  public static final int SSH_FX_OP_UNSUPPORTED = 8;
  public static final int SSH_FX_INVALID_HANDLE = 9;

  public static final int SSH_FILEXFER_TYPE_REGULAR = 1;
  public static final int SSH_FILEXFER_TYPE_DIRECTORY = 2;
  public static final int SSH_FILEXFER_TYPE_SYMLINK = 3;
}
