package SelveVik;

/**
 * Listener that receives cell flags.
 */
public interface GraphDriveConnectorListener extends MllpListener {
	
	public void onFlags(int row, int col, boolean[] flags);

}
