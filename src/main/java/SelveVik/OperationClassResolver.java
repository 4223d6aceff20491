/*
 * Resolves operation names to classes from three sources in order:
 * QueryCapabilities.CLASSES_BY_NAME, a fixed table built once on the first findClass, and
 * OperationRegistry.lookup. Names lacking the "RSSBUS." prefix are tried with it first, then as
 * given.
 */
package SelveVik;

import java.util.Hashtable;

public class OperationClassResolver implements ClassResolver2
{
  private static ClassResolver2 instance = null;

  private static volatile Hashtable<String, Class> classCache = null;

  private OperationClassResolver()
  {
  }

  public static ClassResolver2 getInstance()
  {
    if (instance == null)
      instance = new OperationClassResolver();

    return instance;
  }

  @Override
  public Class findClass(String className) throws CodedException2
  {
    if (classCache == null)
    {
      // The instance is set before findClass can run, because the constructor is private and
      // objects come only from getInstance. The volatile field plus the second null check lets
      // just one thread build the table.
      synchronized (instance)
      {
        if (classCache == null)
        {
          Hashtable<String, Class> classCache = new Hashtable<String, Class>();

          //Matches the operation class per Operation Objects.
          classCache.put("RSSBUS.COREOPS.PSEUDOTABLESELECT", PseudoTableSelectOperation.class);
          classCache.put("RSSBUS.COREOPS.PSEUDOTABLEINSERT", AffectedRowsExecutor.class);
          classCache.put("RSSBUS.COREOPS.PSEUDOTABLEUPDATE", ForwardingProcessor.class);
          classCache.put("RSSBUS.COREOPS.PSEUDOTABLEDELETE", EntryProcessor.class);

          //Stored Procedures.
          classCache.put("RSSBUS.COREOPS.EXECOPERATION", QueryHandler.class);
          
          classCache.put("RSSBUS.COREOPS.INSTALLLICENSE", LicenseActivator.class);
          classCache.put("RSSBUS.COREOPS.CLEARMETADATACACHE", CacheTableCleaner.class);
          classCache.put("RSSBUS.COREOPS.LISTINDEXES", IndexInfoProvider.class);
          // The table is published only after it is fully filled, so a thread passing the outer
          // check never sees a partial table.
          OperationClassResolver.classCache = classCache;


        }
      }
    }
    Class returnClass = null;

    if (!StringUtil.startsWith(className, "RSSBUS.", true))
    {
      // in case no namespace, check core namespace
      returnClass = findBuiltinClass("RSSBUS." + className);
    }

    if (returnClass == null)
    {
      returnClass = findBuiltinClass(className);
    }

    return returnClass;
  }

  private static Class findBuiltinClass(String className)
  {
    if (QueryCapabilities.CLASSES_BY_NAME.containsKey(className))
      return QueryCapabilities.CLASSES_BY_NAME.get(className);

    if (classCache.containsKey(className))
      return classCache.get(className);

    // We haven't caught it yet, so we'll have to look for it.
    return OperationRegistry.lookup(className);
  }

  /**
   * Always returns null, so this resolver never creates objects.
   */
  @Override
  public Object loadObject(String className) throws CodedException2
  {
    // not supported
    return null;
  }
}
