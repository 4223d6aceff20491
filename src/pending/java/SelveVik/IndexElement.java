package SelveVik;

/**
 * Index element with the tag "IX".
 */
class IndexElement
	extends NodeList
{
	/**
	 * Constructor
	 */
	public IndexElement(Segment index)
	{
		this.index = index;
	}	

	/**
	 * Get index tag.
	 */
	@Override
	public String getTag()
	{
		return "IX";
	}
	
	/**
	 * Get index value.
	 */
	@Override
	public String getValue()
	{
		return index.getName();
	}
	
	/**
	 * Get index level.
	 */
	@Override
	public int getLevel()
	{
		// Index elements always sit at level 3; the index is both the segment and the owner
		// segment.
		return 3;
	}
	
	/**
	 * Get associated index.
	 */
	@Override
	public Segment getSegment()
	{
		return index;
	}
	
	/**
	 * Get associated index.
	 */
	@Override
	public Segment getOwnerSegment()
	{
		return index;
	}
	
	private Segment index;
}
