/*
 * Builds update counts from a row cursor, a table source and cache-write options.
 */
package SelveVik;

public interface PlanFactory {
   UpdateCounts plan(ResultRowCursor source, TableSource node, CacheWriteOptions options) throws Exception;
}
