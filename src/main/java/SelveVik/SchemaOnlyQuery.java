/*
 * Runs the statement that StatementBuilder creates for get-deleted queries. When the flags mark a
 * schema query and the driver lacks schema-only support, executeQuery answers locally. It reads
 * the table's column metadata, rewrites the query to select only the key columns, and returns an
 * in-memory row set. Otherwise it prepares the statement on the meta connection and fetches rows
 * there.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;

public class SchemaOnlyQuery extends ViewQueryBase {

	public SchemaOnlyQuery() {
	}

	@Override
	public void prepareRootNode() throws Exception {
		bindIfNeeded();
		// The root node is reread only when rewriteQuery reports a change.
		if (rewriteQuery()) {
			rootNode = getRootNode();
		}
	}

	@Override
	public ResultRowCursor executeQuery() throws Exception {
		ResultRowCursor ret = null;
		if ((CommandTypes.isSchemaQueryType(this.flags)) &&
				!this.connection.isPropertyEnabled(DriverProperty.SupportSchemaOnlyQuery,
						false)) {
			// The driver cannot run schema-only queries: build the result locally
			SqlStatement schemaQuery = this.statement;
			TableSource tableNode = getRootNode();
			Hashtable tableColumns = new Hashtable();

			if (tableNode != null && tableNode.getName() != null) {
				FlagSet options = new FlagSet();
				// Requests uncached metadata with case-sensitive name matching.
				options.cached = false;
				options.ignoreCase = false;
				ColumnDescriptor[] columns = this.session.getColumnMetadata(tableNode.getSchema(),
						tableNode.getTable(), tableNode.getName(), options);
				CloneableList selectColumns = new CloneableList<>();
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].isKey()) {
						selectColumns.add(new NamedColumn(tableNode, columns[i].getColumnName()));
					}
				}

				// With no key columns, the original statement is kept and no column list is
				// registered, so the row set starts from an empty map.
				if (selectColumns.size() > 0) {
					SelectQuery select = new SelectQuery((SqlNodeVisitor) null);
					select.setColumns(selectColumns);
					select.setRoot(tableNode);
					schemaQuery = new SqlStatement(select);
					// Keyed by the lowercased table name; for example, Orders becomes orders.
					tableColumns.put(tableNode.getName().toLowerCase(), new ColumnList(columns));
				}
			}

			MemoryRowSet cursor = new MemoryRowSet(this.session, schemaQuery.getTree(),
					new ArrayList<>());
			cursor.initialize(tableColumns);
			ret = cursor;
		} else {
			ret = createResult();
		}
		return ret;
	}

	@Override
	public void normalizeQuery(SqlStatement query) throws Exception {
	}

	@Override
	protected ResultRowCursor createResult() throws Exception {
		ProviderConnection mycon = getMetaConnection();
		NamedHandle myTemp = new NamedHandle(statement, getRootLevel(), null, null);

		int mode = getFlags();
		prepared = mycon.prepareStatement(myTemp);
		return mycon.fetchRows(prepared, params, mode);
	}
}
