package SelveVik;

/**
 * Listener that receives cell flags.
 */
public interface GraphDriveConnectorListener extends ComponentBaseListener {
	
	public void onFlags(int row, int col, boolean[] flags);

}
