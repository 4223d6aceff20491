/*
 * Keeps a list of open CachedFile pages with reference counts, and openPage and releasePage change
 * it only while holding a lock shared by all instances. openPage either returns an existing page
 * with the same path, when reuse applies, or creates one and adds a reference. releasePage removes
 * and releases a page once releaseRef reports its last reference gone. release and finalize
 * release every listed page and empty the list.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Random;

public
class      PageRegistry
extends    ArrayList<CachedFile>
implements Releasable
{
  public
  PageRegistry()
  {
    super();
  }

  public
  boolean isReadOnly()
  {
    return false;
  }

  private
  boolean containsPage(final CachedFile page)
  {
    if (page == null)
      return false;

    return contains(page);
  }

  private
  CachedFile findDuplicate(final CachedFile page)
  {
    return null;
  }

  private
  CachedFile findByName(
    final String                  path,
    final CachedFile.OpenOptions  options)
    throws     Exception
  {
    for (CachedFile page: this)
    {
      if (!StringUtil2.equalsIgnoreCase(path, page.getPath()))
        continue;

      // A matching path is returned only after verifyAccess accepts the requested options; if that
      // check throws, the exception leaves openPage.
      page.verifyAccess(options, true);
      return page;
    }

    return null;
  }

  public
  CachedFile openPage(
    final String                  path,
    final CachedFile.OpenOptions  options,
    final int                     pageSize)
    throws     Exception
  {
    CachedFile page = null;
    CachedFile test = null;

    synchronized (lock)
    {
      // Reuse by name is tried only when closed is set and the EXCLUSIVE bit is absent from the
      // flags; a hit gains one reference and is returned at once.
      if (closed && (options.getFlags() & CachedFile.FileFlags.EXCLUSIVE.getValue()) !=
        CachedFile.FileFlags.EXCLUSIVE.getValue())
      {
        page = findByName(path, options);

        if (page != null)
        {
          page.incrementRef();
          return page;
        }

        // When no page was found, the options are marked not shared before a new page is built.
        options.setNotShared();
      }

      // Pending stays set if it already was, and is also forced whenever the registry reports
      // itself read-only.
      options.setPending(
        options.isPending() || isReadOnly());

      // A zero page size fails this check before any page is created.
      Checks.check(pageSize != 0, "XBase core: default page size should be "+
        "initialized");

      page = new CachedFile(path, options, pageSize);
      test = findDuplicate(page);

      if (test == null)
      {
        add(page);
        page.incrementRef();
      }

      else
      {
        page = test;
        page.incrementRef();
      }
    }

    return page;
  }

  public
  void releasePage(final CachedFile page)
  {
    synchronized (lock)
    {
      if (!containsPage(page))
        return;

      // The page stays listed while releaseRef returns false, that is, while other references
      // remain.
      if (!page.releaseRef())
        return;

      remove(page);

      page.release();
    }
  }

  protected
  void closeAll()
  {
    try
    {
      // Pages are released regardless of their reference counts, and the finally block empties the
      // list even if a release throws.
      for (CachedFile page: this)
      {
        if (page == null)
          continue;

        page.release();
      }
    }
    finally
    {
      clear();
    }
  }

  @Override
  public
  void release()
  {
    closeAll();
  }

  @Override
  protected
  void finalize() throws Throwable
  {
    try
    {
      closeAll();
    }
    finally
    {
      super.finalize();
    }
  }

                      private static Random random = new Random();
                      /**
                       * Static, so every registry instance serializes openPage and releasePage on
                       * the same monitor.
                       */
                      private static Object lock   = new Object();
                      private        boolean closed = false;

}
