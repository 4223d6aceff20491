/*
 * Provides the lookup that MessageFormatter uses to localize English message texts, through one
 * shared instance. resolve returns the English text unchanged unless the requested language equals
 * MessageFormatter.japaneseLanguage. In that case it looks the English text up in a table built by
 * the constructor, and it falls back to the English text when the result is empty. format,
 * createException and builder all pass INSTANCE along with the English text and arguments, so
 * callers reach the table only through resolve.
 */
package SelveVik;

import java.util.Hashtable;

public class RemotingMessages implements PropertyResolver {

  /**
   * Built once when the class loads; the static helpers below all use it.
   */
  public static RemotingMessages INSTANCE = new RemotingMessages();

  private Hashtable<String, String> messages = null;

  /**
   * Each put maps an exact English text, as callers pass it, to the text shown under the Japanese
   * setting; a caller whose text differs by even one character gets the English fallback.
   * Hashtable rejects null keys and values, so every entry must be a non-null string.
   */
  protected RemotingMessages() {
    messages = new Hashtable<String, String>();
    // Many entries map a text to itself, which gives the same output as the fallback.
    messages.put("Cannot read bytes from the stream.", "Cannot read bytes from the stream.");
    messages.put("Cannot write bytes to the stream.", "Cannot write bytes to the stream.");
    // Some entries substitute reworded English, so Japanese mode can show wording that differs
    // from the key.
    messages.put("The request operation timed out.", "The request operation is timeout.");
    messages.put("This operation is not supported.", "The operation is not supported.");
    messages.put("This query is not supported: '{0}'", "This query is not supported: '{0}'");
    messages.put("The {0} protocol is not supported in this version of {1}.", "The {0} protocol is not supported in this version of {1}.");
    messages.put("The remoting server can't write to the log file at '{0}'. Error: {1}.", "The remoting server can't write to the log file at '{0}'. Error: {1}.");
    messages.put("The connection string cannot be empty.", "The connection string cannot be empty.");
    messages.put("The database [{0}] connection string is {1}.", "The database [{0}] connection string is {1}.");
    messages.put("Connection test successful.", "Test connection successful.");
    messages.put("{0} running on port {1}.", "{0} remoting server starts.");
    messages.put("{0} remoting server is starting.", "{0} remoting server is starting.");
    messages.put("Local port: {0}.", "Local port: {0}.");
    messages.put("Error: {0}", "Error: {0}");
    messages.put("The remoting daemon cannot be started.", "The remoting daemon could not be started.");
    // From here to the uninstall option, the entries are help texts for command-line options,
    // mostly mapped to themselves.
    messages.put("Display this help and exit.", "Display this help and exit.");
    messages.put("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
    messages.put("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
    messages.put("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
    messages.put("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
    messages.put("The port number to use to listen for TCP/IP connections. The default is 3306.", "The port number to use to listen for TCP/IP connections. The default is 3306.");
    messages.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.", "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
    messages.put("The session timeout time in seconds. The default is 20.", "The session timeout time in seconds. The default is 20.");
    messages.put("The path of the configuration file for the daemon.", "The path of configuration file for the daemon.");
    messages.put("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.", "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
    messages.put("The path of the logfile.", "The path of the logfile.");
    messages.put("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.", "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
    messages.put("The database to test the connection with. If this property is not specified, the default database is used.", "The database to test the connection with. If this property is not specified, the default database is used.");
    messages.put("Displays the NodeId of this machine.", "Displays the NodeId of this machine.");
    messages.put("Displays the version of the driver.", "Displays the version of the driver.");
    messages.put("Installs the license on this machine. This option will prompt you for the type of license and other details.", "Installs the license on this machine. This option will prompt you for the type of license and other details.");
    messages.put("Install remoting service.", "Install remoting service.");
    messages.put("Uninstall remoting service.", "Uninstall remoting service.");
    // Where key and value differ only in punctuation, such as the colon here, Japanese mode shows
    // the value's form.
    messages.put("Incoming connection request from {0}:{1}.", "Incoming connection request from: {0}:{1}.");
    messages.put("User {0} connected from {1}:{2}.", "User {0} connected from {1}:{2}.");
    messages.put("The query failed: '{0}'.", "The query fails, the reason is '{0}'.");
    messages.put("The {0} was successful: {1} affected results ({2} ms).", "The {0} was successful: {1} affected results ({2} ms).");
    messages.put("The {0} failed. Error: {1}.", "The {0} failed. Error: {1}.");
    messages.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
    messages.put("The database '{0}' doesn't exist.", "The database '{0}' doesn't exist.");
    messages.put("Invalid operation.", "Invalid operation.");
    messages.put("Selected database '{0}'.", "Selected database '{0}'.");
    // This is the only entry whose value is Japanese text; it keeps the key's {0}, {1} and {2}
    // placeholders, so the same arguments fill it.
    messages.put("Access denied for user '{0}'@'{1}'. {2}", "ユーザー'{0}'@'{1}'.{2}に対して、アクセスが却下されました。");
    messages.put("The user {0} does not have the permission for {1}", "The user {0} does not have the permission for {1}");
    messages.put("The '{0}' value for parameter {1} in function '{2}' is invalid.", "The '{0}' value for parameter {1} in function '{2}' is invalid.");
    messages.put("The Query on multiple databases is not supported.", "The Query on multiple databases is not supported.");
    // The scheduling and thread entries carry numbered placeholders for timings in ms and for
    // counters, filled from args in the same order as the key.
    messages.put("Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.", "Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.");
    messages.put("Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.", "Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.");
    messages.put("Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.", "Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.");
    messages.put("Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}", "Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}");
    messages.put("Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}", "Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}");
    messages.put("Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}", "Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}");
    messages.put("Invalid connection. The current connection could be disconnected or not be available.{0},{1}", "Invalid connection. The current connection could be disconnected or not be available.{0},{1}");
    messages.put("No selected database.", "No selected database.");
    messages.put("This application is unable to connect to CData Connect Cloud due to a large number of metadata requests. Please reach out to support@cdata.com for help resolving this issue.", "This application is unable to connect to the Example Hub service due to a large number of metadata requests. Please reach out to support@vendor.example for help resolving this issue.");
    messages.put("Insufficient filtering condition in WHERE clause for system table '{0}'", "Insufficient filtering condition in WHERE clause for system table '{0}'");
    messages.put("Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".", "Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".");
    // Lookup is by exact text, so the order of entries does not matter and new ones can go
    // anywhere in the constructor.
    messages.put("Please specify a valid catalog in the query.", "Please specify a valid catalog in the query.");
  }

  @Override
  public String resolve(String key, String eng) {
    String value = eng;
    if (key.equals(MessageFormatter.japaneseLanguage)) {
      // A text missing from the table makes get return null, which is then passed to
      // StringUtil.isEmpty; an empty mapped value falls back to eng.
      value = messages.get(eng);
      if (StringUtil.isEmpty(value)) {
        value = eng;
      }
    }
    return value;
  }

  public static String format(String en, Object... args) {
    // The arguments fill whichever text resolve returns for the language MessageFormatter asks
    // for.
    return MessageFormatter.format(INSTANCE, en, args);
  }

  public static CodedException2 createException(String en, String severity, Object... args) {
    // The severity is passed along with the English text and args; localization goes through
    // INSTANCE as in format.
    return MessageFormatter.createException(INSTANCE, en, severity, args);
  }

  public static ErrorDetails.Builder builder(String en, Object... args) {
    // Returns a new ErrorDetails builder already holding the message localized through INSTANCE,
    // ready for further settings by the caller.
    return new ErrorDetails.Builder().setLocalizedFormattedMessage(INSTANCE, en, args);
  }

}
