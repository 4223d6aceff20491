/*
 * Logging callbacks: a levelled log method, one method per named level, and start and stop.
 */
package SelveVik;

public interface JsonStreamWriterLogListener {
  void log(int level, String message);

  void info(String message);

  void warn(String message);

  void error(String message);

  void debug(String message);

  void trace(String message);

  void start();

  void stop();
}
