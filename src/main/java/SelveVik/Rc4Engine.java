/*
 * RC4 keystream generator. init runs the key schedule over a 256-entry state, and nextBytes (also
 * reached through update) overwrites the array with keystream. Both indices are kept in counters,
 * so output continues across calls.
 */
package SelveVik;

public class Rc4Engine extends RandomByteGenerator
{

	public Rc4Engine()
	{
		state = new int[256];
		counters = new int[2];
		counters[1] = 0;
		counters[0] = 0;
	}

	public void init(byte key[])
	{
		counters[1] = 0;
		counters[0] = 0;
		// A null or empty key resets only the indices and leaves the permutation as it was.
		if(key == null || key.length == 0)
			return;
		for(int k = 0; k < 256; k++)
			state[k] = k;

		int j = 0;
		int i = 0;
		for(int l = 0; l < 256; l++)
		{
			j = j + state[l] + key[l % key.length] & 0xff;
			int i1 = state[l];
			state[l] = state[j];
			state[j] = i1;
		}

	}

	public int[] getState()
	{
		return state;
	}

	public void update(byte data[])
	{
		nextBytes(data);
	}

	@Override
	public void nextBytes(byte data[])
	{
		if(data == null || data.length <= 0)
			return;
		int k = counters[0];
		int l = counters[1];
		for(int j = 0; j < data.length; j++)
		{
			k = k + 1 & 0xff;
			l = (l + state[k]) & 0xff;
			int i = state[k];
			state[k] = state[l];
			state[l] = i;
			data[j] = (byte)(state[state[k] + state[l] & 0xff] & 0xff);
		}

		counters[0] = k;
		counters[1] = l;
	}

	private int state[];
	private int counters[];
}
