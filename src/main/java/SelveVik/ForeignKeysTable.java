/*
 * Serves the sys_foreignkeys system table of 14 columns. getRows asks the source connection for
 * imported keys, or for exported keys when the ForeignKeyType filter is FOREIGNKEY_TYPE_EXPORT,
 * using the catalog, schema and table filters. It then rechecks catalog and schema LIKE patterns
 * in memory and fills one row per key, with fallbacks for missing values.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class ForeignKeysTable extends AbstractSystemTable {

	public ForeignKeysTable() throws Exception {
		super("sys_foreignkeys");
	}

	@Override
	public void init() throws Exception {
		// Column positions here must match the indices used with values.set in getRows;
		// super.init() runs last, after the array is filled.
		columns = new ColumnDescriptor[14];
		columns[0] = createStringColumn(0, "CatalogName", 255);
		columns[1] = createStringColumn(1, "SchemaName", 255);
		columns[2] = createStringColumn(2, "TableName", 512);
		columns[3] = createStringColumn(3, "ColumnName", 512);
		columns[4] = createStringColumn(4, "PrimaryKeyName", 255);
		columns[5] = createStringColumn(5, "ForeignKeyName", 255);
		columns[6] = createStringColumn(6, "ReferencedCatalogName", 512);
		columns[7] = createStringColumn(7, "ReferencedSchemaName", 512);
		columns[8] = createStringColumn(8, "ReferencedTableName", 512);
		columns[9] = createStringColumn(9, "ReferencedColumnName", 512);
		columns[10] = createStringColumn(10, "ForeignKeyType", 20);
		columns[11] = createIntColumn(11, "KeySeq");
		columns[12] = createIntColumn(12, "UpdateRule");
		columns[13] = createIntColumn(13, "DeleteRule");

		super.init();
	}

	@Override
	public List<ResultRow> getRows(ProviderConnection tls, BoundedRowSet request, SqlParameterList warnings) throws Exception {

		// Assumes the connection is a MetadataConnection whose source is a CacheConnectionBase;
		// any other type fails with ClassCastException.
		CacheConnectionBase connection = (CacheConnectionBase) ((MetadataConnection) tls).getSourceConnection();

		String foreignKeyTypeValue = getFilterText(request, "ForeignKeyType", warnings);
		StringBuilder foreignKeyType = new StringBuilder();
		StringUtil.processLikePattern(foreignKeyTypeValue, foreignKeyType);

		// 1 = imported keys, 2 = exported keys
		int primaryOrForeign = 1;
		ParsedFilter rtcs = null;
		ParsedFilter rt = null;
		ParsedFilter rts = null;
		// For exported keys the lookup uses the Referenced* filters, so rows are selected by the
		// table being referenced rather than the referencing one.
		if (StringUtil.equalsIgnoreCase("FOREIGNKEY_TYPE_EXPORT", foreignKeyType.toString())) {
			primaryOrForeign = 2;
			rtcs = resolveFilter(request, "ReferencedCatalogName", warnings);
			rts = resolveFilter(request, "ReferencedSchemaName", warnings);
			rt = resolveFilter(request, "ReferencedTableName", warnings);
		} else {
			rtcs = resolveFilter(request, "CatalogName", warnings);
			rts = resolveFilter(request, "SchemaName", warnings);
			rt = resolveFilter(request, "TableName", warnings);
		}

		ForeignKeyInfo[] information = null;
		try {
			// A failure is rethrown only when shouldRethrow says so; otherwise information stays
			// null and an empty list is returned.
			information = connection.getIndexInfo(rtcs.value, rts.value, rt.value, primaryOrForeign, true);
		} catch (Exception e) {
			if (shouldRethrow(tls, e)) {
				throw e;
			} else {
				information = null;
			}
		}
		if (information == null)
			return new ArrayList<>();

		List<ResultRow> rows = new ArrayList<>();
		CustomSystemTableColumn[] metaData = getExtraColumns(tls);
		ColumnDescriptor[] columnDescriptors = mergeColumns(columns, metaData);
		HashMap columnNameMap = buildColumnIndex(columnDescriptors);

		for (int i = 0; i < information.length; i++) {
			ForeignKeyInfo iInfo = information[i];

			// Only catalog and schema are rechecked here, and only when a LIKE pattern exists; a
			// key whose catalog is null is kept rather than filtered out.
			if (rtcs.pattern != null) {
				String tcs = null;
				if (primaryOrForeign == 2)
					tcs = iInfo.getReferencedCatalog();
				else
					tcs = iInfo.getCatalog();

				if (tcs != null)
					if (!StringUtil.matchesLike(rtcs.pattern, tcs))
						continue;
			}
			if (rts.pattern != null) {
				String ts = null;
				if (primaryOrForeign == 2)
					ts = iInfo.getReferencedSchema();
				else
					ts = iInfo.getSchema();

				if (ts != null)
					if (!StringUtil.matchesLike(rts.pattern, ts))
						continue;
			}

			Vector values = new Vector(columnDescriptors.length);
			// setSize pads with nulls so set(i) works at every index; positions past 13 are filled
			// by fillExtraColumns.
			values.setSize(columnDescriptors.length);

			values.set(0, iInfo.getCatalog());
			values.set(1, iInfo.getSchema());
			values.set(2, iInfo.getTable());
			values.set(3, iInfo.getColumn());
			values.set(4, iInfo.getPrimaryKeyName());
			values.set(5, iInfo.getForeignKeyName());

			String refCatalogName = iInfo.getReferencedCatalog();
			// A missing referenced catalog or schema falls back to the connection's own catalog or
			// schema.
			if (refCatalogName == null)
				refCatalogName = connection.getCatalog();
			values.set(6, refCatalogName);

			String refSchemaName = iInfo.getReferencedSchema();
			if (refSchemaName == null)
				refSchemaName = connection.getSchema();
			values.set(7, refSchemaName);

			values.set(8, iInfo.getReferencedTable());
			values.set(9, iInfo.getReferencedColumn());

			if (primaryOrForeign == 2)
				values.set(10, "FOREIGNKEY_TYPE_EXPORT");
			else
				values.set(10, "FOREIGNKEY_TYPE_IMPORT");
			// KeySeq is stored as text, e.g. 2 becomes "2".
			values.set(11, iInfo.getKeySeq() + "");

			String updateRule = iInfo.getProperty("UpdateRule");
			// When the key info has no UpdateRule or DeleteRule property, the value defaults to
			// "3".
			if (updateRule == null)
				updateRule = "3";
			values.set(12, updateRule);
			String deleteRule = iInfo.getProperty("DeleteRule");
			if (deleteRule == null)
				deleteRule = "3";

			values.set(13, deleteRule);

			fillExtraColumns(metaData, values, iInfo);
			ResultRow aRow = new RssItemWrapper(new Attribute("", new ItemAttributes(false, columnNameMap, values, null)), true);
			rows.add(aRow);
		}

		return rows;
	}
}
