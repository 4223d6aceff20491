package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
* Calls the listSchemas and getSchema methods of a delegate object by reflection.
**/
public class SchemaReader extends MethodInvoker implements KeyLookup {

  private static final int LIST_SCHEMAS = 0;
  private static final int GET_SCHEMA = 1;

  /**
   * initialized is set once registration of the methods has been attempted. If registration throws,
   * later calls skip it, and each failed invoke is logged instead.
   */
  private volatile Boolean initialized = false;
  private ConnectionLogger logger;

  // Guards the one-time registration of the methods
  private Object lock = new Object();

  public SchemaReader(Object delegate) {
    super(delegate, 2);
  }


  @Override
  public java.util.List<String> getNames() {
    try {
      ensureLoaded();
      // A result that is not a List is reported as an empty list.
      Object result = this.invokeMethod(LIST_SCHEMAS, new Object[]{});
      if (result instanceof List) {
        List list = (List) result;
        return new ArrayList<String>(list);
      }
      else
        return new ArrayList<String>();
    }
    catch (Exception e) {
      if (logger != null)
        logger.logMessage(3, Messages.META_SCHEMA.detail("ListSchemas"), MessageBundle.format("Warning: {0}", new Object[] {StringUtil.getMessage(e)}));
    }

    return new ArrayList<String>();
  }

  /**
  * Gets the schema information through the delegate's getSchema method.
  *
  * @param key The key to use to look-up the schema information.
  */
  @Override
  public String lookup(String key) throws Exception {
    try {
      ensureLoaded();
      return (String)this.invokeMethod(GET_SCHEMA, new Object[]{key});
    }
    catch (Exception e) {
      if (logger != null)
        logger.logMessage(3, Messages.META_SCHEMA.detail("GetSchema"), MessageBundle.format("Warning: {0}", new Object[] {StringUtil.getMessage(e)}));
      // Failures are logged at level 3 and returned as null rather than thrown.
      return null;
    }
  }

  /**
   * Double-checked under lock, so the methods are registered at most once even with concurrent
   * callers.
   */
  private void ensureLoaded() throws Exception {
    if (initialized)
      return;

    synchronized (lock) {
      if (initialized)
        return;

      try {
        this.registerMethod(LIST_SCHEMAS, "listSchemas", new Class[] {  });
        this.registerMethod(GET_SCHEMA, "getSchema", new Class[] { String.class  });
      }
      finally {
        initialized = true;
      }
    }
  }
}
