/*
 * Serves a one-row system table named sys_information, with ten columns whose values come from
 * DriverInfo2 properties of the same names. init builds the columns array that getRows reads. The
 * column order set in init must match the data indexes that getRows fills.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * This data provider returns information about the current database
 * environment.
 */
class SysInformationTable extends AbstractSystemTable {
	public SysInformationTable() throws Exception {
		super("sys_information");
	}

	@Override
	public void init() throws Exception {
		// Index i here must match the position that getRows sets for the same name.
		this.columns = new ColumnDescriptor[10];
		this.columns[0] = this.createColumn(0, "Product", 255);
		this.columns[1] = this.createColumn(1, "Version", 2000);
		this.columns[2] = this.createColumn(2, "Datasource", 255);
		this.columns[3] = this.createColumn(3, "NodeId", 2000);
		this.columns[4] = this.createColumn(4, "HelpURL", 2000);
		this.columns[5] = this.createColumn(5, "License", 255);
		this.columns[6] = this.createColumn(6, "Location", 4096);
		this.columns[7] = this.createColumn(7, "Environment", 255);
		this.columns[8] = this.createColumn(8, "DataSyncVersion", 255);
		this.columns[9] = this.createColumn(9, "DataSyncCategory", 255);
		super.init();
	}

	@Override
	public List<ResultRow> getRows(ProviderConnection connection,
			BoundedRowSet select, SqlParameterList conditions) throws Exception {
		List<ResultRow> fields = new ArrayList<>();
		final ColumnDescriptor[] cols = filterColumns(this.columns, null);

		// Create the meta information.
		final HashMap meta = createMetaMap(cols);

		// setSize fills the vector with null slots up to cols.length, so set(i) can work. Calling
		// set past the size would throw ArrayIndexOutOfBoundsException.
		final Vector<Object> data = new Vector<>(cols.length);
		data.setSize(cols.length);
		// Each value is looked up under the same name as its column.
		data.set(0, DriverInfo2.getProperty("Product"));
		data.set(1, DriverInfo2.getProperty("Version"));
		data.set(2, DriverInfo2.getProperty("Datasource"));
		data.set(3, DriverInfo2.getProperty("NodeId"));
		data.set(4, DriverInfo2.getProperty("HelpURL"));
		data.set(5, DriverInfo2.getProperty("License"));
		data.set(6, DriverInfo2.getProperty("Location"));
		data.set(7, DriverInfo2.getProperty("Environment"));
		data.set(8, DriverInfo2.getProperty("DataSyncVersion"));
		data.set(9, DriverInfo2.getProperty("DataSyncCategory"));

		// Create the result set.
		fields.add(new RssItemWrapper(new Attribute("", new ItemAttributes(false, meta, data, null)), true));
		// The list always holds exactly one row.
		return fields;
	}
}
