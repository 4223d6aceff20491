/*
 * Row of Dimensions columns that can be iterated, fetched by index and released, and that carries
 * a number.
 */
package SelveVik;

public interface TableRow extends Releasable, Iterable<Dimensions> {
    int size2();

    public Dimensions getColumn(int idx);

    public int getNumber();
}
