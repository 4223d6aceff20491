/*
 * Runs a stored procedure as a table-valued function. nextPacket reads the function arguments (the
 * procedure name first, then the parameter values), builds a "CALL name (?, ...)" statement, binds
 * the values and executes it through a StoredProcedureCommand. For packet 2 it first tries a
 * schema-only result built from procedure column metadata, and falls back to a real call when that
 * returns null. loadParameters must run before buildCallQuery and buildParameterList because it
 * sets procedure, procedureName and parameters.
 */
package SelveVik;

import java.sql.DatabaseMetaData;

public class ExecSpTableFunction extends AbstractFetcher {

	private TableSource procedure;
	private String procedureName;
	private CloneableList<AbstractNode> parameters;
	
	public ExecSpTableFunction(DatabaseMetaDataImpl connection) {
		super(connection);
	}
	
	@Override
	public ResultRowCursor nextPacket(int packet) throws Exception {
		// Runs on every packet so the fields the later steps read are filled from the current
		// statement.
		loadParameters(); //Loads and validates parameters...
		// A schema-only result is tried only for packet 2. A null result means the procedure is
		// dynamic and the option allowed it, so the real call below runs instead.
		if (packet == 2) {
			ResultRowCursor resultSet = ExecSpTableFunction.createSchemaOnlyResult(connection, listener.getSource(), procedure);
			if (resultSet != null) {
				return resultSet;
			}
		}
		SqlStatement Prog = buildCallQuery(); //Build procedure call statements...
		NamedHandle query = new NamedHandle(Prog, listener.getKind(),
				listener.getName(), listener.getAlias());
		// handler is the inherited field passed to execute, so it holds the bound parameters of
		// the latest call.
		handler = buildParameterList(); //The parameters following the procedure name...
		StoredProcedureCommand command = new StoredProcedureCommand();
		command.setConnBase((CacheConnectionBase) connection);
		command.setQuery(query.getSource());
		command.setRootLevel(1);
		command.openSession();
		return command.execute(handler);
	}
	
	/**
	 * Reads the argument as a string, rejects an empty one, parses it as a routine name, and
	 * rebuilds a TableSource from its schema, table and name parts.
	 */
	public static TableSource parseProcedureName(AbstractNode tableName) throws Exception {
		String fileName = tableName.getValue().asString((String) null);
		if (StringUtil.isEmpty(fileName)) {
			throw ErrorBuilder.create(ErrorCategory.CORE,
					"The first parameter of TabelValueFunction ExecSP should be the procedure name.");
		}
		TableSource procedure = RoutineParser.parseName(
				new SqlTokenReader(fileName));
		return TableSource.builderOf(procedure.getSchema(),
				procedure.getTable(), procedure.getName()).build();
	}

	public static ResultRowCursor createSchemaOnlyResult(DatabaseMetaDataImpl metaData, SqlStatement
			storedProcedurePath, TableSource selection) throws Exception {
		ColumnList filters = resolveOutputColumns(metaData, selection, storedProcedurePath.asSelect().getColumns()); //Get output attributes of the stored procedure...
		// No output columns means the outputs cannot be known from metadata. This is an error
		// unless EnableExecSpSchemaOnlyQuery is on, in which case null tells the caller to
		// execute.
		if (filters.count() == 0) {
			boolean enableExecSpSchemaOnlyQuery = metaData.getBooleanProperty("EnableExecSpSchemaOnlyQuery", false); //Get the option that allow dynamic procedure...
			if (!enableExecSpSchemaOnlyQuery) {
				throw ErrorBuilder.create(ErrorCategory.CORE,
						"The procedure '{0}' is dynamic and must be executed multiple times to determine its outputs. Enable the '{1}' connection property if you want to allow this.",
						new Object[] { selection.getName(), "EnableExecSpSchemaOnlyQuery" });
			} else {
				return null;
			}
		}
		ResultSetBuilder builder = new ResultSetBuilder(metaData, null);
		return builder.createResult(filters, null, selection);
	}
	
	private static ColumnList resolveOutputColumns(DatabaseMetaDataImpl metaData, TableSource selection, CloneableList<NamedTypeBase> selectedColumnNames) throws Exception {
		// Looks up procedure column metadata by the schema, table and name of the selection, and
		// filters it against the selected columns below.
		ColumnIndexResolver filters = new ColumnIndexResolver(metaData.getProcedureColumns(selection.getSchema(), selection.getTable(), selection.getName()));
		ColumnList columns = new ColumnList();
		for (NamedTypeBase column : selectedColumnNames) {
			// A select item of this type expands to every result column in metadata order,
			// numbered from 0. For example, metadata [IN p, RESULT a, RESULT b] yields a with
			// ordinal 0 and b with ordinal 1.
			if (column instanceof NotNullCriteria) {
				int ordinal = 0;
				for (ProcedureColumn columnCnames : filters.columns()) {
					if (columnCnames.getTimeout() == DatabaseMetaData.procedureColumnResult) {
						ResultColumnInfo stats = new ResultColumnInfo(ordinal++, columnCnames.getPath(), //Position number
								columnCnames.getUser(),
								columnCnames.getPassword(),
								columnCnames.getPassword(),
								columnCnames.getNonce(),
								columnCnames.getNonce(),
								columnCnames.getRetries(),
								0,
								columnCnames.getBufferSize(),
								columnCnames.getChunkSize(),
								columnCnames.getPageSize(),
								false,
								false,
								false,
								true,
								true,
								false,
								false,
								null,
								null,
								null);
						columns.addColumn(stats);
					}
				}
				
			} else {
				String name = column.getName();
				String baseName = column.getName(); //No base name from this expression...
				boolean found = false;
				// A named column matches the first output column with a case-insensitive name
				// match, and its ordinal is its position among the output columns only.
				int ordinal = 0;
				for (int i = 0; i < filters.count(); ++i) {
					ProcedureColumn columnMap = filters.getColumn(i);
					if (columnMap.getTimeout() == DatabaseMetaData.procedureColumnResult && //It's a return query (not inputs parameter)
							StringUtil.equalsIgnoreCase(columnMap.getNonce(), name)) {
						// Trace: for metadata [RESULT x, IN p, RESULT y] and name "Y", x does not
						// match and raises the ordinal to 1, p leaves it alone, and y matches with
						// ordinal 1.
						ResultColumnInfo stats = new ResultColumnInfo(ordinal, columnMap.getPath(), //Position number
								columnMap.getUser(),
								columnMap.getPassword(),
								columnMap.getPassword(),
								name, //Scope
								baseName, //Base scope, it could be the same as scope
								columnMap.getRetries(),
								0,
								columnMap.getBufferSize(),
								columnMap.getChunkSize(),
								columnMap.getPageSize(),
								false,
								false,
								false,
								true,
								true,
								false,
								false,
								null,
								null,
								null);
						columns.addColumn(stats);
						found = true;
						break;
					}
					if (columnMap.getTimeout() == DatabaseMetaData.procedureColumnResult) {
						ordinal++;
					}
				}
				// Any selected name without a matching result column stops the whole build with an
				// error.
				if (!found) {
					throw ErrorBuilder.create(ErrorCategory.CORE, "The column [{0}] does not exist.", new Object[] { name });
				}
			}
		}
		
		return columns;
	}
	
	private void loadParameters() throws Exception {
		// The function's arguments are the secondary list of the root select value.
		CloneableList functionParameters = listener.getSource().asSelect().getRoot().getValue().getSecondary(); //Get the list of properties used for ExecSP function...
		
		if (functionParameters.size() < 1) {
			throw ErrorBuilder.create(ErrorCategory.CORE, "There are no parameters specified in the ExecSP TableValueFunction.");
		}
		
		// This check repeats the one in parseProcedureName, so an empty name fails before parsing
		// with the same message.
		String procedureName = ((AbstractNode) functionParameters.get(0)).getValue().asString((String) null);
		if (StringUtil.isEmpty(procedureName)) {
			throw ErrorBuilder.create(ErrorCategory.CORE,
					"The first parameter of TableValueFunction ExecSP should be the procedure name.");
		}
		
		procedure = ExecSpTableFunction.parseProcedureName((AbstractNode) functionParameters.get(0));
		this.procedureName = procedure.toPlainName();
		this.parameters = functionParameters;
	}
	
	private SqlStatement buildCallQuery() throws Exception {
		StringBuilder sqlString = new StringBuilder();
		sqlString.append("CALL ");
		sqlString.append(procedureName);
		sqlString.append(" (");
		// Writes one placeholder per argument after the name. Three arguments give "CALL p (?,
		// ?)", and a name alone gives "CALL p ()".
		for (int i = 1; i < parameters.size(); ++i) {
			if (i != 1) {
				sqlString.append(", ");
			}
			sqlString.append("?");
		}
		sqlString.append(")");
		SqlTokenReader parser = new SqlTokenReader(sqlString.toString());
		return new SqlStatement(sqlString.toString(), new CallStatement(parser, ((CacheConnectionBase) connection).getInfo()), OpType.CALL);
	}
	
	/**
	 * Builds the call parameters from the function arguments that follow the procedure name,
	 * ie execSP(storedProcedure, param1, param2)
	 */
	private SqlParameterList buildParameterList() throws Exception {
		ColumnIndexResolver filters = loadProcedureParameters(procedure.getSchema(), procedure.getTable(), procedure.getName());
		// The limit is the number of column rows the metadata reports for the procedure. The
		// message adds one to that count to include the name argument.
		if ((parameters.size() - 1) > filters.count()) {
			throw ErrorBuilder.create(ErrorCategory.CORE,
					"Invalid parameters. The table value function {'0'} should have no more than {1} parameters.",
					new Object[]{procedure.getName(), (filters.count() + 1)}
			);
		}
		SqlParameterList handler = new SqlParameterList();
		for (int i = 1; i < parameters.size(); ++i) {
			TypedValue p = parameters.get(i).getValue();
			// Arguments typed as NULL are bound as Java null rather than as their stored value.
			Object value = p.getValueType() == ValueType.NULL ? null : p.getValue();
			// Each parameter is named by its 1-based argument position, matching the order of the
			// placeholders.
			SqlParameter parameter = new SqlParameter(i + "", value);
			parameter.setFormat(((CacheConnectionBase) connection).getDateFormatSpec());
			handler.add(parameter);
		}
		return handler;
	}
	
	private ColumnIndexResolver loadProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return new ColumnIndexResolver(connection.getProcedureColumns(catalog, schema, procedure));
	}
}
