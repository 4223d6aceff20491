/*
 * Callback contract: implementers receive id-tagged messages and running count updates.
 */
package SelveVik;

public interface CipherProcessorListener
{

  public void onMessage(int messageId, String message);

  public void onCount(long current, int incrCount);
}
