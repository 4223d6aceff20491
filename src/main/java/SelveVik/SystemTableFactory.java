/*
 * Maps a system table name to a new table object, passes it the caller's ModeHolder and
 * initialises it before returning it. Names are compared case-insensitively, so 'SYS_TABLES' and
 * 'sys_tables' give the same table type, and each call builds a fresh instance. An unrecognised
 * name raises an error that names the table; null is never returned.
 */
package SelveVik;

/**
 * Factory for the system tables.
 * <p>
 * 
 */
class SystemTableFactory {
	public AbstractSystemTable createSystemTable(String cat, String sch, String tableName, ModeHolder context) throws Exception {
		AbstractSystemTable table = null;

		// Match the name against the known system tables
		if (StringUtil.equalsIgnoreCase("sys_catalogs", tableName))
			table = new SysCatalogsTable();
		else if (StringUtil.equalsIgnoreCase("sys_schemas", tableName))
			table = new SchemasTable();
		else if (StringUtil.equalsIgnoreCase("sys_tables", tableName))
			table = new SysTablesTable();
		else if (StringUtil.equalsIgnoreCase("sys_procedures", tableName))
			table = new SysProceduresTable();
		else if (StringUtil.equalsIgnoreCase("sys_functions", tableName))
			table = new SysFunctionsTable();
		else if (StringUtil.equalsIgnoreCase("sys_tablecolumns", tableName))
			table = new TableColumnsMetadata();
		else if (StringUtil.equalsIgnoreCase("sys_keycolumns", tableName))
			table = new KeyColumnsTable();
		else if (StringUtil.equalsIgnoreCase("sys_primarykeys", tableName))
			table = new PrimaryKeysTable();
		else if (StringUtil.equalsIgnoreCase("sys_foreignkeys", tableName))
			table = new ForeignKeysTable();
		else if (StringUtil.equalsIgnoreCase("sys_procedureparameters", tableName))
			table = new ProcedureParametersTable();
		else if (StringUtil.equalsIgnoreCase("sys_functionparameters", tableName))
			table = new FunctionParametersTable();
		else if (StringUtil.equalsIgnoreCase("sys_indexes", tableName))
			table = new SysIndexesTable();
		else if (StringUtil.equalsIgnoreCase("sys_connection_properties", tableName)
				|| StringUtil.equalsIgnoreCase("sys_connection_props", tableName))
			table = new SysConnectionPropsTable();
		else if (StringUtil.equalsIgnoreCase("sys_tableTypes", tableName))
			table = new SystemTableTypes();
		else if (StringUtil.equalsIgnoreCase("sys_sqlinfo", tableName))
			table = new SqlInfoTable();
		else if (StringUtil.equalsIgnoreCase("sys_querystats", tableName))
			table = new QueryStatsTable();
		else if (StringUtil.equalsIgnoreCase("sys_syncstatus", tableName))
			table = new SyncStatusTable();
		else if (StringUtil.equalsIgnoreCase("sys_identity", tableName))
			table = new IdentityResultSet();
		else if (StringUtil.equalsIgnoreCase("sys_options", tableName))
			table = new SysOptionsTable();
		else if (StringUtil.equalsIgnoreCase("sys_information", tableName))
			table = new SysInformationTable();
		else if (StringUtil.equalsIgnoreCase("sys_schema_files", tableName))
			table = new SysSchemaFilesTable();
		else if (StringUtil.equalsIgnoreCase("sys_connection_hierarchy", tableName))
			table = new ConnectionHierarchyTable();
		else if (StringUtil.equalsIgnoreCase("sys_lastresultinfo", tableName))
			table = new LastResultInfoTable();
		else if (StringUtil.equalsIgnoreCase("sys_querymetrics", tableName))
			table = new SysQueryMetricsTable();
		else if (StringUtil.equalsIgnoreCase("sys_auth_schemes", tableName))
			table = new AuthSchemeTable();
		else {
			// Else we don't know anything about the table in question.
			throw ErrorBuilder.create(ErrorCategory.CORE, "The table [{0}] does not exist.", new Object[] { tableName });
		}
		
		// Every matched table gets setOptions before init, so a new name added to the chain above
		// needs only its constructor branch.
		table.setOptions(context);
		table.init();
		
		return table;
	}
}
