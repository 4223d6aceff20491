package SelveVik;

/**
 * The Copy method (id 0): the first input goes to the first output unchanged.
 */
class PassThroughCoder extends CoderBase
{
	public PassThroughCoder()
	{
		super(0L);
	}

	@Override
	public void encode() throws ProviderException
	{
		ByteSource src = getProp(0);
		SeekableOutput dst = getStream(0);
		byte[] buf = new byte[64 * 1024];
		int read;

		while ((read = src.read(buf, 0, buf.length)) > 0)
			dst.write(buf, 0, read);
	}
}
