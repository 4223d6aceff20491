/*
 * Starts the remoting daemon from parsed command-line options and an optional sectioned config
 * file, or runs one of the jar's other entry commands. main parses arguments with the option set
 * from buildOptions, then prints a property, installs a licence, or calls startServer. startServer
 * merges defaults, then config-file sections, then command-line values into local variables. It
 * then pushes users, databases, ACL entries and options into the connector, tests a connection
 * string and opens the connector. Any exception inside startServer is logged, help is printed, the
 * connector is closed and one generic startup error is thrown.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class RemotingDaemon2 {
	/**
	 * Each setting has a short alias and a long name. Parsed command-line values are looked up by
	 * the alias, for example "P" for port. Options without an alias (session-timeout,
	 * client-timeout, test, version) are looked up by long name. The long names also serve as keys
	 * inside config sections.
	 */
	public static String connectionStringOption = "c";
	public static String connectionOption = "connection";
	public static String databaseAlias = "d";
	public static String databaseOption = "database";
	public static String configFileAlias = "f";
	public static String configFileOption = "config-file";
	public static String logfileAlias = "g";
	public static String logfileOption = "logfile";
	public static String logFormatOption = "logformat";
	public static String logRotationAlias = "F";
	public static String logRotationOption = "logrotationscheme";
	public static String helpAlias = "h";
	public static String helpOption = "help";
	public static String licenseAlias = "l";
	public static String licenseOption = "license";
	public static String maxConnectionsAlias = "m";
	public static String maxConnectionsOption = "max-connections";
	public static String nodeIdAlias = "n";
	public static String nodeIdOption = "nodeid";
	public static String buildAlias = "b";
	public static String buildOption = "build";
	public static String portAlias = "P";
	public static String portOption = "port";
	public static String passwordAlias = "p";
	public static String passwordOption = "password";
	public static String sessionTimeoutOption = "session-timeout";
	public static String clientTimeoutOption = "client-timeout";
	public static String protocolAlias = "t";
	public static String protocolOption = "protocol";
	public static String testOption = "test";
	public static String userAlias = "u";
	public static String userOption = "user";
	public static String verbosityAlias = "v";
	public static String verbosityOption = "verbosity";
	public static String versionOption = "version";
	/**
	 * Protocol values are compared ignoring case; anything that is not TDS reads the mysqld
	 * section.
	 */
	public static String tdsProtocol = "TDS";
	public static String mysqlProtocol = "MYSQL";
	public static String sslCertOption = "ssl-cert";
	public static String sslSubjectOption = "ssl-subject";
	public static String sslPasswordOption = "ssl-password";
	public static String installServiceOption = "install-service";
	public static String uninstallServiceOption = "uninstall-service";
	public static String runAsServiceOption = "runAsAService";
	/**
	 * Section names of the config file: common, the two per-protocol sections, and the users,
	 * databases, acl, mysql_vars and config lists.
	 */
	public static String mysqldSection = "mysqld";
	public static String tdsdSection = "tdsd";
	public static String usersSection = "users";
	public static String commonSection = "common";
	public static String databasesSection = "databases";
	public static String aclSection = "acl";
	public static String mysqlVarsSection = "mysql_vars";
	public static String configSection = "config";
	/**
	 * Read only when a file by this name exists; otherwise startup runs on defaults and
	 * command-line values alone.
	 */
	public static String defaultConfigFile = "Example.JDBC.xBase.Remoting.ini";

	/**
	 * A flag option that takes no argument.
	 */
	static void addOption(CliOptionSet options, String longOpt, String shortOpt, String description) throws CodedException2 {
		addOption(options, longOpt, shortOpt, description, false, false, null);
	}

	/**
	 * hasArg true gives a required argument; false gives a flag.
	 */
	static void addOption(CliOptionSet options, String longOpt, String shortOpt, String description, boolean hasArg) throws CodedException2 {
		addOption(options, longOpt, shortOpt, description, hasArg, false, null);
	}

	/**
	 * Passing an argument name always makes the argument optional, and the option is registered
	 * through the optional branch below.
	 */
	static void addOption(CliOptionSet options, String longOpt, String shortOpt, String description, String argName) throws CodedException2 {
		addOption(options, longOpt, shortOpt, description, true, true, argName);
	}

	static void addOption(CliOptionSet options, String longOpt, String shortOpt, String description, boolean hasArg,
			boolean optionalArg, String argName) throws CodedException2 {
		if (hasArg) {
			if (optionalArg) {
				// shortOpt is not passed on in this branch, so the option is created by its long
				// name only.
				options.addOption(new OptionBuilder().withLongOpt(longOpt).hasArg().withArgName(argName).hasOptionalArg()
						.withDescription(description).create());
			} else {
				// The argument's display name here is the long option name; argName is not used.
				options.addOption(
						new OptionBuilder().withLongOpt(longOpt).hasArg().withArgName(longOpt).withDescription(description).createOption(shortOpt));
			}
		} else {
			options.addOption(new OptionBuilder().withLongOpt(longOpt).withDescription(description).createOption(shortOpt));
		}
	}

	/**
	 * Expects h to be parsed with the same options buildOptions returns, since every lookup uses
	 * those names. When help is present, help is printed and nothing is started.
	 */
	public static void startServer(AbstractConnector connector, HeaderRegistry h, String productName) throws Exception {
		connector.setProtocol(productName);
		CliOptionSet options = buildOptions();

		HelpFormatter formatter = new HelpFormatter();

		try {
			if (h.hasEntry(helpAlias)) {
				formatter.printHelp(productName, options);
			} else {
				String database = "";
				String user = "";
				String password = "";
				// Defaults match the help texts: port 3306, 25 connections, session timeout 20,
				// client timeout 7200, verbosity 1. Each can be replaced by the config file and
				// then by the command line.
				int port = 3306;
				int maxConnections = 25;
				int sessionTimeout = 20;
				int clientTimeout = 7200;
				String protocol = RemotingDaemon2.mysqlProtocol;
				String connectionString = null;
				String customFields = "";
				int verbosity = 1;
				int logFormat = 2;
				String logFile = null;

				String configFile = defaultConfigFile;
				ValueUnescaper config = null;
				// Maps each database name, upper-cased, to its built connection string, so the
				// status logging and the test option match names ignoring case.
				java.util.Hashtable connectionStrings = new java.util.Hashtable();
				java.util.Vector databaseNames = null;
				java.util.Vector userNames = null;
				java.util.Vector aclNames = null;
				// Maps each ACL name to its comma-split values; it is filled only when the config
				// has an acl section.
				java.util.Hashtable aclValues = new java.util.Hashtable();
				String sslCert = "";
				String sslSubject = "";
				String sslPassword = "";
				if (h.hasEntry(protocolAlias)) {
					protocol = h.getFirstValue(protocolAlias);
				}
				connector.setSubProtocol(protocol);
				if (h.hasEntry(configFileAlias)) {
					configFile = h.getFirstValue(configFileAlias);
				}
				// The connector is connected for the command-line or default protocol before the
				// config is read. If the config's common section names a protocol, that protocol
				// replaces the command-line one and the connector is connected again.
				connector.connect();
				// An empty or missing config path is not an error; every setting then keeps its
				// default or command-line value.
				if (!StringUtil.isEmpty(configFile) && StringUtil.exists(configFile)) {
					config = ValueUnescaper.loadFile(configFile);

					if (config != null) {
						if (config.hasSection(commonSection) && !StringUtil.isEmpty(config.getValue(commonSection, protocolOption))) {
							protocol = config.getValue(commonSection, protocolOption);
							connector.setSubProtocol(protocol);
							connector.connect();
						}
						// For example, protocol "tds" reads the tdsd section, while "MYSQL" or any
						// other value reads mysqld.
						String section = RemotingDaemon2.mysqldSection;
						if ((protocol != null) && protocol.equalsIgnoreCase(RemotingDaemon2.tdsProtocol))
							section = RemotingDaemon2.tdsdSection;
						if (config.hasSection(section)) {
							if (!StringUtil.isEmpty(config.getValue(section, portOption))) {
								// A non-numeric value throws NumberFormatException, which ends
								// startup through the outer catch.
								port = Integer.parseInt(config.getValue(section, portOption));
							}
							if (!StringUtil.isEmpty(config.getValue(section, maxConnectionsOption))) {
								maxConnections = Integer.parseInt(config.getValue(section, maxConnectionsOption));
							}
							if (!StringUtil.isEmpty(config.getValue(section, sessionTimeoutOption))) {
								sessionTimeout = Integer.parseInt(config.getValue(section, sessionTimeoutOption));
							}
							if (!StringUtil.isEmpty(config.getValue(section, clientTimeoutOption))) {
								clientTimeout = Integer.parseInt(config.getValue(section, clientTimeoutOption));
							}
							if (!StringUtil.isEmpty(config.getValue(section, verbosityOption))) {
								verbosity = Integer.parseInt(config.getValue(section, verbosityOption));
							}
							// Unlike the other keys, the log file is copied even when its value is
							// empty.
							logFile = config.getValue(section, logfileOption);
							if (!StringUtil.isEmpty(config.getValue(section, sslCertOption))) {
								sslCert = config.getValue(section, sslCertOption);
							}
							if (!StringUtil.isEmpty(config.getValue(section, sslSubjectOption))) {
								sslSubject = config.getValue(section, sslSubjectOption);
							}
							if (!StringUtil.isEmpty(config.getValue(section, sslPasswordOption))) {
								sslPassword = config.getValue(section, sslPasswordOption);
							}
							if (!StringUtil.isEmpty(config.getValue(section, logFormatOption))) {
								// Both log-format and log-rotation values pass through clampLevel,
								// so a value such as 9 becomes 1. When both are set, the rotation
								// value, read second, is the one kept.
								logFormat = clampLevel(Integer.parseInt(config.getValue(section, logFormatOption)));
							}
							if (!StringUtil.isEmpty(config.getValue(section, logRotationOption))) {
								logFormat = clampLevel(Integer.parseInt(config.getValue(section, logRotationOption)));
							}
						}
						// Only the key names are kept for users and databases; their values are
						// read from config again when they are registered below.
						if (config.hasSection(usersSection))
							userNames = config.getKeys(usersSection);
						if (config.hasSection(databasesSection)) {
							databaseNames = config.getKeys(databasesSection);
						}
						if (config.hasSection(aclSection)) {
							aclNames = config.getKeys(aclSection);
							for (Iterator aclIterator = aclNames.iterator(); aclIterator.hasNext();) {
								String aclName = (String) aclIterator.next();
								String valuesStr = config.getValue(aclSection, aclName);
								// Each ACL line's value is split on commas into an array stored
								// under the ACL name as read from the file.
								String[] values = StringUtil.split(valuesStr, ",");

								aclValues.put(aclName, values);
							}
						}
						if (config.hasSection(mysqlVarsSection)) {
							// mysql_vars entries become connector options with key and value
							// trimmed, whatever the protocol; the config section below is applied
							// only for TDS.
							java.util.Vector mysqlVars = config.getKeys(mysqlVarsSection);
							if (mysqlVars != null) {
								for (Iterator varIterator = mysqlVars.iterator(); varIterator.hasNext();) {
									String varName = (String) varIterator.next();
									String varValue = config.getValue(mysqlVarsSection, varName);
									connector.setOption(varName.trim(), varValue.trim());
								}
							}
						}
						if ((protocol.equalsIgnoreCase(RemotingDaemon2.tdsProtocol)) && config.hasSection(configSection)) {
							java.util.Vector customConfigFields = config.getKeys(configSection);
							if (customConfigFields != null) {
								for (Iterator fieldIterator = customConfigFields.iterator(); fieldIterator.hasNext();) {
									String fieldName = (String) fieldIterator.next();
									String value = config.getValue(configSection, fieldName);
									connector.setOption(fieldName.trim(), value.trim());
								}
							}
						}
					}
				}
				// Command-line values are read after the config file, so they override it. The
				// connection string, database, user and password come only from the command line.
				if (h.hasEntry(connectionStringOption)) {
					connectionString = h.getFirstValue(connectionStringOption);
				}
				if (h.hasEntry(databaseAlias)) {
					database = h.getFirstValue(databaseAlias);
				}
				if (h.hasEntry(userAlias)) {
					user = h.getFirstValue(userAlias);
				}
				if (h.hasEntry(passwordAlias)) {
					password = h.getFirstValue(passwordAlias);
				}
				if (h.hasEntry(portAlias)) {
					port = Integer.parseInt(h.getFirstValue(portAlias));
				}
				if (h.hasEntry(maxConnectionsAlias)) {
					maxConnections = Integer.parseInt(h.getFirstValue(maxConnectionsAlias));
				}
				if (h.hasEntry(sessionTimeoutOption)) {
					sessionTimeout = Integer.parseInt(h.getFirstValue(sessionTimeoutOption));
				}
				if (h.hasEntry(clientTimeoutOption)) {
					clientTimeout = Integer.parseInt(h.getFirstValue(clientTimeoutOption));
				}
				if (h.hasEntry(verbosityAlias)) {
					verbosity = Integer.parseInt(h.getFirstValue(verbosityAlias));
				}
				if (h.hasEntry(logfileAlias)) {
					logFile = h.getFirstValue(logfileAlias);
				}
				if (h.hasEntry(logRotationAlias)) {
					// The rotation alias on the command line also sets logFormat, clamped like the
					// config value.
					logFormat = clampLevel(Integer.parseInt(h.getFirstValue(logRotationAlias)));
				}
				// All three logging options must be set before initLogger, which runs before user,
				// database and certificate setup.
				connector.setOption(AbstractConnector.verbosityProperty, Integer.valueOf(verbosity));
				connector.setOption(AbstractConnector.logFileProperty, logFile);
				connector.setOption(AbstractConnector.logFormatProperty, Integer.valueOf(logFormat));
				connector.initLogger();
				// A certificate is applied only if its file exists. A ".pfx" extension, compared
				// ignoring case, selects type 2; any other extension selects 6.
				if (!StringUtil.isEmpty(sslCert) && StringUtil.exists(sslCert)) {
					int certType = 6;
					if (StringUtil.equalsIgnoreCase(".pfx", StringUtil.getFileExtension(sslCert))) {
						certType = 2;
					}
					connector.setLogEntry(certType, sslCert, sslPassword, sslSubject);
				}

				// Three cases. With no user, every config user is registered with its config
				// value. With user and password, only that pair is registered. With a user but no
				// password, only config users whose names match ignoring case are registered.
				if (StringUtil.isEmpty(user)) {
					if ((config != null) && (userNames != null)) {
						for (Iterator userIterator = userNames.iterator(); userIterator.hasNext();) {
							String userName = (String) userIterator.next();
							connector.setProperty(userName.trim(),
									config.getValue(usersSection, userName));
							connector.applyToAll(userName.trim());
						}
					}
				} else if (!StringUtil.isEmpty(password)) {
					connector.setProperty(user.trim(), password);
					connector.applyToAll(user.trim());
				} else if ((config != null) && (userNames != null)) {
					for (Iterator userIterator = userNames.iterator(); userIterator.hasNext();) {
						String userName = (String) userIterator.next();
						if (StringUtil.equalsIgnoreCase(userName.trim(), user.trim())) {
							connector.setProperty(userName.trim(), config.getValue(usersSection, userName));
							connector.applyToAll(userName.trim());
						}
					}
				}

				// With no database on the command line, every config database is registered. A
				// command-line connection string, when given, is used for all of them in place of
				// each entry's own value.
				if (StringUtil.isEmpty(database)) {
					if ((config != null) && (databaseNames != null)) {
						boolean isConnectionStringProvided = !StringUtil.isEmpty(connectionString);
						for (Iterator databaseIterator = databaseNames.iterator(); databaseIterator.hasNext();) {
							String databaseName = (String) databaseIterator.next();
							String connectStr;
							if (isConnectionStringProvided) {
								connectStr = connectionString;
							} else
								connectStr = config.getValue(databasesSection, databaseName);
							String connection = ConnectionStringBuilder.build(connectStr);
							connector.setPropertyForProtocol(databaseName.trim(), connection.trim());
							connectionStrings.put(databaseName.trim().toUpperCase(), connection.trim());
						}
						// Without a command-line string, the default becomes the first database in
						// config key order. For example, keys [Sales, hr] give the string stored
						// under "SALES".
						if ((!isConnectionStringProvided) && (databaseNames != null) && (databaseNames.size() > 0))
							connectionString = (String) connectionStrings.get(((String) databaseNames.get(0)).trim().toUpperCase());
					}
				} else {
					// With a named database, a command-line connection string is used as given.
					// Otherwise the config entry whose name matches ignoring case is used.
					if (!StringUtil.isEmpty(connectionString)) {
						connectionString = ConnectionStringBuilder.build(connectionString);
						connector.setPropertyForProtocol(database.trim(), connectionString.trim());
					} else if ((config != null) && (databaseNames != null)) {
						// Every entry is built, but only the one matching the requested database
						// is registered and kept in connectionString.
						for (Iterator databaseIterator = databaseNames.iterator(); databaseIterator.hasNext();) {
							String databaseName = (String) databaseIterator.next();
							String connectStr = config.getValue(databasesSection, databaseName);
							String built = ConnectionStringBuilder.build(connectStr);
							if (StringUtil.equalsIgnoreCase(databaseName.trim(), database.trim())) {
								connectionString = built;
								connector.setPropertyForProtocol(databaseName.trim(), connectionString.trim());
							}
						}
					}
					// The requested database is stored under its upper-cased name, for example
					// "Sales" under "SALES".
					connectionStrings.put(database.trim().toUpperCase(), connectionString.trim());
				}

				// Use the first connection string that carries a value for the RTK property
				if (connectionStrings.size() > 0) {
					// Hashtable iteration order is not insertion order. If several databases carry
					// the property, config order does not decide which value wins. The property
					// name is matched ignoring case.
					Iterator valueIterator = connectionStrings.values().iterator();
					while (valueIterator.hasNext()) {
						String rtk = findValueIgnoreCase(ConnectionStringParser.parse((String) valueIterator.next()),
								AbstractConnector.rtkProperty);
						if (rtk != null) {
							connector.setOption(AbstractConnector.rtkProperty, rtk);
							break;
						}
					}
				}
				// ACL entries from config take precedence. Without them, each config database is
				// paired with each config user. Failing both, the single command-line database and
				// user are paired.
				if (null != aclNames) {
					for (Iterator aclIterator = aclNames.iterator(); aclIterator.hasNext();) {
						String aclName = (String) aclIterator.next();
						String[] values = (String[]) aclValues.get(aclName);
						if (values != null)
							for (String value : values)
								connector.setPropertyLimited(aclName.trim(), value.trim());
					}
				} else if ((databaseNames != null) && (userNames != null)){
					if ((databaseNames != null) && (userNames != null))
						for (Iterator databaseIterator = databaseNames.iterator(); databaseIterator.hasNext();) {
							String databaseName = (String) databaseIterator.next();
							for (Iterator userIterator = userNames.iterator(); userIterator.hasNext();) {
								String value = (String) userIterator.next();
								connector.setPropertyLimited(databaseName.trim(), value.trim());
							}
						}
				} else {
					connector.setPropertyLimited(database.trim(), user.trim());
				}
				// A log file that cannot be written is reported through the connector, but startup
				// continues.
				try {
					String daemonStarting = LocalizedMessages.format("{0} remoting server is starting.", new Object[] { productName });
					StringUtil.appendText(daemonStarting, DatedFileLogger.buildLogFileName(logFile, logFormat));
				} catch (CodedException2 error) {
					String daemonError = LocalizedMessages.format(
							"The remoting server can't write to the log file at '{0}'. Error: {1}.", new Object[] {
							DatedFileLogger.buildLogFileName(logFile, logFormat), error.getMessage() });

					connector.logError(daemonError);
				}
				// Checked only after all sources are merged, so startup stops here, before any
				// connection test, when every source left the string empty.
				if (StringUtil.isEmpty(connectionString)) {
					throw ErrorChainFactory.create(
							LocalizedMessages.builder("The connection string cannot be empty.").build());
				}
				String status;
				// Connection strings are masked before being logged; a named database logs only
				// its own string.
				if (!StringUtil.isEmpty(database)) {
					status = LocalizedMessages.format("The database [{0}] connection string is {1}.", new Object[] { database,
							StringUtil.maskConnectionString(connectionString) });

					connector.logDebug(status);
				} else if (databaseNames != null) {
					for (Iterator databaseIterator = databaseNames.iterator(); databaseIterator.hasNext();) {
						String databaseName = (String) databaseIterator.next();
						String connection = (String) connectionStrings.get(databaseName.trim().toUpperCase());
						status = LocalizedMessages.format("The database [{0}] connection string is {1}.", new Object[] { databaseName,
								StringUtil.maskConnectionString(connection) });

						connector.logDebug(status);
					}
				}
				// A test database given by name, and known in any case, is validated with its own
				// string; otherwise the default connection string is validated.
				if (h.hasEntry(testOption)) {
					String testDatabase = h.getFirstValue(testOption);
					if ((!StringUtil.isEmpty(testDatabase)) && (connectionStrings.containsKey(testDatabase.toUpperCase()))) {
						connector.validate((String) connectionStrings.get(testDatabase.toUpperCase()));
					} else
						connector.validate(connectionString);
				} else
					connector.validate(connectionString);
				connector.logDebug(LocalizedMessages.format("Connection test successful."));

				connector.setTimeout(port);
				connector.setFetchSize(maxConnections);
				connector.setMaxThreads(maxConnections);
				connector.setMaxIdleMinutes(sessionTimeout);
				// A client timeout of 0 or less leaves the connector's own setting unchanged.
				if (clientTimeout > 0) {
					connector.setTimeoutSeconds(clientTimeout);
				}
				// open runs only after validate succeeded; a failed test jumps to the catch and
				// the connector is never opened.
				connector.open();

				connector.logDebug(LocalizedMessages.format("{0} running on port {1}.", new Object[] { connector.getVendor(), "" + port }));
			}
		} catch (Exception e) {
			// The cause is logged first; help is then printed so the caller sees the accepted
			// options.
			connector.logError(LocalizedMessages.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }));
			formatter.printHelp(productName, options);
			if (connector != null) {
				try {
					// Errors from close are ignored, so the generic startup error below is the one
					// thrown.
					connector.close();
				} catch (Exception ignore) {
				}
			}
			throw ErrorChainFactory.create(LocalizedMessages.builder("The remoting daemon cannot be started.").build());
		}
	}

	/**
	 * The same option set serves for help output and for argument parsing. Options built with a
	 * null or empty short name are read by long name in startServer.
	 */
	public static CliOptionSet buildOptions() throws CodedException2 {
		CliOptionSet options = new CliOptionSet();

		addOption(options, helpOption, helpAlias, LocalizedMessages.format("Display this help and exit."));

		addOption(options, databaseOption, databaseAlias, LocalizedMessages.format(
				"The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line."),
				true);

		addOption(options, userOption, userAlias, LocalizedMessages.format(
				"The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access."),
				true);

		addOption(options, passwordOption, passwordAlias, LocalizedMessages.format(
				"The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored."),
				true);

		addOption(options, connectionOption, connectionStringOption, LocalizedMessages.format(
				"The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file."),
				true);

		addOption(options, portOption, portAlias,
				LocalizedMessages.format("The port number to use to listen for TCP/IP connections. The default is 3306."), true);

		addOption(options, maxConnectionsOption, maxConnectionsAlias, LocalizedMessages
				.format("The maximum number of allowed TCP/IP connections. The default value is 25 connections."), true);

		addOption(options, sessionTimeoutOption, null,
				LocalizedMessages.format("The session timeout time in seconds. The default is 20."), true);

		addOption(options, clientTimeoutOption, null,
				LocalizedMessages.format("The client inactivity timeout time in seconds. The default is 7200."), true);

		addOption(options, configFileOption, configFileAlias,
				LocalizedMessages.format("The path of the configuration file for the daemon."), true);

		addOption(options, protocolOption, protocolAlias, LocalizedMessages
				.format("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL."), true);

		addOption(options, logfileOption, logfileAlias, LocalizedMessages.format("The path of the logfile."), true);

		addOption(options, verbosityOption, verbosityAlias, LocalizedMessages
				.format("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1."), true);

		// The test option takes an optional argument named Database and exists under its long name
		// only.
		addOption(options, testOption, "", LocalizedMessages.format(
				"The database to test the connection with. If this property is not specified, the default database is used."),
				"Database");

		addOption(options, nodeIdOption, nodeIdAlias, LocalizedMessages.format("Displays the NodeId of this machine."));

		addOption(options, buildOption, buildAlias, LocalizedMessages.format("Displays the build number of this JDBC driver."));

		addOption(options, licenseOption, licenseAlias, LocalizedMessages.format(
				"Installs the license on this machine. This option will prompt you for the type of license and other details."));

		addOption(options, versionOption, null, LocalizedMessages.format("Displays the version of the driver."));
		return options;
	}

	/**
	 * Builds a fresh option set on each call; startServer builds its own again for its help
	 * output.
	 */
	public static HeaderRegistry parseArguments(String[] args) throws Exception {
		CliOptionSet options = buildOptions();
		CommandLineParser parser = new CommandLineParser();
		HeaderRegistry cl = parser.parse(options, args);
		return cl;
	}

	/**
	 * The jar's start: with no arguments the connection-string dialog; else the node id, build,
	 * version or licence install that the options ask for, or the remoting server.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			// The dialog is created, with the configured language, before the headless check.
			ConnectionDialog dialog = new ConnectionDialog(DriverInfo2.getProperty("Lang"));
			// On a headless machine the dialog has already said it cannot show.
			if (!java.awt.GraphicsEnvironment.isHeadless())
				dialog.show();
			return;
		}
		HeaderRegistry cl = parseArguments(args);
		// Only the first matching option is acted on, in the order node id, build, version,
		// licence; anything else starts the server.
		if (cl.hasEntry(nodeIdAlias))
			System.out.println(DriverInfo2.getProperty("NodeId"));
		else if (cl.hasEntry(buildAlias))
			System.out.println(DriverInfo2.PRODUCT_BUILD);
		else if (cl.hasEntry(versionOption))
			System.out.println(DriverInfo2.getProperty("Version"));
		else if (cl.hasEntry(licenseAlias))
			installLicense();
		else
			startServer(new RemotingDaemon(), cl, DriverInfo2.getProperty("Product"));
	}

	/**
	 * Prompts for the licence type (a product key, or none for a trial), the name, email and
	 * folder, requests the licence file and prints the licence the checker then finds.
	 */
	private static void installLicense() throws Exception {
		// A single reader serves all prompts, so lines typed ahead are read in order.
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		String key = prompt(in, "Product key (empty for a trial license)", "");
		String name = prompt(in, "Name", "");
		String email = prompt(in, "Email", "");
		// The suggested folder is the parent directory of the Location property.
		String folder = prompt(in, "License file folder", new java.io.File(DriverInfo2.getProperty("Location")).getParent());
		new LicenseActivator().requestLicense(name, email, key, folder);
		System.out.println(DriverInfo2.getProperty("License"));
	}

	private static String prompt(java.io.BufferedReader in, String label, String defaultValue) throws java.io.IOException {
		// For example, label "Name" with no default prints "Name: ", and a default "/opt/x" prints
		// "Name [/opt/x]: ".
		System.out.print(LocalizedMessages.format(label) + (StringUtil.isEmpty(defaultValue) ? ": " : " [" + defaultValue + "]: "));
		String line = in.readLine();
		// Blank input, including only spaces, returns the default; any other input is returned
		// trimmed.
		return StringUtil.isEmpty(line) || line.trim().length() == 0 ? defaultValue : line.trim();
	}

	/**
	 * Passes 0 to 3 through unchanged and maps every other value to 1, for example 7 to 1 and -1
	 * to 1.
	 */
	private static int clampLevel(int level) {
		switch (level) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		}
		return 1;
	}

	/**
	 * Scans the keys linearly and returns the value of the first key equal to key ignoring case,
	 * in key-set order. Returns null for a null or empty table or when there is no match.
	 */
	private static String findValueIgnoreCase(Hashtable<String, String> lookup, String key) {
		if ((lookup != null) && (lookup.size() > 0)) {
			Set<String> keys = lookup.keySet();
			for (String element : keys) {
				if (StringUtil.equalsIgnoreCase(element, key)) {
					return lookup.get(element);
				}
			}
		}
		return null;
	}
}
