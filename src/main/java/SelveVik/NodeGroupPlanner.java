package SelveVik;

import java.util.List;

/**
 * Slices a SELECT vertically into runs of at most as many select items as the group's order (the
 * limit of the vertical slicing mode), in select-list order.
 */
class NodeGroupPlanner extends SlicedQueryPlanner {

	private int sliceSize = 1;

	public NodeGroupPlanner(SchemaSource context, ResultReader reader, ClausePlacer metaSource) {
		super(context, reader, metaSource);
	}

	@Override
	protected void prepareSlicing(NodeGroup root) throws Exception {
		sliceSize = Math.max(1, root.getOrder());
	}

	@Override
	protected void collectSlices(SelectQuery query, List<CloneableList<NamedTypeBase>> out, List<String> aliases) throws Exception {
		CloneableList<NamedTypeBase> slice = null;
		for (NamedTypeBase item : query.createEntries()) {
			if (slice == null || slice.size() >= sliceSize) {
				slice = new CloneableList<NamedTypeBase>();
				out.add(slice);
				aliases.add(tempTableName(out.size()));
			}
			slice.add(item);
		}
	}
}
