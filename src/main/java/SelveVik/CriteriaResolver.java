/*
 * Abstract hook resolving a table source and an expression into a column descriptor;
 * implementations may throw.
 */
package SelveVik;

abstract public class CriteriaResolver {
	public abstract ColumnDescriptor resolveCriteria(TableSource table, NamedTypeBase array) throws Exception;
}
