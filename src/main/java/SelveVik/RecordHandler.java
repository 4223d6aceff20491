package SelveVik;

/**
 * Callback that receives result rows one at a time.
 */
public interface RecordHandler {

  /**
   * Called once for each row in turn.
   */
  public void handleRecord(ResultRow row)
    throws CodedException2;

}
