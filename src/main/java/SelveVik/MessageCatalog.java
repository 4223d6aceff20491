/*
 * Maps English message templates to the text shown for the formatter's locale, and offers
 * shortcuts that format a message or start an error description with this catalog. The single
 * shared instance fills a Hashtable once, in its constructor, when the class loads. resolve then
 * looks a template up only when the requested domain equals MessageFormatter.LOCALE, and otherwise
 * hands the template back. formatMessage and buildMessage pass the shared instance, the template
 * and its arguments to MessageFormatter.format and ErrorDetails.Builder.setMessageFormat, so every
 * caller of those helpers uses the same table. Many entries map a template to itself; some change
 * its wording or give Japanese text.
 */
package SelveVik;

import java.util.Hashtable;

public class MessageCatalog implements PropertyResolver {
    /**
     * Created eagerly during class initialization, so the table is filled before the static
     * helpers below first read it. formatMessage and buildMessage read this field on each call, so
     * they use whatever catalog it refers to at that moment.
     */
    public static MessageCatalog instance = new MessageCatalog();
    /**
     * Keyed by the exact English template text, including punctuation, spaces and line breaks; the
     * value is what resolve returns. Hashtable synchronizes each get and put and accepts no null
     * key or value, so a null message passed to resolve for the matching locale throws
     * NullPointerException rather than passing through.
     */
    private Hashtable<String, String> messages = null;

    /**
     * Protected, so only subclasses and classes in package SelveVik can create further catalogs,
     * and each one builds its own full copy of the table. Putting a key that is already present
     * keeps only the later value.
     */
    protected MessageCatalog() {
        messages = new Hashtable<String, String>();
        // Errors about startup, licensing and missing or empty inputs. In the licensing entries,
        // key and value keep the same {0} marker, so the resolved text still has a slot for the
        // argument.
        messages.put("The remoting daemon can not be started.",
                "The remoting daemon can not be started.");
        messages.put("The MySQL Remoting feature is only available with a server license of the {0}.",
                "The MySQL Remoting feature is only available with the a server license of the {0}.");
        messages.put("The TDS Remoting feature is only available with an Enterprise server license of the {0}.",
                "The TDS Remoting feature is only available with an Enterprise server license of the {0}.");
        messages.put("The variable name cannot be empty.",
                "The variable name cannot be empty.");
        messages.put("Unknown command.", "Unknown command.");
        messages.put("The connection is not open.", "The connection is not open.");
        messages.put("The database name cannot be empty.",
                "The database name cannot be empty.");
        messages.put("The connection string cannot be empty.",
                "The connection string cannot be empty.");
        messages.put("The provider prefix cannot be empty.",
                "The provider prefix cannot be empty.");
        messages.put("The connection cannot be null.", "The connection cannot be null.");
        messages.put("The property bag cannot be null.",
                "The property bag cannot be null.");
        messages.put("The SQL text cannot be null.", "The SQL text cannot be null.");
        messages.put("The procedure name cannot be null.",
                "The procedure name cannot be null.");
        messages.put("The function name cannot be null.",
                "The function name cannot be null.");
        messages.put("The parameters cannot be null.", "The parameters cannot be null.");
        messages.put("The schema database cannot be null.",
                "The schema database cannot be null.");
        messages.put("No database selected.", "No database selected.");
        messages.put("Database Changed.", "Database Changed.");
        messages.put("No prepared SQL statement.", "No prepared SQL statement.");
        // This key contains \r\n line breaks. A caller must pass the template with the same
        // Windows-style breaks and the exact spacing, or no entry is found.
        messages.put("Parameters to a stored procedure must be explicitly named. Pass the variable name and value as a parameter to the stored procedure. \r\nFor example, \r\nset @param1=123 \r\ncall myproc(@param1)",
                "Parameters to a stored procedure must be explicitly named. Pass the variable name " +
                        "and value as a parameter to the stored procedure. \r\n" + "For example, \r\n" +
                        "set @param1,123 \r\n" + "call myproc(@param1)");
        messages.put("The type of the parameters specified is not valid.",
                "The type of the parameters specified is not valid.");
        messages.put("The number of parameters specified is not valid.",
                "The number of parameters specified is not valid.");
        messages.put("The parameter '{0}' could not be found.",
                "The parameter '{0}' could not be found.");
        messages.put("Handshake is necessary for communication.",
                "Handshake is necessary for communication.");
        messages.put("The column index is not supported from nonquery result.",
                "The column index is not supported from nonquery result.");
        messages.put("The statement is not prepared.", "The statement is not prepared.");
        messages.put("No current row.", "No current row.");
        messages.put("Invalid row packet.", "Invalid row packet.");
        messages.put("Invalid column count.", "Invalid column count.");
        messages.put("Invalid packet header.", "Invalid packet header.");
        messages.put("Invalid packet size.", "Invalid packet size.");
        messages.put("Invalid handshake authentication packet, {0}.",
                "Invalid handshake authentication packet, {0}.");
        messages.put("The protocol version must greater than 4.1.",
                "The protocol version must greater than 4.1.");
        messages.put("The driver supports only version 10 of the protocol.",
                "The driver supports only version 10 of the protocol.");
        messages.put("Invalid authentication switch request packet",
                "Invalid authentication switch request packet");
        messages.put("Too many authentication plugin negotiations.",
                "Too many authentication plugin negotiations.");
        // Here the value is worded differently from its key. Callers must use the key wording, and
        // the user sees the value wording: resolving "EOF packet expected." for the formatter's
        // locale yields "Expect an EOF packet.".
        messages.put("EOF packet expected.", "Expect an EOF packet.");
        messages.put("Invalid response packet from server.",
                "Invalid response packet from server.");
        messages.put("No expected response packet from server.",
                "No expected response packet from server.");
        messages.put("Error creating handshake initialization packet.",
                "Error creating handshake initialization packet.");
        messages.put("Error creating EOF packet.", "Error creating EOF packet.");
        messages.put("Error creating field packet.", "Error creating field packet.");
        messages.put("Error creating data packet.", "Error creating data packet.");
        messages.put("Error creating result set header packet.",
                "Error creating result set header packet.");
        // Unlike most keys, this one and the authentication switch key have no closing period.
        // They must be passed exactly as written.
        messages.put("Cannot list fields for table", "Cannot list fields for table");
        messages.put("The operation timed out.", "The operation timed out.");
        messages.put("Empty statement.", "Empty statement.");
        messages.put("Syntax error.", "Syntax error.");
        messages.put("The primary key must be the only criteria of SQL statement.",
                "The primary key must be the only criteria of SQL statement.");
        messages.put("LIKE or WHERE clause is missing.",
                "LIKE or WHERE clause is missing.");
        messages.put("FROM clause is missing.", "FROM clause is missing.");
        messages.put("The input parameter counts do not match.",
                "The input parameter counts do not match.");
        messages.put("No 'PROCEDURE' or 'FUNCTION' defines.",
                "No 'PROCEDURE' or 'FUNCTION' defines.");
        messages.put("The data packet cannot be null.",
                "The data packet cannot be null.");
        messages.put("Cannot read bytes from the stream.",
                "Cannot read bytes from the stream.");
        messages.put("Cannot write bytes to the stream.",
                "Cannot write bytes to the stream.");
        messages.put("No parser or statement.", "No parser or statement.");
        messages.put("The stream mode is expected.", "The stream mode is expected.");
        messages.put("Error creating auth switch request packet.",
                "Error creating auth switch request packet.");
        messages.put("The LIMIT clause for UPDATE is not supported.",
                "The LIMIT clause for UPDATE is not supported.");
        // Two-argument template; the value keeps {0} and {1} in the same places as the key.
        messages.put("The user {0} does not have the permission for {1}",
                "The user {0} does not have the permission for {1}");
        messages.put("Failure closing statement. Statement id: {0}, error: {1}",
                "Failure closing statement. Statement id: {0}, error: {1}");

        // From here the entries are help texts for command-line options and daemon settings. Each
        // one, through the log-interval entry, maps to itself.
        messages.put("Display this help and exit.", "Display this help and exit.");
        // Keys built with + from literals are constant expressions, so the compiler joins them
        // into one string, and the lookup text is the joined sentence. A space must sit on one
        // side of each join, or the words run together.
        messages.put("The database that clients will use to connect. If multiple databases are specified in the" +
                        " config file, connections are allowed to only the database specified on the command line.",
                "The database that clients will use to connect. If multiple databases are specified in the" +
                        " config file, connections are allowed to only the database specified on the command line.");
        messages.put("The user allowed to connect." +
                        " Use a configuration file to configure multiple users. If a user is specified on the" +
                        " command line, then only that user is given access.",
                "The user allowed to connect." +
                        " Use a configuration file to configure multiple users. If a user is specified on the" +
                        " command line, then only that user is given access.");
        messages.put("The password for the user specified with the user option." +
                        " If both user and password are set on the command line, the users section in the" +
                        " config file is ignored.",
                "The password for the user specified with the user option." +
                        " If both user and password are set on the command line, the users section in the" +
                        " config file is ignored.");
        // The joined key contains two spaces after "surfaced.", because the first piece ends with
        // a space and the second begins with one. A caller's template must match that exactly.
        messages.put("The connection string used to connect to the data source being surfaced. " +
                        " If no connection string" +
                        " is specified on the command line, the connection string is read from the config file.",
                "The connection string used to connect to the data source being surfaced. " +
                        " If no connection string" +
                        " is specified on the command line, the connection string is read from the config file.");
        // The defaults named in these texts (port 3306, 25 connections, 20 seconds, log level 1,
        // daily log) are only words here, and nothing in this class applies them. Changing one
        // means editing both key and value, and every caller that passes the old key.
        messages.put("The port number to use to listen for TCP/IP connections. The default is 3306.",
                "The port number to use to listen for TCP/IP connections. The default is 3306.");
        messages.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.",
                "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
        messages.put("The session timeout time in seconds. The default is 20.",
                "The session timeout time in seconds. The default is 20.");
        messages.put("The path of configuration file for the daemon.",
                "The path of configuration file for the daemon.");
        messages.put("The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.",
                "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
        messages.put("The path of the logfile.", "The path of the logfile.");
        messages.put("The verbosity of the log. The options are 1 (errors only), 2 (informational). " +
                        "The default is 1.",
                "The verbosity of the log. The options are 1 (errors only), 2 (informational). " +
                        "The default is 1.");
        messages.put("The database to test the connection with." +
                        " If this property is not specified, the default database is used.",
                "The database to test the connection with." +
                        " If this property is not specified, the default database is used.");
        messages.put("Displays the NodeId of this machine.",
                "Displays the NodeId of this machine.");
        messages.put("Displays the version of the driver.", "Displays the version of the driver.");
        messages.put("Installs the license on this machine. This option will prompt you for the" +
                        " type of license and other details.",
                "Installs the license on this machine. This option will prompt you for the" +
                        " type of license and other details.");
        messages.put("Install remoting service.", "Install remoting service.");
        messages.put("Uninstall remoting service.", "Uninstall remoting service.");
        messages.put("Whether the log is recorded daily (0), weekly (1), or monthly (2). " +
                        "The default is daily",
                "Whether the log is recorded daily (0), weekly (1), or monthly (2). " +
                        "The default is daily");
        // Server lifecycle and activity log messages follow, most with numbered slots for names,
        // hosts, ports and counts.
        messages.put("{0} remoting server starts.",
                "remoting server starts.");
        messages.put("Local port: {0}.",
                "Local port: {0}.");
        messages.put("Test connection successful.", "Test connection successful.");
        messages.put("The connection string must be specified.",
                "The connection string must be specified.");
        messages.put("The connection string is {0}.", "The connection string is {0}.");
        messages.put("Incoming connection request from: {0}:{1}.",
                "Incoming connection request from: {0}:{1}.");
        // Three slots: in the text, {0} names the operation, {1} the result count and {2} the
        // elapsed milliseconds.
        messages.put("The {0} was successful: {1} results ({2} ms).",
                "The {0} was successful: {1} results ({2} ms).");
        messages.put("The query failed: '{0}'.", "The query failed: '{0}'.");
        messages.put("User {0} connected from {1}:{2}.",
                "User {0} connected from {1}:{2}.");
        messages.put("The client max packet size is {0}.",
                "The client max packet size is {0}.");
        messages.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
        messages.put("{0} remoting server is starting.",
                "{0} remoting server is starting.");
        messages.put("The remoting server can't write to the log file at '{0}'. Error: {1}.",
                "The remoting server can't write to the log file at '{0}'. Error: {1}.");
        messages.put("The data format of the value '{0}' is invalid for type '{1}'.",
                "The data format of the value '{0}' is invalid for type '{1}'.");
        messages.put("The table '{0}' doesn't exists.", "The table '{0}' doesn't exists.");
        // From here several values are Japanese while their keys stay English. For the formatter's
        // locale these templates resolve to Japanese and their neighbours to English; the key
        // stays the English template either way.
        messages.put("The database '{0}' already exists.", "データベース'{0}'は既に存在しています。");
        messages.put("A privilege for the database '{0}' already exists.", "データベース'{0}'用の特権が既に存在しています。");
        messages.put("Unknown database '{0}'.", "不明なデータベース'{0}'。");
        messages.put("Unknown store procedure '{0}'.", "不明なストアドプロシージャ '{0}'。");
        messages.put("The packet '{0}' is not supported.", "パケット'{0}'はサポートされていません。");
        messages.put("The authentication plugin '{0}' is not supported.", "The authentication plugin '{0}' is not supported.");
        messages.put("The command '{0}' is not supported.", "コマンド'{0}'はサポートされていません。");
        messages.put("The function '{0}' is not supported.", "関数'{0}'はサポートされていません。");
        messages.put("The SQL statement '{0}' is not supported.", "SQLステートメント'{0}'はサポートされていません。");
        messages.put("The option '{0}' is not supported.", "The option '{0}' is not supported.");
        messages.put("Unrecognized keyword: '{0}'.", "未知のキーワード：'{0}'");
        messages.put("The variable '{0}' cannot be set.", "変数'{0}'が見つかりませんでした。");
        messages.put("The table '{0}' cannot be found.", "テーブル'{0}'が見つかりませんでした。");
        // The value places {1} before {0}. A translation may reorder slots, because the numbered
        // markers, not their order in the sentence, tie each argument to its place.
        messages.put("The column '{0}' cannot be found in table '{1}'.", "テーブル'{1}'に列'{0}'が見つかりませんでした。");
        messages.put("The column '{0}' cannot be found in result.", "結果に列'{0}'が見つかりませんでした。");
        // Long key that must be matched character for character, including the quoted markers and
        // the lack of a final period.
        messages.put("There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'",
                "SQL構文のエラーです。SQL '{1}'の正しい構文について、'{0}'の製品マニュアルをご参照ください。");
        messages.put("The index '{0}' is out of range.", "インデックス'{0}'は範囲外です。");
        messages.put("The operation '{0}' is denied by server.", "操作'{0}'はサーバーから却下されました。");
        messages.put("Access denied for user '{0}'@'{1}'. {2}", "ユーザー'{0}'@'{1}'.{2}に対して、アクセスが却下されました。");
        messages.put("Failure executing the SQL statement '{0}', {1}.", "SQLステートメント '{0}' の実行に失敗しました、{1}。");
        messages.put("Invalid username or password.", "Invalid username or password.");
        messages.put("The Charset {0} is not supported", "The Charset {0} is not supported");
        messages.put("Session for user '{0}' has timed out.", "Session for user '{0}' has timed out.");
        messages.put("Idle Tcp connection for '{0}' has timed out.", "Idle Tcp connection for '{0}' has timed out.");
        messages.put("Packet larger than {0} bytes are not supported.", "Packet larger than {0} bytes are not supported.");
        // Key and value are split at different points, but both join to the same sentence, so this
        // entry maps the template to itself.
        messages.put("The property 'ConnectionAttributes' must be formatted as a comma-separated list of key-value pairs," +
                " for example: Attr1:Value1,Attr2:Value2", "The property 'ConnectionAttributes' must be formatted as a comma-separated list" +
                " of key-value pairs, for example: Attr1:Value1,Attr2:Value2");
        messages.put("The connection has been closed.", "The connection has been closed.");
        // Last entry. New messages go in as further put calls here, each keyed by the exact
        // template that callers pass.
        messages.put("The query timed out. Please specify a larger value for QueryTimeout and try again.",
                "The query timed out. Please specify a larger value for QueryTimeout and try again.");
    }

    /**
     * Implements PropertyResolver: given a domain and a template, it returns the text to use. A
     * null domain throws NullPointerException at the equals call, and so does a null message when
     * the domain matches, since Hashtable rejects null keys.
     */
    @Override
    public String resolve(String domain, String message) {
        // Starts as the input, so the template comes back unchanged unless a usable entry replaces
        // it; any domain other than MessageFormatter.LOCALE always gets the input back.
        String translation = message;

        // Only messages of the formatter's locale are looked up; others pass through unchanged.
        if (domain.equals(MessageFormatter.LOCALE)) {
            // Exact, case-sensitive lookup: "Unknown command." finds its entry, but "unknown
            // command." or the same text without its final period does not.
            String tran = messages.get(message);
            // Only a value that StringUtil.isEmpty does not report as empty replaces the input.
            // Otherwise the caller keeps the original template instead of an empty translation.
            if (!StringUtil.isEmpty(tran))
                translation = tran;
        }

        return translation;
    }

    /**
     * Formats a template through MessageFormatter with the shared catalog as resolver. The args
     * are passed on as given; with no args the varargs array is empty, not null.
     */
    public static String formatMessage(String message, Object... args) {
        return MessageFormatter.format(instance, message, args);
    }

    /**
     * Starts a new ErrorDetails.Builder, sets its message format from the shared catalog, the
     * template and the args, and returns the Builder that setMessageFormat yields for further
     * chained calls.
     */
    public static ErrorDetails.Builder buildMessage(String message, Object... args) {
        return new ErrorDetails.Builder().setMessageFormat(instance, message, args);
    }
}
