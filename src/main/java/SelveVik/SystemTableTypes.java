/*
 * Serves the two-column system table sys_tableTypes, listing table-type names. init fills the Name
 * and Type column descriptors before calling super.init(), and getRows builds its rows against
 * them. getRows takes names and aliases from the connection's NameListProvider, or falls back to a
 * single TABLE and a single VIEW entry. It emits one row per name, then one per alias.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SystemTableTypes extends AbstractSystemTable {

  /**
   * Constructor for SystemTableTypes.
   */
  public SystemTableTypes()
  throws Exception {
    super("sys_tableTypes");
    
  }

  @Override
public void init()
  throws Exception {
    // Both columns are VARCHAR of size 50 and share the same catalog, schema and table names,
    // upper-cased when the options ask for it.
    columns = new ColumnDescriptor[2];
    // Index 0, Name, is the column filled by the first value of each row in getRows.
    columns[0] = new ResultColumnInfo(
        0,
        options.upperCase
        ? StringUtil.toUpperCase("CData")
        : "CData",
            options.upperCase
            ? StringUtil.toUpperCase("xBase")
            : "xBase",
                options.upperCase
                ? StringUtil.toUpperCase(name)
                : name,
                    options.upperCase
                    ? StringUtil.toUpperCase(name)
                    : name,
                        options.upperCase
                        ? StringUtil.toUpperCase("Name")
                        : "Name",
                            options.upperCase
                            ? StringUtil.toUpperCase("Name")
                            : "Name",
                                12, // Types.VARCHAR
          0,
          50,
          0,
          0,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          null,
          null,
          null
    );
    // Index 1, Type, receives the fixed label TABLE or VIEW that getRows adds second in each row.
    columns[1] = new ResultColumnInfo(
        1,
        options.upperCase
        ? StringUtil.toUpperCase("CData")
        : "CData",
            options.upperCase
            ? StringUtil.toUpperCase("xBase")
            : "xBase",
                options.upperCase
                ? StringUtil.toUpperCase(name)
                : name,
                    options.upperCase
                    ? StringUtil.toUpperCase(name)
                    : name,
                        options.upperCase
                        ? StringUtil.toUpperCase("Type")
                        : "Type",
                            options.upperCase
                            ? StringUtil.toUpperCase("Type")
                            : "Type",
                                12, // Types.VARCHAR
          0,
          50,
          0,
          0,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          null,
          null,
          null
    );
    // Runs only after both descriptors are assigned to columns, so the base init sees the complete
    // column array.
    super.init();
  }

  @Override
  public List<ResultRow> getRows(ProviderConnection connection, BoundedRowSet request, SqlParameterList columns)
  throws Exception {
    // Both casts assume the connection is a MetadataConnection whose source is a
    // DatabaseMetaDataImpl; any other connection makes them throw ClassCastException.
    DatabaseMetaDataImpl meta
    = (DatabaseMetaDataImpl)((MetadataConnection)connection).getSourceConnection();
    NameListProvider provider = meta.getNameListProvider();

    String[] tableTypes;
    String[] views;
    // Without a provider, exactly one TABLE row and one VIEW row are produced.
    if (provider != null) {
      tableTypes = provider.getNames();
      views = provider.getAliases();
    }
    else {
      tableTypes = new String[] { "TABLE" };
      views = new String[] { "VIEW" };
    }
    
    List<ResultRow> rows = new ArrayList<ResultRow>();
    ColumnDescriptor[] resultDesc = selectColumns(this.columns, null);
    // Every row wrapper carries this same map, built by indexColumns from resultDesc.
    HashMap columnDesc = indexColumns(resultDesc);
    // Values are added in column order, Name then Type, so the row layout follows
    // columns.
    for (int i = 0; i < tableTypes.length; ++i) {
        @SuppressWarnings("unchecked")
    Vector<Object> row = new Vector<Object>(resultDesc.length);
        // Every provider name gets the Type TABLE, whatever the name is; names {A, B} yield rows
        // (A, TABLE) and (B, TABLE).
        row.add(tableTypes[i]);      // Name
        row.add("TABLE");            // Type
        rows.add(new RssItemWrapper(new Attribute("", new ItemAttributes(
            false, columnDesc, row, null)), true));
    }
    // Aliases are added after the names, so all TABLE rows come before the VIEW rows.
    for (int i = 0; i < views.length; ++i) {
        @SuppressWarnings("unchecked")
    Vector<Object> row = new Vector<Object>(resultDesc.length);
        row.add(views[i]);
        row.add("VIEW");
        rows.add(new RssItemWrapper(new Attribute("", new ItemAttributes(
            false, columnDesc, row, null)), true));
    }
    return rows;
  }
}
