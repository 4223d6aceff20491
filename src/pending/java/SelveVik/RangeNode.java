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
	 * A start offset of -1 marks the range as open, whatever endOffset holds.
	 */
	public boolean isOpen()
	{
		return startOffset == -1;
	}

}
