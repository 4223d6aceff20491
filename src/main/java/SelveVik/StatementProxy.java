/*
 * Wraps a JDBC Statement and forwards each overridden Statement method to it unchanged, inside a
 * try-with-resources block around the value of CloseableScope.enter(). The scope is opened before
 * the delegate call and closed once that call returns or throws, so the delegate's result or
 * exception reaches the caller as-is. ResultSet and Connection objects from the delegate are
 * handed back directly, so calls on them do not pass through this class. The ProxyWrapper methods
 * read the delegate without entering a scope. The only state is the delegate reference, set once
 * in the constructor.
 */
package SelveVik;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement decorator that enters a {@link CloseableScope} around every call delegated to the wrapped statement.
 */
public class StatementProxy implements ProxyWrapper, Statement
{
	/**
	 * Not null-checked: a null delegate makes every forwarding method throw NullPointerException
	 * on first use, while isProxyFor just returns false and getImpl returns null.
	 */
	private final Statement delegate;
	
	public StatementProxy(final Statement delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * The cast to T is erased, so asking for the wrong type fails with ClassCastException where
	 * the caller assigns the result, not here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getImpl()
	{
		return (T) this.delegate;
	}
	
	/**
	 * Tests the wrapped statement, not this proxy, so a StatementProxy around a PreparedStatement
	 * answers true for PreparedStatement.class; a null type throws NullPointerException.
	 */
	@Override
	public boolean isProxyFor(final Class<?> type)
	{
		return type.isInstance(this.delegate);
	}
	
	/**
	 * The ResultSet returned is the delegate's own and is not wrapped.
	 */
	@Override
	public ResultSet executeQuery(final String sql) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeQuery(sql);
		}
	}
	
	@Override
	public int executeUpdate(final String sql) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeUpdate(sql);
		}
	}
	
	/**
	 * A scope is entered even for closing; after this call the delegate's own rules decide what
	 * further forwarded calls do.
	 */
	@Override
	public void close() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.close();
		}
	}
	
	@Override
	public int getMaxFieldSize() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxFieldSize();
		}
	}
	
	@Override
	public void setMaxFieldSize(final int max) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setMaxFieldSize(max);
		}
	}
	
	@Override
	public int getMaxRows() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxRows();
		}
	}
	
	@Override
	public void setMaxRows(final int max) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setMaxRows(max);
		}
	}
	
	@Override
	public void setEscapeProcessing(final boolean enable) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setEscapeProcessing(enable);
		}
	}
	
	@Override
	public int getQueryTimeout() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getQueryTimeout();
		}
	}
	
	@Override
	public void setQueryTimeout(final int seconds) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setQueryTimeout(seconds);
		}
	}
	
	/**
	 * Cancel may be called from a thread other than the one running the statement; the scope here
	 * is entered by whichever thread calls it.
	 */
	@Override
	public void cancel() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.cancel();
		}
	}
	
	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getWarnings();
		}
	}
	
	@Override
	public void clearWarnings() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.clearWarnings();
		}
	}
	
	@Override
	public void setCursorName(final String name) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setCursorName(name);
		}
	}
	
	/**
	 * Returns true when the first result is a ResultSet; the caller then walks results with
	 * getResultSet, getUpdateCount and getMoreResults, each a separate forwarded call with its own
	 * scope.
	 */
	@Override
	public boolean execute(final String sql) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.execute(sql);
		}
	}
	
	@Override
	public ResultSet getResultSet() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getResultSet();
		}
	}
	
	@Override
	public int getUpdateCount() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getUpdateCount();
		}
	}
	
	/**
	 * Moving to the next result happens in the delegate; this proxy keeps no cursor of its own.
	 */
	@Override
	public boolean getMoreResults() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMoreResults();
		}
	}
	
	@Override
	public void setFetchDirection(final int direction) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setFetchDirection(direction);
		}
	}
	
	@Override
	public int getFetchDirection() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFetchDirection();
		}
	}
	
	@Override
	public void setFetchSize(final int rows) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setFetchSize(rows);
		}
	}
	
	@Override
	public int getFetchSize() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFetchSize();
		}
	}
	
	@Override
	public int getResultSetConcurrency() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getResultSetConcurrency();
		}
	}
	
	@Override
	public int getResultSetType() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getResultSetType();
		}
	}
	
	/**
	 * The batch lives in the delegate, so each addBatch and the later executeBatch enter separate
	 * scopes rather than one shared scope.
	 */
	@Override
	public void addBatch(final String sql) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.addBatch(sql);
		}
	}
	
	@Override
	public void clearBatch() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.clearBatch();
		}
	}
	
	/**
	 * The counts array comes straight from the delegate; its length matches the number of
	 * statements the delegate batched.
	 */
	@Override
	public int[] executeBatch() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeBatch();
		}
	}
	
	/**
	 * Returns the delegate's connection, not a proxy of it, so statements created from it bypass
	 * this class.
	 */
	@Override
	public Connection getConnection() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getConnection();
		}
	}
	
	/**
	 * The current flag, such as Statement.CLOSE_CURRENT_RESULT, is passed on without checking.
	 */
	@Override
	public boolean getMoreResults(final int current) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMoreResults(current);
		}
	}
	
	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getGeneratedKeys();
		}
	}
	
	/**
	 * The three executeUpdate overloads and the three execute overloads differ only in how
	 * generated keys are requested; keys are read back through getGeneratedKeys.
	 */
	@Override
	public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeUpdate(sql, autoGeneratedKeys);
		}
	}
	
	@Override
	public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeUpdate(sql, columnIndexes);
		}
	}
	
	@Override
	public int executeUpdate(final String sql, final String[] columnNames) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.executeUpdate(sql, columnNames);
		}
	}
	
	@Override
	public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.execute(sql, autoGeneratedKeys);
		}
	}
	
	@Override
	public boolean execute(final String sql, final int[] columnIndexes) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.execute(sql, columnIndexes);
		}
	}
	
	@Override
	public boolean execute(final String sql, final String[] columnNames) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.execute(sql, columnNames);
		}
	}
	
	@Override
	public int getResultSetHoldability() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getResultSetHoldability();
		}
	}
	
	@Override
	public boolean isClosed() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isClosed();
		}
	}
	
	@Override
	public void setPoolable(final boolean poolable) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.setPoolable(poolable);
		}
	}
	
	@Override
	public boolean isPoolable() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isPoolable();
		}
	}
	
	@Override
	public void closeOnCompletion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			this.delegate.closeOnCompletion();
		}
	}
	
	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isCloseOnCompletion();
		}
	}
	
	/**
	 * Delegated, so this proxy itself is returned only if the delegate returns it; unlike getImpl,
	 * this call enters a scope.
	 */
	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.unwrap(iface);
		}
	}
	
	/**
	 * Answers for the delegate, inside a scope, whereas isProxyFor checks the same object without
	 * one.
	 */
	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isWrapperFor(iface);
		}
	}
}
