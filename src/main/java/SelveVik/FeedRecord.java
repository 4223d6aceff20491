package SelveVik;

/**
 * Record that owns a single element named "feed", created in the constructor; the counters start
 * at zero.
 */
public class FeedRecord extends CloneableBase
{
	public FeedRecord( )
	{
		dirty = false;
		feed = new XmlNode( );
		feed.setProperty( "feed" );
	}// end FeedRecord

	private int lineCount = 0;
	private int charCount = 0;
	private int byteCount = 0;
	private int depth = 0;
	private XmlNode feed = null;
	public boolean dirty;

	@Override
	public Object clone( ) throws CloneNotSupportedException
	{
		// Shallow copy, so a clone shares the same feed element with its original.
		return( super.clone( ) );
	}// end clone

	public XmlNode getFeed( )
	{
		return( feed );
	}// end getFeed
}// public class FeedRecord extends CloneableBase
