package SelveVik;

/**
 * Hold recent stats about a connection
 */
public class ConnectionStats extends CloneableBase
{
	private TextBuffer readStats = new TextBuffer();
	private TextBuffer writeStats = new TextBuffer();
	private TextBuffer networkStats = new TextBuffer();
	private TextBuffer pageStats = new TextBuffer();
	private TextBuffer lockStats = new TextBuffer();
	private TextBuffer cacheStats = new TextBuffer();
	private TextBuffer errorStats = new TextBuffer();
	private int level;

	/**
	 * Create a new stats collection
	 */
	public ConnectionStats()
	{
		// The buffers are already new here, so the reset only sets a known start state; the level
		// starts at 2.
		resetAll();
		level = 2;
	}

	/**
	 * Get the stats level
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * Set the stats level
	 */
	public void setLevel( int level )
	{
		this.level = level;
	}

	/**
	 * Reset all the stats collected thus far
	 */
	public void resetAll()
	{
		readStats.clear();
		writeStats.clear();
		networkStats.clear();
		pageStats.clear();
		lockStats.clear();
		cacheStats.clear();
		errorStats.clear();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The copy gets its own stat buffers, so resetting one object leaves the other's stats.
		ConnectionStats copy = (ConnectionStats) super.clone();
		copy.readStats = new TextBuffer().append(readStats);
		copy.writeStats = new TextBuffer().append(writeStats);
		copy.networkStats = new TextBuffer().append(networkStats);
		copy.pageStats = new TextBuffer().append(pageStats);
		copy.lockStats = new TextBuffer().append(lockStats);
		copy.cacheStats = new TextBuffer().append(cacheStats);
		copy.errorStats = new TextBuffer().append(errorStats);
		return copy;
	}
}
