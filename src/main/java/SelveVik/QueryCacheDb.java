/*
 * Holds session options and an id-keyed entry table; remove ignores empty ids and does nothing
 * while the table is null.
 */
package SelveVik;

import java.util.Hashtable;

public class QueryCacheDb {
  private SessionOptions options;
  private Hashtable entries;

  public void setOptions(SessionOptions options) {
    this.options = options;
  }
  
  public SessionOptions getOptions() {
    return options;
  }
  
  public void remove(String id) {
    if (!StringUtil.isEmpty(id) && entries != null) {
      entries.remove(id);
    }
  }

}
