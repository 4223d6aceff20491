/*
 * Executes each statement of a client query packet and turns its outcome into a reply task. create
 * splits the query text into statements, builds one task per statement and wraps them in a
 * CompositeCounter. executeOne logs the statement, then answers parse errors, unknown databases
 * and missing privileges with error replies. It then dispatches on the statement node's type to
 * query, update, variable, database-selection or listener-notification handling. On every path it
 * reports the duration and success to the connection's metrics sink.
 */
package SelveVik;

final class StatementExecutor extends AbstractDatabaseResolver
{
    public StatementExecutor(SystemVariables systemVariables, RemotingLogger catalog)
    {
        super(systemVariables, catalog);
    }

    @Override
    public Deadline create(CommandPacket request)
            throws Exception
    {
        SqlStatement[] stmts = SqlStatement.parseAll(request.getQuery(), CommandParserFactory.getInstance());
        Deadline[] tasks = new Deadline[stmts.length];
        for (int i = 0; i < stmts.length; i++)
        {
            // Every statement except the last gets hasMoreResults true. For three statements this
            // gives true, true, false.
            tasks[i] = executeOne(stmts[i], (i + 1) < stmts.length);
        }
        return new CompositeCounter(tasks);
    }

    private Deadline executeOne(SqlStatement stmt, boolean hasMoreResults)
            throws Exception
    {
        // Captured before any work, so the finally block measures the full time, including early
        // error returns.
        long start = System.currentTimeMillis();

        // These are declared outside the try so the finally block can report them. database stays
        // "" and databaseEntry null if a failure happens before the schema is resolved.
        boolean metricsFailure = false;
        String database = "";
        Endpoint databaseEntry = null;
        try
        {
            String sql = stmt.getText();

            ParsedStatement parsed = ParsedStatement.of(sql, stmt.getTree());

            // These statements are printed again from their parse tree
            if ((stmt.getTree() instanceof CreateUserNode)
                || (stmt.getTree() instanceof CreateDatabaseStatement)
                || (stmt.getTree() instanceof CreateStatement))
            {
                // From here on, the logged SQL and the parsed object use this re-printed text
                // instead of the text the client sent.
                parsed = ParsedStatement.of(CommandParserFactory.getInstance().printStatement(stmt.getTree()), stmt.getTree());
            }
            // Line breaks are flattened to spaces so each statement logs as a single line at level
            // 2.
            catalog.log(2, connection.getConnectionId(),
                  CommandPacket.commandName(3) + ": " + escapeLineBreaks(parsed.getSql()));

            // A statement that carries an error is logged, passed to the logging driver and rejected
            if (stmt.getError() != null)
            {
                catalog.log( 0, connection.getConnectionId(), CodedException.messageOf(stmt.getError()) );

                // The failed statement goes to the current database's driver. Otherwise it goes to
                // a "__Default4Logging" entry if one is registered. With neither, it is not
                // forwarded.
                if (connection.hasCurrentDatabase())
                {
                    connection.getWriter().find(connection.getCurrentDatabase())
                      .getDriver()
                      .rewriteStatement(stmt, null);
                }
                else
                if (connection.getWriter().find("__Default4Logging") != null)
                {
                    connection.getWriter().find("__Default4Logging").getDriver().rewriteStatement(stmt, null);
                }
                metricsFailure = true;

                String message = StringUtil.getMessage(stmt.getError());
                // The error reply carries the error's message under the disallowedStatement code.
                return new ChecksumStep(connection, MySqlErrorCode.disallowedStatement.withMessage(message));
            }

            // The schema name comes from the metadata cache for this statement. A name with no
            // matching entry is answered with an error reply, not an exception.
            database = metadataCache.withRequest(parsed).resolveSchema();
            databaseEntry = connection.getWriter().find(database);
            if (null == databaseEntry)
            {
                String message = MessageCatalog.formatMessage("Unknown database '{0}'.", new Object[] { database });
                catalog.log(0, connection.getConnectionId(), message);
                metricsFailure = true;
                return new ChecksumStep(connection, MySqlErrorCode.unsupportedOperation.withMessage(message));
            }

            // Validate the permissions
            PrivilegeChecker checker = PrivilegeChecker.create(connection.getWriter(), databaseEntry);
            // The user is taken from the second element of the connection's column pair and
            // checked against the statement type. The denial message nests a second message naming
            // the user and the SQL.
            if (!checker.isAllowed(connection.getColumnPair().second.getName(), parsed.getType()))
            {
                String message = RemotingMessages.format("Access denied for user '{0}'@'{1}'. {2}", new Object[] {
                                                              connection.getColumnPair().second.getName(),
                                                              connection.getColumnPair().second.getHost(),
                                                              RemotingMessages.format("The user {0} does not have the permission for {1}", new Object[] {
                                                                                           connection.getColumnPair().second.getName(), parsed.getSql()
                                                                                       }) });
                catalog.log(0, connection.getConnectionId(), message);
                metricsFailure = true;
                return new ChecksumStep(connection, MySqlErrorCode.accessDenied.withMessage(message));
            }

            ResultNode statement = parsed.getStatement();

            if (statement != null)
            {
                // Function rewriting is applied to the SqlStatement before any branch runs it, and
                // only when a statement node was parsed.
                new MysqlFunctionRewriter(connection.getConnectionId()).rewrite(stmt);
            }

            // The branches are tested in order, so a node matching several of these types takes
            // the first matching branch.
            if (statement instanceof BoundedRowSet)
            {
                MysqlQueryResult callback = executeQuery(stmt, databaseEntry);
                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof InsertStatement)
            {
                // Insert, update and delete all run through executeInsertId and reply with an OK
                // packet carrying the affected row count.
                int affected = executeInsertId(stmt, database);
                return new EncryptedWriteTask(connection, new OkPacketInfo(affected, 0, 0, ""), hasMoreResults);
            }
            else if (statement instanceof UpdateStatement)
            {
                int affected = executeInsertId(stmt, database);
                return new EncryptedWriteTask(connection, new OkPacketInfo(affected, 0, 0, ""), hasMoreResults);
            }
            else if (statement instanceof DeleteStatement)
            {
                int affected = executeInsertId(stmt, database);
                return new EncryptedWriteTask(connection, new OkPacketInfo(affected, 0, 0, ""), hasMoreResults);
            }

            else if (statement instanceof TransactionStatement)
            {
                // No-op
            }
            else if (statement instanceof CallStatement)
            {
                // For a call, each of its filters is bound as a parameter and the call's result
                // rows are returned.
                MysqlQueryResult callback = describeColumns(stmt, database);
                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof CloneableStatement)
            {
                // Builds the result from a ResultSetFactory given the database name, the statement
                // label and that database's driver.
                ResultSetFactory api = new ResultSetFactory();
                api.setName(database);
                api.setLabel(statement.getLabel());
                api.setDatabase(getDatabase(database));

                MysqlQueryResult callback = (MysqlQueryResult) api.build();

                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof ShowStatement)
            {
                // When a listener is attached and the show kind equals 10, the owner is told the
                // command is done before the result is built.
                if ((connection.getOwner().listener != null) && (((ShowStatement) statement).getKind() == 10))
                {
                    connection.getOwner().onCommandDone(connection.getConnectionId());
                }

                // SHOW results are built with the INFORMATION_SCHEMA driver, the resolved database
                // name as query text and that database's driver as table source.
                InformationSchemaBuilder builder = new InformationSchemaBuilder(
                    connection.getScope(), getDatabase("INFORMATION_SCHEMA"), connection.getCharsetIndex());
                builder.setQueryText(database);
                builder.setTableSource(getDatabase(database));
                builder.setQuery(stmt);

                MysqlQueryResult callback = (MysqlQueryResult) builder.execute();

                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof SetStatement)
            {
                // After the variables are updated, control falls through to the shared OK reply at
                // the end.
                setVariables((SetStatement) statement);
            }
            else if (statement instanceof LimitClause)
            {
                LimitClause select = (LimitClause) statement;

                // Reads one variable, from the scope named by getSchema, into a single-row result.
                MysqlQueryResult callback = globalVariableResult(select.getSchema(), select.getName());

                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof EmptyQueryRewriter)
            {
                EmptyQueryRewriter help = (EmptyQueryRewriter) statement;

                MysqlQueryResult callback = emptyResult(help);

                return new QueryExecutionTask(catalog, connection, callback, hasMoreResults);
            }
            else if (statement instanceof MySqlUseStatement)
            {
                MySqlUseStatement use = (MySqlUseStatement) statement;

                String name = use.getDatabaseName();
                // A failed selection of the name NULL, in any case, is not an error and still gets
                // the OK reply. Any other unknown name is answered with error 1049 and SQLSTATE
                // 42000.
                if (!connection.selectDatabase(name))
                {
                    if (!StringUtil.equalsIgnoreCaseDefault(name, "NULL"))
                    {
                        String message = MessageCatalog.formatMessage("Unknown database '{0}'.", new Object[] { name });
                        catalog.log(0, connection.getConnectionId(), message);
                        return new ChecksumStep(connection, new MySqlErrorCode(1049, "42000", message));
                    }
                }

                return new EncryptedWriteTask(connection, new OkPacketInfo(
                                                  0, 0, 0, MessageCatalog.formatMessage("Database Changed.")), hasMoreResults);
            }
            else if (statement instanceof CreateDatabaseStatement)
            {
                // The DDL branches below only notify the listener and do no work of their own.
                if (connection.getOwner().listener != null)
                {
                    // The listener gets the connection id, the current database name or null, and
                    // the parsed statement, and is then told the command is done. With no
                    // listener, nothing happens.
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                        ? connection.getDatabase().getName()
                        : null
                    , parsed );
                    connection.getOwner().onCommandDone(connection.getConnectionId());
                }
            }
            else if (statement instanceof CreateUserNode)
            {
                if (connection.getOwner().listener != null)
                {
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                            ? connection.getDatabase().getName()
                            : null
                        , parsed
                    );
                    connection.getOwner().onCommandDone(connection.getConnectionId());
                }
            }
            else if (statement instanceof ToWithClause)
            {
                if (connection.getOwner().listener != null)
                {
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                            ? connection.getDatabase().getName()
                            : null
                        , parsed
                    );
                    connection.getOwner().onCommandDone(connection.getConnectionId());
                }
            }
            else if (statement instanceof FromClause)
            {
                if (connection.getOwner().listener != null)
                {
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                            ? connection.getDatabase().getName()
                            : null
                        , parsed
                    );
                    connection.getOwner().onCommandDone(connection.getConnectionId());
                }
            }
            else if (statement instanceof CreateStatement)
            {
                if ( connection.getOwner().listener != null )
                {
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                            ? connection.getDatabase().getName()
                            : null
                        , parsed
                    );
                    connection.getOwner().onCommandDone( connection.getConnectionId() );
                }
            }
            else if (statement instanceof DropStatement)
            {
                if (connection.getOwner().listener != null)
                {
                    connection.getOwner().onCommand( connection.getConnectionId(),
                        connection.getDatabase() != null
                            ? connection.getDatabase().getName()
                            : null
                        , parsed
                    );
                    connection.getOwner().onCommandDone( connection.getConnectionId() );
                }
            }
            else if (statement instanceof CacheQuery)
            {
                // The update runs but its count is not used, and the reply is the shared one
                // below.
                executeInsertId(stmt, database);
            }

            // Every branch that does not return reaches this shared reply, built with sharedLock.
            return new EncryptedWriteTask(connection, sharedLock, hasMoreResults);
        }
        catch (Exception e)
        {
            // The failure is recorded and the exception rethrown. The finally block still reports
            // the measurement.
            metricsFailure = true;
            throw e;
        }
        finally
        {
            // Report duration and outcome to the metrics sink
            long dur = System.currentTimeMillis() - start;
            // No measurement is sent when the connection has no metrics sink. Success is the
            // inverse of metricsFailure, so error replies count as failures even without an
            // exception.
            MetricsSink metrics = connection.getDbState();
            if (metrics != null)
            {
                metrics .putMeasurement( "MySQL",
                                                      database,
                                                      databaseEntry != null ? databaseEntry.getName() : "",
                                                      connection.getColumnPair().second.getName(),
                                                      dur, !metricsFailure );
            }
        }
    }


    /**
     * \r\n is replaced first so a CRLF pair becomes one space rather than two. Lone \n and \r
     * follow. For example, "a\r\nb\rc" becomes "a b c".
     */
    public static String escapeLineBreaks(String text)
    {
        return StringUtil.replaceRegex(StringUtil.replaceRegex(StringUtil.replaceRegex(text, "\r\n", " "), "\n", " "), "\r", " ");
    }

    /**
     * Each filter of the call becomes a parameter with type code 12. Its mode is 0 when it has no
     * label, 2 when it has a raw value, and 1 otherwise. The driver for the database runs the
     * call, and column definitions are read from the cursor's metadata.
     */
    private MysqlQueryResult describeColumns(SqlStatement stmt, String database)
            throws Exception
    {
        AbstractDatabaseDriver adapter = getDatabase(database);
        int charset = connection.getCharsetIndex();

        CallStatement call = stmt.asCall();

        CloneableList<NamedValueRef> parameters = call.getFilters();

        SqlParameterList values = new SqlParameterList();
        for (int i = 0; i < parameters.size(); i++)
        {
            NamedValueRef param = parameters.get(i);

            values.add(
                new SqlParameter(
                    param.getLabel(), 12, param.getLabel() == null ? 0 : (param.getRaw() != null ? 2 : 1), param.getRaw()
                )
            );
        }

        ResultRowCursor rs = adapter.executeQuery(stmt, values, 0);

        ColumnDefinition[] defs = InfoSchemaColumns.fromResultSetMetaData(rs, charset);

        return new MysqlQueryResult(database, defs, rs);
    }

    /**
     * A reference to a session function other than the two identity functions is answered locally
     * by buildFunctionResult. A single expression wrapping a named value reads that name from the
     * GLOBAL scope. Only otherwise is a driver chosen and the statement run.
     */
    private MysqlQueryResult executeQuery(SqlStatement stmt, Endpoint database)
            throws Exception
    {
        String localName = SessionVariableFunctions.findSessionVariable(stmt.getTree());

        if( (localName != null)
         && !isSessionFunction(stmt.getTree().createEntries()))
        {
            return buildFunctionResult(localName);
        }
        else if (isSingleFunctionCall(stmt.getTree().createEntries()))
        {
            return globalVariableResult("GLOBAL", ((NamedValueRef)(stmt.getTree().createEntries().get(0)).getOwnerType()).getLabel());
        }

        SqlParameterList parameters = null;

        // With no root and at least one filter, each filter is bound to the GLOBAL-scope value
        // under the same label.
        if (stmt.getTree().getRoot() == null && stmt.getTree().getFilters().size() > 0)
        {
            CloneableList<NamedValueRef> filters = stmt.getTree().getFilters();

            SessionVariables sv = connection.getScope().lookupScope("GLOBAL");

            if (filters.size() > 0)
            {
                parameters = new SqlParameterList();
            }

            for (NamedValueRef filter : filters)
            {
                String label = filter.getLabel();

                parameters.add(
                    new SqlParameter(label, sv.get(label)));
            }
        }

        AbstractDatabaseDriver adapter = null;
        // The identity functions run on the current database's driver, and last-insert-id is
        // replaced by SELECT SCOPE_IDENTITY(). With no current database, adapter stays null and
        // the fallback below chooses one.
        if (isSessionFunction(stmt.getTree().createEntries()))
        {
            String functionName = stmt.getTree().createEntries().get(0).getLocalName();
            if (functionName.equalsIgnoreCase(SessionVariableFunctions.lastInsertIdKey))
            {
                stmt = SqlStatement.parse("SELECT SCOPE_IDENTITY()");
            }
            if (connection.getCurrentDatabase() != null)
            {
                adapter = getDatabase(connection.getCurrentDatabase());
            }
        }
        else
        {
            // Other statements with no root run on the INFORMATION_SCHEMA driver.
            if (stmt.getTree().getRoot() == null)
            {
                adapter = connection.getWriter().find("INFORMATION_SCHEMA").getDriver();
            }
        }
        int charset = connection.getCharsetIndex();

        UniqueColumnNames result = new UniqueColumnNames(stmt);
        // Otherwise the driver is chosen from the unique names gathered from the statement, and a
        // filter for those names is added to the statement.
        if (adapter == null)
        {
            adapter = getDatabaseFor(result.getNames());
            addDatabaseFilter(stmt, result.getNames());
        }
        // The chosen driver rewrites the statement with the bound parameters before running it.
        ResultRowCursor rs = adapter.executeQuery(adapter.rewriteStatement(stmt, parameters), parameters, 0);
        try
        {
            ColumnDefinition[] defs = InfoSchemaColumns.fromResultSetMetaData(rs, charset);

            // More than one name gives a result built with true instead of a single database name.
            if (result.getNames().length > 1)
            {
                return new MysqlQueryResult(true, defs, rs);
            }
            else
            {
                return new MysqlQueryResult(database.getName(), defs, rs);
            }
        }
        catch (Exception e)
        {
            // If building the column definitions fails, the cursor is closed quietly and the
            // original exception is rethrown, so the cursor is not left open.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ee)
                {
                }
            }
            throw e;
        }
    }

    /**
     * Maps a function name, compared without case, to a connection value: the connection id, the
     * user name, the current database or "NULL", the global version, last_insert_id from the local
     * store, or user@host.
     */
    private MysqlQueryResult buildFunctionResult(String name)
            throws CodedException2
    {
        if (name == null)
        {
            throw SqlExceptions.toSqlException(new ErrorDetails(MessageCatalog.formatMessage("The function name cannot be null.")));
        }

        ColumnDefinition[] col;
        if (StringUtil.equalsIgnoreCase(SessionVariableFunctions.connectionIdKey, name))
        {
            // The connection id uses helpTopicColumns. Every other name gets columns built from
            // the name itself.
            col = InfoSchemaColumns.helpTopicColumns;
        }
        else
        {
            col = InfoSchemaColumns.simpleColumns(name);
        }

        String value = null;
        if (name.equalsIgnoreCase(SessionVariableFunctions.connectionIdKey))
        {
            value = connection.getConnectionId();
        }
        else if (name.equalsIgnoreCase(SessionVariableFunctions.currentUserKey))
        {
            value = connection.getColumnPair().second == null ? "" : connection.getColumnPair().second.getName();
        }
        else if (name.equalsIgnoreCase(SessionVariableFunctions.databaseKey))
        {
            value = connection.getDatabase() == null ? "NULL" : connection.getDatabase().getName();
        }
        else if (name.equalsIgnoreCase(SessionVariableFunctions.versionKey))
        {
            value = connection.getScope().globalStore.get(SessionVariables.version);
        }
        else if (name.equalsIgnoreCase(SessionVariableFunctions.scopeIdentityKey)
                 || name.equalsIgnoreCase(SessionVariableFunctions.lastInsertIdKey))
        {
            value = connection.getScope().localStore.get("last_insert_id");
        }
        else
        {
            if (name.equalsIgnoreCase(SessionVariableFunctions.userKey))
            {
                value = connection.getColumnPair().second.getName()
                        + "@" + connection.getColumnPair().second.getHost();
            }
        }

        // A null value, from an unknown name or a missing store entry, gives a result with columns
        // but no row, not a row holding null.
        if (value != null)
        {
            ResultRow mds = new MultiValueStore();

            mds.setValue(name, value);

            return new MysqlQueryResult("", col, mds);
        }

        return new MysqlQueryResult("", col);
    }

    private MysqlQueryResult globalVariableResult(String scope, String label)
            throws CodedException2
    {
        // Builds a one-row result with the variable's value from the given scope, under a column
        // typed by the connection's charset index.
        String value = connection.getScope().lookupScope(scope).get(label);

        ColumnDefinition[] col = InfoSchemaColumns.systemVariableColumns(label, connection.getCharsetIndex());

        ResultRow mds = new MultiValueStore();

        mds.setValue(label, value);

        return new MysqlQueryResult("", col, mds);
    }

    private MysqlQueryResult emptyResult(EmptyQueryRewriter help)
            throws CodedException2
    {
        // Only the column layout is returned; the result has no rows.
        ColumnDefinition[] col = InfoSchemaColumns.helpColumns;

        return new MysqlQueryResult("", col);
    }

    private int executeInsertId(SqlStatement stmt, String database)
            throws Exception
    {
        // A statement with no parse tree is rejected before any driver is chosen.
        if (stmt.getTree() == null)
        {
            throw SqlExceptions.toSqlException(new ErrorDetails(MessageCatalog.formatMessage("The SQL text cannot be null.")));
        }

        // The driver is chosen for the single given database, and a filter for that database is
        // added to the statement before the update runs.
        AbstractDatabaseDriver adapter = getDatabaseFor(new String[] { database });
        addDatabaseFilter(stmt, new String[] { database });

        int affected = adapter.executeUpdate(stmt, null);

        return affected;
    }

    /**
     * Assignments are applied one by one in order. Values that are not strings are skipped without
     * error.
     */
    private void setVariables(SetStatement stmt)
            throws CodedException2
    {
        for (int i = 0; i < stmt.getAssignmentCount(); i++)
        {
            String scope = stmt.getScope(i);
            String name = stmt.getName(i);

            if (!(stmt.getValue(i) instanceof String))
            {
                continue;
            }

            String value = (String) stmt.getValue(i);

            SessionVariables options = connection.getScope().lookupScope(scope);

            // The "@" scope is written without the isSettable check.
            if ((scope != null) && scope.equals("@"))
            {
                options.set(name, value);
            }
            else if (name.equalsIgnoreCase("NAMES"))
            {
                // The value is split on '.'. For "utf8.utf8_bin", charset is utf8 and collate is
                // utf8_bin. Three or more parts leave charset empty. The charset is set for
                // client, results and connection.
                String[] parts = StringUtil.split(value, '.');

                String charset = "";
                String collate = "";
                if (parts.length == 1)
                {
                    charset = parts[0];
                }
                else if (parts.length == 2)
                {
                    charset = parts[0];
                    collate = parts[1];
                }

                options.set(SessionVariables.characterSetClient, charset);

                options.set(SessionVariables.characterSetResults, charset);

                options.set(SessionVariables.characterSetConnection, charset);
            }
            else if (name.equalsIgnoreCase("CHARACTER SET"))
            {
                // CHARACTER SET sets client and results to the value, while the connection charset
                // is always set to utf8.
                String charset = value;

                options.set(SessionVariables.characterSetClient, charset);
                options.set(SessionVariables.characterSetResults, charset);
                options.set(SessionVariables.characterSetConnection, "utf8");
            }
            else if (name.equalsIgnoreCase("TRANSACTION"))
            {
            }
            else if (options.isSettable(name))
            {
                // Setting the results charset to NULL is ignored, so its earlier value stays.
                if (!(name.equalsIgnoreCase(SessionVariables.characterSetResults)
                    && value.equalsIgnoreCase("NULL")))
                {
                    options.set(name, value);
                }
            }
            else
            {
                // An unsettable name raises an error and stops the loop. Assignments made before
                // it stay applied.
                throw SqlExceptions.toSqlException(new ErrorDetails(MessageCatalog.formatMessage("The variable '{0}' cannot be set.", new Object[] {name})));
            }
        }
    }

    private static boolean isSessionFunction(CloneableList<NamedTypeBase> items)
    {
        // True only for exactly one item whose local name is the scope-identity or last-insert-id
        // key.
        if (items.size() == 1)
        {
            String name = items.get(0).getLocalName();
            if ((name != null)
             && (name.equalsIgnoreCase(SessionVariableFunctions.scopeIdentityKey)
              || name.equalsIgnoreCase(SessionVariableFunctions.lastInsertIdKey)))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isSingleFunctionCall(CloneableList<NamedTypeBase> items)
    {
        // True only for exactly one item that is an ExpressionWrapper whose owner type is a
        // NamedValueRef.
        if (items.size() == 1)
        {
            return items.get(0) instanceof ExpressionWrapper && items.get(0).getOwnerType() instanceof NamedValueRef;
        }

        return false;
    }
}
