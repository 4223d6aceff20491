/*
 * Static helpers that build and inspect error objects: ErrorChainException chains, CodedException2
 * and SQL exceptions. Many public methods are aliases that reach newChain, toChain or
 * wrapWithFilter. A chain's error detail (an ExprNode subtype such as WindowSpec, ConstantExpr or
 * NullExpr) marks what kind of error it is. The is and as queries read that marker back, and for
 * other exceptions they test a matching exception class instead. getStart, getEnd, setEnd and
 * applyFilter read or write positions on a WindowSpec detail or on a ColumnPositionException.
 */
package SelveVik;

public class SqlExceptions {
  /**
   * Each source is tried only while the code so far is empty: the details property, then the
   * chain's lookupValue, then the coded exception's error code. The result defaults to "" when
   * none gives a value.
   */
  public static String getExceptionCode(ErrorDetails details, Throwable ex) {
    String code = null;
    if(details != null)
      code = details.getProperty("exception.code");
    if(StringUtil.isEmpty(code) && ex instanceof ErrorChainException)
      code = ((ErrorChainException)ex).lookupValue("exception.code");
    if(StringUtil.isEmpty(code) && ex instanceof CodedException2)
      code = ((CodedException2)ex).getErrorCode();
    return StringUtil.orDefault(code, "");
  }

  /**
   * The details message wins. The throwable's message is used only when that one is empty, and the
   * result defaults to "".
   */
  public static String getExceptionMessage(ErrorDetails details, Throwable ex) {
    String msg = null;
    if(details != null)
      msg = details.getMessage();
    if(StringUtil.isEmpty(msg) &&
        ex != null)
      msg = StringUtil.getMessage(ex);
    return StringUtil.orDefault(msg, "");
  }

  /**
   * Same as the overload below, with the arguments swapped.
   */
  public static SqlStateException toSqlException(Exception e, ErrorDetails details) { return toSqlException(details, e); }

  /**
   * The vendor code falls back to the detail code when it is 0. Example: code 196609 with vendor
   * code 0 gives vendor code 196609, SQLSTATE 08001 and type 1. The method returns null, rather
   * than an exception, when the chosen branch finds no SQLSTATE. The message comes from
   * details.describe(false).
   */
  public static SqlStateException toSqlException(ErrorDetails details, Exception e) {
    String sqlState = null;
    int code = details.getCode(),
        vendorCode = details.getVendorCode();
    if(vendorCode == 0)
      vendorCode = code;
    int type;
    switch(details.getCode()) {
      case 65539:
      case 196612:
      case 196613:
      case 262147:
        sqlState = "42506";
        type = 2;
        break;
      case 196609:
      case 196610:
      case 196611:
      case 196614:
      case 327683:
        sqlState = "08001";
        type = 1;
        break;
      case 131073:
        sqlState = "08001";
        type = 7;
        break;
      // A non-empty required_columns property forces SQLSTATE 07007. Otherwise the explicit
      // sqlstate property is used, and when that is empty there is no result. The type is 8 either
      // way.
      case 393218:
        String requiredColumns = details.getProperty("exception.required_columns");
        if(!StringUtil.isEmpty(requiredColumns)) {
          type = 8;
          sqlState = "07007";
        } else {
          sqlState = details.getProperty("exception.sqlstate");
          if(StringUtil.isEmpty(sqlState))
            return null;
          type = 8;
        }
        break;
      // An explicit sqlstate gives type 10. Failing that, server_sqlstate gives type 9. When both
      // are empty, null is returned.
      default:
        sqlState = details.getProperty("exception.sqlstate");
        type = 10;
        if(StringUtil.isEmpty(sqlState)) {
          sqlState = details.getProperty("exception.server_sqlstate");
          type = 9;
        }
        if(StringUtil.isEmpty(sqlState))
          return null;
        break;
    }
    SqlStateException ex = new SqlExceptionConverter(type, sqlState, vendorCode, details.describe(false));
    return ex;
  }

  public static ErrorChainException newChain(ErrorDetails details) {
    return new ErrorChainException(details);
  }

  public static ErrorChainException create(ErrorDetails details) {
    return newChain(details);
  }

  public static ErrorChainException toSqlException(ErrorDetails details) {
    return newChain(details);
  }

  /**
   * Delegates to SqlExceptionUtils.
   */
  public static java.sql.SQLException toSqlException(Exception e) {
    return SqlExceptionUtils.toSqlException(e);
  }

  public static java.sql.SQLException fromMessage(String message) {
    return SqlExceptionUtils.fromMessage(message);
  }

  public static ErrorChainException wrap(ErrorDetails details) {
    return newChain(details);
  }

  public static CodedException2 wrap(Throwable e) {
    return asCodedException(e);
  }

  public static ErrorChainException wrapWithDetails(Exception e, ErrorDetails details) { return wrap(e, details); }

  public static ErrorChainException wrap(Exception e, ErrorDetails details) {
    return wrapPlain(details, e);
  }

  public static ErrorChainException wrapDetailsOnly(ErrorDetails details) {
    return wrapWithFilter(details, null, null);
  }

  public static ErrorChainException wrapException(ErrorDetails details, Exception e) {
    return wrapWithFilter(details, null, e);
  }

  /**
   * toChain first merges e and details. A fresh WindowSpec is then attached as the detail, which
   * isWindowSpecError and getStart can find later. A non-null filter copies its positions into
   * that WindowSpec.
   */
  public static ErrorChainException wrapWithFilter(ErrorDetails details, StringMatchFilter filter, Exception e) {
    ErrorChainException chain = toChain(e, details).setErrorDetail(new ExprNode.WindowSpec());
    if(filter != null)
      applyFilter(chain, filter);
    return chain;
  }

  public static ErrorChainException wrapDefault(ErrorDetails details) {
    return wrapConstant(details, null);
  }

  /**
   * The ConstantExpr detail is what lets isConstantError recognise this chain.
   */
  public static ErrorChainException wrapConstant(ErrorDetails details, Exception e) {
    ErrorChainException chain = toChain(e, details).setErrorDetail(new ExprNode.ConstantExpr());
    return chain;
  }

  public static ErrorChainException wrapPlain(ErrorDetails details, Exception e) {
    return toChain(e, details);
  }

  /**
   * The NullExpr detail is what lets asNullError recognise this chain.
   */
  public static ErrorChainException wrapNull(ErrorDetails details, Exception e) {
    ErrorChainException chain = toChain(e, details).setErrorDetail(new ExprNode.NullExpr());
    return chain;
  }

  public static ErrorChainException chainOf(ErrorDetails details) {
    return newChain(details);
  }

  /**
   * An exception that is already a CodedException2 is returned as it is, and details is ignored.
   * Anything else is wrapped in a chain.
   */
  public static CodedException2 asCodedException(Throwable e, ErrorDetails details) {
    return (e instanceof CodedException2) ? (CodedException2)e : ErrorChainException.wrap(e, details);
  }

  /**
   * Details are built from the throwable itself with the default category. The overload below sets
   * the category given instead.
   */
  public static CodedException2 asCodedException(Throwable e) {
    ErrorDetails details = ErrorDetails.fromThrowable(e).buildWithDefaultCategory();
    return asCodedException(e, details);
  }

  public static CodedException2 asCodedException(Throwable e, ErrorCategory category) {
    ErrorDetails details = ErrorDetails.fromThrowable(e).setCategory(category).build();
    return asCodedException(e, details);
  }

  /**
   * The RuntimeException keeps the coded exception as its cause and takes the message found by
   * getExceptionMessage.
   */
  public static RuntimeException toRuntimeException(CodedException2 codedException2) {
    return new RuntimeException(getExceptionMessage(null, (Throwable)codedException2), (Throwable)codedException2);
  }

  /**
   * The declared return type only lets callers write throw fail(...). The method itself always
   * throws.
   */
  public static ErrorChainException fail(String message) throws ErrorChainException {
    throw newChain((new ErrorDetails.Builder()).setMessage(message).buildWithDefaultCategory());
  }

  /**
   * An existing chain gets details appended instead of being nested again. Any other non-null
   * throwable is wrapped first with details taken from itself, and then details is appended. A
   * null throwable gives a new chain holding only details.
   */
  public static ErrorChainException toChain(Throwable e, ErrorDetails details) {
    if(e instanceof ErrorChainException)
      return ErrorChainException.append((ErrorChainException)e, details);
    if(e != null) {
      ErrorChainException chain = ErrorChainException.wrap(e, ErrorDetails.fromThrowable(e).buildWithDefaultCategory());
      return ErrorChainException.append(chain, details);
    }
    return new ErrorChainException(details);
  }

  /**
   * A chain is judged only by its detail's class, and a null detailClass makes any chain fail the
   * test. Other exceptions are matched on exceptionClass: up the cause chain when searchCause is
   * true, or on the exception itself otherwise. The result is cast to CodedException2.
   */
  public static CodedException2 findException(Throwable e, Class<?> detailClass, Class exceptionClass, boolean searchCause) {
    if(e instanceof ErrorChainException) {
      if(detailClass == null)
        return null;
      ErrorChainException chain = (ErrorChainException)e;
      return detailClass.isInstance(chain.getErrorDetail()) ? chain : null;
    }
    if(searchCause)
      return (CodedException2)StringUtil.findCause(e, exceptionClass);
    return exceptionClass.isInstance(e) ? (CodedException2)e : null;
  }

  /**
   * The three is checks test only the exception itself. The as methods further down also search
   * its causes.
   */
  public static boolean isWindowSpecError(Exception e) {
    return (findException(e, ExprNode.WindowSpec.class, ColumnPositionException.class, false) != null);
  }

  public static boolean isNegatedError(Exception e) {
    return (findException(e, ExprNode.NegatedExpr.class, LegacyCipher.class, false) != null);
  }

  public static boolean isConstantError(Exception e) {
    return (findException(e, ExprNode.ConstantExpr.class, TextException.class, false) != null);
  }

  /**
   * Errors after which a metadata listing ends with no rows (table not found, not supported).
   */
  public static boolean isIgnorable(Exception e) {
    return ErrorChainFactory.isIgnorable(e);
  }

  /**
   * Any other error (a failed request, connection or authentication): strict listings and
   * ReportMetadataExceptions=Fatal pass it on.
   */
  public static boolean isFatal(Exception e) {
    return !ErrorChainFactory.isIgnorable(e);
  }

  /**
   * Gives the same result as isFatal.
   */
  public static boolean isTransientFailure(Exception e) {
    return isFatal(e);
  }

  /**
   * A chain answers through its own isTerminal. Any other exception counts as terminal only if it
   * is a FunctionException; detailClass is null here, but chains never reach findException.
   */
  public static boolean isTerminalError(Exception e) {
    if(e instanceof ErrorChainException)
      return ((ErrorChainException)e).isTerminal();
    return (findException(e, null, FunctionException.class, false) != null);
  }

  /**
   * Finds a WindowSpec-marked chain, or a ColumnPositionException anywhere in the cause chain;
   * otherwise returns null.
   */
  public static CodedException2 asWindowSpecError(Exception e) {
    return findException(e, ExprNode.WindowSpec.class, ColumnPositionException.class, true);
  }

  public static CodedException2 asExprBaseError(Exception e) {
    return findException(e, ExprNode.ExprBase.class, DriverException.class, true);
  }

  public static CodedException2 asNegatedError(Exception e) {
    return findException(e, ExprNode.NegatedExpr.class, LegacyCipher.class, true);
  }

  public static CodedException2 asNullError(Exception e) {
    return findException(e, ExprNode.NullExpr.class, EmptyExtension.class, true);
  }

  /**
   * Returns -1 when there is no position, including a chain whose detail is not a WindowSpec. A
   * ColumnPositionException gives its position.
   */
  public static int getStart(CodedException2 e) {
    if(e instanceof ErrorChainException) {
      ExprNode detail = ((ErrorChainException)e).getErrorDetail();
      if(detail instanceof ExprNode.WindowSpec)
        return ((ExprNode.WindowSpec)detail).start;
      return -1;
    }
    if(e instanceof ColumnPositionException)
      return ((ColumnPositionException)e).getPosition();
    return -1;
  }

  /**
   * The end is a WindowSpec's end or a ColumnPositionException's ordinal, and -1 otherwise.
   */
  public static int getEnd(CodedException2 e) {
    if(e instanceof ErrorChainException) {
      ExprNode detail = ((ErrorChainException)e).getErrorDetail();
      if(detail instanceof ExprNode.WindowSpec)
        return ((ExprNode.WindowSpec)detail).end;
      return -1;
    }
    if(e instanceof ColumnPositionException)
      return ((ColumnPositionException)e).getOrdinal();
    return -1;
  }

  /**
   * Any other exception, or a chain with another detail, is left unchanged.
   */
  public static void setEnd(CodedException2 e, int end) {
    if(e instanceof ErrorChainException) {
      ExprNode detail = ((ErrorChainException)e).getErrorDetail();
      if(detail instanceof ExprNode.WindowSpec)
        ((ExprNode.WindowSpec)detail).end = end;
    } else if(e instanceof ColumnPositionException) {
      ((ColumnPositionException)e).setOrdinal(end);
    }
  }

  /**
   * In a filter, -1 means unset. Example: position 12 and limit -1 sets end to 12 and leaves start
   * as it was. The filter's position becomes the end and its limit becomes the start. A
   * ColumnPositionException is handed to filter.apply instead.
   */
  public static void applyFilter(CodedException2 e, StringMatchFilter filter) {
    if(e instanceof ErrorChainException &&
        ((ErrorChainException)e).getErrorDetail() instanceof ExprNode.WindowSpec) {
      ExprNode.WindowSpec spec = (ExprNode.WindowSpec)((ErrorChainException)e).getErrorDetail();
      spec.frame = filter;
      if(filter.getPosition() != -1)
        spec.end = filter.getPosition();
      if(filter.getLimit() != -1)
        spec.start = filter.getLimit();
    } else if(e instanceof ColumnPositionException) {
      filter.apply((ColumnPositionException)e);
    }
  }

  /**
   * A chain is changed in place: its detail is cleared only if it is of the given class, and the
   * same chain is returned. Any other exception is replaced by a new CodedException2 that keeps
   * only its code and message.
   */
  public static CodedException2 stripDetail(CodedException2 e, Class<?> detailClass) {
    if(e instanceof ErrorChainException) {
      ErrorChainException chain = (ErrorChainException)e;
      if(detailClass.isInstance(chain.getErrorDetail()))
        chain.setErrorDetail(null);
      return chain;
    }
    return new CodedException2(e.getErrorCode(), e.getMessage());
  }

  public static CodedException2 stripNegated(CodedException2 e) {
    return stripDetail(e, ExprNode.NegatedExpr.class);
  }

  /**
   * A chain's code comes from its exception.code value and not from getErrorCode.
   */
  public static String errorCodeOf(CodedException2 e) {
    if(e instanceof ErrorChainException)
      return ((ErrorChainException)e).lookupValue("exception.code");
    return e.getErrorCode();
  }

  public static String getErrorCode(CodedException2 e) {
    return errorCodeOf(e);
  }
}
