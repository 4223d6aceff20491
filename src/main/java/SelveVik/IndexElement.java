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
	public String getName()
	{
		return "IX";
	}
	
	/**
	 * Get index value.
	 */
	@Override
	public String getNamespace()
	{
		return index.getName();
	}
	
	/**
	 * Get index level.
	 */
	@Override
	public int getIndex()
	{
		// Index elements always sit at level 3; the index is both the segment and the owner
		// segment.
		return 3;
	}
	
	/**
	 * Get associated index.
	 */
	@Override
	public Segment getAttributes()
	{
		return index;
	}
	
	/**
	 * Get associated index.
	 */
	@Override
	public Segment getSchema()
	{
		return index;
	}
	
	private Segment index;
}
