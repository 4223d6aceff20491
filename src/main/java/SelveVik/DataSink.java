/*
 * Target for captured output: raw buffers with type and timing, rows, positioned cells, flags and
 * a count. The row, cell and flag writes also take a boolean array named firstColumnAsText.
 */
package SelveVik;

public interface DataSink
{
	public abstract void writeData(byte[] buffer, String type, long startTime, int duration);
	
	public abstract void writeRow(String[] row, boolean firstColumnAsText[]);
	
	public abstract void writeCell(String s, int row, int col, String nativeType, boolean firstColumnAsText[]);

	public abstract void writeFlags(int flags, boolean firstColumnAsText[]);
	
	public abstract void writeCount(int count);
}
