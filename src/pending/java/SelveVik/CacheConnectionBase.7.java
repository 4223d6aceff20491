package SelveVik;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

// Connection state and nested helpers. LoggingMetadata wraps metadata queries with logging
// and applies the identifier settings of the connection to their results.
public class CacheConnectionBase implements SessionHandle, Marker5 {

	protected CacheManager connection;
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	protected ConversionSettings metaCache = new ConversionSettings();
	protected ConnectionSettings configLoader;

	private final static Object cacheLock = new Object();

	private static HashMap<String, Boolean> booleanSettings;

	public static final Object LOCK = new Object();

	/**
	 * -1 means no column has been selected yet.
	 */
	public int columnIndex = -1;

	private Context activeConnection;
	/**
	 * Generated per instance, so each connection object has its own identifier.
	 */
	private String clientId = UuidHex.randomHex();
	private String idHeader = "Q-Id"; //$NON-NLS-1$
	private Logger3 logSink;
	private Result sessionInfo;
	private BulkRowsManager transactionState;
	private ConnectionManager2 cursorState;
	private EventListener4 dataSource = null;
	private MessageSink4 queryBuilder = null;
	private Resolver cachedResult = null;
	private boolean isSchemaFile = false;
	ConnectionMode mode = ConnectionMode.SECONDARY;
	ConnectionMode baseMode = ConnectionMode.PRIMARY;
	private String textValue;

	class CompositeListener implements LifecycleListener {

		private final List<LifecycleListener> listeners;

		public CompositeListener(List<LifecycleListener> listeners) {
			this.listeners = listeners;
		}

		@Override
		public void start() throws Exception {
			// A null list makes every callback a no-op. An exception from one listener stops the
			// rest from being called.
			if (this.listeners != null) {
				for (LifecycleListener listener : this.listeners) {
					listener.start();
				}
			}
		}

		@Override
		public void stop() throws Exception {
			if (this.listeners != null) {
				for (LifecycleListener listener : this.listeners) {
					listener.stop();
				}
			}
		}

		@Override
		public void handle(QueryNode2 db) throws Exception {
			if (this.listeners != null) {
				for (LifecycleListener listener : this.listeners) {
					listener.handle(db);
				}
			}
		}
	}

	class ComponentHolder {
		public Job job;
		public ColumnResolver2 configuration;
		public AbstractOpFactory opFactory;
		public ResultReader resultReader;
		public ItemProvider bulkInfoColumns;
		public PartSplitter partSplitter;
		public NameListProvider nameListProvider;
		public ExecutorFactory transaction;
		public QueryExecutor2 deleteKeyProvider;
	}

	class LoggingMetadata extends DelegatingStore implements
			MetadataStatement {

		private CacheConnectionBase connection;

		@Override
		public ProcedureColumn[] getProcedureParameters(String catalog, String schema,
				String procedure) throws Exception {
			// Start messages use level 2 and completion messages level 1, so a lower log setting
			// shows only outcomes.
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure parameters schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedure == null ? "<NULL>" : procedure })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ProcedureColumn[] ret = getConnection().getExportedKeys2(catalog, schema,
						procedure);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getConnectionSettings();

					// The copy loop runs only if some option alters a row. Otherwise the driver's
					// array is returned as is.
					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema || options.mapResultColumnsAsOutParameters) {
						for (int i = 0; i < ret.length; i++) {
							ProcedureColumn col = ret[i];
							String c = col.getPath();
							String s = col.getUser();
							String n = col.getPassword();
							String cn = col.getNonce();
							int colType = col.getTimeout();
							// Set only when a field actually changed, so untouched rows keep their
							// original object.
							boolean b = false;

							// A catalog that is already null does not count as a change.
							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							// column type 3 is reported as type 4
							if (options.mapResultColumnsAsOutParameters && colType == 3) {
								colType = 4;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							if (b) {
								ret[i] = ProcedureColumn.withProxy(
										col,
										col.getPort(), col.getRealm(), c, s, n, cn, colType,
										col.getRetries(), col.getBufferSize(), col.getChunkSize(), col
												.getPageSize(), col.isSecure(), col.isCompressed(), col.getProxyHost(), col.getProxyUser());
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				// A null result is logged as 0 results. The elapsed time covers the driver call
				// and the row adjustments.
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				// Logged at level 1 and rethrown unchanged, so callers still see the driver's
				// exception.
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public RoutineInfo2[] getProcedures(String catalog, String schema,
				String procedureNamePattern) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				RoutineInfo2[] ret = getConnection().getImportedKeys2(catalog, schema,
						procedureNamePattern);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getConnectionSettings();

					// Procedure rows are only re-qualified and upper-cased. No type remapping
					// applies here.
					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0, count = ret.length; i < count; i++) {
							RoutineInfo2 col = ret[i];
							String c = col.getSchema();
							String s = col.getCatalog();
							String n = col.getSpecificName();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								b = true;
							}

							if (b) {
								// Name and return details are carried over, so only the adjusted
								// identifiers differ from the driver row.
								ret[i] = RoutineInfo2.copyWithNames(
										col, c, s, n, col.getName(), col
												.getReturnType(), col.isDeterministic(), col.getComment()
										);
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public ProcedureColumn[] getProcedureColumns(String catalog, String schema,
				String procedure) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure parameters schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedure == null ? "<NULL>" : procedure })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ProcedureColumn[] ret = getConnection().getCrossReference(catalog, schema,
						procedure);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getConnectionSettings();

					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0; i < ret.length; i++) {
							ProcedureColumn col = ret[i];
							String c = col.getPath();
							String s = col.getUser();
							String n = col.getPassword();
							String cn = col.getNonce();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							if (b) {
								ret[i] = ProcedureColumn.withConnection(
										col,
										col.getPort(), col.getRealm(), c, s, n, col.getHost(), cn,
										col.getTimeout(), col.getRetries(), col
												.getBufferSize(), col.getChunkSize(), col
												.getPageSize(), col.isSecure(), col.isCompressed(), col.getProxyHost(), col.getProxyUser());
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public ColumnInfo[] getIndexInfo(String catalog, String schema,
				String procedureNamePattern) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing indexes schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ColumnInfo[] ret = getConnection().getProcedures2(catalog, schema,
						procedureNamePattern);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getConnectionSettings();

					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0; i < ret.length; i++) {
							ColumnInfo col = ret[i];
							String c = col.getCatalog();
							String s = col.getSchema();
							String t = col.getTableName();
							String n = col.getIndexName();
							String cn = col.getColumnName();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								t = StringUtil.toUpperCase(t);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							if (b) {
								ret[i] = ColumnInfo.copyWith(col,
										c, s, t, cn, n, col.isNonUnique(), col.getIndexType(), col.getOrdinalPosition(), col.getSortOrder(), col.getCardinality()
										);
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				// Warnings are logged at the lower level 2 but are still rethrown like errors.
				if (ExceptionUtil.isWarning(e)) {
					this.connection
							.log(2, LogCategory.METADATA, StringUtil
									.formatMessage(
											"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Warning: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					this.connection
							.log(1, LogCategory.METADATA, StringUtil
									.formatMessage(
											"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				}
				throw e;
			}
		}

		@Override
		public void setCatalog(String catalog) throws Exception {
			// Without a delegate that accepts catalogs, the call is ignored silently.
			if (delegate instanceof MetadataStatement) {
				((MetadataStatement) delegate).setCatalog(catalog);
			}
		}

		@Override
		public ForeignKeyInfo[] getForeignKeys(String catalog, String schema,
				String table, int optionKeyType) throws Exception {
			// Passed straight to the connection. Unlike the other queries, it is not logged and no
			// identifier settings are applied.
			return getConnection().getIndexInfo2(catalog, schema, table,
					optionKeyType);
		}

		private Table[] listTables(String catalog, String schema,
				String tableNamePattern, String[] types) throws Exception {
			// Settings are reloaded on every listing, so changes to the configured table and view
			// lists take effect without reopening the connection.
			this.connection.configLoader.load(this.connection);

			ConnectionSettings options = this.connection.configLoader;

			Map map = StringUtil.toCaseInsensitiveMap(types);
			String tspec = null;
			String vspec = null;

			if (map == null) {
				// all tables / views
				tspec = options.tables;
				vspec = options.views;
			} else {
				if (map.containsKey("TABLE")) {
					tspec = options.tables;
				}

				if (map.containsKey("VIEW")) {
					vspec = options.views;
				}
			}

			TableMetaDataList tl = new TableMetaDataList();
			final Context con = getConnection();
			boolean b;

			// With no configured tables or views, the driver listing is passed through unchanged
			// except for the identifier adjustments below.
			if (StringUtil.isEmpty(tspec) && StringUtil.isEmpty(vspec)) {
				tl.addElements(con.getTables2(catalog, schema,
						tableNamePattern, types));
			} else {
				if (!StringUtil.isEmpty(tspec)) {
					// configured tables; a "*" entry keeps every table the driver reports
					TableMetaDataList all = new TableMetaDataList(con.getTables2(
							catalog, schema, tableNamePattern, this.connection
									.getNameListProvider().getNames()));
					TableMetaDataList matches = new TableMetaDataList();
					b = addMatchingTables(tspec, matches, true, catalog,
							schema);

					if (b) {
						tl.appendAll(all);
					}

					for (Table table : matches.getRows()) {
						int idx = all.indexOfTable(table
								.getCatalog(), table.getSchema(),
								table.getName());

						// Found by catalog, schema and name. Without "*" the driver's row is used,
						// so its remarks and type details are kept. A configured name the driver
						// does not know is still listed, as the synthesized row.
						if (idx > -1) {
							if (!b) {
								tl.add(all.get(idx));
							}
						} else {
							tl.add(table);
						}
					}
				}

				if (!StringUtil.isEmpty(vspec)) {
					// configured views; a "*" entry keeps every view the driver reports
					TableMetaDataList all = new TableMetaDataList(con.getTables2(
							catalog, schema, tableNamePattern, this.connection
									.getNameListProvider().getAliases()));
					TableMetaDataList matches = new TableMetaDataList();
					b = addMatchingTables(vspec, matches, false, catalog,
							schema);

					if (b) {
						tl.appendAll(all);
					}

					for (Table table : matches.getRows()) {
						int idx = all.indexOfTable(table
								.getCatalog(), table.getSchema(),
								table.getName());

						if (idx > -1) {
							if (!b) {
								tl.add(all.get(idx));
							}
						} else {
							tl.add(table);
						}
					}
				}
			}

			// Rows are replaced in place by index. The size does not change, so the cached count
			// stays valid.
			if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema || options.returnViewsAsTables) {
				for (int i = 0, count = tl.size(); i < count; i++) {
					Table col = (Table) tl.get(i);
					String c = col.getCatalog();
					String s = col.getSchema();
					String t = col.getName();
					String n = col.getType();
					boolean bx = false;

					if (!options.returnCatalog && c != null) {
						c = null;
						bx = true;
					}

					if (!options.returnSchema && s != null) {
						s = null;
						bx = true;
					}

					if (options.upperCaseIdentifiers) {
						c = StringUtil.toUpperCase(c);
						s = StringUtil.toUpperCase(s);
						t = StringUtil.toUpperCase(t);
						bx = true;
					}

					// Only rows whose type matches one of the alias types are relabelled. Other
					// types keep the value the driver reported.
					if (options.returnViewsAsTables && StringUtil.containsLike(this.connection.getNameListProvider().getAliases(), n)) {
						n = "TABLE";
						bx = true;
					}

					if (bx) {
						tl.set(i, Table.copyWith(
								col, c, s, t, n, col.getRemarks(), col.getTypeCatalog(), col.getExtras()));
					}
				}
			}

			b = false;

			// When views count as tables, a second listing with the alias types is appended if
			// tables were requested or no type filter was given. A request for "VIEW" alone does
			// not trigger it.
			if (options.returnViewsAsTables) {
				// views are listed as tables too
				if (map != null) {
					if (map.containsKey("TABLE")) {
						b = true;
					}
				} else {
					b = true;
				}
			}

			if (b) {
				tl.addElements(listTables(catalog, schema, tableNamePattern, this.connection.getNameListProvider().getAliases()));
			}

			// The index is built only after all passes, including the appended view pass.
			return tl.buildIndex();
		}

		/**
		 * Parses the comma-separated spec into synthesized rows in af. Returns true when "*"
		 * appears, telling the caller to keep every driver row. An empty spec adds nothing and
		 * returns false.
		 */
		private boolean addMatchingTables(String tspec,
				TableMetaDataList af, boolean ise, String catalog,
				String schema) throws Exception {
			if (StringUtil.isEmpty(tspec)) {
				return false;
			}

			final boolean mcol = this.connection.getBooleanProperty(
					DriverProperty.SupportsOnlyCatalogOrSchema, false);
			final boolean mcat = this.connection
					.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs,
							false);
			final boolean msch = this.connection.getBooleanProperty(
					DriverProperty.SupportsMultipleSchemas, false);

			// Defaults apply unless the driver supports several catalogs or schemas and the caller
			// passed a non-empty value.
			String ccat = this.connection.getDefaultCatalog();
			String csch = this.connection.getDefaultSchema();

			if (mcat && !StringUtil.isEmpty(catalog)) {
				ccat = catalog;
			}

			if (msch && !StringUtil.isEmpty(schema)) {
				csch = schema;
			}

			boolean b = false;

			// Each entry is a plain name, optionally qualified as in the comment below.
			for (String tx : StringUtil.split(tspec, true, ',',
					true, true)) {
				if (tx.equals("*")) {
					b = true;
				} else {
					// [a:|a.]b
					final QueryNode2 dn = SqlParser.connectionClause(new SqlTokenReader(tx));
					String st = dn.getSchema();
					String t = dn.getTable();

					// When only one qualifier is supported, the parsed parts are remapped. With
					// catalogs, the part read as schema takes the table part and the table part is
					// cleared. With schemas, the first part is dropped.
					if (mcol && mcat) {
						st = t;
						t = null;
					} else if (mcol && msch) {
						st = null;
					}

					// Entries qualified for another catalog or schema (compared
					// case-insensitively) are skipped, not added with the wrong qualifier. For
					// example, with catalog "main" in effect, an entry "other.x" is ignored.
					if (st != null && !StringUtil.isEmpty(ccat)
							&& !StringUtil.equalsIgnoreCase2(st, ccat)) {
						continue;
					}

					if (t != null && !StringUtil.isEmpty(csch)
							&& !StringUtil.equalsIgnoreCase2(t, csch)) {
						continue;
					}

					// Unqualified entries inherit the effective catalog and schema, so they can
					// match driver rows in the caller's index lookup.
					st = st == null ? ccat : st;
					t = t == null ? csch : t;

					String n = dn.getName();

					if (this.connection.configLoader.upperCaseIdentifiers) {
						n = StringUtil.toUpperCase(n);
					}

					af.add(new Table(st, t, n, ise ? "TABLE" : "VIEW", null, null, false, null
							));
				}
			}

			return b;
		}
	}

}
