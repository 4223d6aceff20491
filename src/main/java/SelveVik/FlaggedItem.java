package SelveVik;

/**
 * A list with an open flag and an associated context.
 */
class FlaggedItem extends HashedList implements Session
{
	private boolean consumed;
	private FluentOptionBuilder source;

	/**
	 * Constructs this object.
	 *
	 * @param totalCapacity capacity for the list.
	 * @param flag initial value returned by isOpen().
	 * @param ctx associated context.
	 */
	public FlaggedItem(int totalCapacity, boolean flag, FluentOptionBuilder ctx)
	{
		super(totalCapacity);
		// The flag is returned by isOpen() and cleared by close(); nothing here sets it back to
		// true.
		this.consumed = flag;
		this.source = ctx;
	}

	/**
	 * Constructs a copy of another object.
	 *
	 * @param source the object to copy.
	 * @throws Exception if copying the object fails.
	 */
	private FlaggedItem(FlaggedItem source) throws Exception
	{
		super(source);
		this.consumed = source.consumed;
		// The copy shares the same context object and is not a deep copy of it.
		this.source = source.source;
	}

	/**
	 * Returns the current state.
	 */
	@Override
	public boolean isOpen()
	{
		return consumed;
	}

	/**
	 * Closes the session.
	 */
	@Override
	public void close()
	{
		consumed = false;
	}

	/**
	 * Returns the associated context.
	 */
	@Override
	public FluentOptionBuilder getContext()
	{
		return source;
	}

	/**
	 * Returns a copy of this object.
	 *
	 * @throws Exception if an error occurs.
	 * @return the copy.
	 */
	@Override
	protected HashedList copyList() throws Exception
	{
		return new FlaggedItem(this);
	}
}
