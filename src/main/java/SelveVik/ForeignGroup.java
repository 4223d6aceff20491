/*
 * Node list named "FG" with fixed index 4. Its namespace is the wrapped segment's name, and that
 * same segment is returned as both its attributes and its schema.
 */
package SelveVik;

class ForeignGroup extends NodeList {
  private Segment source;

  public ForeignGroup(Segment segment) {
    source = segment;
  }

  @Override
  public String getName() {
    return "FG";
  }

  @Override
  public String getNamespace() {
    return source.getName();
  }

  @Override
  public int getIndex() {
    return 4;
  }

  @Override
  public Segment getAttributes() {
    return source;
  }

  @Override
  public Segment getSchema() {
    return source;
  }
}
