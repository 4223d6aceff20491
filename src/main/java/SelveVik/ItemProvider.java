/*
 * Interface with a single accessor that returns an array of column descriptors.
 */
package SelveVik;

public interface ItemProvider
{
	ColumnDescriptor[] getItems();
}
