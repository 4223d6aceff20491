package SelveVik;

/**
 * A deadline for polling a local source that may still grow: SftpChannel keeps reading an upload
 * source that returned no data until the deadline made by create(seconds) has passed.
 */
class CertificateLoader
{
  private long deadline = 0L;

  /** Sets the deadline the given number of seconds from now and returns this. */
  CertificateLoader create(int seconds)
  {
    deadline = now() + seconds * 1000L;
    return this;
  }

  /** Milliseconds left until the deadline at the given time; 0 or less once it has passed. */
  long remaining(long atMillis)
  {
    return deadline - atMillis;
  }

  static long now()
  {
    return System.currentTimeMillis();
  }
}
