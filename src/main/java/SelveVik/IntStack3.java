package SelveVik;

/**
 * Growable int stack starting at 16 slots and doubling when full.
 */
class IntStack3
{
	private int[] values;

	private int capacity;

	private int size;

	public IntStack3()
	{
		values = new int[16];
		capacity = 16;
		size = 0;
	}

	public void clear()
	{
		size = 0;
	}

	public void push(int value)
	{
		// Writes first and grows afterwards, so capacity always stays above size between calls.
		values[size++] = value;
		// Grow as soon as the array is full so the next push always fits
		if (size == capacity)
		{
			// Doubles capacity: 16 becomes 32 on the 16th push.
			capacity *= 2;
			int grown[] = new int[capacity];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
	}

	/**
	 * No underflow check; popping an empty stack indexes -1 and throws.
	 */
	public int pop()
	{
		return values[--size];
	}

	public int peek()
	{
		return values[size - 1];
	}

	public int depth()
	{
		return size;
	}
}
