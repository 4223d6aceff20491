/*
 * Wraps a ProviderConnection delegate and forwards connection and metadata calls to it, calling
 * handleCall with a data or metadata call type before most of them. When the delegate throws
 * CodedException2, reconnectOnError decides whether to invalidate the token and retry. A retry
 * calls the same public method again, so handleCall runs again, and retries go on for as long as
 * each failure is judged retryable. With no delegate, methods do nothing or return an empty array,
 * null or, for isConnected, true. find walks a chain of connections through reconnect to locate an
 * instance of this class.
 */
package SelveVik;

public final class ReconnectingDelegate extends OAuthAuthenticator implements RowCursorListener, MetadataStatement, ProviderConnection, ThrowingRunnable
{
  private ProviderConnection delegate;

  /**
   * Starts at the reference's context and follows reconnect links, stopping at the first instance
   * of this class; returns null when the chain ends without one.
   */
  public static ReconnectingDelegate find(CacheConnectionBase reference) throws Exception {
    ProviderConnection c = reference.getContext();
    while (c != null) {
      if (c instanceof ReconnectingDelegate) {
        return (ReconnectingDelegate) c;
      }
      c = c.reconnect();
    }
    return null;
  }

  // Invalidates the token when the error allows a retry; true means the call should be repeated.
  private boolean reconnectOnError(CodedException2 e) throws Exception
  {
    // Only errors for which ErrorChainFactory gives a non-null object can lead to a retry; the
    // callers rethrow all others.
    Object sce = ErrorChainFactory.fromException(e);
    if (sce != null) {
      // An initiate mode of 0 turns off the retry even for such errors and leaves the token as is.
      final int c = getInitiateMode();
      if (c == 0)
        return false;
      // The token is invalidated before returning true, that is, before the caller repeats its
      // call.
      invalidateToken();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void run () throws Exception {
    // Invalidates the token and then runs the data-call handling, without reaching the delegate.
    invalidateToken();
    handleCall(ServiceCallType.CALL_TABLE_DATA);
  }

  @Override
  public boolean isConnected() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      // With no delegate this reports connected.
      return delegate == null ? true : delegate.isConnected();
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        // The retry is a recursive call, so each retry repeats handleCall and adds a stack frame.
        return isConnected();
      }
    }
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      if (delegate != null) {
        delegate.setAutoCommit(autoCommit);
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        setAutoCommit(autoCommit);
      }
    }
  }

  @Override
  public void flushBatch() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      if (delegate != null) {
        delegate.flushBatch();
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        flushBatch();
      }
    }
  }

  @Override
  public void resetSession() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      if (delegate != null) {
        delegate.resetSession();
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        resetSession();
      }
    }
  }

  /**
   * Does nothing and never reaches the delegate.
   */
  @Override
  public void clearWarnings() throws Exception
  {
  }

  @Override
  public void abort() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      if (delegate != null) {
        delegate.abort();
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        abort();
      }
    }
  }

  @Override
  public ProviderConnection reconnect() throws Exception  {
    // Exposes the wrapped connection as the next link of a reconnect chain.
    return delegate;
  }

  @Override
  public void setFetchSize(int rows) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      if (delegate != null) {
        delegate.setFetchSize(rows);
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        setFetchSize(rows);
      }
    }
  }

  @Override
  public void releaseStatement(StatementHandle stmtHnd) throws Exception  {
    // Skips handleCall and has no retry; delegate errors go straight to the caller.
    if (delegate != null) {
      delegate.releaseStatement(stmtHnd);
    }
  }

  @Override
  public CatalogEntry[] getCatalogs() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      // Returns an empty array rather than null when there is no delegate; the retrying metadata
      // getters below follow the same rule.
      return delegate != null ? delegate.getCatalogs() : new CatalogEntry[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getCatalogs();
      }
    }
  }

  @Override
  public NameList[] getSchemas(String catalog) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getSchemas(catalog) : new NameList[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getSchemas(catalog);
      }
    }
  }

  @Override
  public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getTables(catalog, schema, table, types) : new Table[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getTables(catalog, schema, table, types);
      }
    }
  }

  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getColumns(catalog, schema, table, column) : new ColumnDescriptor[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getColumns(catalog, schema, table, column);
      }
    }
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception  {
    // Unlike the other metadata getters, the key lookups skip handleCall, have no retry and return
    // null without a delegate.
    return delegate != null ? delegate.getPrimaryKeys(catalog, schema, table) : null;
  }

  @Override
  public ForeignKeyInfo[] getForeignKeys(String s, String s1, String s2, int i) throws Exception {
    return delegate != null ? delegate.getForeignKeys(s, s1, s2, i) : null;
  }

  @Override
  public ColumnInfo[] getIndexes(String catalog, String schema, String procedure) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getIndexes(catalog, schema, procedure) : new ColumnInfo[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getIndexes(catalog, schema, procedure);
      }
    }
  }

  @Override
  public RoutineMetadata[] getProcedures(String catalog, String schema, String procedure) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getProcedures(catalog, schema, procedure) : new RoutineMetadata[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getProcedures(catalog, schema, procedure);
      }
    }
  }

  @Override
  public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getProcedureParameters(catalog, schema, table) : new ProcedureColumn[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getProcedureParameters(catalog, schema, table);
      }
    }
  }

  @Override
  public RoutineMetadata[] getFunctions(String catalog, String schema, String table) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getFunctions(catalog, schema, table) : new RoutineMetadata[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getFunctions(catalog, schema, table);
      }
    }
  }

  @Override
  public ProcedureColumn[] getFunctionParameters(String parentCatalog, String parentSchema, String parentTable) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_META);
    try {
      return delegate != null ? delegate.getFunctionParameters(parentCatalog, parentSchema, parentTable) : new ProcedureColumn[0];
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return getFunctionParameters(parentCatalog, parentSchema, parentTable);
      }
    }
  }

  @Override
  public StatementHandle prepareStatement(NamedHandle st) throws Exception {
    // Preparing a statement and getting its parameter set also skip handleCall and retry, and
    // return null with no delegate.
    return delegate != null ? delegate.prepareStatement(st) : null;
  }

  @Override
  public ColumnAndParameterSet getParameterSet(StatementHandle sh) throws Exception {
    return delegate != null ? delegate.getParameterSet(sh) : null;
  }

  @Override
  public ResultRowCursor fetchRows(StatementHandle params, SqlParameterList ready, int maxRows) throws Exception  {
    // Row fetches and commit use the data call type rather than the metadata one.
    handleCall(ServiceCallType.CALL_TABLE_DATA);
    try {
      if (delegate == null) {
        return null;
      } else {
        ResultRowCursor ior = delegate.fetchRows(params, ready, maxRows);
        if (ior != null) {
          // Each returned cursor gets this object as its listener.
          ior.setListener(this);
        }
        return ior;
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        return fetchRows(params, ready, maxRows);
      }
    }
  }

  @Override
  public void commit() throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_DATA);
    try {
      if (delegate != null) {
        delegate.commit();
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        commit();
      }
    }
  }

  @Override
  public void rollback() throws Exception  {
    // Calls authenticate rather than handleCall before reaching the delegate, but keeps the same
    // retry handling.
    authenticate();
    try {
      if (delegate != null) {
        delegate.rollback();
      }
    } catch (CodedException2 e) {
      if (!reconnectOnError(e)) {
        throw e;
      } else {
        rollback();
      }
    }
  }

  @Override
  public void closeConnection() throws Exception  {
    // Skips handleCall and has no retry.
    if (delegate != null) {
      delegate.closeConnection();
    }
  }

  @Override
  public void accept(Object t) throws Exception {
    // onConnect runs only when parseBooleanStrict returns true for the _nextpage_ensureoauth
    // setting, with true given as its second argument.
    if (StringUtil.parseBooleanStrict(getSetting("_nextpage_ensureoauth"), true)) {
      onConnect();
    }
  }

  @Override
  public void invoke(String tag) throws Exception  {
    handleCall(ServiceCallType.CALL_TABLE_DATA);

    // Reaches the delegate only when it is itself a MetadataStatement; otherwise only handleCall
    // runs, and errors are not retried.
    if (delegate instanceof MetadataStatement) {
      MetadataStatement mds = (MetadataStatement)delegate;
      mds.invoke(tag);
    }
  }

  @Override
  public ProviderConnection getDelegate() {
    // The same object that reconnect returns.
    return delegate;
  }
}
