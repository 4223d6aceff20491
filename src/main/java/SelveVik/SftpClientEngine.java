package SelveVik;

/**
 * Adds no members to SftpClient and only marks it as a ResultWriter.
 */
public class SftpClientEngine
  extends SftpClient
  implements ResultWriter
{
  public SftpClientEngine(Object first, Object second)
  {
    super(first, second);
  }
}
