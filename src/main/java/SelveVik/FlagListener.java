package SelveVik;

/**
 * Listener that also receives flag information.
 */
public interface FlagListener extends MllpListener {
	/**
	 * Callback for flags information.
	 */
	public void onFlags(int startPos, int endPos, boolean[] flags);
}
