package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Properties;

/**
 * SQL dialect driver specifically for Apache Derby/Java DB database.
 * Provides Derby-specific handling including:
 *
 * - Identity column handling with auto-increment support
 * - SQL type mapping with Derby-specific data type handling
 * - MERGE statement support for upsert operations
 * - Shutdown hook registration on connect
 * - Identifier handling with uppercase normalization
 *
 * This dialect handles Derby's requirements such as IDENTITY column syntax.
 *
 */
public class DerbyDialect extends SqlValue {

	/** Derby SQL column type mapping for standard types */
	private static final SqlNodeVisitor typeMapping = new SqlColumnDdl();

	/** Flag controlling shutdown hook registration behavior */
	private boolean shutdownHookEnabled = true;

	@Override
	public SqlNodeVisitor getTypeMapping() {
		// All instances share one static mapping, so it must not hold per-connection state.
		return typeMapping;
	}

	/**
	 * Converts Java values to Derby-compatible SQL values.
	 *
	 * Maps boolean values to integers for BOOLEAN columns.
	 *
	 * @param v the Java value to convert
	 * @param sqlType the target SQL type
	 * @return the converted value suitable for Derby
	 * @throws SQLException if conversion fails
	 */
	@Override
	public Object convertValue(Object v, int sqlType) throws SQLException {
		// Only a Boolean going into a BOOLEAN column is changed, becoming 1 or 0 to match the
		// INTEGER mapping in mapSqlType. Other values pass through.
		if (sqlType == Types.BOOLEAN && v instanceof Boolean) {
			v = ((Boolean) v).booleanValue() ? 1 : 0;
		}
		return v;
	}

	/**
	 * Maps standard SQL type constants to Derby-compatible types.
	 *
	 * Converts BOOLEAN columns to INTEGER.
	 *
	 * @param sqlType the SQL type constant
	 * @return mapped SQL type for Derby
	 */
	@Override
	public int mapSqlType(int sqlType) {
		switch (sqlType) {
			case Types.BOOLEAN:
				// BOOLEAN columns are stored as INTEGER, which keeps them in step with
				// convertValue.
				sqlType = Types.INTEGER;
				break;
		}
		return sqlType;
	}

	/**
	 * Returns the Derby-specific timestamp type name.
	 *
	 * @return "timestamp" as the appropriate Derby timestamp type
	 */
	public String getTimestampTypeName() {
		return "timestamp";
	}

	/**
	 * Returns the Derby embedded driver class name.
	 *
	 * @return Derby JDBC driver class for embedded mode
	 */
	@Override
	public String getDriverClassName() {
		// This is the embedded driver, so the database runs inside this JVM and needs the shutdown
		// hook below.
		return "org.apache.derby.jdbc.EmbeddedDriver";
	}

	/**
	 * Indicates whether Derby supports database sequences.
	 *
	 * @return false
	 */
	@Override
	public boolean supportsSequences() {
		return false;
	}

	/**
	 * Indicates whether Derby supports LIMIT...OFFSET clause.
	 *
	 * @return false
	 */
	@Override
	public boolean supportsLimitOffset() {
		return false;
	}

	/**
	 * Indicates whether Derby supports catalog names.
	 *
	 * @return false
	 */
	@Override
	public boolean supportsCatalogs() {
		return false;
	}

	/**
	 * Indicates whether Derby supports retrieving generated keys.
	 *
	 * @return true, Derby supports generated key retrieval
	 */
	@Override
	public boolean supportsGeneratedKeys() {
		return true;
	}

	/**
	 * Creates a new instance of this Derby dialect.
	 *
	 * @return new instance of DerbyDialect
	 */
	@Override
	public SqlValue createDialect() {
		// The copy is a fresh instance, so shutdownHookEnabled goes back to true instead of being
		// copied.
		return new DerbyDialect();
	}

	/**
	 * Generates Derby-specific CREATE TABLE statement.
	 *
	 * Handles Derby's IDENTITY column requirements:
	 * - Only one identity column per table
	 * - Identity columns must be integer types (SMALLINT, INTEGER, BIGINT)
	 * - Identity columns use IDENTITY notation with start and increment values
	 * - Converts DATETIME to Derby timestamp type
	 * - Converts TEXT to CLOB for large text storage
	 *
	 * @param stmt the SQL statement containing CREATE TABLE structure
	 * @return Derby-compatible CREATE TABLE SQL
	 * @throws Exception if SQL generation fails
	 */
	@Override
	public String renderSql(SqlStatement stmt) throws Exception {
		if (stmt.asCreate() != null) {
			DdlColumnDefinition cDef = null;
			int autoInc = 0;

			for (DdlColumnDefinition def : stmt.asCreate().getColumns()) {
				// A non-empty identity clause marks a column as carrying identity attributes. It must be
				// a primary key, must be the only such column, and must be an integer type.
				if (def.identityClause != null && def.identityClause.length() > 0) {
					// Derby IDENTITY column attributes are specified in COMMENT
					if (!def.primaryKey) {
						// An identity clause on a column that is not a primary key is rejected, because
						// the slot is reused for the IDENTITY clause.
						throw ErrorMessages.createException(406);
					} else if (cDef != null) {
						// A second column with an identity clause fails, so at most one IDENTITY column is
						// allowed.
						throw ErrorMessages.createException(407);
					}

					String dataType = def.sqlType;
					if (dataType.equalsIgnoreCase("SMALLINT")
							|| dataType.equalsIgnoreCase("INTEGER")
							|| dataType.equalsIgnoreCase("BIGINT")) {
						cDef = def;
					} else {
						throw ErrorMessages.createException(408);
					}
				} else if (def.sqlType.equalsIgnoreCase("DATETIME")) {
					def.sqlType = getTimestampTypeName();
				} else if (def.sqlType.equalsIgnoreCase("TEXT")) {
					def.sqlType = "CLOB";
				}

				// Every primary key column is counted, whether or not it has an identity clause, for the
				// check below.
				if (def.primaryKey) {
					autoInc++;
				}
			}

			// Handle Derby IDENTITY column specification
			if (cDef != null) {
				// If there is one identity column, no other column may be a primary key. For
				// example, two primary key columns with one identity clause gives autoInc 2 and an
				// error.
				if (autoInc > 1) {
					throw ErrorMessages.createException(409);
				} else {
					// The primary key flag is cleared and the IDENTITY clause is written into the
					// identity clause, which the SQL builder then emits.
					cDef.primaryKey = false;  // Derby doesn't use AUTO_INCREMENT
					// Set Derby IDENTITY specification with default start and increment
					cDef.identityClause = "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)";
				}
			}
		}

		// The statement tree may have been changed above, so SQL is built only after the column
		// loop.
		DatabaseDriver sqlBuilder = DatabaseDriver.create(getTypeMapping());
		sqlBuilder.setOptions(getDialectKind());
		return sqlBuilder.getSqlFromOtb(stmt.getTree());
	}

	/**
	 * Establishes database connection with optional shutdown hook registration.
	 *
	 * Registers a shutdown hook for the Derby database
	 * when the application terminates.
	 *
	 * @param connectionString the Derby connection URL
	 * @param dependencyJars class loader used to load the driver
	 * @param connectionProperties connection properties including credentials
	 * @return established database connection
	 * @throws SQLException if connection fails
	 */
	@Override
	public java.sql.Connection connect(String connectionString, ClassLoader dependencyJars, Properties connectionProperties) throws SQLException {
		// The hook is registered before the connection opens. Calling this again is harmless
		// because addShutdownHook throws on a duplicate hook and that is caught.
		if (shutdownHookEnabled) {
			registerShutdownHook();
		}
		return super.connect(connectionString, dependencyJars, connectionProperties);
	}

	/**
	 * Registers JVM shutdown hook for Derby database shutdown.
	 */
	private void registerShutdownHook() {
		try {
			// HOOK is a single shared instance, so every connection registers the same hook and
			// only the first registration takes effect.
			Runtime.getRuntime().addShutdownHook(DerbyShutdownHook.HOOK);
		} catch (IllegalArgumentException iae) {
			// Shutdown hook already registered
		}
	}

	/**
	 * Formats database object names for Derby dialect.
	 *
	 * Derby converts lowercase unquoted names to uppercase internally.
	 * Non-empty names are converted to uppercase and then inserted into
	 * the dialect's name format.
	 *
	 * @param name the object name to format
	 * @return properly formatted name for Derby
	 */
	@Override
	public String quoteIdentifier(String name) {
		// Null or empty names are not upper-cased, and are passed to the format string as they
		// are.
		if (!StringUtil.isEmpty(name)) {
			name = StringUtil.toUpperCase(name);
		}
		return String.format(getQuoteFormat(), name);
	}

	/**
	 * Builds Derby MERGE statement for upsert operations.
	 *
	 * Creates SQL MERGE statement using Derby syntax with USING clause.
	 * The statement structure has:
	 *
	 * - Target table: target table to merge into
	 * - Source: source table or subquery providing data
	 * - ON condition: key columns for matching rows
	 * - UPDATE SET: columns to update when rows match
	 * - INSERT: new row creation when no match found
	 *
	 * @param targetTable the target table for merge operation
	 * @param sourceTable the source table or subquery
	 * @param columns list of column names to merge
	 * @param keyIndices array of key column indices for matching
	 * @return Derby MERGE SQL statement
	 * @throws Exception if statement generation fails
	 */
	@Override
	public String buildUpsertSql(String targetTable, String sourceTable, List<String> columns, int[] keyIndices) throws Exception {
		StringBuilder m_SbWhere = new StringBuilder();
		StringBuilder m_SbUpdate = new StringBuilder();
		StringBuilder m_SbInsFieldList = new StringBuilder();
		StringBuilder m_SbInsValueList = new StringBuilder();
		String columnName;
		boolean keyColumnFound;

		for (int i = 0; i < columns.size(); i++) {
			columnName = columns.get(i);
			keyColumnFound = false;

			// Every column goes into the INSERT list, key columns included.
			if (m_SbInsFieldList.length() > 0) {
				m_SbInsFieldList.append(",");
			}
			m_SbInsFieldList.append(quoteName(columnName));

			// A key index that appears twice adds its equality condition twice. Indices outside
			// the column range are ignored.
			for (int k = 0; k < keyIndices.length; k++) {
				if (keyIndices[k] == i) {
					keyColumnFound = true;
					if (m_SbWhere.length() > 0) {
						m_SbWhere.append(" AND ");
					}
					m_SbWhere.append("A.").append(quoteName(columnName)).append("=B.").append(quoteName(columnName));
				}
			}

			// Only non-key columns are updated, so key values never change on a match.
			if (!keyColumnFound) {
				if (m_SbUpdate.length() > 0) {
					m_SbUpdate.append(",");
				}
				m_SbUpdate.append("A.").append(quoteName(columnName)).append("=B.").append(quoteName(columnName));
			}

			if (m_SbInsValueList.length() > 0) {
				m_SbInsValueList.append(",");
			}
			m_SbInsValueList.append("B.").append(quoteName(columnName));
		}

		// If all columns are keys, the WHEN MATCHED clause is left out. With no keys, ON is empty.
		return "MERGE INTO " + targetTable + " AS A USING " + sourceTable + " AS B ON (" + m_SbWhere.toString() + ")" +
				(m_SbUpdate.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + m_SbUpdate.toString() : "") +
				" WHEN NOT MATCHED THEN INSERT (" + m_SbInsFieldList.toString() + ") VALUES (" + m_SbInsValueList.toString() + ")";
	}

	/**
	 * Returns the Derby database version string.
	 *
	 * @return Derby version
	 * @throws Exception if version retrieval fails
	 */
	@Override
	public String getVersion() throws Exception {
		return "10.11";
	}

	/**
	 * Shuts the embedded Derby engine down when the JVM exits, so its files are closed cleanly.
	 */
	static final class DerbyShutdownHook extends Thread {
		static final DerbyShutdownHook HOOK = new DerbyShutdownHook();

		@Override
		public void run() {
			try {
				java.sql.DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException e) {
				// Derby reports a normal shutdown with SQLState XJ015, so it is not an error.
			}
		}
	}
}
