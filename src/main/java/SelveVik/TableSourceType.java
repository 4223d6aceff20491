/*
 * Enumerates table-source kinds: nested joins and queries, simple tables, join parts, cross apply,
 * pivot and TVF.
 */
package SelveVik;

public enum TableSourceType
{
	NestedJoin, NestedQuery, SimpleTable, JoinPart, CrossApply, Pivot, TVF
}
