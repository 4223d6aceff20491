/*
 * Pairs two column descriptors with an int of flag bits that hasFlag tests by bitwise AND.
 */
package SelveVik;

class ColumnDelta {

	public ColumnDescriptor first, second;

	public int flags;

	public ColumnDelta(ColumnDescriptor first, ColumnDescriptor second, int flags) {
		this.first = first;
		this.second = second;
		this.flags = flags;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) > 0;
	}
}
