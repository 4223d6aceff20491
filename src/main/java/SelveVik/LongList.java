/*
 * Reads list items as long values, so each item read must be a Long.
 */
package SelveVik;

class LongList extends ValueList
{
  public long getLong(int i)
  {
    return ((Long)items.get(i)).longValue();
  }

  public long get(int i) { return getLong(i); }
}
