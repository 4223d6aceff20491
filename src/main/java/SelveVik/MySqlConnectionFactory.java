package SelveVik;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Opens the databases the MySQL server offers: each is a connection of this JDBC driver, made
 * from the database's connection string and served through JdbcDatabase. The names after it are
 * the name the factory is registered under, the database's name and its type (MySQL); the
 * connection string alone says what to open.
 */
final class MySqlConnectionFactory implements KeyBundleFactory {

	@Override
	public AbstractDatabaseDriver createKeyBundle(String connectionString, String type, String database, String provider)
			throws Exception {
		return new JdbcDatabase(type, connectionString);
	}

	/**
	 * A database of the server over a driver connection: tables, views and columns from the
	 * connection's metadata, statements rendered from their parse tree and run with their
	 * parameters bound in order.
	 */
	static final class JdbcDatabase extends AbstractDatabaseDriver {
		private Connection connection;

		JdbcDatabase(String type, String connectionString) {
			super(type, connectionString);
		}

		@Override
		public void open() throws Exception {
			if (this.connection != null && !this.connection.isClosed())
				return;
			this.connection = new XBaseDriver().connect("jdbc:xbase:" + (this.name == null ? "" : this.name), new Properties());
		}

		@Override
		public void close() throws Exception {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
		}

		@Override
		public Table[] getImportedKeys(String catalog, String schema, String name) throws Exception {
			return tables(catalog, schema, name, "TABLE");
		}

		@Override
		public Table[] getExportedKeys(String catalog, String schema, String name) throws Exception {
			return tables(catalog, schema, name, "VIEW");
		}

		/** The columns of a table, as the other providers give them here. */
		@Override
		public ColumnDescriptor[] getIndexes(String catalog, String schema, String name) throws Exception {
			open();
			DatabaseMetaData meta = this.connection.getMetaData();
			HashSet<String> keys = new HashSet<String>();
			if (name != null) {
				ResultSet pk = meta.getPrimaryKeys(catalog, schema, name);
				try {
					while (pk.next())
						keys.add(pk.getString("COLUMN_NAME"));
				} finally {
					pk.close();
				}
			}
			Vector<ColumnDescriptor> columns = new Vector<ColumnDescriptor>();
			ResultSet rs = meta.getColumns(catalog, schema, name, null);
			try {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					int nullable = rs.getInt("NULLABLE");
					String autoIncrement = rs.getString("IS_AUTOINCREMENT");
					columns.add(new ColumnDescriptor(rs.getInt("ORDINAL_POSITION"), rs.getString("TABLE_CAT"),
							rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), column, rs.getInt("DATA_TYPE"),
							0, rs.getInt("COLUMN_SIZE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
							false, false, false, nullable != DatabaseMetaData.columnNoNulls, false, keys.contains(column),
							"YES".equalsIgnoreCase(autoIncrement), rs.getString("REMARKS"), rs.getString("COLUMN_DEF"),
							(java.util.List<String>) null));
				}
			} finally {
				rs.close();
			}
			return columns.toArray(new ColumnDescriptor[columns.size()]);
		}

		/** The driver reports no triggers. */
		@Override
		public ProcedureColumn[] getTriggers(String catalog, String schema, String name) throws Exception {
			return new ProcedureColumn[0];
		}

		@Override
		public RoutineMetadata[] getProcedures(String catalog, String schema) throws Exception {
			open();
			Vector<RoutineMetadata> routines = new Vector<RoutineMetadata>();
			ResultSet rs = this.connection.getMetaData().getProcedures(catalog, schema, null);
			try {
				while (rs.next()) {
					String name = rs.getString("PROCEDURE_NAME");
					routines.add(new RoutineMetadata(rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_CAT"), name, name,
							null, false, rs.getString("REMARKS"), new Vector<String>()));
				}
			} finally {
				rs.close();
			}
			return routines.toArray(new RoutineMetadata[routines.size()]);
		}

		@Override
		public ResultRowCursor executeQuery(SqlStatement stmt, SqlParameterList parameters, int maxResults) throws Exception {
			PreparedStatement ps = prepare(textOf(stmt), parameters);
			if (maxResults > 0)
				ps.setMaxRows(maxResults);
			if (ps.execute())
				return new DbQueryResultSet(ps, ps.getResultSet(), stmt.getTree(), -1, null);
			return new DbQueryResultSet(ps, null, ps.getUpdateCount(), null);
		}

		@Override
		public int executeUpdate(SqlStatement stmt, SqlParameterList parameters) throws Exception {
			PreparedStatement ps = prepare(textOf(stmt), parameters);
			try {
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		}

		@Override
		public ResultRowCursor executeRawQuery(String sql, SqlParameterList parameters) throws Exception {
			PreparedStatement ps = prepare(sql, parameters);
			if (ps.execute())
				return new DbQueryResultSet(ps, ps.getResultSet(), -1, null);
			return new DbQueryResultSet(ps, null, ps.getUpdateCount(), null);
		}

		/** The statement runs as given; the server has already rewritten its tree. */
		@Override
		public SqlStatement rewriteStatement(SqlStatement stmt, SqlParameterList parameters) throws Exception {
			return stmt;
		}

		private Table[] tables(String catalog, String schema, String name, String type) throws Exception {
			open();
			Vector<Table> tables = new Vector<Table>();
			ResultSet rs = this.connection.getMetaData().getTables(catalog, schema, name, new String[] { type });
			try {
				while (rs.next()) {
					tables.add(new Table(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
							rs.getString("TABLE_TYPE"), null, rs.getString("REMARKS"), false, null));
				}
			} finally {
				rs.close();
			}
			return tables.toArray(new Table[tables.size()]);
		}

		/** The SQL of the statement's tree in the driver's own syntax; the text when there is no tree. */
		private static String textOf(SqlStatement stmt) throws Exception {
			if (stmt.getTree() == null)
				return stmt.getText();
			return DatabaseDriver.create((SqlNodeVisitor) null).render(stmt.getTree());
		}

		private PreparedStatement prepare(String sql, SqlParameterList parameters) throws Exception {
			open();
			PreparedStatement ps = this.connection.prepareStatement(sql);
			if (parameters != null) {
				for (int i = 0; i < parameters.size(); i++)
					ps.setObject(i + 1, parameters.get(i).getValue());
			}
			return ps;
		}
	}
}
