package SelveVik;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JavaLogTarget extends BaseLogger {
  
  private Logger logger;

  public JavaLogTarget(String url, int level, String filter) {
    super(filter);
    
    String loggerName = url.substring("JAVASYNCLOG://".length());
    if (loggerName.length() == 0)
      loggerName = "CData";
    
    this.level = level;

    // Reuses a logger already registered with the LogManager and only otherwise asks
    // Logger.getLogger for one.
    logger = LogManager.getLogManager().getLogger(loggerName);
    if (logger == null)
      logger = Logger.getLogger(loggerName);
  }
  
  private String loggerName;
  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }
  
  private String logPrefix;
  public void setLogPrefix(String logPrefix) {
    this.logPrefix = logPrefix;
  }

  @Override
  protected void write(int level, String msg) {
    // logp takes a source class and a source method; here the fixed "SqlEngine" and logPrefix fill
    // those slots.
    logger.logp(toLevel(level),"SqlEngine",logPrefix,msg);
  }

  @Override
  protected boolean isReady() {
    return logger != null;
  }

  @Override
  protected void appendContext(StringBuilder out) {
    // Uses the name from setLoggerName, not the one used to find the logger, and adds nothing
    // while that name is empty.
    if (StringUtil.isEmpty(loggerName))
      return;
    
    out.append(loggerName);
  }
  
  /**
   * For example, 2 gives CONFIG; 6 or -1 gives OFF.
   */
  private Level toLevel(int level) {
    switch (level) {
      case 0: return Level.WARNING;
      case 1: return Level.INFO;
      case 2: return Level.CONFIG;
      case 3: return Level.FINE;
      case 4: return Level.FINER;
      case 5: return Level.FINEST;
      
      default: return Level.OFF;
    }
  }
}
