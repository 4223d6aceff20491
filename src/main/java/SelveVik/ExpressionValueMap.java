/*
 * Combines per-key disjunctive conditions from two maps: propagateValues ANDs and applyValues ORs
 * each key's condition with the other map's entry for that key. Each returns a new map, or null
 * when no key keeps a condition. pruneUnresolved drops keys in place, and assignIndex adjusts row
 * counts on columns whose name matches a table alias.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Maps each key to a disjunctive condition, ordered by the comparator taken from
 * context.getRowComparator().
 */
public class ExpressionValueMap extends TreeMap<RowKey, DisjunctiveCondition> {
    private QueryExecutionContext context;

    /**
     * A new map always holds one entry from the start.
     */
    public ExpressionValueMap(RowKey col, DisjunctiveCondition expr, QueryExecutionContext context) {
        super(context.getRowComparator());
        put(col, expr);
        this.context = context;
    }

    /**
     * Keys of this map are ANDed with the matching entry from valueInfo, or with null when
     * valueInfo is null or lacks the key; keys found only in valueInfo are then ANDed with null. A
     * key whose result is null is dropped, and the result is null rather than an empty map when
     * every key drops. Example: this {a} and valueInfo {a, b} give a AND a', then b AND null.
     */
    public ExpressionValueMap propagateValues(ExpressionValueMap valueInfo, PropagationMode mode, TableMetaCache resultInfo) throws Exception {
        Assertions.check(mode == PropagationMode.ValuePropagation || mode == PropagationMode.Optimized);
        ExpressionValueMap result = null;
        for (RowKey col : keySet()) {
            DisjunctiveCondition e = get(col);
            DisjunctiveCondition remain = e.andWith(valueInfo != null && valueInfo.containsKey(col) ? valueInfo.get(col) : null, mode, resultInfo, context);
            if (remain == null) continue;
            if (result == null) result = new ExpressionValueMap(col, remain, context);
            else result.put(col, remain);
        }

        if (valueInfo != null) {
            for (RowKey col : valueInfo.keySet()) {
                // Skips keys already combined in the first loop, so each key is handled once.
                if (containsKey(col)) continue;

                DisjunctiveCondition e = valueInfo.get(col);
                DisjunctiveCondition remain = e.andWith(null, mode, resultInfo, context);
                if (remain == null) continue;
                if (result == null) result = new ExpressionValueMap(col, remain, context);
                else result.put(col, remain);
            }
        }
        return result;
    }

    /**
     * Same walk as propagateValues, but with orWith in place of andWith.
     */
    public ExpressionValueMap applyValues(ExpressionValueMap valueInfo, PropagationMode mode, TableMetaCache resultInfo) throws Exception {
        Assertions.check(mode == PropagationMode.ValuePropagation || mode == PropagationMode.Optimized);
        ExpressionValueMap result = null;
        for (RowKey col : keySet()) {
            DisjunctiveCondition e = get(col);
            DisjunctiveCondition remain = e.orWith(valueInfo != null && valueInfo.containsKey(col) ? valueInfo.get(col) : null, mode, resultInfo, context);
            if (remain == null) continue;
            if (result == null) result = new ExpressionValueMap(col, remain, context);
            else result.put(col, remain);
        }

        if (valueInfo != null) {
            for (RowKey col : valueInfo.keySet()) {
                if (containsKey(col)) continue;

                DisjunctiveCondition e = valueInfo.get(col);
                DisjunctiveCondition remain = e.orWith(null, mode, resultInfo, context);
                if (remain == null) continue;
                if (result == null) result = new ExpressionValueMap(col, remain, context);
                else result.put(col, remain);
            }
        }
        return result;
    }

    public void assignIndex(TableSource target, int index) throws Exception {
        for (DisjunctiveCondition expr : values()) {
            RowKey col = expr.getColumn();
            // Names are matched ignoring case, and both the condition's own column and each term's
            // value column are adjusted.
            if (StringUtil.equalsIgnoreCase(col.getName(), target.getAlias())) col.adjustRowCount(index);
            Iterator mapped = expr.iterator();
            while (mapped.hasNext()) {
                CandidateList terms = (CandidateList) mapped.next();
                for (ComparisonTerm t : terms) {
                    col = t.getValue();
                    if (StringUtil.equalsIgnoreCase(col.getName(), target.getAlias())) col.adjustRowCount(index);
                }
            }
        }
    }

    /**
     * Keys are collected first and removed after the walk, since removing from a TreeMap while
     * iterating its keySet throws ConcurrentModificationException. Conditions with no entries are
     * never pruned. Example: three keys with one unresolved removes that key here and returns this
     * with two; all three unresolved returns null and leaves this unchanged.
     */
    public ExpressionValueMap pruneUnresolved(PropagationMode outer) {
        List<RowKey> missing = null;
        for (RowKey key : keySet()) {
            DisjunctiveCondition expr = get(key);
            if (expr.size() > 0 && expr.withoutColumn(outer) == null) {
                if (missing == null) missing = new ArrayList<RowKey>();
                missing.add(key);
            }
        }
        if (missing == null) {
            return this;
        } else if (missing.size() == size()) {
            return null;
        } else {
            for (RowKey key : missing)
                remove(key);
            return this;
        }
    }

    public QueryExecutionContext getContext() {
        return context;
    }
}
