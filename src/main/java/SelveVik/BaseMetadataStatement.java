/*
 * Implements a ProviderConnection in which most operations forward to an optional delegate
 * connection. When the delegate is null, they fall back to neutral results instead. Catalog,
 * schema, table, column, index, procedure and function lookups give empty arrays. Primary keys,
 * foreign keys, statement preparation, parameter sets and row fetches give null, isConnected gives
 * true, and the void operations do nothing. clearWarnings never forwards, even with a delegate.
 * Subclasses override only the calls they need to change.
 */
package SelveVik;

/**
 * Provides shared implementation for the default methods of
 * {@link ProviderConnection}.  Implementers derive from this class and
 * override only the methods that they want to change or normally return
 * some real value. One use of this class is to provide a default pass-through
 * behavior for an alternative store.
 *
 * If {@code delegate} is set to a non-null object, most methods will pass
 * their arguments to that object.
 */
public abstract class BaseMetadataStatement implements
		ProviderConnection, CheckedRunnable {
	/**
	 * Target of forwarding; null selects the built-in fallbacks. Each method reads it at call
	 * time, so a subclass that replaces it changes later calls.
	 */
	protected ProviderConnection delegate = null;
	/**
	 * Connection view supplied at construction; no method here reads it, so it is held for
	 * subclasses.
	 */
	protected ConnectionView source;

	/**
	 * Either argument may be null; a null delegate leaves every method answering with its
	 * fallback.
	 */
	public BaseMetadataStatement(ConnectionView source, ProviderConnection delegate) {
		this.source = source;
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public void run() throws Exception {
		// Runs the delegate only when it also implements CheckedRunnable; with any other delegate,
		// or none, run does nothing.
		if( delegate instanceof CheckedRunnable) {
			((CheckedRunnable) delegate).run();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConnected() throws Exception {
		if( delegate != null) { return delegate.isConnected();
		}
		// With no delegate the connection always reports itself as connected.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void setAutoCommit( boolean on) throws Exception {
		if( delegate != null) { delegate.setAutoCommit( on);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void flushBatch() throws Exception {
		if( delegate != null) { delegate.flushBatch();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void resetSession() throws Exception {
		if( delegate != null) { delegate.resetSession();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void abort() throws Exception {
		if( delegate != null) { delegate.abort();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setFetchSize( int fetchSize) throws Exception {
		if( delegate != null) { delegate.setFetchSize( fetchSize);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearWarnings() throws Exception {
	}

	/** {@inheritDoc} */
	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		if( delegate != null) { return delegate.getCatalogs();
		}
		// Fallback is an empty array rather than null, so callers can loop over the result without
		// a null check; the other list lookups below do the same.
		return new CatalogEntry[0];
	}

	/** {@inheritDoc} */
	@Override
	public NameList[] getSchemas( String catalogName) throws Exception {
		if( delegate != null) { return delegate.getSchemas( catalogName);
		}
		return new NameList[0];
	}

	/** {@inheritDoc} */
	@Override
	public Table[] getTables( String catalogName, String schemaName,
			String schemaPattern, String[] largePrimeFactors) throws Exception {
		if( delegate != null) {
			return delegate.getTables( catalogName, schemaName, schemaPattern,
				largePrimeFactors);
		}
		return new Table[0];
	}

	/** {@inheritDoc} */
	@Override
	public ColumnDescriptor[] getColumns( String catalogName, String schemaName,
			String tableName, String columnPattern) throws Exception {
		if( delegate != null) {
			return delegate.getColumns( catalogName, schemaName,
				tableName, columnPattern);
		}
		return new ColumnDescriptor[0];
	}

	/** {@inheritDoc} */
	@Override
	public ColumnInfo[] getIndexes( String catalogName, String schemaName,
			String procedureNamePattern) throws Exception {
		if( delegate != null) {
			return delegate.getIndexes( catalogName, schemaName,
				procedureNamePattern);
		}
		return new ColumnInfo[0];
	}

	/** {@inheritDoc} */
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys( String catalogName,
			String schemaName, String tableName) throws Exception {
		if( delegate != null) {
			return delegate.getPrimaryKeys( catalogName, schemaName, tableName);
		}
		// Unlike the list lookups, primary keys fall back to null, so callers must check for null
		// here.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ForeignKeyInfo[] getForeignKeys( String catalog,
			String schema, String tableName, int unique) throws Exception {
		if( delegate != null) {
			return delegate.getForeignKeys( catalog, schema, tableName, unique);
		}
		// Foreign keys also fall back to null rather than an empty array.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public RoutineMetadata[] getProcedures(String catalog, 
    		String schemaPattern, String procedureNamePattern) throws Exception {
		if( delegate != null) {
			return delegate.getProcedures( catalog, schemaPattern,
				procedureNamePattern);
		}
		return new RoutineMetadata[0];
	}

	/** {@inheritDoc} */
	@Override
	public ProcedureColumn[] getProcedureParameters( String catalog, 
			String schema, String table) throws Exception {
		if( delegate != null) {
			return delegate.getProcedureParameters( catalog, schema, table);
		}
		return new ProcedureColumn[0];
	}

	/** {@inheritDoc} */
	@Override
	public RoutineMetadata[] getFunctions( String catalog, String schema,
			String table) throws Exception {
		if( delegate != null) {
			return delegate.getFunctions( catalog, schema, table);
		}
		return new RoutineMetadata[0];
	}

	/** {@inheritDoc} */
	@Override
	public ProcedureColumn[] getFunctionParameters( String primaryCatalog, 
			String primarySchema, String primaryTable) throws Exception {
		if( delegate != null) {
			return delegate.getFunctionParameters( primaryCatalog, primarySchema,
				primaryTable);
		}
		return new ProcedureColumn[0];
	}

	/** {@inheritDoc} */
	@Override
	public StatementHandle prepareStatement( NamedHandle handle) throws Exception {
		if( delegate != null) {
			return delegate.prepareStatement( handle);
		}
		// With no delegate no statement is prepared and null is returned; getParameterSet and fetchRows
		// do the same.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ColumnAndParameterSet getParameterSet(
			StatementHandle query)	throws Exception {
		if( delegate != null) {
			return delegate.getParameterSet( query);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ResultRowCursor fetchRows( StatementHandle stmt,
			SqlParameterList rowProduct, int direction) throws Exception {
		if( delegate != null) {
			return delegate.fetchRows( stmt, rowProduct, direction);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void commit() throws Exception {
		// With no delegate, commit and rollback are silent no-ops.
		if( delegate != null) { delegate.commit();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void rollback() throws Exception {
		if( delegate != null) { delegate.rollback();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void closeConnection() throws Exception {
		// Closes only the delegate; this class holds no other resource of its own.
		if( delegate != null) { delegate.closeConnection();
		}
	}

	/** {@inheritDoc} */
	@Override
	public ProviderConnection reconnect() throws Exception {
		// Returns the delegate itself, which is null when none was set; no new connection is
		// opened here.
		return delegate;
	}

	/** {@inheritDoc} */
	@Override
	public void releaseStatement( StatementHandle query) throws Exception {
		if( delegate != null) {
			delegate.releaseStatement( query);
		}
	}
}
