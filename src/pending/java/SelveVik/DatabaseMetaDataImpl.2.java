package SelveVik;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DatabaseMetaDataImpl implements DriverConnection, Marker5 {
	public static final Object LOCK = new Object();
	private static HashMap<String, Boolean> booleanSettings;
  private static final Object cacheLock = new Object();
  private static final Object LOG_LOCK = new Object();
  private static boolean initialized = false;
  public int columnIndex = -1;
  protected CacheManager connection;
  protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
  protected ConversionSettings metaCache = new ConversionSettings();
  protected ConnectionSettings configLoader;
  private Context activeConnection;
  private SqlNodeVisitor dataSourceHandle;
  private String clientId = UuidHex.randomHex();
	private String idHeader = "Q-Id";
  private Logger3 logSink;
  private String catalogName = null;
  private String catalogName2;
  private String catalogName3;
  private Result sessionInfo;
  private BulkRowsManager transactionState;
  private ConnectionManager2 cursorState;
  private boolean closed = false;
  private EventListener4 dataSource = null;
  private MessageSink4 queryBuilder = null;
  private Resolver cachedResult = null;
  ConversionMode catalogMode = ConversionMode.SECONDARY;
  ConversionMode fallbackMode = ConversionMode.PRIMARY;
	private String sessionId;
	private StorageAccess authContext;

	// Builds a connection string from the properties. Option bits: 1 sorts the keys,
	// 0x10 and 0x20 mask secret values, 0x100 to 0x1000 leave out groups of keys,
	// 0x2000 skips values that are not strings.
	final class PropertyStringBuilder {

		private DatabaseMetaDataImpl owner;
		private Hashtable<String, Object> properties;
		private List<String> filters;
		private int options;

		public PropertyStringBuilder(DatabaseMetaDataImpl owner) {
			this.owner = owner;
			this.properties = owner.properties;
		}

		public PropertyStringBuilder(DatabaseMetaDataImpl owner, String connectionString) {
			this.owner = owner;
			this.properties = parseProperties(connectionString);
		}

		/**
		 * Used only for nested values so they inherit the parent's option bits.
		 */
		private PropertyStringBuilder(DatabaseMetaDataImpl owner, Hashtable<String, Object> properties, int options) {
			this.owner = owner;
			this.properties = properties;
			this.options = options;
		}

		public void setOptions(int options) {
			this.options = options;
		}

		public void addFilter(String filter) {
			if (this.filters == null) {
				this.filters = new ArrayList<String>();
			}
			this.filters.add(filter);
		}

		public String toConnectionString() {
			CookieBuilder s = new CookieBuilder();

			Vector<String> v = new Vector<String>();
			Enumeration<String> eProp = this.properties.keys();
			while (eProp.hasMoreElements()) {
				v.add(eProp.nextElement());
			}

			// Without bit 1 the keys come out in Hashtable enumeration order, so the output order
			// of an unsorted string is not stable.
			if((this.options & 1) > 0) {
				Collections.sort(v);
			}

			for(int i = 0; i < v.size(); i++) {
				String key = v.elementAt(i);
				// A key that matches a filter is appended here and may be appended again by the
				// exclusion test below, so the same key can appear more than once. A key matching
				// two filters is appended once for each match.
				if(this.filters != null) {
					for(String filterKey : this.filters) {
						if(StringUtil.equalsIgnoreCase2(filterKey, key)) {
							appendProperty(s, key);
						}
					}
				}

				// Each exclusion bit only takes effect when it is set: with 0x100 clear, the
				// isExcludedA check is skipped and the key passes that test. A key has to pass all
				// five tests to be appended here.
				if (((this.options & 0x100) <= 0 || !owner.isExcludedA(key)) &&
				((this.options & 0x200) <= 0 || !owner.isExcludedB(key)) &&
				((this.options & 0x400) <= 0 || !owner.isExcludedC(key)) &&
				((this.options & 0x800) <= 0 || !owner.isExcludedD(key)) &&
				((this.options & 0x1000) <= 0 || !owner.isExcludedE(key))) {
					appendProperty(s, key);
				}
			}

			return s.build();
		}

		private void appendProperty(CookieBuilder s, String key) {
			// This key is never written out, whatever the options or filters.
			if(key.equals("connectionobject")) {
				return;
			}
			
			Object o = this.properties.get(key);
			String value;
			
			if(!(o instanceof String)) {
				if((this.options & 0x2000) > 0) {
					return;
				}
				// A value that is not a string is written as its hash code, not its contents. A
				// null value would throw here, because o.hashCode() is called with no null check.
				value = ("" + o.hashCode());
			} else {
				value = (String)o;
			}

			// Masking only applies to non-empty string values. Hash-code values and empty strings
			// are written unmasked.
			if (o instanceof String && !StringUtil.isEmpty((String)o)) {
				if ((this.options & 0x10) > 0) {
					if (owner.isSecretKey(key)) {
						value = "*****";
					} else if (owner.isExternalToken(key, value)) {
						value = "externalToken://*****";
					}
				}
				// Bit 0x20 is checked after 0x10, so for secret properties it overrides any
				// externalToken marker with a plain mask.
				if((this.options & 0x20) > 0 && owner.isSecretProperty(key)) {
					value = "*****";
				}
			}

			// These keys hold nested connection strings. They are parsed and rebuilt with the same
			// options, so masking, sorting and exclusions also apply inside them.
			if(StringUtil.equalsIgnoreCase2("cacheconnection", key) ||
			StringUtil.equalsIgnoreCase2("other", key) ||
			StringUtil.equalsIgnoreCase2("profilesettings", key) ||
			StringUtil.equalsIgnoreCase2("ssoproperties", key)) {
				// If the nested value does not parse, parseProperties returns an empty table and
				// the key is written with an empty string.
				value = new PropertyStringBuilder(this.owner, this.parseProperties(value), this.options).toConnectionString();
			}

			s.add(key, value);
		}

		/**
		 * On any parse error the pairs read so far are kept and the rest are dropped silently. A
		 * later duplicate key overwrites an earlier one.
		 */
		private Hashtable<String, Object> parseProperties(String connectionString) {
			Hashtable<String, Object> result = new Hashtable<String, Object>();

			try {
				ConnectionStringParser2 parser = new ConnectionStringParser2(connectionString);

				ConnectionPair pair;
				while ((pair = parser.nextPair()) != null) {
					result.put(pair.type, pair.defaultValue);
				}
			} catch (Exception ex) {
				// if we can't parse the value ignore it.
			}

			return result;
		}
	}

  class ComponentHolder {
    public JobContext job;
    public ColumnResolver2 configuration;
    public AbstractOpFactory opFactory;
    public ResultReader resultReader;
    public ItemProvider bulkInfoColumns;
    public PartSplitter partSplitter;
    public NameListProvider nameListProvider;
    public ExecutorFactory transaction;
    public QueryExecutor2 deleteKeyProvider;
  }

  // Settings read once from the connection properties.
  class ConnectionSettings {

    public Integer defaultColumnSize;
    public Integer defaultDecimalPrecision;
    public Integer defaultDecimalScale;
    public Integer defaultTimestampScale;
    public Integer booleanColumnSize;
    public Integer dateTimeColumnSize;
    public Integer timeColumnSize;
    public Integer dateColumnSize;

    public String logFile;
    public String logModules;

    Integer maxColumnSize;
    public Integer maxPrecision;
    public Integer maxKeyColumnSize;
    public Boolean offline;
    public Boolean queryPassthrough;

    public Boolean disableTelemetry;

    public boolean returnCatalog;
    public boolean returnSchema;
    public boolean returnViewsAsTables;
    public boolean mapResultColumnsAsOutParameters;
    public String browsableCatalogs;
    public String browsableSchemas;
    public String tables;
    public String views;
    public boolean upperCaseIdentifiers;
    public boolean convertDateTimeToGmt;
    public String queryEngineMode;
    public boolean caseSensitive;

    private boolean loaded = false;

    public ConnectionSettings() {
    }

    /**
     * Uses double-checked loading on this instance. The loaded flag is not volatile, so another
     * thread may skip the lock and read fields before they are fully published. After reset(), the
     * next load re-reads every property.
     */
    public void load(DatabaseMetaDataImpl target) {
      if (!loaded) {
        synchronized (this) {
          if (!loaded) {
            defaultColumnSize = readInteger(target, "defaultcolumnsize");
            defaultDecimalPrecision = readInteger(target, "defaultdecimalprecision");
            defaultDecimalScale = readInteger(target, "defaultdecimalscale");
            defaultTimestampScale = readInteger(target, "defaulttimestampscale");

            booleanColumnSize = readInteger(target, "booleancolumnsize");
            dateTimeColumnSize = readInteger(target, "datetimecolumnsize");
            dateColumnSize = readInteger(target, "datecolumnsize");
            timeColumnSize = readInteger(target, "timecolumnsize");

            logFile = readLogFile(target);
            logModules = readLogModules(target);
            maxPrecision = readInteger(target, "maxprecision");
            maxKeyColumnSize = readInteger(target, "MaxKeyColumnSize");
            offline = readBoolean(target, "offline");
            // The property name for query passthrough can be replaced by a global setting, with
            // "QueryPassthrough" as the default.
            queryPassthrough = readBoolean(target, Settings.instance.getValue(DriverProperty.QueryPassthroughAlternativeName, "QueryPassthrough"));
            disableTelemetry = readBoolean(target, "DisableTelemetry");
            // The connection property wins. The system property is consulted only when the
            // connection property is absent or unparsable.
            if(disableTelemetry == null) {
              disableTelemetry = readBooleanSetting("DisableTelemetry");
            }

            returnCatalog = target.getBooleanProperty("ReturnCatalog", true);
            returnSchema = target.getBooleanProperty("ReturnSchema", true);
            returnViewsAsTables = target.getBooleanProperty("ReturnViewsAsTables", false);
            mapResultColumnsAsOutParameters = target.getBooleanProperty("MapResultColumnsAsOutParameters", false);
            browsableCatalogs = target.getStringProperty("BrowsableCatalogs");
            browsableSchemas = target.getStringProperty("BrowsableSchemas");
            tables = target.getStringProperty("Tables");
            views = target.getStringProperty("Views");
            upperCaseIdentifiers = target.getBooleanProperty("UpperCaseIdentifiers", false);
            convertDateTimeToGmt = target.getBooleanProperty("convertdatetimetogmt", false);
            queryEngineMode = target.getStringProperty("QueryEngineMode");
            // Only the value "CaseSensitive", compared case-insensitively, turns this on. Anything
            // else, including null, leaves it off.
            if (StringUtil.equalsIgnoreCase2(queryEngineMode, "CaseSensitive")) {
              caseSensitive = true;
            } else {
              caseSensitive = false;
            }
            loaded = true;
          }
        }
      }
    }

    public void reset() {
      loaded = false;
    }

    private String readLogModules(DatabaseMetaDataImpl target) {
      return target.getStringProperty("Logmodules");
    }

    private String readLogFile(DatabaseMetaDataImpl target) {
      // The environment or global setting takes precedence over the Logfile connection property.
      String s = ConnectionStringParser.readSetting("CDATA_LOG_FILE", null, null);
      if (StringUtil.isEmpty(s)) {
        s = target.getStringProperty("Logfile");
      }
      // Relative paths are resolved against the working directory. Values containing "://" are
      // left as URLs. If resolution fails, the relative path is kept as is.
      if (s != null && s.length() > 0 &&
        !StringUtil.isAbsolutePath(s) &&
        s.indexOf("://") < 0) {
        try {
          s = StringUtil.resolvePath(target.getWorkingDirectory(), s);
        } catch (Exception ex) {
        }
      }
      return s;
    }

    /**
     * Returns null both when the property is unset and when it fails to parse, so callers cannot
     * tell these two cases apart.
     */
    private Integer readInteger(DatabaseMetaDataImpl target, String key) {
      String s = target.getStringProperty(key);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseInt(s, 0);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }

    private Boolean readBoolean(DatabaseMetaDataImpl target, String key) {
      String s = target.getStringProperty(key);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseBoolean2(s, false);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }

    private Boolean readBooleanSetting(String key) {
      String s = StringUtil.getSystemProperty(key, null);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseBoolean2(s, false);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }
  }

  // Builds and caches metadata provider chains by option bits:
  // 2 logging, 4 metadata cache, 8 pseudo tables, 0x10 user defined views.
  class MetadataCacheFactory {
    public final long baseFlags;
    public final long fullFlags;
    private Hashtable<Long, Context> cachedEntries = new Hashtable<Long, Context>();
    private DatabaseMetaDataImpl connection;

    public MetadataCacheFactory(DatabaseMetaDataImpl connection) {
      this.connection = connection;

      this.baseFlags = computeBaseFlags();
      this.fullFlags = computeFullFlags();
    }

    /**
     * Double-checked lookup: the unsynchronized get is a fast path, and the second get under the
     * lock keeps two threads from building layers for the same flags.
     */
    public Context getOrCreate(long optionFlags) throws Exception {
      Context result = cachedEntries.get(optionFlags);

      if (result == null) {
        synchronized (cachedEntries) {
          result = cachedEntries.get(optionFlags);
          if (result == null) {
            result = createLayers(optionFlags);
            cachedEntries.put(optionFlags, result);
          }
        }
      }

      return result;
    }

    /**
     * Entries that implement Runnable2 are run before removal. Removing during key enumeration is
     * done under the lock on the Hashtable's own keys enumeration.
     */
    public void clear() throws Exception {
      synchronized (cachedEntries) {
        Enumeration<Long> eFlags = cachedEntries.keys();
        while (eFlags.hasMoreElements()) {
          long key = eFlags.nextElement();
          Context value = cachedEntries.get(key);
          if (value instanceof Runnable2) {
            ((Runnable2) value).run();
          }
          cachedEntries.remove(Long.valueOf(key));
        }
      }
    }

    /**
     * Layer order matters: logging wraps the base context first, then MetadataQuery2, then the
     * cache, pseudo-table filter and view layers each wrap everything beneath them. So with bit 2
     * alone the result is MetadataQuery2 over LoggingMetadata over the base.
     */
    private Context createLayers(long optionFlags) throws Exception {
      Context target = this.connection.getBaseContext();

      if ((optionFlags & 2L) > 0L) {
        target = new LoggingMetadata(target, this.connection);
      }

      target = new MetadataQuery2(
        this.connection,
        target
      );

      if ((optionFlags & 4L) > 0L) {
        target = new CachedMetadataProvider(connection, target);

        try {
          // Called right after the cache wraps its target. Any failure is logged at level 1 and
          // rethrown as a CORE error, so no broken layer gets cached in cachedEntries.
          target.rollback();
        } catch (Exception e) {
          this.connection.logMessage(1, LogCategory.METADATA, StringUtil.getMessage(e));
          throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
        }

      }

      if ((optionFlags & 8L) > 0L) {
        target = new MetadataFilter(
          connection,
          target,
          createPseudoProvider()
        );
      }

      if ((optionFlags & 0x10L) > 0L) {
        target = new ViewAwareCatalog(connection, target);
        // The external views store is registered before the local views source.
        if (connection.getObjectProperty("UserDefinedViewsStore") != null) {
          Object store = connection.getObjectProperty("UserDefinedViewsStore");

          ((ViewAwareCatalog) target).registerSource(new ViewListLoader(connection, store));
        }

        ((ViewAwareCatalog) target).registerSource(LocalViews.getInstance(connection, connection.getViewsStoreName()));
      }

      return target;
    }

    /**
     * Base flags never include the metadata cache bit 4. Only fullFlags can add it. For example,
     * with a pseudo provider and a views store, base is 2|8|0x10 = 0x1A.
     */
    private long computeBaseFlags() {
      long result = 2L;
      if ((Class) this.connection.getProperty(DriverProperty.PseudoTableProvider) != null) {
        result |= 8L;
      }

      // if there's a views store to read from, include in all cases
      if (!StringUtil.isEmpty(connection.getViewsStoreName())) {
        result |= 0x10L;
      }

      return result;
    }

    private long computeFullFlags() {
      long result = 2L;
      // The cache bit is set only when caching is enabled or forced, and at least one cache
      // feature is present.
      if ((!connection.metaCache.isMetadataCacheDisabled() || connection.getBooleanProperty("ForceMetadataCache", false)) &&
        hasAnyFeature(CachedMetadataProvider.buildCacheFlags(connection))) {
        result |= 4L;
      }
      if ((Class) this.connection.getProperty(DriverProperty.PseudoTableProvider) != null) {
        result |= 8L;
      }

      // if there's a views store to read from, include in all cases
      if (!StringUtil.isEmpty(connection.getViewsStoreName())) {
        result |= 0x10L;
      }

      return result;
    }

    private MetadataSource createPseudoProvider() throws Exception {
      Class pseudoMetadata = (Class) this.connection.getProperty(DriverProperty.PseudoTableProvider);

      // Returns null when no provider class is configured. Otherwise a new instance is created and
      // initialized for each call.
      MetadataSource pseudoProvider = pseudoMetadata == null ? null : (MetadataSource) pseudoMetadata.newInstance();
      if(pseudoMetadata != null) {
        pseudoProvider.initialize(this.connection);
      }
      return pseudoProvider;
    }
  }

  // Forwards each call to every listener in the list.
  class CompositeListener implements ResultHandler3 {
    /**
     * A null list makes every call do nothing. Listeners run in list order, and the first
     * exception stops the remaining listeners.
     */
    private final List<ResultHandler3> listeners;

    public CompositeListener(List<ResultHandler3> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void start() throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 h : this.listeners) {
          h.start();
        }
      }
    }

    @Override
    public void stop() throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 h : this.listeners) {
          h.stop();
        }
      }
    }

    @Override
    public void handle(QueryNode2 value) throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 h : this.listeners) {
          h.handle(value);
        }
      }
    }
  }

  // Logs metadata queries and applies the catalog, schema and upper case settings to their results.
  class LoggingMetadata extends AbstractMetadataProvider implements MetadataStatement {

    private DatabaseMetaDataImpl connection;

    public LoggingMetadata(Context source, DatabaseMetaDataImpl connection) {
      super(connection, source);
      this.connection = connection;
    }

    @Override
    public Catalog2[] getCatalogs2()
      throws Exception {
      this.connection.logMessage(2, LogCategory.METADATA, MessageBundle.format("Executing catalog query"));
      long st = System.currentTimeMillis();
      try {
        // A null result is passed through unchanged. When returnCatalog is off, a non-null result
        // becomes an empty array.
        Catalog2[] result = getDelegate().getCatalogs2();
        if (result != null) {
          connection.configLoader.load(connection);
          if (!connection.configLoader.returnCatalog) {
            result = new Catalog2[0];
          }
        }
        long et = System.currentTimeMillis();

        this.connection.logMessage(2,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " catalog query"),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " catalog query"),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    @Override
  public NameList[] getSchemas2(String pattern)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing schema query: [{0}]", new Object[] {pattern == null
          ? "<NULL>"
        : pattern}));

      long st = System.currentTimeMillis();
      try {
        NameList[] result = getDelegate().getSchemas2(pattern);
        if (result != null) {
          final ConnectionSettings settings = connection.getConnectionSettings();
          // Copies are built into a new array so the delegate's array is not changed. Entries that
          // need no change are reused.
          if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
            NameList[] result2 = new NameList[result.length];
            for (int i = 0; i < result.length; i++) {
              NameList r = result[i];
              String catalog = r.getName();
              String schema = r.getLabel();
              boolean modified = false;
              if (!settings.returnCatalog && catalog != null) {
                catalog = null;
                modified = true;
              }
              if (!settings.returnSchema && schema != null) {
                schema = null;
                modified = true;
              }
              // Upper-casing marks the entry as modified even when the names are already upper
              // case, so a copy is always made.
              if (settings.upperCaseIdentifiers) {
                catalog = StringUtil.toUpperCase(catalog);
                schema = StringUtil.toUpperCase(schema);
                modified = true;
              }
              if (modified) {
                result2[i] = NameList.withNames(r, catalog, schema);
              } else {
                result2[i] = r;
              }
            }

            result = result2;
          }
        }

        long et = System.currentTimeMillis();

        // Success is logged at level 1 while the start is logged at level 2, so completions appear
        // at a lower verbosity than starts.
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " schema query: [{0}]", new Object[] {pattern == null
            ? "<NULL>"
          : pattern}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " schema query: [{0}]", new Object[] {pattern == null
            ? "<NULL>"
          : pattern}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    @Override
    public Table[] getTables2(String catalog, String pattern, String tableNamePattern, String[] types)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing table schema query: [{0}]", new Object[] {tableNamePattern == null
          ? "<NULL>"
        : tableNamePattern}));

      long st = System.currentTimeMillis();
      try {
        Table[] result = getTablesByTypes(catalog, pattern, tableNamePattern, types);

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " table schema query: Table: [{0}]", new Object[] {tableNamePattern == null
            ? "<NULL>"
          : tableNamePattern}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " table schema query: Table: [{0}]", new Object[] {tableNamePattern == null
            ? "<NULL>"
          : tableNamePattern}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    @Override
    public ColumnInfo2[] getColumns2(String catalog, String schema, String table, String pattern)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing column schema query: [{0}]", new Object[] {table == null
          ? "<NULL>"
        : table}));

      long st = System.currentTimeMillis();
      try {
        // Unlike the other methods, result is not null-checked. A null from the delegate throws
        // NullPointerException inside the filtering loop, and that is logged as an error.
        ColumnInfo2[] result = getDelegate().getColumns2(catalog, schema, table, pattern);
        ConnectionSettings settings = connection.getConnectionSettings();
        // When QueryFullMetadata lists "Columns", ordinals are renumbered even if no other setting
        // applies.
        boolean alwaysFilterColumns = indexOfIgnoreCase((String[]) connection.getProperty(DriverProperty.QueryFullMetadata), "Columns") > -1;
        if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema || alwaysFilterColumns) {
          int ordBase = 0;

          for (int i = 0; i < result.length; i++) {
            ColumnInfo2 c = result[i];
            String c0 = c.getCatalog();
            String c1 = c.getSchema();
            String c2 = c.getTable();
            String c3 = c.getColumnName();
            int ord0 = c.getOrdinal();
            boolean modified = false;
            if (!settings.returnCatalog && c0 != null) {
              c0 = null;
              modified = true;
            }
            if (!settings.returnSchema && c1 != null) {
              c1 = null;
              modified = true;
            }
            if (settings.upperCaseIdentifiers) {
              c0 = StringUtil.toUpperCase(c0);
              c1 = StringUtil.toUpperCase(c1);
              c2 = StringUtil.toUpperCase(c2);
              c3 = StringUtil.toUpperCase(c3);
              modified = true;
            }

            // renumber ordinals from zero for each table
            if (alwaysFilterColumns) {
              if (i > 0) {
                ColumnInfo2 p = result[i - 1];
                // The comparison uses the already adjusted names for the current row but the
                // previous row as stored in result. Because result[i-1] was replaced above, that
                // previous row is adjusted too. For example, table rows A, A, B get ordinals 0, 1,
                // 0.
                if (!StringUtil.equalsIgnoreCase2(c2, p.getTable())
                || !StringUtil.equalsIgnoreCase2(c1, p.getSchema())
                || !StringUtil.equalsIgnoreCase2(c0, p.getCatalog())
                ) {
                  ordBase = 0;
                }
              }
              if (ord0 != ordBase) {
                ord0 = ordBase;
                modified = true;
              }
              ordBase++;
            }
            if (modified) {
              // The table and column names are each passed twice, once for each of the paired
              // fields in copyWithValues. This array is modified in place, unlike in getSchemas2.
              result[i] = ColumnInfo2.copyWithValues(c, ord0, c0, c1, c2, c2, c3, c3, c.getDataType(), c.getTypeName(), c.getColumnSize(), c.getDecimalDigits(), c.getRadix(), c.getNullable(), c.getRemarks(), c.getDefaultValue(), c.getCharOctetLength(), c.getIsNullable(), c.getScopeCatalog(), c.getScopeSchema(), c.getScopeTable(), c.getSourceDataType());
            }
          }
        }

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " column schema query: [{0}]", new Object[] {table == null
            ? "<NULL>"
          : table}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " column schema query: [{0}]", new Object[] {table == null
            ? "<NULL>"
          : table}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    @Override
    public RoutineInfo2[] getProcedureColumns2(String catalog, String pattern, String procedure)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing procedure schema query: [{0}]", new Object[] {procedure == null
          ? "<NULL>"
        : procedure}));

      long st = System.currentTimeMillis();
      try {
        RoutineInfo2[] result = getDelegate().getProcedureColumns2(catalog, pattern, procedure);
        if (result != null) {
          final ConnectionSettings settings = connection.getConnectionSettings();
          if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
            int i0 = 0;
            for (int resultLength = result.length; i0 < resultLength; i0++) {
              RoutineInfo2 r = result[i0];
              String catalogName = r.getCatalog();
              String schemaName = r.getSchema();
              String procedureName = r.getSpecificName();
              boolean modified = false;
              if (!settings.returnCatalog && catalogName != null) {
                catalogName = null;
                modified = true;
              }
              if (!settings.returnSchema && schemaName != null) {
                schemaName = null;
                modified = true;
              }
              if (settings.upperCaseIdentifiers) {
                catalogName = StringUtil.toUpperCase(catalogName);
                schemaName = StringUtil.toUpperCase(schemaName);
                procedureName = StringUtil.toUpperCase(procedureName);
                modified = true;
              }
              if (modified) {
                // Results are replaced in the delegate's array in place. Only the specific name is
                // upper-cased as the procedure name.
                result[i0] = RoutineInfo2.copyWithNames(r, catalogName, schemaName, procedureName, r.getReturnType(), r.isDeterministic(), r.getComment());
              }
            }
          }
        }

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] {procedure == null
            ? "<NULL>"
          : procedure}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] {procedure == null
            ? "<NULL>"
          : procedure}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }
  }
}
