package SelveVik;

/**
 * Listener that receives cell flags.
 */
public interface CellFlagWriter extends MllpListener {
	
	public void onFlags(int row, int col, boolean[] flags);

}
