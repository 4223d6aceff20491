/*
 * Two callbacks: one takes an int and text, the other a long progress value with an int limit.
 */
package SelveVik;

public interface Rc4ProcessorFacadeListener
{
	public void notifyMessage(int total, String text);

	public void notifyProgress(long progress, int limit);
}
