/*
 * Declares callbacks that receive log events about a ConnectionPool: start and end markers,
 * warnings, errors, fatal, debug, trace and notice messages, counters and plain text. Every method
 * takes the pool as its first argument. Variants add free text, a DataSourceConfig with a severity
 * string, a count with its label, or a numeric message code. The interface holds no state or
 * default behaviour, so each implementer decides what a call records.
 */
package SelveVik;

public interface ConnectionPoolListener {

  public void logStart(ConnectionPool packet);

  public void logStartText(ConnectionPool packet, String text);

  public void logStartSource(ConnectionPool packet, DataSourceConfig system, String severity);

  /**
   * The count arrives as a long, with countName naming what was counted; logEndCount takes the
   * same pair for the matching end event.
   */
  public void logStartCount(ConnectionPool packet, long count, String countName);

  public void logEndCount(ConnectionPool packet, long count, String countName);

  public void logStartNode(ConnectionPool packet, DataSourceConfig system);

  public void logEndSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logEndText(ConnectionPool packet, String text);

  public void logWarnSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logWarnText(ConnectionPool packet, String text);

  public void logErrorSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logFatalSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logDebugSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logTraceSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logNoticeSource(ConnectionPool packet, DataSourceConfig system, String severity);

  public void logEnd(ConnectionPool packet);

  public void logEndNode(ConnectionPool packet, DataSourceConfig system);

  public void logCodeText(ConnectionPool packet, int messageCode, String text);

  public void logWarn(ConnectionPool packet);

  public void logErrorText(ConnectionPool packet, String text);

  public void logError(ConnectionPool packet);

  public void logFatalText(ConnectionPool packet, String text);

  public void logDebugText(ConnectionPool packet, String text);

  public void logTraceText(ConnectionPool packet, String text);

}
