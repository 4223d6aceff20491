package SelveVik;

/**
 * Huffman-style tree node; a leaf is recognised by a null left child.
 */
class CodeTreeNode {
    public int weight;
	public int index;
	public CodeTreeNode left, right;

	/**
	 * Creates a new leaf node.
	 * 
	 * @param weight the frequency value of the symbol
	 * @param index the symbol's index in the frequency table
	 */
	public CodeTreeNode(int weight, int index) {
		this.weight = weight;
		this.index = index;
		left = null;
		right = null;
	}

	/**
	 * Creates a non-leaf node. Note that inner nodes don't have a
	 * symbol index.
	 * 
	 * @param smaller the less frequently occuring sibling
	 * @param larger the more frequently occuring sibling
	 */
	public CodeTreeNode(CodeTreeNode smaller, CodeTreeNode larger) {
		left = smaller;
		right = larger;
		weight = smaller.weight + larger.weight;
		index = -1;
	}

	/**
	 * Fills a byte array with the computed code lengths.
	 *
	 * @param background zero-indiced array to store the code lengths
	 */
	public void writeCode(byte[] background, int depth) {
		// Leaves store their depth as the code length; a tree more than 127 levels deep would
		// overflow the byte cast.
		if (left == null) {
			background[index] = (byte) depth;
		} else {
			left.writeCode(background, depth + 1);
			right.writeCode(background, depth + 1);
		}
	}

}
