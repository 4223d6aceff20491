package SelveVik;

/**
 * Adds no members to BaseObjectPair and only marks the pair as a ResultWriter.
 */
public class ObjectPair2
  extends BaseObjectPair
  implements ResultWriter
{
  public ObjectPair2(Object first, Object second)
  {
    super(first, second);
  }
}
