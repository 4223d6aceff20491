/*
 * Keeps a stack of strings, each paired with an int counter, in two parallel arrays that grow
 * together. push stores the string with a counter of zero, and peek, setTopCount and
 * incrementTopCount act on the top entry.
 */
package SelveVik;

/**
 * String stack using primitive arrays.
 * Two arrays: one for string values, one for counters.
 */
class StringStack2
{
	private String[] names = new String[16];
	private int[] counts = new int[16];
	private int capacity = 16;
	private int depth = 0;
	private int level = 0;

	public void push(String var)
	{
		if (depth == capacity)
		{
			// Capacity doubles when the arrays are full, for example from 16 to 32 on the
			// seventeenth push. Both arrays are copied so index i still pairs a name with its
			// counter.
			capacity *= 2;
			String[] x1 = new String[capacity];
			System.arraycopy(names, 0, x1, 0, depth);
			names = x1;

			int[] x2 = new int[capacity];
			System.arraycopy(counts, 0, x2, 0, depth);
			counts = x2;
		}

		names[depth] = var;
		counts[depth] = 0;
		depth++;
	}

	public void pop()
	{
		// Popping only lowers depth; the old slot is overwritten by the next push.
		depth--;
	}

	public void setLevel(int newValue) { level = newValue; }
	public String peek() { return names[depth - 1]; }
	public void setTopCount(int newValue) { counts[depth - 1] = newValue; }
	public void incrementTopCount() { counts[depth - 1]++; }
	public int size() { return depth; }
}
