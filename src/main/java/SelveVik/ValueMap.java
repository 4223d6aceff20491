package SelveVik;

import java.util.HashMap;

/**
 * Map from identity to ExpressionValueMap map.
 */
public class ValueMap extends HashMap<TableSource, ExpressionValueMap> {
    /**
     * Merges two sets of values; the first non-null map merges the other one.
     */
    public static ExpressionValueMap mergeValues(ExpressionValueMap mainValues, ExpressionValueMap subMap, PropagationMode mode, TableMetaCache ctx) throws Exception {
        ExpressionValueMap result = null;
        if (mainValues != null) {
            // Whichever map is non-null does the merge, so a null on one side still runs
            // propagateValues. Both null gives null.
            result = mainValues.propagateValues(subMap, mode, ctx);
        } else if (subMap != null) {
            result = subMap.propagateValues(mainValues, mode, ctx);
        }
        return result;
    }

    /**
     * Intersect two sets of values.
     */
    public static ExpressionValueMap intersectValues(ExpressionValueMap mainValues, ExpressionValueMap subMap, PropagationMode mode, TableMetaCache ctx) throws Exception {
        ExpressionValueMap result = null;
        if (mainValues != null) {
            // Same dispatch as mergeValues, but applyValues is used to intersect.
            result = mainValues.applyValues(subMap, mode, ctx);
        } else if (subMap != null) {
            result = subMap.applyValues(mainValues, mode, ctx);
        }
        return result;
    }

    /**
     * Add a mapping of values into the value map.
     *
     * @param identity the identity.
     * @param sub      the mapped values.
     */
    public void addValue(TableSource identity, ExpressionValueMap sub, TableMetaCache ctx) throws Exception {
        // A null map is never stored, so a key is never present with a null value through this
        // method.
        if (sub == null) {
            return;
        }
        ExpressionValueMap existing = containsKey(identity) ? get(identity) : null;
        if (existing == null) {
            put(identity, sub);
            return;
        }
        ExpressionValueMap merged = mergeValues(existing, sub, PropagationMode.ValuePropagation, ctx);
        // A null merge result keeps the existing entry rather than removing it.
        if (merged != null) {
            put(identity, merged);
        }
    }

    /**
     * Extract values for an identity.
     *
     * @param identity the identity.
     * @return a possibly propagated map at the specified id.
     */
    public ExpressionValueMap getValue(TableSource identity, int domainId, PropagationMode mode, TableMetaCache ctx) throws Exception {
        ExpressionValueMap source = containsKey(identity) ? get(identity) : null;
        // Values are propagated with no second map and then pruned by mode before being returned.
        ExpressionValueMap ret = source == null ? null : source.propagateValues(null, mode, ctx);
        if (ret != null) {
            ret = ret.pruneUnresolved(mode);
        }
        // A negative domainId skips assigning an index.
        if (ret != null && domainId >= 0) {
            ret.assignIndex(identity, domainId);
        }
        return ret;
    }
}
