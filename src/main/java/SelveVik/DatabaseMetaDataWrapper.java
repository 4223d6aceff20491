package SelveVik;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData decorator that enters a CloseableScope around every call delegated to the wrapped
 * metadata.
 */
public class DatabaseMetaDataWrapper implements ProxyWrapper, DatabaseMetaData
{
	private final DatabaseMetaData delegate;

	public DatabaseMetaDataWrapper(final DatabaseMetaData delegate)
	{
		this.delegate = delegate;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getImpl()
	{
		return (T) this.delegate;
	}

	@Override
	public boolean isProxyFor(final Class<?> type)
	{
		return type.isInstance(this.delegate);
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.allProceduresAreCallable();
		}
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.allTablesAreSelectable();
		}
	}

	@Override
	public String getURL() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getURL();
		}
	}

	@Override
	public String getUserName() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getUserName();
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isReadOnly();
		}
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.nullsAreSortedHigh();
		}
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.nullsAreSortedLow();
		}
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.nullsAreSortedAtStart();
		}
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.nullsAreSortedAtEnd();
		}
	}

	@Override
	public String getDatabaseProductName() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDatabaseProductName();
		}
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDatabaseProductVersion();
		}
	}

	@Override
	public String getDriverName() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDriverName();
		}
	}

	@Override
	public String getDriverVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDriverVersion();
		}
	}

	@Override
	public int getDriverMajorVersion()
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDriverMajorVersion();
		}
	}

	@Override
	public int getDriverMinorVersion()
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDriverMinorVersion();
		}
	}

	@Override
	public boolean usesLocalFiles() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.usesLocalFiles();
		}
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.usesLocalFilePerTable();
		}
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMixedCaseIdentifiers();
		}
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesUpperCaseIdentifiers();
		}
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesLowerCaseIdentifiers();
		}
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesMixedCaseIdentifiers();
		}
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMixedCaseQuotedIdentifiers();
		}
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesUpperCaseQuotedIdentifiers();
		}
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesLowerCaseQuotedIdentifiers();
		}
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.storesMixedCaseQuotedIdentifiers();
		}
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getIdentifierQuoteString();
		}
	}

	@Override
	public String getSQLKeywords() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSQLKeywords();
		}
	}

	@Override
	public String getNumericFunctions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getNumericFunctions();
		}
	}

	@Override
	public String getStringFunctions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getStringFunctions();
		}
	}

	@Override
	public String getSystemFunctions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSystemFunctions();
		}
	}

	@Override
	public String getTimeDateFunctions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTimeDateFunctions();
		}
	}

	@Override
	public String getSearchStringEscape() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSearchStringEscape();
		}
	}

	@Override
	public String getExtraNameCharacters() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getExtraNameCharacters();
		}
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsAlterTableWithAddColumn();
		}
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsAlterTableWithDropColumn();
		}
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsColumnAliasing();
		}
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.nullPlusNonNullIsNull();
		}
	}

	@Override
	public boolean supportsConvert() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsConvert();
		}
	}

	@Override
	public boolean supportsConvert(final int fromType, final int toType) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsConvert(fromType, toType);
		}
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsTableCorrelationNames();
		}
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsDifferentTableCorrelationNames();
		}
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsExpressionsInOrderBy();
		}
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOrderByUnrelated();
		}
	}

	@Override
	public boolean supportsGroupBy() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsGroupBy();
		}
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsGroupByUnrelated();
		}
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsGroupByBeyondSelect();
		}
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsLikeEscapeClause();
		}
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMultipleResultSets();
		}
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMultipleTransactions();
		}
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsNonNullableColumns();
		}
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMinimumSQLGrammar();
		}
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCoreSQLGrammar();
		}
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsExtendedSQLGrammar();
		}
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsANSI92EntryLevelSQL();
		}
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsANSI92IntermediateSQL();
		}
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsANSI92FullSQL();
		}
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsIntegrityEnhancementFacility();
		}
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOuterJoins();
		}
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsFullOuterJoins();
		}
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsLimitedOuterJoins();
		}
	}

	@Override
	public String getSchemaTerm() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSchemaTerm();
		}
	}

	@Override
	public String getProcedureTerm() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getProcedureTerm();
		}
	}

	@Override
	public String getCatalogTerm() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCatalogTerm();
		}
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isCatalogAtStart();
		}
	}

	@Override
	public String getCatalogSeparator() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCatalogSeparator();
		}
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSchemasInDataManipulation();
		}
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSchemasInProcedureCalls();
		}
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSchemasInTableDefinitions();
		}
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSchemasInIndexDefinitions();
		}
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSchemasInPrivilegeDefinitions();
		}
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCatalogsInDataManipulation();
		}
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCatalogsInProcedureCalls();
		}
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCatalogsInTableDefinitions();
		}
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCatalogsInIndexDefinitions();
		}
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCatalogsInPrivilegeDefinitions();
		}
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsPositionedDelete();
		}
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsPositionedUpdate();
		}
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSelectForUpdate();
		}
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsStoredProcedures();
		}
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSubqueriesInComparisons();
		}
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSubqueriesInExists();
		}
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSubqueriesInIns();
		}
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSubqueriesInQuantifieds();
		}
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsCorrelatedSubqueries();
		}
	}

	@Override
	public boolean supportsUnion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsUnion();
		}
	}

	@Override
	public boolean supportsUnionAll() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsUnionAll();
		}
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOpenCursorsAcrossCommit();
		}
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOpenCursorsAcrossRollback();
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOpenStatementsAcrossCommit();
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsOpenStatementsAcrossRollback();
		}
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxBinaryLiteralLength();
		}
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxCharLiteralLength();
		}
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnNameLength();
		}
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnsInGroupBy();
		}
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnsInIndex();
		}
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnsInOrderBy();
		}
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnsInSelect();
		}
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxColumnsInTable();
		}
	}

	@Override
	public int getMaxConnections() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxConnections();
		}
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxCursorNameLength();
		}
	}

	@Override
	public int getMaxIndexLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxIndexLength();
		}
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxSchemaNameLength();
		}
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxProcedureNameLength();
		}
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxCatalogNameLength();
		}
	}

	@Override
	public int getMaxRowSize() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxRowSize();
		}
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.doesMaxRowSizeIncludeBlobs();
		}
	}

	@Override
	public int getMaxStatementLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxStatementLength();
		}
	}

	@Override
	public int getMaxStatements() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxStatements();
		}
	}

	@Override
	public int getMaxTableNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxTableNameLength();
		}
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxTablesInSelect();
		}
	}

	@Override
	public int getMaxUserNameLength() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxUserNameLength();
		}
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDefaultTransactionIsolation();
		}
	}

	@Override
	public boolean supportsTransactions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsTransactions();
		}
	}

	@Override
	public boolean supportsTransactionIsolationLevel(final int level) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsTransactionIsolationLevel(level);
		}
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsDataDefinitionAndDataManipulationTransactions();
		}
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsDataManipulationTransactionsOnly();
		}
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.dataDefinitionCausesTransactionCommit();
		}
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.dataDefinitionIgnoredInTransactions();
		}
	}

	@Override
	public ResultSet getProcedures(final String catalog, final String schemaPattern, final String procedureNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
		}
	}

	@Override
	public ResultSet getProcedureColumns(final String catalog, final String schemaPattern, final String procedureNamePattern, final String columnNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
		}
	}

	@Override
	public ResultSet getTables(final String catalog, final String schemaPattern, final String tableNamePattern, final String[] types) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTables(catalog, schemaPattern, tableNamePattern, types);
		}
	}

	@Override
	public ResultSet getSchemas() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSchemas();
		}
	}

	@Override
	public ResultSet getCatalogs() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCatalogs();
		}
	}

	@Override
	public ResultSet getTableTypes() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTableTypes();
		}
	}

	@Override
	public ResultSet getColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
		}
	}

	@Override
	public ResultSet getColumnPrivileges(final String catalog, final String schema, final String table, final String columnNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getColumnPrivileges(catalog, schema, table, columnNamePattern);
		}
	}

	@Override
	public ResultSet getTablePrivileges(final String catalog, final String schemaPattern, final String tableNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
		}
	}

	@Override
	public ResultSet getBestRowIdentifier(final String catalog, final String schema, final String table, final int scope, final boolean nullable) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getBestRowIdentifier(catalog, schema, table, scope, nullable);
		}
	}

	@Override
	public ResultSet getVersionColumns(final String catalog, final String schema, final String table) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getVersionColumns(catalog, schema, table);
		}
	}

	@Override
	public ResultSet getPrimaryKeys(final String catalog, final String schema, final String table) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getPrimaryKeys(catalog, schema, table);
		}
	}

	@Override
	public ResultSet getImportedKeys(final String catalog, final String schema, final String table) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getImportedKeys(catalog, schema, table);
		}
	}

	@Override
	public ResultSet getExportedKeys(final String catalog, final String schema, final String table) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getExportedKeys(catalog, schema, table);
		}
	}

	@Override
	public ResultSet getCrossReference(final String parentCatalog, final String parentSchema, final String parentTable, final String foreignCatalog, final String foreignSchema, final String foreignTable) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
		}
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getTypeInfo();
		}
	}

	@Override
	public ResultSet getIndexInfo(final String catalog, final String schema, final String table, final boolean unique, final boolean approximate) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getIndexInfo(catalog, schema, table, unique, approximate);
		}
	}

	@Override
	public boolean supportsResultSetType(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsResultSetType(type);
		}
	}

	@Override
	public boolean supportsResultSetConcurrency(final int type, final int concurrency) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsResultSetConcurrency(type, concurrency);
		}
	}

	@Override
	public boolean ownUpdatesAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.ownUpdatesAreVisible(type);
		}
	}

	@Override
	public boolean ownDeletesAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.ownDeletesAreVisible(type);
		}
	}

	@Override
	public boolean ownInsertsAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.ownInsertsAreVisible(type);
		}
	}

	@Override
	public boolean othersUpdatesAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.othersUpdatesAreVisible(type);
		}
	}

	@Override
	public boolean othersDeletesAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.othersDeletesAreVisible(type);
		}
	}

	@Override
	public boolean othersInsertsAreVisible(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.othersInsertsAreVisible(type);
		}
	}

	@Override
	public boolean updatesAreDetected(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.updatesAreDetected(type);
		}
	}

	@Override
	public boolean deletesAreDetected(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.deletesAreDetected(type);
		}
	}

	@Override
	public boolean insertsAreDetected(final int type) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.insertsAreDetected(type);
		}
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsBatchUpdates();
		}
	}

	@Override
	public ResultSet getUDTs(final String catalog, final String schemaPattern, final String typeNamePattern, final int[] types) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getUDTs(catalog, schemaPattern, typeNamePattern, types);
		}
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getConnection();
		}
	}

	@Override
	public boolean supportsSavepoints() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSavepoints();
		}
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsNamedParameters();
		}
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsMultipleOpenResults();
		}
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsGetGeneratedKeys();
		}
	}

	@Override
	public ResultSet getSuperTypes(final String catalog, final String schemaPattern, final String typeNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSuperTypes(catalog, schemaPattern, typeNamePattern);
		}
	}

	@Override
	public ResultSet getSuperTables(final String catalog, final String schemaPattern, final String tableNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSuperTables(catalog, schemaPattern, tableNamePattern);
		}
	}

	@Override
	public ResultSet getAttributes(final String catalog, final String schemaPattern, final String typeNamePattern, final String attributeNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
		}
	}

	@Override
	public boolean supportsResultSetHoldability(final int holdability) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsResultSetHoldability(holdability);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getResultSetHoldability();
		}
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDatabaseMajorVersion();
		}
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getDatabaseMinorVersion();
		}
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getJDBCMajorVersion();
		}
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getJDBCMinorVersion();
		}
	}

	@Override
	public int getSQLStateType() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSQLStateType();
		}
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.locatorsUpdateCopy();
		}
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsStatementPooling();
		}
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getRowIdLifetime();
		}
	}

	@Override
	public ResultSet getSchemas(final String catalog, final String schemaPattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getSchemas(catalog, schemaPattern);
		}
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsStoredFunctionsUsingCallSyntax();
		}
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.autoCommitFailureClosesAllResultSets();
		}
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getClientInfoProperties();
		}
	}

	@Override
	public ResultSet getFunctions(final String catalog, final String schemaPattern, final String functionNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFunctions(catalog, schemaPattern, functionNamePattern);
		}
	}

	@Override
	public ResultSet getFunctionColumns(final String catalog, final String schemaPattern, final String functionNamePattern, final String columnNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
		}
	}

	@Override
	public ResultSet getPseudoColumns(final String catalog, final String schemaPattern, final String tableNamePattern, final String columnNamePattern) throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
		}
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.generatedKeyAlwaysReturned();
		}
	}

	@Override
	public long getMaxLogicalLobSize() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.getMaxLogicalLobSize();
		}
	}

	@Override
	public boolean supportsRefCursors() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsRefCursors();
		}
	}

	@Override
	public boolean supportsSharding() throws SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.supportsSharding();
		}
	}

	@Override
	public <T> T unwrap(final java.lang.Class<T> iface) throws java.sql.SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.unwrap(iface);
		}
	}

	@Override
	public boolean isWrapperFor(final java.lang.Class<?> iface) throws java.sql.SQLException
	{
		try(final CloseableScope cs = CloseableScope.enter())
		{
			return this.delegate.isWrapperFor(iface);
		}
	}
}
