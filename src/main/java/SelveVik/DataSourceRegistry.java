/*
 * Keeps driver factories by type, plus a table of opened data sources keyed by type, data source
 * and user name. getDataSource returns an existing entry, or else creates one through the
 * registered factory, attaches the observers, opens it and stores it. closeAll closes and removes
 * every entry, then forgets the factories.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DataSourceRegistry {

  // Holds a registered driver name / driver KeyBundleFactory mapping
  private Hashtable<String, KeyBundleFactory> drivers = new Hashtable<String, KeyBundleFactory>();
  // Holds opened data sources by key
  private Hashtable<String, AbstractDatabaseDriver> dataSources = new Hashtable<String, AbstractDatabaseDriver>();

  public void registerDriver(String type, KeyBundleFactory driver) {
    this.drivers.put(type, driver);
  }

  public AbstractDatabaseDriver getDataSource(String dataSource, String type, String userName, String password, List<Routine> observers) throws CodedException2 {
    // The password is not part of the key, so a later call for the same type, source and user gets
    // the cached driver whatever password it passes.
    String key = buildKey(dataSource, type, userName);
    // Lookup, creation and open all run under one lock, so concurrent callers for one key open
    // only one driver.
    synchronized (dataSources) {
      if (dataSources.containsKey(key)) {
        return dataSources.get(key);
      }
      // Create the provider
      AbstractDatabaseDriver driver = createDataSource(dataSource, type, userName, password, observers);
      if (driver != null) {
        try {
          driver.open();
          // The driver is stored only after open succeeds; a failed open is wrapped and leaves
          // nothing cached.
          this.dataSources.put(key, driver);
        }
        catch (Exception e) {
          throw ErrorChainFactory.wrap(e);
        }
      }
      return driver;
    }
  }

  public void closeAll() throws Exception {
    // If a close throws, the remaining entries stay in the table and the factories are not
    // cleared.
    for (Enumeration keys = dataSources.keys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      AbstractDatabaseDriver driver = dataSources.remove(key);
      driver.close();
    }
    drivers.clear();
  }

  private AbstractDatabaseDriver createDataSource(String dataSource, String type, String userName, String password, List<Routine> observers) throws CodedException2 {
    AbstractDatabaseDriver driver = null;
    if (drivers.containsKey(type)) {
      KeyBundleFactory copy = drivers.get(type);
      try {
        driver = copy.createKeyBundle(dataSource, type, userName, password);
        if (observers != null) {
          for (Routine observer : observers) {
            driver.setObserver(observer);
          }
        }
      }
      catch (Exception e) {
        throw ErrorChainFactory.create("Unable to create data source with driver ''{0}'', {1}", type, StringUtil.getMessage(e));
      }
    }
    if (driver == null) {
      throw ErrorChainFactory.create("Unable to load the driver ''{0}''. ", type);
    }
    return driver;
  }

  private static String buildKey(String dataSource, String type, String userName) {
    // E.g. type "sql", source "db1" and user "u1" give "sql_db1_u1".
    return type + "_" + dataSource + "_" + userName;
  }
}
