package SelveVik;

/**
 * Record that owns a single element named "feed", created in the constructor; the counters start
 * at zero.
 */
public class FeedRecord extends RecordBase
{
	public FeedRecord( )
	{
		dirty = false;
		feed = new NamedElement( );
		feed.setName( "feed" );
	}// end FeedRecord

	private int lineCount = 0;
	private int charCount = 0;
	private int byteCount = 0;
	private int depth = 0;
	private NamedElement feed = null;
	public boolean dirty;

	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		// Shallow copy, so a clone shares the same feed element with its original.
		return( super.clone( ) );
	}// end clone

	public NamedElement getFeed( )
	{
		return( feed );
	}// end getFeed
}// public class FeedRecord extends RecordBase
