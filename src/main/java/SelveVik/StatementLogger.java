/*
 * Declares a logging sink with three groups of calls. Errors and detailed events are keyed by a
 * job number, and detailed events also carry statement and source-location details. Table-keyed
 * entries take statement text and a timestamp string, and row counts arrive as text. logText and
 * flush cover plain text and flushing.
 */
package SelveVik;

public interface StatementLogger
{
  void logError(int jobNumber, String message);
  void logDetailedEvent(int jobNumber, String message, int statementId, String statementName, String sourceClass, String sourceFile, String sourceMethod, int sourceLine);
  void logMessage(String tableName, String message);
  void logStatement(String tableName, String statement, String timeStamp);
  void logWarning(String tableName, String message, String timeStamp);
  void logQuery(String tableName, String statement, String longWaitReason, String timeStamp);
  void logText(String text);
  void flush();
  void logParameter(String tableName, String statement, int parameterIndex, String timeStamp);
  void logIndexedParameter(String tableName, String statement, int parameterIndex, String timeStamp);
  void logResult(String tableName, String statement, String timeStamp);
  void logRowCount(String tableName, String statement, String rowCount, String timeStamp);
}
