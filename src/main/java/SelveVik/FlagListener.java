package SelveVik;

/**
 * Listener that also receives flag information.
 */
public interface FlagListener extends ComponentBaseListener {
	/**
	 * Callback for flags information.
	 */
	public void onFlags(int startPos, int endPos, boolean[] flags);
}
