/*
 * Settings for a logger: output, filter, message prefix and logger name.
 */
package SelveVik;

public interface LeveledLogger {
  
  void setOutput(String output);
  void setFilter(String filter);
  
  void setLogPrefix(String logPrefix);
  void setLoggerName(String loggerName); 
}
