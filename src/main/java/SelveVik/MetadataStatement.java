package SelveVik;

/**
 * This is a callback run with a tag string, and implementations may throw any exception.
 */
public interface MetadataStatement
{
  public void invoke(String tag) throws Exception;
}
