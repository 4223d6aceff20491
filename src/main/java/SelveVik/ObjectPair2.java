package SelveVik;

/**
 * Adds no members to SftpClient and only marks it as a ResultWriter.
 */
public class ObjectPair2
  extends SftpClient
  implements ResultWriter
{
  public ObjectPair2(Object first, Object second)
  {
    super(first, second);
  }
}
