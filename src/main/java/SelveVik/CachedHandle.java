package SelveVik;

/**
 * An open SFTP handle that SftpChannel keeps for reuse: the handle bytes, how many transfers use
 * it now, and the time (milliseconds) after which an unused one may be closed.
 */
class CachedHandle
{
  byte[] handle;
  int refCount = 0;
  long expiresAt = 0L;

  CachedHandle(byte[] handle)
  {
    this.handle = handle;
  }
}
