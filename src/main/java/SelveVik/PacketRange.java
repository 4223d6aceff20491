/*
 * Mutable holder for a start and end packet number plus an index.
 */
package SelveVik;

class PacketRange {
	long start = 0;
	long end = 0;
	int index = 0;

	PacketRange() {
	}
}
