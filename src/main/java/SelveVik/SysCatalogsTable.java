package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

// System table that lists the catalogs of a connection.
class SysCatalogsTable
	extends AbstractSystemTable
{
	public SysCatalogsTable()
	{
		super("sys_catalogs");
	}

	@Override
	public void init()
		throws Exception
	{
		columns = new ColumnDescriptor[1];
		columns[0] = createColumn(0,
				"CatalogName", 255);

		super.init();
	}

	@Override
	protected DriverProperty getConnectionProperty()
	{
		return DriverProperty.CustomizedSysCatalogs;
	}

	/**
	 * Exposes each catalog of the connection as one row of sys_catalogs. Custom columns configured
	 * under DriverProperty.CustomizedSysCatalogs follow the built-in CatalogName column.
	 */
	@Override
	public List<ResultRow> getRows(ProviderConnection connection, BoundedRowSet columnSet, SqlParameterList conditions)
			throws Exception
	{
		// get the catalogs from the connection
		CatalogEntry[] catalogs = null;
		try
		{
			// The connection must be a MetadataConnection whose source is a CacheConnectionBase.
			// When shouldRethrow declines a failure, including a bad cast, catalogs stays null and
			// an empty list is returned.
			catalogs = ((CacheConnectionBase)((MetadataConnection) connection).getSourceConnection()).getCatalogs();
		}
		catch(Exception ex)
		{
			if (shouldRethrow(connection, ex))
				throw ex;
		}

		// build the rows
		List _rows = new ArrayList();
		if (catalogs != null)
		{
			CustomSystemTableColumn[] defs = getColumnDefinitions(connection);
			// The merged list starts with the built-in column, which is why the catalog name goes
			// to index 0.
			ColumnDescriptor []infos = mergeColumns(columns, defs);		// build a general column descriptions

			HashMap conv = this.createColumnMap(infos);
			for(CatalogEntry catalog: catalogs)
			{
				// Sized to every merged column so that custom columns left unfilled by
				// fillExtraColumns stay null.
				Vector v = new Vector(infos.length);
				v.setSize(infos.length);

				// catalog_name
				v.set(0, catalog.getName());

				fillExtraColumns(defs, v, catalog);

				Attribute r = new Attribute("", new ItemAttributes(false, conv, v, null));
				_rows.add(new RssItemWrapper(r, true));
			}
		}

		return _rows;
	}
}

// EOF
