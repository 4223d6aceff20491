package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Schema-only query that builds the schema locally when the driver cannot run such queries.
 */
public class SchemaOnlyQuery extends ViewQueryBase {

	public SchemaOnlyQuery() {
	}

	@Override
	public void prepareRootNode() throws Exception {
		loadBaseSettings();
		applyDefaults();
	}

	@Override
	public ResultCursor3 executeQuery() throws Exception {
		ResultCursor3 ret = null;
		// Builds the result locally only when the source is schema-only and the driver lacks
		// schema-only support.
		if ((SchemaChecks.isSchemaOnly(this.selectSource)) &&
				!this.connection.isPropertyEnabled(DriverProperty.SupportSchemaOnlyQuery,
						false)) {
			// The driver cannot run schema-only queries: build the result locally
			SqlStatement schemaQuery = this.statement;
			QueryNode2 tableNode = getTableNode();
			Hashtable tableColumns = new Hashtable();

			if (tableNode != null && tableNode.getName() != null) {
				ColumnFetchOptions options = new ColumnFetchOptions();
				options.includeHidden = false;
				options.useCache = false;
				options.includeComputed = false;
				options.strict = false;
				ColumnDefinition[] columns = this.connection.getColumns(tableNode.getSchema(),
						tableNode.getTable(), tableNode.getName(), options);
				CloneableList selectColumns = new CloneableList<>();
				// Only key columns are selected; a table without keys keeps the original query and
				// empty column info.
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].isKeyColumn()) {
						selectColumns.add(new NamedValueRef(columns[i].getName()));
					}
				}

				if (selectColumns.size() > 0) {
					SelectNode select = new SelectNode(null);
					select.setColumns(selectColumns);
					select.setSource(tableSource);
					schemaQuery = new SqlStatement(select);
					// Keyed by the lower-cased table name.
					tableColumns.put(tableNode.getName().toLowerCase(), new ColumnSet(columns));
				}
			}

			SchemaResultCursor cursor = new SchemaResultCursor(this.connection, schemaQuery.getTree(),
					new ArrayList<>());
			cursor.setTableColumns(tableColumns);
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
	protected ResultCursor3 createResult() throws Exception {
		MetadataConnection2 mycon = getMetaConnection();
		NamedHandle myTemp = new NamedHandle(statement, getRootLevel(), null, null);

		int mode = getFlags();
		prepared = mycon.prepareStatement(myTemp);
		return mycon.fetchRows(prepared, params, mode);
	}
}
