package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The pseudo-table layer: tables and columns of the driver's PseudoTableProvider are added to
 * those of the layer beneath. A pseudo table is found by its name (a name without wildcards);
 * a table the layer beneath already knows is left to it, and of a pseudo table's columns only
 * those the layer beneath does not list are added.
 */
public class MetadataFilter extends DelegatingStore {
	private MetadataSource pseudoProvider;

	public MetadataFilter(ConnectionView connection, ProviderConnection target, MetadataSource pseudoProvider) {
		super(connection, target);
		this.pseudoProvider = pseudoProvider;
	}

	@Override
	public Table[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		Table[] tables = super.getTables(catalog, schema, table, types);
		String name = plainName(table);
		if (name == null) {
			return tables;
		}
		for (Table t : tables) {
			if (StringUtil.equalsIgnoreCase(t.getName(), name)) {
				return tables;
			}
		}
		Table pseudo = pseudoProvider.getTable(catalog, schema, name);
		if (pseudo == null || (types != null && !StringUtil.containsLike(types, pseudo.getType()))) {
			return tables;
		}
		Table[] result = new Table[tables.length + 1];
		System.arraycopy(tables, 0, result, 0, tables.length);
		result[tables.length] = pseudo;
		return result;
	}

	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		ColumnDescriptor[] columns = super.getColumns(catalog, schema, table, column);
		String name = plainName(table);
		if (name == null) {
			return columns;
		}
		ColumnDescriptor[] pseudoColumns = pseudoProvider.getColumns(schema, name, column);
		if (pseudoColumns == null || pseudoColumns.length == 0) {
			return columns;
		}
		List<ColumnDescriptor> result = new ArrayList<ColumnDescriptor>();
		for (ColumnDescriptor c : columns) {
			result.add(c);
		}
		for (ColumnDescriptor pc : pseudoColumns) {
			boolean listed = false;
			for (ColumnDescriptor c : columns) {
				if (StringUtil.equalsIgnoreCase(c.getColumnName(), pc.getColumnName())) {
					listed = true;
					break;
				}
			}
			if (!listed) {
				result.add(pc);
			}
		}
		return result.toArray(new ColumnDescriptor[result.size()]);
	}

	// The table name with its LIKE escapes removed, or null when it is empty or holds a wildcard.
	private static String plainName(String table) {
		if (StringUtil.isEmpty(table)) {
			return null;
		}
		StringBuilder literal = new StringBuilder();
		return StringUtil.processLikePattern(table, literal) ? null : literal.toString();
	}
}
