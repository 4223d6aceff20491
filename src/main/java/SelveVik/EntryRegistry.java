/*
 * Keeps a process-wide table of task descriptors keyed by their id, with every public operation
 * that uses the table synchronized on the table itself. Registration is keyed by the source
 * statement's identity, so registering the same object twice returns the same id. Callers then use
 * the id to query descriptors, flip the running flag, add usage and finally remove the entry.
 * Queries return copies of the descriptors, while the setters change the stored descriptor in
 * place.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class EntryRegistry
{
  private static Hashtable<String, TaskDescriptor> entries = new Hashtable<String, TaskDescriptor>();

  public static String registerEntry(BaseStatement source, DateTime context)
  {
    TaskDescriptor entry;

    synchronized (entries)
    {
      // Lookup executor instance. If no instance found,
      // register a new instance.
      entry = findEntry(source);

      // Create a new instance...
      if (entry == null)
      {
        entry = new TaskDescriptor(source, context);
        // The id is generated by TaskDescriptor, and the table is keyed by it.
        entries.put(entry.id, entry);
      }

      return entry.id;
    }
  }

  public static TaskDescriptor[] findEntries(String connectionId, String id)
  {
    TaskDescriptor[] items;

    synchronized (entries)
    {
      List matches = new ArrayList();
      TaskDescriptor entry;

      // A null or empty id means a scan of all entries, filtered only by connectionId when that is
      // non-null.
      if (StringUtil.isNullOrEmpty(id))
      {
        Enumeration e = entries.keys();

        while(e.hasMoreElements())
        {
          String key = (String)e.nextElement();
          entry = entries.get(key);

          if (connectionId != null && !StringUtil.isEqual(connectionId, entry.connectionId))
            continue;

          if (id != null && !StringUtil.isEqual(id, entry.id))
            continue;

          // Copies are returned, so later changes through setRunning or addUsage are not reflected
          // in the results.
          matches.add(entry.copy());
        }
      }
      else
      {
        entry = lookup(id);
        if (entry != null)
        {
          if (connectionId == null || StringUtil.isEqual(entry.connectionId, connectionId))
            matches.add(entry.copy());
        }
      }

      items = (TaskDescriptor[])matches.toArray(new TaskDescriptor[matches.size()]);
    }

    return items;
  }

  public static boolean isRunning(String id)
  {
    TaskDescriptor entry;

    if (id == null)
      return false;

    synchronized (entries)
    {
      entry = lookup(id);
      if (entry == null)
        return false;

      return entry.running;
    }
  }

  public static void setRunning(String id, boolean status)
  {
    if (id == null)
      return;

    synchronized (entries)
    {
      TaskDescriptor entry = lookup(id);
      if (entry != null)
        entry.running = status;
    }
  }

  public static void addUsage(String id, long time)
  {
    if (id == null)
      return;

    synchronized (entries)
    {
      TaskDescriptor entry = lookup(id);
      if (entry != null)
        entry.affectedRows += time;
    }
  }

  /**
   * A null id makes Hashtable throw NullPointerException, since there is no null guard here unlike
   * the other id methods.
   */
  public static void removeEntry(String id)
  {
    synchronized (entries)
    {
      if (entries.containsKey(id))
        entries.remove(id);
    }
  }

  /**
   * Compares by reference, not equals, and returns the first match. It takes no lock of its own;
   * registerEntry calls it while already holding the table lock.
   */
  public static TaskDescriptor findEntry(BaseStatement source)
  {
    Enumeration e = entries.keys();

    while(e.hasMoreElements())
    {
      String key  = (String)e.nextElement();
      TaskDescriptor entry = entries.get(key);

      // Find a match?
      //
      if (source == entry.getSource())
        return entry;
    }

    return null;
  }

  private static TaskDescriptor lookup(String id)
  {
    // Java monitors are reentrant, so callers that already hold this lock do not block here.
    synchronized (entries)
    {
      if (entries.containsKey(id))
        return entries.get(id);
    }

    return null;
  }
}
