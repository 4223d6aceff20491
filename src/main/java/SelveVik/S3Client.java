/*
 * Supplies S3ClientBase with its concrete request, object and part types, three lists to fill, and
 * two extra settings. It relays status and transfer callbacks to an owner that is a
 * ResultReporter. Any other owner leaves the listener null, so those callbacks are dropped.
 */
package SelveVik;

import java.util.Vector;

/**
 * Client that collects buckets, objects and parts, and forwards callbacks to its owner when the
 * owner is a ResultReporter.
 */
public class S3Client extends S3ClientBase<Request, Object, S3MultipartPart>
{
  private Vector buckets = new Vector();
  private Vector objects = new Vector();
  private Vector parts = new Vector();
  private ResultReporter listener = null;

  public S3Client(Object owner, Object msgListener)
  {
    super(owner, msgListener, 0);

    if ((owner instanceof ResultReporter))
      this.listener = ((ResultReporter)owner);
    this.canChangeProvider = true;
  }

  @Override
  protected S3MultipartPart createValue()
  {
    return new S3MultipartPart();
  }

  @Override
  protected Vector getBucketList()
  {
    // A list set to null is replaced by a new empty Vector, so callers never receive null; the
    // object and part lists work the same way.
    if (this.buckets == null) {
      this.buckets = new Vector();
    }
    return this.buckets;
  }

  @Override
  protected Vector getObjectList()
  {
    if (this.objects == null) {
      this.objects = new Vector();
    }
    return this.objects;
  }

  @Override
  protected Vector getPartList()
  {
    if (this.parts == null) {
      this.parts = new Vector();
    }
    return this.parts;
  }

  @Override
  protected String getConfigValue(ConfigSetting attr)
    throws ProviderException
  {
    if (attr.matchesName("GoogleProjectId")) {
      // A bare setting is a read and returns the current value; a setting with a value is a write
      // and returns an empty string. Unrecognised names go to the base class.
      if (attr.isBare()) {
        return getProjectId();
      }
      setProjectId(attr.getValue());
    }
    else if (attr.matchesName("OAuthAuthorization")) {
      if (attr.isBare())
        return getAuthorization();
      setAuthorization(attr.getValue());
    }
    else {
      return super.getConfigValue(attr);
    }

    return "";
  }

  @Override
  public void onStatus(int mtype, int num, boolean[] negs)
  {
    if (this.listener != null)
      this.listener.onFlags(mtype, num, negs);
  }

  @Override
  public void onEvent(int code, String connectionID, String command, long timestamp, String level, String path, String message)
  {
    if (this.listener != null)
      this.listener.onTransferEvent(code, connectionID, command, timestamp, level, path, message);
  }
}
