/*
 * A map from Long keys to ColumnValue entries that also carries per-instance environment settings.
 * The constructor builds an EnvironmentSettings map holding a fixed page size and a Charsets
 * object made from the host and sub-cache flag. getEnvironment and getPageSize read these back,
 * and release or finalization discards them, so settings must be read before release nulls the
 * reference.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;

abstract class ManagedEnvironment extends HashMap<Long, ColumnValue> implements ColumnLookup {

  private EnvironmentSettings settings;

  protected ManagedEnvironment(final String host, final boolean enableSubCache) throws Exception {
    super();
    this.settings = new EnvironmentSettings(host, enableSubCache);
  }

  public CharsetSpec getEnvironment() throws Exception {
    return (CharsetSpec)this.settings.getSetting(ConnectionOption.CULTURE);
  }

  @Override
  public int getPageSize() throws Exception {
    return ((Integer)this.settings.getSetting(ConnectionOption.PAGE_SIZE)).intValue();
  }

  protected void releaseSettings() {
    if (this.settings != null) {
      this.settings.release();
    }
    // Nulling the reference makes a later release or finalize skip EnvironmentSettings.release,
    // which cannot run twice because it sets handles to null.
    this.settings = null;
  }

  @Override
  public void release() {
    this.releaseSettings();
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      this.releaseSettings();
    }
    finally {
      super.finalize();
    }
  }

  private static int instanceCounter = 0;

  /**
   * Each instance takes the next counter value, so the first instance gets 1.
   */
  private int instanceId = ++ManagedEnvironment.instanceCounter;

  static final class EnvironmentSettings extends HashMap<ConnectionOption, Object> implements Releasable {
    /**
     * The PAGE_SIZE setting holds this constant, so getPageSize always returns 8056.
     */
    public static final Integer PAGE_SIZE = Integer.valueOf(8056);

    private HandleList handles = new HandleList();

    public EnvironmentSettings(final String host, final boolean enableSubCache) throws Exception {
      super();
      init(host, enableSubCache);
    }

    private void init(final String host, final boolean enableSubCache) throws Exception {
      put(ConnectionOption.PAGE_SIZE, PAGE_SIZE);
      put(ConnectionOption.CULTURE, (Object)new Charsets( 0, host, enableSubCache));
    }

    public Object getSetting(final ConnectionOption settingName) throws Exception {
      final Object setting = super.get(settingName);
      if (setting == null) {
        // A missing setting becomes an SQL exception chain naming the option, not a null return.
        throw SqlExceptions.newChain( new ErrorDetails("XBase environment variable " + settingName + " is not set"));
      }
      return setting;
    }

    @Override
    public void release() {
      this.handles.clear();
      clear();
      this.handles = null;
    }

    static final class HandleList extends ArrayList<DataCursor> {
      private HandleList() {
        super();
      }
    }
  }
}
