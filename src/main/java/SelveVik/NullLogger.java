/*
 * Logger that discards everything. Its one shared instance reports level 0, answers false to every
 * isLoggable query and ignores all messages and throwables, for places that require a logger.
 */
package SelveVik;

public class NullLogger implements ConnectionLogger
{
  private static NullLogger instance = new NullLogger();

  private NullLogger() {}

  public static NullLogger getInstance()
  {
     return instance;
  }

  @Override
  public int getLevel()
  {
    return (0);
  }

  @Override
  public boolean isLoggable(int logLevel, TextAppender category)
  {
    return (false);
  }

  @Override
  public void logMessage(int logLevel, TextAppender category, String message, Object... args)
  {
  }

  @Override
  public void logThrowable(int logLevel, TextAppender category, Throwable e)
  {
  }
}
