/*
 * Holds a SessionOptions value and a key. get() passes both to the load hook, which is empty here,
 * before returning the value.
 */
package SelveVik;

public class LazyValue
{
  private SessionOptions value;
  private String indexKey;

  public LazyValue(String key)
  {
    indexKey = key;
  }

  public void load(SessionOptions cv, String key)
  {
  }

  public void setValue(SessionOptions cv)
  {
    value = cv;
  }

  public SessionOptions get()
  {
    load(value, indexKey);
    return value;
  }
}
