/*
 * Wraps a JDBC ParameterMetaData and forwards each call to it unchanged, but runs every forwarded
 * call inside an InterruptScope entered just before and closed just after. The finally blocks
 * follow try-with-resources rules: when the call failed, an error from closing the scope is added
 * as suppressed so the original exception reaches the caller; when it succeeded, a close error
 * propagates itself. getImpl and isProxyFor reach the wrapped object without entering a scope.
 */
package SelveVik;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataProxy
  implements ProxyWrapper, ParameterMetaData
{
  /**
   * Set once in the constructor; every method reads through it, and a null delegate fails on the
   * first forwarded call.
   */
  private final ParameterMetaData delegate;
  
  public ParameterMetaDataProxy(ParameterMetaData delegate)
  {
    this.delegate = delegate;
  }
  
  @Override
  public <T> T getImpl()
  {
    // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException where
    // the result is used.
    return (T)this.delegate;
  }
  
  @Override
  public int getParameterCount()
    throws SQLException
  {
    // A null scope from enter skips the close logic entirely; primary records any failure of the
    // forwarded call for the finally block.
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      return this.delegate.getParameterCount();
    }
    catch (Throwable t)
    {
      // Rethrown unchanged; only SQLException or unchecked throwables can reach here, so the
      // method's throws clause still holds.
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            // Keeps the call's own exception as the one thrown, with the close failure attached to
            // it.
            primary.addSuppressed(closeError);
          }
        } else {
          // No earlier failure, so any exception from close is the one the caller sees.
          scope.close();
        }
      }
    }
  }
  
  @Override
  public int isNullable(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // The parameter index goes through unchanged, so it keeps JDBC's numbering from 1.
      return this.delegate.isNullable(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public boolean isSigned(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      return this.delegate.isSigned(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public int getPrecision(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // Precision and scale are whatever the driver reports; nothing is cached here, so each call
      // reaches the delegate.
      return this.delegate.getPrecision(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public int getScale(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      return this.delegate.getScale(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public int getParameterType(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // Returns the driver's type code as is; getParameterTypeName answers from the same delegate
      // for the name.
      return this.delegate.getParameterType(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public String getParameterTypeName(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      return this.delegate.getParameterTypeName(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public String getParameterClassName(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      return this.delegate.getParameterClassName(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public int getParameterMode(int param)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // The mode code comes back from the delegate without translation.
      return this.delegate.getParameterMode(param);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public <T> T unwrap(Class<T> type)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // Unwrapping goes straight to the delegate, so a request for this proxy's own class is
      // answered by the wrapped object, not by this instance.
      return this.delegate.unwrap(type);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public boolean isWrapperFor(Class<?> type)
    throws SQLException
  {
    InterruptScope scope = InterruptScope.enter();Throwable primary = null;
    try
    {
      // Also answered by the delegate; isProxyFor below checks the wrapped object's own type
      // instead.
      return this.delegate.isWrapperFor(type);
    }
    catch (Throwable t)
    {
      primary = t;throw t;
    }
    finally
    {
      if (scope != null) {
        if (primary != null) {
          try
          {
            scope.close();
          }
          catch (Throwable closeError)
          {
            primary.addSuppressed(closeError);
          }
        } else {
          scope.close();
        }
      }
    }
  }
  
  @Override
  public boolean isProxyFor(Class<?> type)
  {
    // Runs without an InterruptScope; isInstance is true when the delegate is of that class or a
    // subtype, and false for a null delegate.
    return type.isInstance(this.delegate);
  }
}
