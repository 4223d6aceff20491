/*
 * Typed view that casts the inherited items to PacketRange.
 */
package SelveVik;

class PacketRangeList extends ValueList {

	public PacketRange getRange(int i) {
		return (PacketRange) items.get(i);
	}

}
