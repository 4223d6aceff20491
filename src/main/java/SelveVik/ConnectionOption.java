/*
 * Fixed set of named options, ordered by the order in which they were created.
 */
package SelveVik;

public class ConnectionOption implements Comparable
  {
    private final String key;
    public static final ConnectionOption PAGE_SIZE = new ConnectionOption("pagesize");
    public static final ConnectionOption CULTURE = new ConnectionOption("culture");
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private ConnectionOption(String name)
      {
        key = name;
      }

    @Override
    public String toString()
      {
        return key;
      }

    /**
     * Difference of the two ordinals: negative when this option was created first, so PAGE_SIZE
     * against CULTURE gives a negative result.
     */
    public int compareOrdinal(ConnectionOption otherConstant)
      {
        return ordinal - otherConstant.ordinal;
      }

    @Override
    public int compareTo(Object aObject)
      {
        return compareOrdinal((ConnectionOption)aObject);
      }
  }
