/*
 * Builds an information-schema TABLES result by walking each driver entry. Each entry's
 * getImportedKeys results become BASE TABLE rows and its getExportedKeys results become VIEW rows.
 * The rows are wrapped in a ListResultSet with this table's columns and converter.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class TablesMetadataQuery extends BaseTable
{
	public TablesMetadataQuery(DatabaseDriverRegistry ent, ColumnDescriptor[] meta) throws Exception
	{
		super(ent, meta);
	}

	public ResultRowCursor buildResult() throws Exception
	{
		List rs = new ArrayList();

		Table[] t;

		for (DatabaseDriverEntry ndb : copyConfig().entries)
		{
			t = new Table[0];

			// A failure here is logged when a formatter is set and leaves t empty, so the entry
			// gives no BASE TABLE rows; the later lookup is not guarded, and its exception ends
			// the whole query.
			try
			{
				t = ndb.driver.getImportedKeys(null, null, null);
			}
			catch (Exception e)
			{
				if (formatter != null)
					formatter.log(0, label, StringUtil.getMessage(e));
			}

			for (int i = 0; i < t.length; i++)
				rs.add(buildTableRow(ndb, "BASE TABLE", t[i]));

			t = ndb.driver.getExportedKeys(null, null, null);

			for (int i = 0; i < t.length; i++)
				rs.add(buildTableRow(ndb, "VIEW", t[i]));
		}

		return new ListResultSet(columns, rs, converter);
	}

	private ResultRow buildTableRow(DatabaseDriverEntry ndb, String type, Table t) throws CodedException2
	{
		ResultRow row = RowFactory.createWriter();

		// Every row gets the entry name as schema and fixed values for the storage fields.
		row.put("TABLE_CATALOG", "def");
		row.put("TABLE_SCHEMA", ndb.name);
		row.put("TABLE_NAME", t.getName());
		row.put("TABLE_TYPE", type);
		row.put("ENGINE", "InnoDB");
		row.put("VERSION", "10");
		row.put("ROW_FORMAT", "Fixed");
		row.put("TABLE_ROWS", "0");
		row.put("AVG_ROW_LENGTH", "4096");
		row.put("DATA_LENGTH", "0");
		row.put("MAX_DATA_LENGTH", "16384");
		row.put("INDEX_LENGTH", "0");
		row.put("DATA_FREE", "0");
		row.put("AUTO_INCREMENT", null);
		row.put("CREATE_TIME", null);
		row.put("UPDATE_TIME", null);
		row.put("CHECK_TIME", null);
		row.put("TABLE_COLLATION", "utf8_general_ci");
		row.put("CHECKSUM", null);
		row.put("CREATE_OPTIONS", "");
		row.put("TABLE_COMMENT", "");

		return row;
	}
}
