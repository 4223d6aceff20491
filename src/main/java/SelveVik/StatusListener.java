package SelveVik;

/**
 * Receives status events.
 */
public interface StatusListener {

  /**
   * Called when a status event occurs.
   *
   * @param statusCode the status code
   * @param statusDetail text describing the status
   */
  void onStatus(int statusCode, String statusDetail);
}
