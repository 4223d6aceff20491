/*
 * A plain record pairing a fixed handle and name with a mutable binding, input and output columns
 * (empty arrays by default), values and types.
 */
package SelveVik;

final class SchemaEntry {
    public final String name;
    public final long handle;
    public OperationContext binding;
    public ColumnDefinition[] inputs = new ColumnDefinition[0];
    public ColumnDefinition[] outputs = new ColumnDefinition[0];
    public Object[] values;
    public int[] types;

    public SchemaEntry(long handle, String name) {
        this.handle = handle;
        this.name = name;
    }
}
