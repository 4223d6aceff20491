package SelveVik;

import java.util.List;

/**
 * Slices a SELECT vertically as the rows of a RowValuesNode say: each row names the columns of the
 * sliced table that go together in one slice. Select items that no row names make a last slice.
 */
class RowValuesPlanner extends SlicedQueryPlanner {

	private String[][] rows;
	private TableSource table;

	public RowValuesPlanner(SchemaSource context, ResultReader reader, ClausePlacer metaSource) {
		super(context, reader, metaSource);
	}

	@Override
	protected void prepareSlicing(NodeGroup root) throws Exception {
		RowValuesNode node = (RowValuesNode) root;
		rows = node.getValues();
		table = node.getColumn();
	}

	@Override
	protected void collectSlices(SelectQuery query, List<CloneableList<NamedTypeBase>> out, List<String> aliases) throws Exception {
		CloneableList<NamedTypeBase> rest = new CloneableList<NamedTypeBase>();
		rest.addAll(query.createEntries());
		if (rows != null) {
			for (String[] row : rows) {
				CloneableList<NamedTypeBase> slice = new CloneableList<NamedTypeBase>();
				for (NamedTypeBase item : query.createEntries()) {
					if (rest.contains(item) && isNamedIn(item, row)) {
						slice.add(item);
						rest.remove(item);
					}
				}
				if (!slice.isEmpty()) {
					out.add(slice);
					aliases.add(tempTableName(out.size()));
				}
			}
		}
		if (!rest.isEmpty()) {
			out.add(rest);
			aliases.add(tempTableName(out.size()));
		}
	}

	/**
	 * Whether the item is a column of the sliced table (or of no named table) whose name the row
	 * lists; names compare without case.
	 */
	private boolean isNamedIn(NamedTypeBase item, String[] row) {
		TableSource source = item.getTable();
		if (source != null && table != null
				&& !StringUtils.equalsIgnoreCase(source.getAlias() != null ? source.getAlias() : source.getName(),
						table.getAlias() != null ? table.getAlias() : table.getName())) {
			return false;
		}
		for (String name : row) {
			if (StringUtils.equalsIgnoreCase(name, item.getColumnName())) {
				return true;
			}
		}
		return false;
	}
}
