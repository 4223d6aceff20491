package SelveVik;

import java.util.List;

/**
 * Expands a {@link DisjunctiveCondition} into a list of conditions.
 */
interface RelationExpander {
    List<DisjunctiveCondition> expand(DisjunctiveCondition source, SlicingMode mode,
            QueryExecutionContext connection) throws Exception;
}
