package SelveVik;

/**
 * A stack which supports storing and retrieving primitive ints
 * directly instead of through the Object wrapper.
 */
class IntStack4 {
	/**
	 * The capacity field must always equal items.length.
	 */
	private int[] items = new int[16];
	private int capacity = 16;
	private int size = 0;

	/**
	 * Resets the size of the stack to zero which
	 * enables all existing items to be overwritten.
	 */
	public void clear() {
		// Old values stay in the array and are overwritten by later pushes.
		this.size = 0;
	}

	/**
	 * Pushes a value into the stack
	 * 
	 * @param item The item to be pushed into the stack
	 */
	public void push(int item) {
		// The array grows by doubling as soon as it becomes full, so the next push always has a
		// free slot; for example, the 16th push grows it to 32.
		this.items[this.size++] = item;
		if (this.size == this.capacity) {
			this.capacity *= 2;
			int[] array = new int[this.capacity];
			System.arraycopy(this.items, 0, array, 0, this.size);
			this.items = array;
		}
	}

	/**
	 * Pops an item from the stack
	 * 
	 * @return The item at the top of the stack
	 */
	public int pop() {
		// Popping or peeking on an empty stack throws ArrayIndexOutOfBoundsException; there is no
		// check.
		return this.items[--this.size];
	}

	/**
	 * Returns the item at the top of the stack
	 * 
	 * @return The item at the top of the stack
	 */
	public int peek() {
		return this.items[this.size - 1];
	}

	/**
	 * Returns the current depth of the stack
	 * 
	 * @return The current depth of the stack
	 */
	public int depth() {
		return this.size;
	}
}
