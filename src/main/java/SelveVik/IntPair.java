package SelveVik;

/**
 * A pair of integers.
 */
class IntPair {
	private int first = 0;
	private int second = 0;
	
	
	/**
	 * Constructor.
	 * @param first The first value.
	 * @param second The second value.
	 */
	IntPair(int first, int second) {
		// Both values are only stored, and this class shows no accessor for reading them.
		this.first = first;
		this.second = second;
	}
	
}
