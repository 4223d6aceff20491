/*
 * Wraps another ProviderConnection and forwards almost every call to it, treating a missing
 * delegate as an empty or idle connection. The one method with its own logic is fetchRows. For
 * select queries that are not passed straight through, it rewrites a clone of the statement in
 * resolveAliases and binds parameters into it. It then lets the delegate run that copy while it is
 * swapped into the handle, restores the original, and wraps the delegate's cursor in a
 * ResultSetBuilder driven by the original statement's tree. Composite selects go through
 * executeRaw instead, which takes the result columns from the cursor's own column descriptors.
 */
package SelveVik;

public class DelegatingStore implements ProviderConnection {
	/**
	 * May be null; the forwarding methods check it and then skip the call or return an empty
	 * array, null or a default instead.
	 */
	protected ProviderConnection delegate;
	/**
	 * Supplies properties, date formats, the proxy for result sets and the start of the connection
	 * chain walked in fetchRows.
	 */
	protected ConnectionContext context;
	/**
	 * Read once in the constructor from the QueryPassthrough property, default false, so later
	 * changes to that property are not seen by this instance.
	 */
	private boolean passthroughEnabled;

	public ProviderConnection getDelegate() {
		return this.delegate;
	}

	public ProviderConnection getConnection() {
		return this.delegate;
	}

	public DelegatingStore(final ConnectionView metadataSource, final ProviderConnection metaconn) {
		// The cast requires the passed view to be a ConnectionContext; any other ConnectionView
		// fails here with a ClassCastException.
		this.context = (ConnectionContext) metadataSource;
		this.delegate = metaconn;
		this.passthroughEnabled = this.context.getBooleanProperty("QueryPassthrough", false);
	}

	@Override
	public boolean isConnected() throws Exception {
		// With no delegate the wrapper reports itself connected, so a bare wrapper does not look
		// closed to callers.
		return (this.delegate == null || this.delegate.isConnected());
	}

	@Override
	public void setAutoCommit(final boolean autoCommit) throws Exception {
		if (this.delegate != null) {
			this.delegate.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void flushBatch() throws Exception {
		if (this.delegate != null) {
			this.delegate.flushBatch();
		}
	}

	@Override
	public void resetSession() throws Exception {
		if (this.delegate != null) {
			this.delegate.resetSession();
		}
	}

	@Override
	public void abort() throws Exception {
		if (this.delegate != null) {
			this.delegate.abort();
		}
	}

	@Override
	public void setFetchSize(final int fetchSize) throws Exception {
		if (this.delegate != null) {
			this.delegate.setFetchSize(fetchSize);
		}
	}

	/**
	 * The only session call here that is not forwarded to the delegate; its body is empty.
	 */
	@Override
	public void clearWarnings() throws Exception {
	}

	public CatalogEntry[] getCatalogs() throws Exception {
		if (this.delegate != null) {
			return this.delegate.getCatalogs();
		}
		return new CatalogEntry[0];
	}

	public NameList[] getSchemas(final String catalog) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getSchemas(catalog);
		}
		return new NameList[0];
	}

	public Table[] getTables(final String catalog, final String schemaPattern, final String tableNamePattern, final String[] types) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getTables(catalog, schemaPattern, tableNamePattern, types);
		}
		return new Table[0];
	}

	public ColumnDescriptor[] getColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
		}
		return new ColumnDescriptor[0];
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(final String catalog, final String schema, final String table) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getPrimaryKeys(catalog, schema, table);
		}
		// Unlike the other metadata lookups, primary and foreign keys yield null rather than an
		// empty array when there is no delegate, so callers must null-check.
		return null;
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(final String catalog, final String schema, final String table, final int unique) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getForeignKeys(catalog, schema, table, unique);
		}
		return null;
	}

	@Override
	public ColumnInfo[] getIndexes(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getIndexes(catalog, schemaPattern, procedureNamePattern);
		}
		return new ColumnInfo[0];
	}

	public RoutineMetadata[] getProcedures(final String catalog, final String schemaPattern, final String procedureNamePattern) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
		}
		return new RoutineMetadata[0];
	}

	@Override
	public RoutineMetadata[] getFunctions(final String catalog, final String schema, final String table) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getFunctions(catalog, schema, table);
		}
		return new RoutineMetadata[0];
	}

	@Override
	public ProcedureColumn[] getFunctionParameters(final String primaryCatalog, final String primarySchema, final String primaryTable) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getFunctionParameters(primaryCatalog, primarySchema, primaryTable);
		}
		return new ProcedureColumn[0];
	}

	@Override
	public ProcedureColumn[] getProcedureParameters(final String catalog, final String schema, final String table) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getProcedureParameters(catalog, schema, table);
		}
		return new ProcedureColumn[0];
	}

	@Override
	public StatementHandle prepareStatement(final NamedHandle query) throws Exception {
		if (this.delegate != null) {
			return this.delegate.prepareStatement(query);
		}
		return null;
	}

	@Override
	public ColumnAndParameterSet getParameterSet(final StatementHandle stmt) throws Exception {
		if (this.delegate != null) {
			return this.delegate.getParameterSet(stmt);
		}
		return null;
	}

	@Override
	public ResultRowCursor fetchRows(final StatementHandle stmt, final SqlParameterList prof, final int timeout) throws Exception {
		// The handle's NamedHandle carries the parsed source statement, which decides which of
		// three paths is taken below.
		final NamedHandle query = stmt.getStatistics();
		// Direct path: kind 1 queries go to the delegate untouched when passthrough is on, the
		// handle is closed, or the source tree is raw text. For example, with passthroughEnabled
		// false, an open handle and a parsed select tree, this test fails and the rewriting path
		// runs.
		if (query.getKind() == 1 && (this.passthroughEnabled || stmt.isClosed() || query.getSource().getTree() instanceof RawTextStatement) && this.delegate != null) {
			return this.delegate.fetchRows(stmt, prof, timeout);
		}
		SqlStatement rckey = query.getSource();
		// Composite selects skip alias resolution and parameter binding and are projected from the
		// cursor's own columns in executeRaw.
		if (rckey.asSelect() instanceof CompositeSelect) {
			return this.executeRaw(stmt, prof, timeout);
		}
		// baseRaw stays the original unless the statement is a select, so for non-selects the
		// delegate sees the source unchanged.
		SqlStatement baseRaw = rckey;
		if (rckey.asSelect() != null) {
			// Works on a clone, so rckey keeps the statement the caller built; if no rewriter
			// changes anything the same object comes back.
			baseRaw = this.resolveAliases(rckey);
			// Parameter values are bound only when the flags in timeout do not ask for the schema only.
			if (!CommandTypes.isSchemaQueryType(timeout)) {
				ParameterBinder.bind(baseRaw, prof, this.context.getDateFormats());
			}
			// The statement sent to the delegate carries the resolved copy until the fetch returns;
			// rckey still holds the original for rewriting the result.
			stmt.getStatistics().setSource(baseRaw);
		}
		ResultRowCursor rs = null;
		try {
			if (this.delegate != null) {
				rs = this.delegate.fetchRows(stmt, prof, timeout);
			}
		} finally {
			// Restored in finally, so the handle gets its original source back even when the
			// delegate throws.
			stmt.getStatistics().setSource(rckey);
		}
		// From here any failure closes the delegate's cursor before the exception is rethrown.
		try {
			final ResultNode packet = rckey.getTree();
			TableSource diff = null;
			if (packet != null) {
				diff = packet.getRoot();
			}
			if (diff == null) {
				TableSource.builder("").build();
			}
			// Non-select statements return the delegate's cursor as is, with no result rewriting.
			if (rckey.asSelect() == null) {
				return rs;
			}
			// Either the rewritten or the original select may call for a column rewrite; the
			// projection is then rebuilt from the delegate cursor and replaces rckey only when it
			// differs.
			if ((baseRaw.asSelect() != null && ColumnRewriter.needsRewrite(baseRaw.asSelect())) || (rckey.asSelect() != null && ColumnRewriter.needsRewrite(rckey.asSelect()))) {
				final SqlStatement updated = ColumnRewriter.rewriteWithProjection(rckey, rs);
				if (!updated.equals(rckey)) {
					rckey = updated;
				}
			}
			if (rckey.getTree() instanceof BoundedRowSet) {
				// When an ExecModel is in the connection chain, expression holders become plain named columns
				for (ProviderConnection srcDba = this.context.getContext(); srcDba != null; srcDba = srcDba.reconnect()) {
					if (srcDba instanceof ExecModel) {
						// Each ExpressionWrapper entry in the list from createEntries is replaced
						// by a NamedColumn built from its namespace; other entries keep their
						// place.
						final CloneableList cols = rckey.getTree().createEntries();
						for (int i = 0; i < cols.size(); ++i) {
							final NamedTypeBase col = (NamedTypeBase) cols.get(i);
							if (col instanceof ExpressionWrapper) {
								cols.set(i, new NamedColumn(col.getNamespace()));
							}
						}
						break;
					}
				}
			}
			// The transform uses rckey's tree, the original or projection-rewritten statement, not
			// the resolved copy that was sent to the delegate.
			return new ResultSetBuilder(this.context.getProxy(), rs).applyTransform(new ExpressionConverter(), rckey.getTree(), this.context.getOption(DriverProperty.SourceResolvesAliases, false)).getResultSet();
		} catch (Exception ex) {
			if (rs != null) {
				// A failure while closing is swallowed so that the original exception is the one
				// rethrown.
				try {
					rs.close();
				} catch (Exception ex2) {
				}
			}
			throw ex;
		}
	}

	@Override
	public void commit() throws Exception {
		if (this.delegate != null) {
			this.delegate.commit();
		}
	}

	@Override
	public void rollback() throws Exception {
		if (this.delegate != null) {
			this.delegate.rollback();
		}
	}

	@Override
	public void closeConnection() throws Exception {
		if (this.delegate != null) {
			this.delegate.closeConnection();
		}
	}

	@Override
	public ProviderConnection reconnect() throws Exception {
		// Returns the next link of the connection chain, as used by the ExecModel search in
		// fetchRows; may be null.
		return this.delegate;
	}

	@Override
	public void releaseStatement(final StatementHandle ctx) throws Exception {
		if (this.delegate != null) {
			this.delegate.releaseStatement(ctx);
		}
	}

	public SqlStatement resolveAliases(final SqlStatement stmt) throws Exception {
		// All rewriting happens on the clone, and each rewriter in turn sees what the previous one
		// left.
		final SqlStatement ret = (SqlStatement) stmt.clone();
		final ResultReader mapping = this.context.getResultReader(ret.getTree());
		final HavingAggregateRewriter agg = new HavingAggregateRewriter(ret.asSelect().getSelectList());
		final AliasRewriter aliasRewriter = new AliasRewriter(ret, this.context.getOption(DriverProperty.SourceResolvesAliases, false));
		final ColumnFilterRewriter replaceColumn = new ColumnFilterRewriter(mapping, ret);
		try {
			// All three rewriters always run; their results are combined only afterwards.
			final boolean agg2 = agg.rewrite(ret);
			final boolean aliasChanged = aliasRewriter.rewrite(ret);
			final boolean replaceColumn2 = replaceColumn.rewrite(ret);
			// Returning stmt itself rather than the clone skips normalization of an unchanged
			// query.
			if (!agg2 && !aliasChanged && !replaceColumn2) {
				return stmt;
			}
			final OptionMap options = new OptionMap();
			options.withOption(OptionKey.FixUniqueAlias, true);
			ret.applyNormalization(options.toSnapshot(), (ConnectionView) null);
			return ret;
		} catch (Exception ex) {
			// Any rewrite failure is rethrown wrapped in the CORE error category.
			throw ErrorFactory.wrap(ex, ErrorCategory.CORE);
		}
	}

	private ResultRowCursor executeRaw(final StatementHandle stmt, final SqlParameterList prof, final int timeout) throws Exception {
		ResultRowCursor rs = null;
		// Read before the fetch; unlike fetchRows, this path leaves the handle's source unchanged.
		final SqlStatement rckey = stmt.getStatistics().getSource();
		if (this.delegate != null) {
			rs = this.delegate.fetchRows(stmt, prof, timeout);
		}
		final CloneableList<NamedTypeBase> cols = new CloneableList<NamedTypeBase>();
		// Columns come from the delegate cursor's descriptors, not from the parsed select list.
		for (final ColumnDescriptor column : rs.getColumns()) {
			// A descriptor with an empty table name yields NamedColumn(name, label); otherwise the
			// column is qualified by a TableSource built from its catalog, schema and table.
			final NamedTypeBase entry = StringUtil.isEmpty(column.getTable()) ? new NamedColumn(column.getColumnName(), column.getColumnLabel()) : new NamedColumn(TableSource.builderOf(column.getCatalog(), column.getSchema(), column.getTable()).build(), column.getColumnName(), column.getColumnLabel());
			// Each entry keeps its source descriptor in an ExpressionHolder scope.
			entry.setScope(new ExpressionHolder(column));
			cols.add(entry);
		}
		final ResultNode stmtPkg = new SelectQuery(null);
		stmtPkg.attachEntries(cols);
		final TableSource root = rckey.getTree().getRoot();
		TableSource scopeStart = null;
		// When the original tree has no root, a table named DUMMY stands in; otherwise the root is
		// cloned.
		if (root == null) {
			scopeStart = TableSource.builder("DUMMY").build();
		} else {
			scopeStart = (TableSource) root.clone();
		}
		stmtPkg.setRoot(scopeStart);
		// Always passes true for alias resolution, where fetchRows reads the SourceResolvesAliases
		// option.
		return new ResultSetBuilder(this.context.getProxy(), rs).applyTransform(new ExpressionConverter(), stmtPkg, true).getResultSet();
	}

	// Names the execution model (ExecModel) uses for ProviderConnection members; each forwards.
	public boolean isAutoCommit() throws Exception { return isConnected(); }
	public void beginTransaction() throws Exception { flushBatch(); }
	public void commitTransaction() throws Exception { resetSession(); }
	public void rollbackTransaction() throws Exception { abort(); }
	public void setIsolationLevel(final int level) throws Exception { setFetchSize(level); }
	public void close() throws Exception { commit(); }
}
