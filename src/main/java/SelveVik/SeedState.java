/*
 * Holds two public sixteen-element int arrays, seedA and seedB, which callers read and write
 * directly.
 */
package SelveVik;

class SeedState {

	public int[] seedA = new int[16];

	public int[] seedB = new int[16];

}
