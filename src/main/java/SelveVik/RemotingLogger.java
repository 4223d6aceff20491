package SelveVik;

/**
 * Defines log method signature
 *
 */
public interface RemotingLogger
  {
    /**
     * Extra arguments are passed through as given; none may be supplied.
     */
    public void log(int categoryID, String title, String details, Object ... arguments);
  }
