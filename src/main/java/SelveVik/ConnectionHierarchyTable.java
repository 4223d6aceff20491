/*
 * Provides the two-column system table sys_connection_hierarchy. Each row pairs a name from
 * DriverInfo2.suffixes with the text of a matching JSON resource read from the jar. getRows can
 * filter on a Context condition and builds one row for each name that passes.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class ConnectionHierarchyTable extends AbstractSystemTable {
    public static final String[] resourceNames = DriverInfo2.suffixes;

    public ConnectionHierarchyTable() throws Exception {
        super("sys_connection_hierarchy");
    }

    @Override
    public void init() throws Exception {
        columns = new ColumnDescriptor[2];
        columns[0] = createColumn(0, "Context", 255);
        columns[1] = createColumn(1, "Definition", 20000);
        super.init();
    }

    @Override
    public List<ResultRow> getRows(ProviderConnection connection, BoundedRowSet where, SqlParameterList options) throws Exception {
        String context = getConditionValue(where, "Context", options);
        List rowList = new ArrayList();
        ColumnDescriptor[] resolvedColumns = resolveColumns(columns, null);
        HashMap columnIndex = buildColumnIndex(resolvedColumns);
        for (int j = 0; j < resourceNames.length; ++j) {
            String name = resourceNames[j];
            // With no Context condition every name gives a row; otherwise only names that equal
            // it, ignoring case, do.
            if (context != null && !StringUtil.equalsIgnoreCase(context, name)) continue;
            // The name's first character is dropped to build the path, so a name "_abc" reads
            // /resources/abc.json.
            String filename = "/resources/" + name.substring(1) + ".json";
            String content = "";
            try {
                content = StringUtil.readJarResourceText(filename, "UTF-8");
            }
            catch (Exception e) {
                throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "Error reading the resource file : '{0}'", new Object[]{filename});
            }
            Vector values = new Vector(resolvedColumns.length);
            // setSize fills the vector with nulls so the two set calls have slots to write;
            // Vector.set throws for an index at or past the size.
            values.setSize(resolvedColumns.length);
            values.set(0, name);
            values.set(1, content);
            rowList.add(new RssItemWrapper(new Attribute("", new ItemAttributes(false, columnIndex, values, null)), true));
        }
        return rowList;
    }
}
