/*
 * Receives messages paired with an integer level through one callback.
 */
package SelveVik;

public interface XmlWriterListener {

	public void onMessage(int level, String message);
	
}
