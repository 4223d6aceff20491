package SelveVik;

import java.util.ArrayList;

/** Synchronized list of entries looked up by name.
 **/
final class DatabaseDriverRegistry {
  //~ Instance fields ..........................................................

  public final ArrayList<DatabaseDriverEntry> entries = new ArrayList<DatabaseDriverEntry>();

  //~ Methods ..................................................................

  public synchronized DatabaseDriverEntry findEntry(String databaseName) {
    // Linear scan under the lock; names match without regard to case, so the first match wins.
    for (DatabaseDriverEntry e : entries) {
      if (StringUtil.equalsIgnoreCaseDefault(databaseName, e.name)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Find and insert happen under one lock, so a name is never added twice by concurrent puts.
   */
  public synchronized void putEntry(String databaseName, AbstractDatabaseDriver adt) {
    DatabaseDriverEntry d = findEntry(databaseName);

    // An existing entry keeps its stored name and only its driver is replaced.
    if (d != null) {
      d.driver = adt;
    } else {
      d           = new DatabaseDriverEntry();
      d.name      = databaseName;
      d.driver    = adt;
      entries.add(d);
    }
  }
}
