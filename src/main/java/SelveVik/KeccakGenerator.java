/*
 * Produces variable-length sponge output. finish pads the pending bytes and absorbs them, then
 * copies state lanes into output until count/8 bytes are filled, absorbing a zero block before
 * each further pass. setBitLength replaces the default count of 512 and must be called before
 * finish.
 */
package SelveVik;

class KeccakGenerator extends Keccak
{
	public KeccakGenerator()
	{
		this.count = 512;
		// rate in bytes
		this.rate = 136;
		// SHAKE's domain bits
		this.domain = 0x1F;
	}

	protected int defaultBits = 256;

	public void setBitLength(int length) throws CryptoException
	{
		this.count = length;
	}

	@Override
	protected byte[] finish()
	{
		byte[] buffer = pad(this.buffer, this.bufferPos);
		output = new byte[this.count / 8];
		int x = 0;
		int y = 0;
		int bit = 0;
		for (int i = 0; i < this.count / 8; )
		{
			absorb(buffer, this.rate);
			for (y = 0; y < 5; y++)
			{
				for (x = 0; x < 5; x++)
				{
					// Only the first rate/8 lanes are read (17 for rate 136), in x-then-y order,
					// each emitted low byte first; for count 512 the first 8 lanes fill all 64
					// bytes in one pass.
					if (x + 5 * y < this.rate / 8)
					{
						long lane = this.state[x][y];
						bit = 0;
						while (bit < 8 && i < this.count / 8)
						{
							output[i] = ((byte) lane);
							i++;
							lane = lane >> 8;
							bit = bit + 1;
						}
					}
				}
			}
			buffer = new byte[this.rate];
		}
		return output;
	}

	private byte[] pad(byte[] input, int length)
	{
		// Rounds up to a whole block: for length 10 and rate 136 this gives 10 + 136 - 10 = 136
		// bytes.
		byte[] output = new byte[length + rate - length % rate];
		System.arraycopy(input, 0, output, 0, length);
		output[length] = (byte) 0x1F;
		output[rate - 1] ^= 0x80;
		return output;
	}
}
