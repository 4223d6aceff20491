/*
 * Serves the sys_auth_schemes system table, with one row for each entry in the registry held under
 * the AuthSchemeClassifier property of the source connection. init must run first so that columns
 * holds the three descriptors that getRows selects and indexes.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class AuthSchemeTable extends AbstractSystemTable {
  @Override
  public List<ResultRow> getRows(ProviderConnection connection, BoundedRowSet columns, SqlParameterList filter) throws Exception {
    // The casts need a MetadataConnection whose source connection is a DatabaseMetaDataImpl, or a
    // ClassCastException is thrown.
    NamedRegistry sourceMap = (NamedRegistry)((DatabaseMetaDataImpl)((MetadataConnection)connection).getSourceConnection()).getProperty(DriverProperty.AuthSchemeClassifier);
    List<ResultRow> rows = new ArrayList<ResultRow>();
    ColumnDescriptor[] adjusted = selectColumns(this.columns, null);
    HashMap columnMap = indexColumns(adjusted);

    // With no registry stored, the result is an empty list rather than null.
    if (sourceMap == null)
      return rows;

    HashMap map = sourceMap.getRegistry();

    for (Object key : map.keySet()) {
      Vector cSet = new Vector(adjusted.length);

      RegistryEntry entry = (RegistryEntry)map.get(key);
      // setSize pads the vector with nulls so the indexed set calls below do not throw; index 2
      // needs at least three selected columns.
      cSet.setSize(adjusted.length);

      cSet.set(0, entry.getAuthScheme());
      // The boolean is stored as its text, "true" or "false".
      cSet.set(1, "" + entry.isInteractive());
      cSet.set(2, entry.getTokenStore());

      ResultRow row = new RssItemWrapper(new Attribute("", new ItemAttributes(false, columnMap, cSet, null)), true);
      rows.add(row);
    }

    return rows;
  }

  public AuthSchemeTable() {
    super("sys_auth_schemes");
  }
  
  @Override
  public void init() throws Exception {
    columns = new ColumnDescriptor[3];
    columns[0] = stringColumn(0, "AuthScheme", 100);
    columns[1] = booleanColumn(1, "Interactive");
    columns[2] = stringColumn(2, "TokenStore", 100);

    super.init();
  }
}
