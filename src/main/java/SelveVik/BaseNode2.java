package SelveVik;

/**
 * A value node: a datum with its declared type.
 */
public class BaseNode2 extends NullableIntValue {

  public BaseNode2(Object content) {
    super(content);
  }

  public BaseNode2(Object content, int type, boolean caseSensitive) {
    super(content, type, caseSensitive);
  }

  public Object getContent() {
    return getData();
  }

  public void setContent(Object content) {
    setData(content);
  }
}
