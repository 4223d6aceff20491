package SelveVik;

/**
 * Callbacks between a Visitable and its visitor.
 */
public interface ContextListener
{
	/**
	 * Called when processing of a node starts.
	 */
	public void onStart(Context context, Visitable node) throws CodedException2;
	
	/**
	 * Called when processing of a node ends.
	 */
	public void onEnd(Context context, Visitable node) throws CodedException2;

	/**
	 * Called when an exception is thrown while processing a node.
	 */
	public void onError(Context context, Visitable node, CodedException2 ex) throws CodedException2;
}
