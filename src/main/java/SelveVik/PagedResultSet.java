package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for cursors that pull rows in pages; subclasses supply fetchRows and hasNext.
 */
public abstract class PagedResultSet implements ResultPageCursor {

	protected AbstractDataProvider connectionFactory;
	protected DatabaseMetaDataImpl connection;
	protected Hashtable properties;
	protected ScriptContext registry;

	protected StatementHandle cursor;
	protected NamedHandle request;
	protected int rowMode;

	protected TokenFilter pageState = null;
	protected int transactionId;
	protected long timeout;
	protected long createdAt;
	protected Exception error;
	protected boolean exhausted;
	protected List<ResultRow> rows;
	protected List<ResultRow> schemaRows;
	protected ColumnList resultMetaData;
	protected LinkedList<String> pendingNames;
	protected boolean open = true;
	protected final PagingInfo pager;
	protected Object owner;

	protected PagedResultSet(AbstractDataProvider factory, DatabaseMetaDataImpl con, ScriptContext registry, Hashtable props, StatementHandle cursor, NamedHandle rq, Object owner, int rowMode)
			throws CodedException2 {
		this.connectionFactory = factory;
		this.connection = con;
		this.properties = props;
		this.cursor = cursor;
		this.request = rq;
		this.rowMode = rowMode;
		this.registry = registry;
		this.owner = owner;
		this.exhausted = false;
		this.createdAt = System.currentTimeMillis();
		this.pendingNames = new LinkedList<String>();
		// Registers itself under "pageprovider" before the pager is created, so code run during
		// construction can find it.
		this.registry.setAttribute("pageprovider", this);
		this.pager = createPager(con, cursor);

		if (this.cursor instanceof QueryStatement) {
			if (((QueryStatement) this.cursor).getHandler() != null) {
				this.pageState = ((QueryStatement) this.cursor)
						.getHandler()
						.getTokenFilter(
								);
			}
		}
	}

	public PagingInfo createPager(ConnectionView connection,
			StatementHandle stmt) {
		FetchMode mode = (FetchMode) connection
				.getProperty(DriverProperty.PagingMode);
		// With no PagingMode property set, pager stays null.
		if (mode != null) {
			return mode.createPagingInfo(connection, stmt);
		}
		return null;
	}

	@Override
	public List<ResultRow> getParameters() throws Exception {
		return this.schemaRows;
	}

	@Override
	public ColumnList getStatement() throws Exception {
		return this.resultMetaData;
	}

	@Override
	public List<ResultRow> getColumns() throws Exception {

		// Rows are cached after the first call; advance() clears the cache.
		if (this.rows != null) {
			return this.rows;
		}
		List<ResultRow> res = null;
		try {

			res = fetchRows();
		} catch (CodedException2 ipe) {

			Exception cause = ErrorChainFactory.findCause(ipe);
			// When a cause is found and ThrowsKeyNotFound is false, the error is kept for
			// getError() and an empty page is used; otherwise it is rethrown.
			if (cause != null
					&& !this.connection.getBooleanSetting("ThrowsKeyNotFound",
							false)) {
				// store the exception and continue with an empty result
				res = new ArrayList<ResultRow>();
				this.error = ipe;
			} else {
				throw ipe;
			}
		}
		if (this.exhausted) {

			// Already exhausted: keep fetching until a non-empty page or no more pages, then cache
			// whatever was reached.
			while ((res == null || res.size() == 0) && hasNext()) {
				res = fetchRows();
			}
			this.rows = res;
		} else {

			// Loops until a non-empty page is processed or hasNext() reports no more; every empty
			// page triggers another fetch.
			while (!this.exhausted) {

				// A procedure call (kind 4, or a statement that names a procedure), as
				// AbstractDataProvider.getParameterValues tells one.
				if (this.request.getKind() == 4
						|| this.request.getSource().isProcedure()) {
					TableSource location = null;
					if (this.request.getSource().getTree() == null) {
						location = (TableSource) this.request.getProperties()
								.get("SpName");
					} else {
						location = this.request.getSource().getTree().getRoot();
					}
					if (location == null) {
						location = TableSource.builder("DUMMY").build();
					}

					// With schema rows present the column metadata is left null instead of being
					// derived from the rows.
					if (hasSchemaRow(res)) {
						this.resultMetaData = null;
					} else {
						this.resultMetaData = buildResultMetaData(
								location.getSchema(), location.getTable(),
								location.getName(), res);
					}
					if (RowModes.isEmptyMode(this.rowMode)) {
						this.rows = new ArrayList<ResultRow>();
					} else if (RowModes.isFirstMode(this.rowMode)) {
						// In first-row mode an empty page leaves rows unchanged, possibly null.
						if (res != null && res.size() > 0) {
							List<ResultRow> rl = new ArrayList<ResultRow>();
							rl.add(res.get(0));
							this.rows = rl;
						}
					} else {

						this.rows = res;
					}
				} else if (hasSchemaRow(res)) {

					// Only the leading run of "@isschema" rows counts as schema; once a data row
					// follows a schema row, later "@isschema" rows are treated as data.
					boolean isSchema = true;
					this.schemaRows = new ArrayList<ResultRow>();
					List<ResultRow> finalRes = new ArrayList<ResultRow>();
					for (int i = 0; i < res.size(); i++) {
						ResultRow sr = res.get(i);
						if (isSchema && sr.getField("@isschema") != null) {
							this.schemaRows.add(sr);
						} else {
							if (this.schemaRows.size() > 0) {
								isSchema = false;
							}
							finalRes.add(sr);
						}
					}
					if (RowModes.isEmptyMode(this.rowMode)) {
						this.rows = new ArrayList<ResultRow>();
					} else if (RowModes.isFirstMode(this.rowMode)) {
						if (finalRes != null && finalRes.size() > 0) {
							List<ResultRow> rl = new ArrayList<ResultRow>();
							rl.add(finalRes.get(0));
							this.rows = rl;
						}
					} else {

						this.rows = finalRes;
					}
				} else {

					if (RowModes.isEmptyMode(this.rowMode)) {
						this.rows = new ArrayList<ResultRow>();
					} else if (RowModes.isFirstMode(this.rowMode)) {
						if (res != null && res.size() > 0) {
							List<ResultRow> rl = new ArrayList<ResultRow>();
							rl.add(res.get(0));
							this.rows = rl;
						}
					} else {

						this.rows = res;
					}
				}
				if (res == null || res.size() <= 0) {

					if (hasNext()) {
						res = fetchRows();
					} else {

						this.exhausted = true;
					}
				} else {

					this.exhausted = true;
				}
			}
		}
		return this.rows;
	}

	@Override
	public abstract boolean hasNext() throws Exception;

	@Override
	public abstract String readText() throws Exception;

	protected abstract List<ResultRow> fetchRows() throws Exception;

	/**
	 * Opens a statement just to surface its first recorded error as a CodedException2; the cast
	 * fails for any other type.
	 */
	protected static void checkErrors(DatabaseMetaDataImpl con, RecordSource q)
			throws Exception {

		RetryingStatement stmt = new RetryingStatement(con, q);
		stmt.open();
		List<CodedException2> errorObj = stmt.getRecordedErrors();
		if (errorObj.size() > 0) {
			throw errorObj.get(0);
		}
	}

	protected List<ResultRow> collectRows(RetryingStatement stmt)
			throws Exception {

		List<ResultRow> rl = stmt.readRecords();
		List errorObj = stmt.getRecordedErrors();
		if (errorObj.size() > 0) {
			throw (CodedException2) errorObj.get(0);
		}
		return rl;
	}

	/**
	 * Shallow copy; null input yields an empty table, never null.
	 */
	protected static Hashtable copyProperties(Hashtable prop) {
		if (prop == null) {
			return new Hashtable();
		}
		Hashtable ret = new Hashtable();
		Enumeration keys = prop.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			ret.put(key, prop.get(key));
		}
		return ret;
	}

	@Override
	public void advance() throws Exception {
		if (this.rows != null) {
			this.rows = null;
		}
		ObjectRegistry callMap = (ObjectRegistry) this.registry
				.getAttribute("statestore");
		if (callMap != null) {
			callMap.clear();
		}
		// Restores the session id to this cursor's transaction id after clearing rows and the
		// "statestore" registry.
		this.cursor.setId(this.transactionId);
	}

	public void markClosed() {
		this.open = false;
	}

	public abstract void setLabel(String label);

	@Override
	public Exception getError() {
		return this.error;
	}

	protected boolean hasSchemaRow(List<ResultRow> rows) {
		if (rows != null && rows.size() > 0) {
			for (int i = 0; i < rows.size(); i++) {
				ResultRow r = rows.get(i);
				// Rows whose field lookup throws are skipped, not reported.
				try {
					if (r.getField("@isschema") != null) {
						return true;
					}
				} catch (CodedException2 ipe) {
				}
			}
		}
		return false;
	}

	private ColumnList buildResultMetaData(String catalog, String schema,
			String procedure, List<ResultRow> resultSet) throws Exception {

		ColumnIndexResolver cstmd = this.connection.getProcedureColumnIndex(catalog,
				schema, procedure);
		boolean mapOutParams = this.connection.getBooleanSetting(
				"MapResultColumnsAsOutParameters", false);
		List<ColumnDescriptor> meta = new ArrayList<ColumnDescriptor>();
		List<String> names = new ArrayList<String>();
		// Declared columns of data type 3, or 4 when MapResultColumnsAsOutParameters is set, come
		// first, in declaration order.
		if (cstmd.count() > 0) {
			for (int i = 0; i < cstmd.count(); i++) {
				if (cstmd.dataTypeAt(i) == 3
						|| (mapOutParams && cstmd.dataTypeAt(i) == 4)) {
					String tc = cstmd.catalogAt(i);
					String ts = cstmd.schemaAt(i);
					String tt = cstmd.tableAt(i);
					String tcm = cstmd.columnAt(i);
					int size = cstmd.sizeAt(i);
					int radix = cstmd.radixAt(i);
					int scale = cstmd.scaleAt(i);
					String tn = SchemaTypeUtils.typeName(cstmd.getDataType(i));
					ColumnDescriptor coldesc = SchemaTypeUtils.createColumn(tc, ts,
							tt, tcm, size + "", scale, tn, false, true, null,
							"", "", radix + "", false, null, false);
					meta.add(coldesc);
					names.add(tcm);
				}
			}
		}
		boolean enforce = this.connection.getBoolean(
				DriverProperty.EnforceStoredProcedureOutputSchema, false);

		// A routine whose WildcardOutput is true turns enforcement back off, letting result rows
		// add columns.
		if (enforce && !SchemaTypeUtils.isOAuthMethod(procedure)) {
			RoutineMetadata[] info = this.connection
					.getProcedures(catalog, schema, procedure);
			if (info.length > 0) {
				enforce = !StringUtil.parseBooleanStrict(info[0].lookup(
						"WildcardOutput"), false);
			}
		}
		if (catalog == null) {
			catalog = this.connection.currentCatalog();
		}
		if (schema == null) {
			schema = this.connection.currentSchema();
		}
		int ord = 0;
		HashMap attr = null;
		if (!enforce) {
			// A return-all first row supplies the column names, sorted by MapValueComparator.
			if (resultSet != null
					&& resultSet.size() > 0
					&& ((RssItemWrapper) resultSet.get(0)).isReturnAll()) {
				attr = ((RssItemWrapper) resultSet.get(0)).toMap();
			}
			if (attr != null) {
				MapValueComparator mapValueComparator = new MapValueComparator(
						attr);
				mapValueComparator.sort();
				for (int j = 0; j < mapValueComparator.size(); j++) {
					String theName = mapValueComparator.getKeyAt(j);
					if (!containsName(names, theName)) {
						ColumnDescriptor coldesc2 = null;
						coldesc2 = SchemaTypeUtils.createColumn(catalog, schema,
								procedure, mapValueComparator.getKeyAt(j), "2000",
								ord++, "string", false, true, null, "", "", "",
								false, null, false);
						meta.add(coldesc2);
						names.add(theName);
					}
				}
			} else {

				for (ResultRow rr : resultSet) {

					String[] theMethod = rr.getNames();
					for (int i = 0; i < theMethod.length; i++) {
						String name = theMethod[i];

						// attr is always null on this branch, so num is the row's count of that
						// name.
						int num = attr == null ? rr.countValues(name) : 1;

						if (!StringUtil.isEmpty(this.connection.getStringProperty(DriverProperty.ArrayValueFormat, null))) {
							// With an array format repeats collapse to one column (an array value):
							// a count of 3 becomes 1.
							num = (num > 0 ? 1 : 0);
						}
						// A name repeated 3 times adds "name#" plus "name#" followed by formatInt
						// of 1, 2 and 3.
						if (num > 1) {
							String groupName = name + "#";
							if (!containsName(names, groupName)) {
								ColumnDescriptor coldesc2 = SchemaTypeUtils
										.createColumn(catalog, schema, procedure,
												groupName, "2000", ord++, "string",
												false, true, null, "", "", "",
												false, null, false);
								meta.add(coldesc2);
								names.add(groupName);
							}
						}
						for (int j = 0; j < num; j++) {
							String theName;

							if (num > 1) {
								theName = name + "#"
										+ StringUtil.formatInt(j + 1);
							} else {
								theName = name;
							}
							// "rows@next" is never exposed as a column; names are deduplicated
							// ignoring case.
							if (!StringUtil.equalsIgnoreCase(theName, "rows@next")
									&& !containsName(names, theName)) {
								ColumnDescriptor coldesc2 = null;
								coldesc2 = SchemaTypeUtils.createColumn(catalog,
										schema, procedure, theName, "2000",
										ord++, "string", false, true, null, "",
										"", "", false, null, false);
								meta.add(coldesc2);
								names.add(theName);
							}
						}
					}
				}
			}
		}
		ColumnList colsmd = new ColumnList(
				meta
						.toArray(new ColumnDescriptor[meta.size()]));
		return colsmd;
	}

	private boolean containsName(List<String> names, String name) {
		for (String theName : names) {
			if (StringUtil.equalsIgnoreCase(theName, name)) {
				return true;
			}
		}
		return false;
	}

}
