/*
 * System table "sys_schema_files" that lists tables whose metadata carries a Location property.
 * init declares five text columns before the base init runs. getRows reads the CatalogName,
 * SchemaName and Name filter values and fetches filtered table metadata through the connection's
 * source. It emits one row per table with a non-empty Location, in the column order set in init.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSchemaFilesTable
    extends AbstractSystemTable {

  public SysSchemaFilesTable() throws Exception {
    super("sys_schema_files");
  }

  @Override
  public void init() throws Exception {
    // Columns must be assigned before super.init(), which runs after them; widths are 255, and
    // 2000 for Location.
    columns = new ColumnDescriptor[5];

    columns[0] = createColumn(0, "CatalogName", 255);
    columns[1] = createColumn(1, "SchemaName", 255);
    columns[2] = createColumn(2, "Name", 255);
    columns[3] = createColumn(3, "Type", 255);
    columns[4] = createColumn(4, "Location", 2000);

    super.init();
  }

  @Override
  public List<ResultRow> getRows(ProviderConnection conn, BoundedRowSet boundedRows, SqlParameterList drvUtilities)
      throws Exception {
    // The connection must be a MetadataConnection whose source is a DatabaseMetaDataImpl that is
    // also a CacheConnectionBase; otherwise the casts throw ClassCastException.
    DatabaseMetaDataImpl dbmd = (DatabaseMetaDataImpl) (( (MetadataConnection) conn).getSourceConnection());

    String _catalog = getFilterValue(boundedRows, "CatalogName", drvUtilities);
    String _schema = getFilterValue(boundedRows, "SchemaName", drvUtilities);
    String _name = getFilterValue(boundedRows, "Name", drvUtilities);

    TableMetadataOptions filter = new TableMetadataOptions();

    // Catalog-schema expansion and table sorting follow driver properties, defaulting to true.
    filter.expandCatalogSchemas = dbmd.getBoolean(DriverProperty.ExpandCatalogSchemas, true);
    filter.needsDetails = false;
    filter.needsColumns = true;
    filter.needsForeignKeys = true;
    filter.includeIndexes = true;
    filter.sortTables = dbmd.getBoolean(DriverProperty.SortTables, true);

    // A null result yields an empty row list rather than null.
    Table[] tables = ((CacheConnectionBase) dbmd).getTableMetadataFiltered(_catalog, _schema, _name, null, filter);
    if (null == tables) {
      return new ArrayList();
    }

    List rows = new ArrayList();

    // get display columns
    ColumnDescriptor[] columns = selectColumns(this.columns, null);
    HashMap selectedFieldsMap = buildFieldMap(columns);

    for (int i = 0; i < tables.length; i++) {
      Table table = tables[i];
      String _location = table.getProperty("Location");
      // Tables without a Location produce no row.
      if (StringUtil.isEmpty(_location)) {
        continue;
      }

      Vector fieldValues = new Vector(columns.length);
      // setSize fills the vector with nulls so the set calls below can address slots by index.
      fieldValues.setSize(columns.length);

      fieldValues.set(0, table.getCatalog()); // CatalogName
      fieldValues.set(1, table.getSchema()); // SchemaName
      fieldValues.set(2, table.getName()); // Name
      fieldValues.set(3, table.getType()); // Type
      fieldValues.set(4, _location); // Location

      // create a row
      ItemAttributes attributes = new ItemAttributes(
          false, selectedFieldsMap, fieldValues, null);
      rows.add(new RssItemWrapper(new Attribute("", attributes), true));
    } //~ end for

    return rows;
  }
}
