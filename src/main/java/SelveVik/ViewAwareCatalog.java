package SelveVik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides the behavior to support user
 * defined views.
 */
public class ViewAwareCatalog extends DelegatingStore {
	private DatabaseMetaDataImpl config;
	private List<AbstractDatabaseSession> viewSources = null;
	private String schemaName = null;
	private boolean metaQueryFilter = false;
	/**
	 * Creates a new instance of <code>ViewAwareCatalog</code>.
	 * 
	 * @param config The configuration.
	 * @param context The connection.
	 */
	public ViewAwareCatalog(DatabaseMetaDataImpl config, ProviderConnection context) {
		super(config, context);
		this.config = config;
		this.viewSources = new ArrayList<AbstractDatabaseSession>();
		// The SupportMetaQueryFilter flag is read once here and defaults to false.
		metaQueryFilter = config.getBoolean(DriverProperty.SupportMetaQueryFilter, false);
	}
	
	/**
	 * Registers the source of view.
	 * 
	 * @param source The source of view.
	 */
	public void registerSource(AbstractDatabaseSession source) {
		// Each source is pointed at the user-view schema before it is used.
		source.selectDatabase(getSchemaName());
		viewSources.add(source);
	}	
	
	/**
	 * Gets the list of catalogs, supporting defined view.
	 * 
	 * @return The list of catalogs.
	 * @throws Exception Thrown if the result could not be retrieved.
	 */
	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		CatalogEntryList ret = null;
		// The provider comes from the superclass and may be null, in which case only the view
		// catalog is listed.
		if (delegate != null) {
			ret = new CatalogEntryList(super.getCatalogs());
		}
		
		if (ret == null) {
			ret = new CatalogEntryList();
		}
		
		CatalogEntry[] catalog = listCatalogs();		
		for (CatalogEntry c : catalog) {
			// The view catalog is added only when no catalog already has that name, so names are
			// not duplicated.
			if (ret.indexOfName(c.getName()) == -1) {				
				ret.add(c);
			}
		}
		return ret.buildIndex();
	}
	
	/**
	 * Gets the list of schemas of the given catalog (including the user view schema)
	 * 
	 * @param s The catalog name.
	 * @return The list of schemas.
	 * @throws Exception Thrown if the result could not be retrieved.
	 */
	@Override
	public NameList[] getSchemas(String s) throws Exception {
		MetaDataList ret = null;
		if (delegate != null) {
			ret = new MetaDataList(super.getSchemas(s));
		}
		// Without a provider only the view schema entry is returned, and only while a view source
		// is open.
		if (ret != null) {
			String defaultCatalog = getCatalogName();
			// The view schema is merged in only for a null catalog or the default catalog.
			if (s == null || StringUtil.equalsIgnoreCase(s, defaultCatalog)) {
				for (NameList item : listColumns()) {
					if (ret.indexOfEntry(item.getName(), item.getLabel()) == -1) {
						ret.add(item);
					}
				}
			}
			return ret.buildIndex();
		}
		return listColumns();
	}
	
	
	/**
	 * Gets the supported columns.
	 * 
	 * @param catalog The catalog name.
	 * @param schema The schema name.
	 * @param table The table name.
	 * @param column The column name.
	 * @return The supported columns.
	 * @throws Exception Thrown if the result could not be retrieved.
	 */
	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		String defaultCatalog = getCatalogName();
		String defaultSchema = getSchemaName();
		//Support meta query filter.
		if (metaQueryFilter) {
			// With filtering on, a LIKE-escaped schema that matches the view schema is unescaped,
			// and so is the table name, so they compare as plain names.
			String realSchema = StringUtil.unescapeLike(schema);
			if ((catalog == null || StringUtil.equalsIgnoreCase(catalog, defaultCatalog))
				&& StringUtil.equalsIgnoreCase(realSchema, defaultSchema)) {
				schema = realSchema;
				table = StringUtil.unescapeLike(table);
			}
		}
		List ret = new ArrayList();
		if ((catalog == null || StringUtil.equalsIgnoreCase(catalog, defaultCatalog))
			&& (schema == null || StringUtil.equalsIgnoreCase(schema, defaultSchema))) {			
			String viewName = table;
			if (!StringUtil.isEmpty(viewName)) {
				ColumnDescriptor[] viewColumns = null;
				for (AbstractDatabaseSession source : viewSources) {
					// Only the first source that holds the named view supplies its columns; the
					// match ignores case.
					String[] views = source.listTables("VIEWS");
					int index = StringUtil.indexOfIgnoreCase(views, viewName);
					if (index >= 0) {
						viewColumns = source.listColumns(defaultCatalog, defaultSchema, views[index]);
						break;
					}
				}
				
				if (viewColumns != null) {
					if (schema != null) {
						// When a schema was given and the view matched, only the view's columns
						// are returned and the provider is not asked.
						return viewColumns;
					} else {
						ret.addAll(Arrays.asList(viewColumns));
					}
				}
			} else {
				for (AbstractDatabaseSession source : viewSources) {
					String[] views = source.listTables("VIEWS");
					for (String s : views) {
						// With no table named, every view in every source contributes its columns.
						ColumnDescriptor[] viewColumns = source.listColumns(defaultCatalog, defaultSchema, s);
						ret.addAll(Arrays.asList(viewColumns));
					}
				}
			}
		}
		
		// No view columns were found, so only the provider's columns are returned.
		if (ret.size() == 0) {
			// Here provider is used without a null check, unlike the other methods.
			return super.getColumns(catalog, schema, table, column);
		} else {
			// View columns come first, followed by the provider's columns.
			ret.addAll(Arrays.asList(super.getColumns(catalog, schema, table, column)));
			return (ColumnDescriptor[])ret.toArray(new ColumnDescriptor[ret.size()]);
		}
	}
	
	/**
	 * Gets the tables, including the user defined views.
	 * 
	 * @param catalog The catalog name.
	 * @param schema The schema name.
	 * @param table The table name.
	 * @param types The table types.
	 * @return The table set.
	 * @throws Exception Thrown if the table could not be retrieved.
	 */
	@Override
	public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		TableMetaDataList ret = new TableMetaDataList(); 
		String defaultCatalog = getCatalogName();
		String defaultSchema = getSchemaName();
		// Views are listed only when VIEW is among the requested types and the catalog and schema
		// are null or equal to the defaults.
		if ((types == null || StringUtil.containsLike(types, "VIEW")) 
			&& (catalog == null || StringUtil.equalsIgnoreCase(catalog, defaultCatalog))
			&& (schema == null || StringUtil.equalsIgnoreCase(schema, defaultSchema))
			&& viewSources != null) {
			for (int i = 0; i < viewSources.size(); i++) {
				AbstractDatabaseSession source = viewSources.get(i);
				String[] views = source.listTables("VIEWS");
				// With uppercase identifiers, the catalog and schema names are uppercased as well.
				// This also changes the defaults used in the provider check further down.
				boolean upperCase = config.isUppercaseIdentifiers();
				if (upperCase) {
					defaultCatalog = StringUtil.toUpperCase(defaultCatalog);
					defaultSchema = StringUtil.toUpperCase(defaultSchema);
				}
				for (String s : views) {
					if (table == null || StringUtil.equalsIgnoreCase(table, s)) {
						String view = s;
						if (upperCase) {
							view = StringUtil.toUpperCase(view);
						}
						ret.add(new Table(defaultCatalog, defaultSchema, view, "VIEW", 
								null, null, false, null));
					}
				}
			}
		}
		
		// The provider is asked unless both the catalog and the schema equal the view defaults.
		// Whether a null argument counts as equal depends on equalsIgnoreCase.
		if (!StringUtil.equalsIgnoreCase(catalog, defaultCatalog)
				|| !StringUtil.equalsIgnoreCase(schema, defaultSchema)) {
			if (delegate != null) {
				ret.addAll(super.getTables(catalog, schema, table, types));
			}
		}
		return ret.buildIndex();
	}
	
	/**
	 * Gets the procedures of the provider outside the user view schema.
	 * 
	 * @param catalog The catalog name.
	 * @param schema The schema name.
	 * @param procedureQualifier The procedure qualifier.
	 * @return The procedure set.
	 * @throws Exception Thrown if the table could not be retrieved.
	 */
	@Override
	public RoutineMetadata[] getProcedures(String catalog, 
			String schema, String procedureQualifier) throws Exception {
		if (delegate != null) {
			String defaultCatalog = getCatalogName();
			String defaultSchema = getSchemaName();
			// The user-view schema holds no procedures, so any request for it returns an empty
			// array.
			if (!StringUtil.equalsIgnoreCase(catalog, defaultCatalog)
				|| !StringUtil.equalsIgnoreCase(schema, defaultSchema)) {
				return super.getProcedures(catalog, schema, procedureQualifier);
			}
		}
		return new RoutineMetadata[0];
	}
	
	/**
	 * Gets the functions (the other routine kind) of the provider outside the user view schema.
	 * 
	 * @param catalog The catalog name.
	 * @param schema The schema name.
	 * @param procedureQualifier The procedure qualifier.
	 * @return The procedure set.
	 * @throws Exception Thrown if the table could not be retrieved.
	 */
	@Override
	public RoutineMetadata[] getFunctions(String catalog, 
			String schema, String procedureQualifier) throws Exception {
		if (delegate != null) {
			String defaultCatalog = getCatalogName();
			String defaultSchema = getSchemaName();
			if (!StringUtil.equalsIgnoreCase(catalog, defaultCatalog)
				|| !StringUtil.equalsIgnoreCase(schema, defaultSchema)) {
				return super.getFunctions(catalog, schema, procedureQualifier);
			}
		}
		return new RoutineMetadata[0];
	}
	
	/**
	 * Creates the result cursor based on the current session and virtual
	 * predicate info. 
	 * 
	 * @param session The session handle.
	 * @param readReferences The list of virtual predicate info.
	 * @param capabilities The capabilities. 
	 * @return The result cursor.
	 * @throws Exception Thrown if the result cursor could not be created.
	 */
	@Override
	public ResultRowCursor fetchRows(StatementHandle session,
		SqlParameterList readReferences, int capabilities) throws Exception {
		NamedHandle stmtHandle = session.getStatistics();
		SqlStatement statement = stmtHandle.getStatement();
		
		if (statement.getSelect() != null) {
			RuleApplier ruleApplier = new RuleApplier(false, false);
			// The rewritten select runs only when applyRules reports a change; otherwise execution
			// falls through to super.execute.
			if (ruleApplier.applyRules(viewSources, stmtHandle.getStatement())) {
				CriteriaSelectPlan executor = new CriteriaSelectPlan();
				// The plan runs against this connection and its configured dialect, and the select
				// is turned back into SQL and parsed again.
				executor.setConnBase((CacheConnectionBase) this.config);
				
				DatabaseDriver dialect = BaseStatement.resolveDialect();
				executor.setQuery(SqlStatement.parse(dialect.toSql(statement.getSelect())));
				executor.setRootLevel(1);
				executor.init();
								
				return executor.execute(readReferences);
			}
		} else if (statement.getCreateView() != null) {
			ViewDefinition viewStatement = statement.getCreateView();
			if (viewStatement.isLocal()) {
				// Local view statements that list columns are rejected before any source is
				// changed.
				if (viewStatement.getColumns() != null && viewStatement.getColumns().size() > 0) {
					throw ErrorBuilder.create(ErrorCategory.CORE, 
							"The user defined view does not support create view with columns.");
				}
				for (AbstractDatabaseSession source : viewSources) {
					source.authorize(viewStatement.getTable().getName(), viewStatement.getQuery());
				}
				// DDL on local views returns an empty result set, whose fetch limit is 0.
				return new ResultSetBuilder(this.config, null).fetchLimit(0).getResultSet();
			}
		} else if (statement.getAlterView() != null) {
			ViewStatement viewStatement = statement.getAlterView();
			if (viewStatement.isLocal()) {
				if (viewStatement.getColumns() != null && viewStatement.getColumns().size() > 0) {
					throw ErrorBuilder.create(ErrorCategory.CORE, 
							"The user defined view does not support alter view with columns.");
				}
				for (AbstractDatabaseSession source : viewSources) {
					source.unauthorize(viewStatement.getTable().getName(), viewStatement.getQuery());
				}
				return new ResultSetBuilder(this.config, null).fetchLimit(0).getResultSet();
			}
		} else if (statement.getDropStatement() != null) {
			DropTableNode tableStatement = statement.getDropStatement();
			// A drop is handled here only when the object type is LOCAL VIEW; any other drop goes
			// to super.execute.
			if (StringUtil.equalsIgnoreCase(tableStatement.getTableType(), "LOCAL VIEW")) {
				if (tableStatement.getColumns() != null && tableStatement.getColumns().size() > 0) {
					throw ErrorBuilder.create(ErrorCategory.CORE, 
							"The user defined view does not support drop view with columns.");
				}
				for (AbstractDatabaseSession source : viewSources) {
					source.isValidName(tableStatement.getTable().getName());
				}
				return new ResultSetBuilder(this.config, null).fetchLimit(0).getResultSet();
			}
		} 
		
		return super.fetchRows(session,
		        readReferences, capabilities);
	}

	/**
	 * Gets the catalog holding the user views, if any views are defined.
	 * 
	 * @return The list of catalogs.
	 */
	public CatalogEntry[] listCatalogs() {
		// A view catalog exists only while at least one view source is open.
		if (hasViews()) {
			return new CatalogEntry[] {new CatalogEntry(getCatalogName(), null)};
		} 
		return new CatalogEntry[0];
	}
	
	/**
	 * Gets the entry for the user view schema, if any views are defined.
	 * 
	 * @return The list of schema entries.
	 */
	public NameList[] listColumns() {
		if (hasViews()) {
			return new NameList[] {new NameList(getCatalogName(), getSchemaName(), null)};
		}
		return new NameList[0];
	}
	
	/**
	 * Returns whether there are views defined.
	 * 
	 * @return True indicates there are views defined.
	 */
	public boolean hasViews() {
		for (AbstractDatabaseSession source : viewSources) {
			if (source.isOpen()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the non-qualified identifier assigned to the schema name.
	 * 
	 * @return The schema name.
	 */
	private String getSchemaName() {
		// The value is cached after the first lookup; an empty property falls back to UserViews.
		if (StringUtil.isEmpty(schemaName)) {
			schemaName = config.getProperty("UserViewsSchemaName");
			if (StringUtil.isEmpty(schemaName)) {
				schemaName = "UserViews";
			}
		}
		return schemaName;
	}
	
	private String getCatalogName() {
		// This is not cached, so it is read from config on every call; an empty value gives
		// Contoso.
		String catalogName = config.getProperty("CustomizedDefaultCatalogName");
		if (!StringUtil.isEmpty(catalogName)) {
			return catalogName;
		}
		return "Contoso";
	}
}
