package SelveVik;

/**
 * The interrupt scope that the statement and connection wrappers enter around each delegated call.
 */
public class CloseableScope extends InterruptScope
{
  private CloseableScope(InterruptScope parent)
  {
    super(parent);
  }

  public static CloseableScope enter()
  {
    return enter(CloseableScope::new);
  }
}
