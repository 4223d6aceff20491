/*
 * Turns SQL text into executable statement objects for a cached connection. resolveColumn handles
 * a raw command: it may escape backslashes, then parses the text by command type (1 for SQL, 4 for
 * procedure calls). Each parsed statement goes to resolveRef, and several are grouped into a
 * StatementBatch. createStatement picks a concrete statement class by testing the statement's kind
 * in a fixed order, attaches the connection and query, and initialises it when allowed. On both
 * paths, a statement factory registered in the driver settings is consulted first.
 */
package SelveVik;

public class StatementBuilder implements ColumnResolver {
	@Override
	public BaseStatement resolveColumn(CacheConnectionBase dbcon, int queryType, String statement)
			throws Exception {
		BaseStatement stmt = null;

				// A registered statement factory takes precedence
				ColumnResolver statementFactory = (ColumnResolver) Settings.PROPERTIES
						.getObjectOrDefault(DriverProperty.StatementFactory, null);

				if (statementFactory != null) {
					stmt = statementFactory.resolveColumn(dbcon, queryType, statement);

					// A null from the factory falls through to the built-in handling.
					if (stmt != null) return stmt;
				}

				boolean passThrough = dbcon.isTolerant();

				// Double every backslash unless the SQL is already escaped
				if (!dbcon.isSettingEnabled("EscapedSQL", true) && statement != null) {
					StringBuilder buffer = new StringBuilder();

					// For example, the text a\b becomes a\\b; text with no backslashes is
					// unchanged.
					for (int i = 0; i < statement.length(); i++) {
						char ch = statement.charAt(i);

						if (ch == '\\') buffer.append('\\');

						buffer.append(ch);
					}

					statement = buffer.toString();
				}

				SqlStatement info = null;
				SqlNodeVisitor config = dbcon.getInfo();

				if (queryType == 1) {
					SqlStatement[] list = null;

					// With pass-through on and SQL parsing off, the whole text becomes one
					// unparsed statement, so it is never split.
					if (dbcon.isPassThrough() && !dbcon.isPropertyEnabled(DriverProperty.ParseSql, true)) {
						list = new SqlStatement[]{new SqlStatement(statement, null, OpType.UNPARSED)};
					} else {
						list = SqlStatement.parseAll(statement, config);
					}

					// An empty parse result leaves stmt null and ends in the invalid-statement
					// error below.
					if (list.length == 1) {
						info = list[0];
						stmt = resolveRef(dbcon, list[0]);

						// createStatement may reparse the query for this class, so the statement's
						// own query replaces the parsed one.
						if (stmt instanceof DualTableMetadataProvider) {
							info = stmt.getQuery();
						}
					} else if (list.length > 1) {
						if (dbcon.hasOption("multistatements") && dbcon.isPassThrough()) {
							// Pass the whole text through as one statement
							info = new SqlStatement(statement, null, OpType.UNPARSED);
							stmt = resolveRef(dbcon, info);
						} else {
							// The batch records its first statement as the query info.
							info = list[0];
							BaseStatement[] children = new BaseStatement[list.length];

							for (int i = 0; i < children.length; i++) {
								children[i] = resolveRef(dbcon, list[i]);
							}

							stmt = new StatementBatch(dbcon, children);
						}
					}
				} else if (queryType == 4) {
					// Stored procedure call, optionally wrapped in braces
					stmt = new StoredProcedureCommand();

					// For example, {call p(1)} is trimmed, stripped of its braces and parsed as
					// call p(1). Any other text is kept unparsed as a procedure statement.
					if (statement != null && statement.length() > 2 && statement.trim()
							.startsWith("{") && statement.endsWith("}")) {
						info = SqlStatement.parse(statement.trim().substring(1, statement.trim().length() - 1).trim(),
								config);
					} else {
						info = new SqlStatement(statement, null, OpType.SP);
					}
				}

				// Any command type other than 1 or 4 also ends here.
				if (stmt == null) {
					throw ErrorBuilder.create(ErrorCategory.STMT,
							"Invalid statement for the command type specified. " + statement);
				}

				// Report parse errors unless the statement is tolerated or passed through
				if (!(passThrough || dbcon.isPassThrough()) && !(info.getTree() instanceof RawTextStatement) && info != null && info.getError() != null) {
					if (info.getKind() != OpType.SP) {
						throw info.getError();
					}
				}

				// Overwrites the root level of 1 set by createStatement with the command type. It
				// also overwrites the query with the one chosen above, such as the first statement
				// of a batch.
				stmt.setConnBase(dbcon);
				stmt.statement = info;
				stmt.rootLevel = queryType;

				return stmt;
	}

	// The connection proxy is always the CacheConnectionBase, the only DatabaseMetaDataImpl.
	public BaseStatement prepare(ConnectionContext connection, int queryType, String statement) throws Exception {
		return resolveColumn((CacheConnectionBase) connection.getProxy(), queryType, statement);
	}

	@Override
	public BaseStatement resolveRef(CacheConnectionBase dbcon, SqlStatement query) throws Exception {
		// Never forces the DML path. With force set to true, createStatement sends every statement
		// that reaches that test to TableSelectQuery.
		return createStatement(dbcon, query, false);
	}

	public BaseStatement createStatement(CacheConnectionBase dbcon, SqlStatement query, boolean force)
			throws Exception {
		boolean passThrough = dbcon.isTolerant();
		boolean updateGram = dbcon.isSettingEnabled("allowupdategrams", false);
		int mode = 0;

		BaseStatement stmt = null;

		// A registered statement factory takes precedence
		ColumnResolver statementFactory = (ColumnResolver) Settings.PROPERTIES
				.getObjectOrDefault(DriverProperty.StatementFactory, null);

		if (statementFactory != null) {
			stmt = statementFactory.resolveRef(dbcon, query);

			if (stmt != null) {
				stmt.setRootLevel(1);

				// Initialisation runs when the connection is ready, or at once for statements
				// without flag bit 2; other statements are returned uninitialised.
				if (dbcon.isReady() || (stmt.getFlags() & 2) == 0) {
					stmt.init();
				}

				return stmt;
			}
		}

		// The first matching test wins, so the order matters. The tests run as: update grams;
		// commit and rollback, only when the driver lacks transaction support; the special
		// commands; reads of tables that pass isXBaseTable; tolerant connections; then the
		// statement-kind tests below.
		if (updateGram && query.asXml() != null) {
			stmt = new UpdategramExecutor();
		} else if (query.asCommit() != null && !dbcon.isPropertyEnabled(DriverProperty.SupportTransaction,
				false)) {
			stmt = new QueryExecutor();
		} else if (query.asRollback() != null && !dbcon.isPropertyEnabled(DriverProperty.SupportTransaction,
				false)) {
			stmt = new NonTransactionalRollbackStatement();
		} else if (query.asReplicate() != null) {
			stmt = new ReplicateCommand();
		} else if (query.asKill() != null) {
			stmt = new CachedQueryStatement();
		} else if (query.asMemoryQuery() != null) {
			stmt = new MemoryQueryStatement();
		} else if (query.asCheckedStatement() != null) {
			stmt = new MetadataQuery();
		} else if (query.asLoadMemoryQuery() != null) {
			stmt = new LoadMemoryQuery();
		} else if (query.asReset() != null) {
			stmt = new ResetOAuthAction();
		} else if (hasTableReference(dbcon, query)) {
			stmt = new DualTableMetadataProvider();
			// When connection info exists, the query is reparsed from its text without a config.
			if (dbcon.getConnectionInfo() != null) query = SqlStatement.parse(query.getText());
		} else if (passThrough) {
			stmt = new CacheQueryStatement();
		} else if (mode == 0) {
			// A label accepted by SqlTypes.isCacheName or SqlTypes.isTempName decides the class
			// before any statement kind is examined.
			if (isSelectKeyword(query)) {
				stmt = new CachedSelectQuery();
			} else if (isDmlKeyword(query) || force) {
				stmt = new TableSelectQuery();
			} else if (query.asCache() != null) {
				stmt = new CacheStatement();
			} else if (query.asCheckCache() != null) {
				stmt = new CacheFlushingTask();
			} else if (query.asSelect() != null) {

				if (query.asSelect().supportsBatch()) {
					stmt = new CriteriaSelectPlan();
				} else if (isScopeIdentity(query, query.asSelect().getLabel())) {
					stmt = new ScopeIdentityQuery();
				} else {
					//Use dual table for selecting dummy data
					if (dbcon.isSettingEnabled("IncludeDualTable", false)
							&& SchemaTypeUtils.isDualTable(null, null, query.asSelect().getLabel())) {
						stmt = new DualTableQuery();
					} else {
						stmt = new CriteriaSelectPlan();
					}
				}
			} else if (query.asUpdate() != null) {
				stmt = new UpdateCommand();
			} else if (query.asInsert() != null) {
				if (query.asInsert().getSource() != null) {
					stmt = new BulkInsertCommand();
				} else {
					stmt = new InsertCommand();
				}
			} else if (query.asDelete() != null) {
				stmt = new DeleteCommand();
			} else if (query.asUpsert() != null) {
				stmt = new BulkUpsertOperation();
			} else if (query.asMerge() != null) {
				stmt = new UpsertCommand();
			} else if (query.asExec() != null) {
				stmt = new SelectStatementHandler();
			} else if (query.asGetDeleted() != null) {
				stmt = new SchemaOnlyQuery();
			} else if (query.asCreateSchema() != null) {
				stmt = new CreateSchemaCommand();
			} else if (query.asDropSchema() != null) {
				stmt = new DropSchemaStatement();
			} else if (query.asCreate() != null) {
				stmt = new CreateTableCommand();
			} else if (query.asDrop() != null) {
				// The comparison ignores case, so local view also matches.
				if (StringUtil.equalsIgnoreCase(query.asDrop().getTableType(), "LOCAL VIEW")) {
					stmt = new LocalViewStatement();
				} else {
					stmt = new DropTableStatement();
				}
			} else if (query.asAlterTable() != null) {
				stmt = new AlterTableCommand();
			} else if (dbcon.isSettingEnabled("autocache", false)) {
				stmt = new CacheStatement();
			} else if (query.isProcedure()) {
				stmt = new StoredProcedureCommand();
			} else if (query.asCreateView() != null || query.asPrepare() != null) {
				stmt = new LocalViewStatement();
			} else if (query.asShow() != null) {
				stmt = new RoutineQueryExecutor();
			} else if (dbcon.isPassThrough() || (query.getTree() instanceof RawTextStatement)) {
				stmt = new PassThroughStatement();
			} else if (query.asUse() != null) {
				stmt = new IgnoredQueryStatement();
			}
		}

		if (stmt == null) {
			// Prefer the parser's own error when there is one
			if (query.error != null) throw query.error;
			throw ErrorBuilder.create(ErrorCategory.STMT,
					"Invalid statement for the command type specified. " + query.getText());
		}

		stmt.setConnBase(dbcon);
		stmt.setQuery(query);
		stmt.setRootLevel(1);

		// Same initialisation rule as for statements made by the factory.
		if (dbcon.isReady() || (stmt.getFlags() & 2) == 0) {
			stmt.init();
		}

		return stmt;
	}

	private static boolean hasTableReference(CacheConnectionBase dbcon, SqlStatement query) {
		if (query.asSelect() != null) {
			TableSource root = query.asSelect().getRoot();

			if (root != null) {
				TableSource tableNode = root.getRoot();
				String name = tableNode.getName();
				if (!StringUtil.isEmpty(name) && SchemaTypeUtils.isXBaseTable(tableNode.getSchema(),
						tableNode.getTable(), name)) {
					return true;
				}
			}
		}

		return false;
	}

	// Matches SELECT SCOPE_IDENTITY() without a table
	private static boolean isScopeIdentity(SqlStatement query, String tableAlias) {
		// The alias must be exactly empty; a null alias does not match. For example, SELECT
		// scope_identity() matches, but SELECT SCOPE_IDENTITY(), 1 does not.
		if (tableAlias != null && tableAlias.equals("") && query.asSelect() != null && query.asSelect()
				.createEntries()
				.size() == 1 &&
				query.asSelect().createEntries().get(0) instanceof FunctionCallExpr &&
				StringUtil.equalsIgnoreCase((query.asSelect()
						.createEntries()
						.get(0)).getLocalName(), "SCOPE_IDENTITY")) {
			return true;
		}

		return false;
	}

	private static boolean isSelectKeyword(SqlStatement query) {
		// In both label helpers, a missing tree or label means no match rather than an error.
		if (query.getTree() == null) return false;

		String label = query.getTree().getLabel();
		if (label == null) return false;
		return SqlTypes.isCacheName(label);
	}

	private static boolean isDmlKeyword(SqlStatement query) {
		if (query.getTree() == null) return false;

		String label = query.getTree().getLabel();

		if (label == null) return false;

		return SqlTypes.isTempName(label);
	}
}
