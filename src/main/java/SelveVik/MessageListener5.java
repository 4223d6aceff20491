package SelveVik;

public interface MessageListener5 {

	/**
	 * Receives a message together with its level.
	 */
	public void onMessage(int level, String message);
	
}
