package SelveVik;

/**
 * ResultReporter is a TransferListener that has a method to notify the calling class of incoming message flags.
 */
public interface ResultReporter extends TransferListener {
  /**
   * Called with the result flags of received messages.
   * 
   * flags - array of boolean values. True if a message was read successfully, false if an error occurred.
   * 
   */
  public void onFlags(int success, int fail, boolean[] flags);
}
