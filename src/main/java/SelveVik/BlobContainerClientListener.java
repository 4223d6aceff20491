package SelveVik;

/**
 * Listener that receives a flag array covering an index range.
 */
public interface BlobContainerClientListener extends ComponentBaseListener
{
	/**
	 * Sets flags for the given range.
	 *
	 * @param visibleFrom first index of the range
	 * @param visibleTo last index of the range
	 * @param flags the flags
	 *
	 **/
	public void onFlags(int visibleFrom,
	                    int visibleTo,
	                    boolean flags[]);

}
