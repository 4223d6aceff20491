package SelveVik;

/**
 * This class implements a counting action with depth tracking.
 */
class RankState extends CountingState
{
    /**
     * Number of open levels (state 0) seen since the last counted state.
     */
    private int depth = 0;
	
	/**
	 * This function initializes a new instance of the RankState class.
	 */
	public RankState()
	{
		// Call parent to initialize
		super(0L);
	}
	
	/**
	 * This function creates a copy of this action.
	 * 
	 * @return the action object.
	 */
	@Override
	protected CountingState newInstance()
	{
		RankState instance = new RankState();
		// The depth is copied so the new instance goes on counting from the same open level.
		instance.depth = this.depth;
		return instance;
	}
	
	/**
	 * This function resets the depth tracker.
	 */
	@Override
	protected void onReset()
	{
		// Reset the depth tracker
		depth = 0;
	}
	
	/**
	 * This function updates the action with the current state.
	 * 
	 * @param stateId
	 *            - the current state.
	 * @param depthInfoPresent
	 *            - true to reset the depth first.
	 * @param holder
	 *            - not used by this action.
	 */
	public void update(int stateId, boolean depthInfoPresent, QueryExecutionContext holder)
	{
		// Check for starting
		if (depthInfoPresent)
			depth = 0;

		// Check the new state
		if (stateId == 0)
		{
			// Increase the depth
			depth++;
		}
		else
		{
			// Increase the count
			increment();
			
			// Count once more for each tracked level
			while (depth > 0)
			{
				// Increase the count
				increment();
				// Each counted state adds 1 plus the open depth, then clears it: with depth 2 the
				// count grows by 3.
				depth--;
			}
		}
	}
	
	/**
	 * This function ignores the data.
	 * 
	 * @param data
	 *            - the data.
	 */
	@Override
	public void setData(Object data)
	{
		// Nothing to do
	}

	/**
	 * This function gets the current count.
	 * 
	 * @return the current count.
	 */
	@Override
	public Object getData()
	{
		// Return the count
		return getCount();
	}
}
