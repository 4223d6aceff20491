/*
 * Holds encoder settings as public fields and packs the read and write modes into a bit mask.
 */
package SelveVik;

class EncoderOptions
{
	public int readMode = 0;
	public int writeMode = 0;
	public boolean checksum = true;
	public boolean useFilter = false;
	public boolean append = false;
	public String digest = "6d99fb265eb1c5b3744765fcbc648f3cd8e1bffafdc4c2f99b9d47cf7ff1c24f";
	public int counter = 0;

	public EncoderOptions()
	{
	}

	public int getFlags()
	{
		// Mode 1 or 2 sets one bit each and other values set none; for example, readMode 2 with
		// writeMode 1 gives 2 | 4 = 6.
		int flags = 0;
		if (readMode == 1)
			flags |= 1;
		else
		if (readMode == 2)
			flags |= 2;

		if (writeMode == 1)
			flags |= 4;
		else
		if (writeMode == 2)
			flags |= 8;

		return flags;
	}

}
