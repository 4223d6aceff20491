package SelveVik;

import java.util.Vector;

/**
 * Client that collects rows, warnings and errors, and forwards callbacks to its owner when the
 * owner is a ResultReporter.
 */
public class S3Client extends S3ClientBase<Request, Object, S3MultipartPart>
{
  private Vector rows = new Vector();
  private Vector warnings = new Vector();
  private Vector errors = new Vector();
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

  /**
   * The lists are rebuilt here if they are null, so callers always get a non-null Vector.
   */
  @Override
  protected Vector getBucketList()
  {
    if (this.rows == null) {
      this.rows = new Vector();
    }
    return this.rows;
  }

  @Override
  protected Vector getObjectList()
  {
    if (this.warnings == null) {
      this.warnings = new Vector();
    }
    return this.warnings;
  }

  @Override
  protected Vector getPartList()
  {
    if (this.errors == null) {
      this.errors = new Vector();
    }
    return this.errors;
  }

  /**
   * Bare attributes act as getters; attributes with a value act as setters and return "".
   */
  @Override
  protected String getConfigValue(ConfigSetting attr)
    throws ProviderException
  {
    if (attr.matchesName("GoogleProjectId")) {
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
      // Names not handled here are passed to the base class.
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
