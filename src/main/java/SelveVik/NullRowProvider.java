/*
 * Implements RelationExpander by expanding nothing: expand ignores its condition, mode and context
 * and always returns null.
 */
package SelveVik;

import java.util.List;

@SuppressWarnings({"JavaDoc"})
class NullRowProvider implements RelationExpander
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<DisjunctiveCondition> expand(DisjunctiveCondition condition,
                                             SlicingMode mode,
                                             QueryExecutionContext connection) {
        return null;
    }

}
