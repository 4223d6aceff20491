/*
 * Sets count 256 and rate 136 before reset; clone copies state into a new instance through
 * copyInto.
 */
package SelveVik;

public class Keccak256 extends Keccak {
	public Keccak256() {
		count = 256;
		rate = 136;
		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Keccak256 r = new Keccak256();
		copyInto(r);
		return r;
	}
}
