/*
 * Splits a select query's entries into consecutive slices of at most rowsPerChunk entries, adding
 * each slice to one list and its temp table name to the other at the same index. prepareSlicing
 * must run first, because it sets the chunk size.
 */
package SelveVik;

import java.util.List;

class ChunkedTableSplitter extends SlicedQueryPlanner {
    private int rowsPerChunk;

    public ChunkedTableSplitter(SchemaSource schemaSource, ResultReader resultReader, ClausePlacer evaluationContext) {
        super(schemaSource, resultReader, evaluationContext);
    }

    @Override
    protected void prepareSlicing(NodeGroup nodeGroup) {
        this.rowsPerChunk = nodeGroup.getOrder();
    }

    @Override
    protected void collectSlices(SelectQuery selectQuery, List<CloneableList<NamedTypeBase>> list, List<String> list2) throws Exception {
        CloneableList createEntries = selectQuery.createEntries();
        CloneableList cloneableList = new CloneableList();
        list.add(cloneableList);
        list2.add(tempTableName(0));
        for (int i = 0; i < createEntries.size(); i++) {
            cloneableList.add((NamedTypeBase) createEntries.get(i));
            // A new slice opens only while entries remain. For example, 5 entries in chunks of 2
            // give slices of 2, 2 and 1, named with indexes 0, 2 and 4.
            if (i + 1 != createEntries.size()) {
                if (cloneableList.size() == this.rowsPerChunk) {
                    cloneableList = new CloneableList();
                    list.add(cloneableList);
                    list2.add(tempTableName(i + 1));
                }
            } else {
                return;
            }
        }
    }
}
