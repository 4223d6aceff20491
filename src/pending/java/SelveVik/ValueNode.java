package SelveVik;

public class ValueNode extends Record {
  CachedResult value2;

  public ValueNode() {
    super(null);
    reset();
  }

  @Override
  protected void onReset() {
    // A reset node holds a numeric zero value and no content.
    value2 = new BaseNode2(Double.valueOf(0));
    setContent(null);
  }

  @Override
  protected Record newInstance() {
    ValueNode vn = new ValueNode();
    vn.setContent(getContent());
    // The copy gets its own value node built from the same content, so calling setValue on the
    // copy leaves this node's value alone.
    vn.value2 = new BaseNode2(value2.getContent());
    return vn;
  }

  public CachedResult getValue() {
    return value2;
  }

  public void setValue(CachedResult value) {
    this.value2 = value;
  }
}
