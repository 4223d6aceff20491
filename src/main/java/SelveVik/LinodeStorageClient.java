/*
 * Fits the S3 client base with its own bucket, object and part lists and with S3MultipartPart
 * values, passing 9 to the base constructor. A fixed set of config names is refused before the
 * base check runs. The listener is taken from the parameters object once, at construction.
 */
package SelveVik;

import java.util.Vector;

/**
 * Forwards progress and events to the parameters object when it is a LinodeStorageClientListener, otherwise
 * ignores them.
 */
public class LinodeStorageClient extends S3ClientBase<Request, Object, S3MultipartPart>
{
  private Vector pendingEntries;
  private Vector pendingKeys;
  private Vector pendingValues;
  private LinodeStorageClientListener listener;

  public LinodeStorageClient(Object parameters, Object options) {
    super(parameters, options, 9);
    this.pendingEntries = new Vector();
    this.pendingKeys = new Vector();
    this.pendingValues = new Vector();
    if (parameters instanceof LinodeStorageClientListener) {
      this.listener = (LinodeStorageClientListener)parameters;
    }
  }

  @Override
  protected S3MultipartPart createValue() {
    return new S3MultipartPart();
  }

  @Override
  protected Vector getBucketList() {
    // Each getter returns the same Vector every call and only creates a new one when the field is
    // null, so callers share and change one list.
    if (this.pendingEntries == null) {
      this.pendingEntries = new Vector();
    }
    return this.pendingEntries;
  }

  @Override
  protected Vector getObjectList() {
    if (this.pendingKeys == null) {
      this.pendingKeys = new Vector();
    }
    return this.pendingKeys;
  }

  @Override
  protected Vector getPartList() {
    if (this.pendingValues == null) {
      this.pendingValues = new Vector();
    }
    return this.pendingValues;
  }

  @Override
  protected String checkProperty(ConfigSetting entry)
      throws ProviderException {
    // These five names fail with code 202 and the quoted name, e.g. UserToken is refused here;
    // every other entry goes to the base check.
    if (entry.nameEquals("EnableTransferAcceleration") ||
      entry.nameEquals("UseTransferAcceleration") ||
      entry.nameEquals("ProductToken") ||
      entry.nameEquals("UserToken") ||
      entry.nameEquals("UseServerSideEncryption")) {
      throw new ProviderException(202,
        "Unknown config property name \"" + entry.getName() +
        "\".");
    }
    return super.checkProperty(entry);
  }

  @Override
  public void onStatus(int pending, int remaining, boolean[] retries) {
    // Status is passed on as onFlags with the same arguments; with no listener the call does
    // nothing.
    if (this.listener != null) {
      this.listener.onFlags(pending, remaining, retries);
    }
  }

  @Override
  public void onEvent(int pending, String event, String remaining, long retries,
    String certificate, String name, String cn) {
    // All seven event arguments go to onTransferEvent unchanged and in order.
    if (this.listener != null) {
      this.listener.onTransferEvent(pending, event, remaining, retries, certificate, name, cn);
    }
  }

}
