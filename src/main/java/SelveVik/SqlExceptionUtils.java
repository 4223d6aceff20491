package SelveVik;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;

/**
 * Utilities for mapping driver errors to {@link java.sql.SQLException}.
 */
public class SqlExceptionUtils {
  /**
   * Shared by every caller in the process; when null, toSqlException chains no mapped next
   * exception.
   */
  private static ExceptionFactory errorMapper = null;


  /**
   * Installs a mapper that supplies the next exception for converted
   * {@link ErrorChainException} instances.
   */
  public static void setErrorMapper(ExceptionFactory mapper) {
    errorMapper = mapper;
  }

  /**
   * Appends warnings created from a list of {@link SqlErrorInfo} objects to an existing
   * warning chain.
   */
  public static SQLWarning chainWarnings(SQLWarning warnings, List<SqlErrorInfo> localWarnings) {
    SQLWarning result = warnings;
    // Walk to the last warning so new warnings are appended after the existing chain, never
    // inserted into it.
    SQLWarning curr = warnings;

    while (curr != null) {
      SQLWarning next = curr.getNextWarning();

      if (null == next) {
        break;
      }
      curr = next;
    }
    // A null list leaves the chain unchanged and returns the original head, which may itself be
    // null.
    if (null != localWarnings) {
      for (int warn = 0; warn < localWarnings.size(); warn++) {
        SqlErrorInfo ei = localWarnings.get(warn);
        SQLWarning inner = new SQLWarning(ei.getSqlState(), ei.getMessage(),
            ei.getErrorCode(), ei.getCause());

        // With no existing chain the first new warning becomes the head that is returned.
        if (null != curr) {
          curr.setNextWarning(inner);
        } else {
          result = inner;
        }
        curr = inner;
      }
    }
    return result;
  }


  /**
   * Expands the given connection string using the configured JDBC URL pattern.
   */
  public static String getJdbcUrl(String connectionExt)
      throws SQLException {
    // The pattern is lower-cased before expansion, so a configured pattern is matched in lower
    // case.
    return StringUtil.parseUrlParts(connectionExt, Settings.instance.getString(
        DriverProperty.JdbcDbUrlPattern,
        "${Server}:${Port}/${Database}").toLowerCase());
  }


  /**
   * Converts a single driver error entry into a JDBC {@link SQLException} when a convention
   * is recognized.
   */
  static private SQLException mapError(
      ErrorChainException exception,
      ErrorDetails err) {
    SqlStateException desc = SqlExceptions.toSqlException(err, exception);

    // Null means no convention was recognized for this entry, and the caller tries the next entry.
    if (null == desc) {
      return null;
    }
    switch (desc.kind) {
    case 2:
    case 7:
      return new SQLNonTransientException(desc.getMessage(), desc.sqlState, desc.errorCode, exception);

    case 1:
      return new SQLClientInfoException(desc.getMessage(), desc.sqlState, desc.errorCode, new HashMap(), exception);

    case 8:
      return new SQLDataException(desc.getMessage(), desc.sqlState, desc.errorCode, exception);

    case 9:
    case 10:
      return new SQLException(desc.getMessage(), desc.sqlState, desc.errorCode, exception);

    // Unlisted kinds give null, so the caller keeps searching the chain just as for an
    // unrecognized entry.
    default:
      return null;
    }
  }


  /** Converts an exception, or the first recognized error in its cause
      chain, to a {@link SQLException}.

      @param  ex           The exception to convert
   **/
  static public SQLException toSqlException(Exception ex) {
    if (null == ex) {
      return null;
    }

    // Keeps the last error code seen along the cause chain, used only if no entry maps to a
    // specific exception.
    int err = 0;
    Throwable curr = ex;
    SQLException result = null;
    ErrorChainException base = null;
    SQLException nextException = null;

    // Walks the cause chain from the outermost exception; the first recognized mapping stops the
    // walk.
    do {
      // use the vendor's exception, if present
      if (curr instanceof ErrorChainException) {
        base = (ErrorChainException) curr;
        err = base.getVendorCode();

        for (ErrorDetails detail : base.getEntries()) {
          result = mapError(base, detail);
          if (null != result) {
            break;
          }
        }
        // The inner loop's break only leaves the entry loop; this one also stops the walk down the
        // cause chain.
        if (null != result) {
          break;
        }
      } else if (curr instanceof SqlStateException) {
        result = ((SqlStateException) curr).toSqlException();
        break;
      } else if (curr instanceof CodedException2) {
        // A code that fails to parse is ignored and the previous err value is kept.
        try {
          err = StringUtil.parseInt(((CodedException2) curr).getErrorCode(), 0);
        } catch (CodedException2 ignore) {
          ;
        }
      }
      curr = curr.getCause();
    } while (null != curr);
    // Fallback: a generic exception with state HY000 carrying the message and the last error code
    // found.
    if (null == result) {
      String tx;

      if (ex instanceof SQLException) {
        tx = ex.getMessage();
        // An existing next exception on an incoming SQLException is carried over and takes
        // precedence over the mapper.
        if (((SQLException) ex).getNextException() != null) {
          nextException = ((SQLException) ex).getNextException();
        }
      } else {
        tx = ex.toString();
      }
      result = newSqlException(tx, err);
    }
    // The mapper is consulted only when an ErrorChainException was seen and no next exception was
    // already set.
    if (null != errorMapper && null != base && null == nextException) {
      nextException = errorMapper.createException(base);
    }
    if (nextException != null) {
      result.setNextException(nextException);
    }
    return result;
  }

  static public SQLException fromMessage(String message) {
    return newSqlException(message, 0);
  }

  static public SQLException newSqlException(
      String          message,
      int             vendorCode) {
    // HY000 is the generic SQLSTATE for an error with no more specific class.
    return new SQLException(message, "HY000", vendorCode);
  }
  
  /**
   * Unwraps a driver wrapper type (for example {@link ProxyWrapper}) to its underlying implementation.
   * <p>
   * If {@code source} is already the implementation instance, it is returned as-is.
   * </p>
   */
  public static <T> T unwrap(Object source) {
    if (null == source) {
      return null;
    }
    // Only a ProxyWrapper is unwrapped, one level; any other object is returned unchanged through
    // an unchecked cast.
    if (source instanceof ProxyWrapper) {
      return ((ProxyWrapper) source).getImpl();
    }
    // The cast is not checked here; a wrong T surfaces as a ClassCastException at the caller's
    // use.
    @SuppressWarnings("unchecked")
    T cast = (T) source;

    return cast;
  }


  /**
   * Checks whether an object is either an instance of the given type or a driver proxy for it.
   */
  public static boolean isInstanceOrProxy(Object source, Class<?> type) {
    if (null == source) {
      return false;
    }
    if (type.isInstance(source)) {
      return true;
    }
    // Checked only after a direct instance test fails, so a real instance never reaches the proxy.
    if (source instanceof ProxyWrapper) {
      return ((ProxyWrapper) source).isProxyFor(type);
    }
    return false;
  }

}
