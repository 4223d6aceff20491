/*
 * Holds an input builder, an output builder and a pending count; setup fills the input from a
 * chunk at an offset, appends the given builder to the output and records the count.
 */
package SelveVik;

class PipeStage extends BaseObject
{
	private ByteStringBuilder input = new ByteStringBuilder();
	private ByteStringBuilder output = new ByteStringBuilder();
	private int pendingCount;

	public PipeStage()
	{
		super();
	}

	public void setup(byte[] chunk, int offset, ByteStringBuilder out, int pendingCount)
	{
		input.setBytesPrefix(chunk, offset);
		output.appendBuffer(out);
		this.pendingCount = pendingCount;
	}

}
