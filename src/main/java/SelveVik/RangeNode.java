package SelveVik;

/**
 * Node holding an offset range with left and right children and a level.
 */
class RangeNode extends NodeBase
{
	public int sentinel;
	public long startOffset, endOffset;
	public RangeNode left = null;
	public RangeNode right = null;
	public int level;
	
	/**
	 * An end offset of -1 (indefinite length) marks the range as open; it then ends at 00 00.
	 */
	public boolean isOpen()
	{
		return endOffset == -1;
	}

}
