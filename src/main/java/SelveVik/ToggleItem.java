/*
 * Composite config item with type code 2 that owns an ordered list of child items and a list of
 * validation rules. Its width sums the children's widths, addColumn appends named
 * StringListConstraint children, and isSame compares two such items child by child in order.
 */
package SelveVik;

import java.util.Vector;

public class ToggleItem extends AbstractSessionConfig {
  private Vector children = new Vector();
  private Vector rules = new Vector();
  
  @Override
  public int getType() {
    return 2;
  }
  
  @Override
  public int getWidth() {
    // With children of widths 10 and 20 this returns 30, and it returns 0 with no children.
    int size = 0;
    for (int i = 0; i < children.size(); ++i) {
      AbstractSessionConfig item = (AbstractSessionConfig)children.get(i);
      size += item.getWidth();
    }
    return size;
  }

  public int size() {
    return children.size();
  }

  public AbstractSessionConfig getChild(int i) {
    // Indices at or past the end return null, but a negative index goes to Vector.get and throws.
    if (i < children.size()) {
      return (AbstractSessionConfig)children.get(i);
    } else {
      return null;
    }
  }

  public int getComponentCount() {
    return size();
  }

  public AbstractSessionConfig getComponent(int i) {
    return getChild(i);
  }

  public void addChild(AbstractSessionConfig item) {
    children.add(item);
  }
  
  public void addColumn(int width, int height, int columns, boolean boPassword) {
    addColumn(width, height, columns, boPassword, "");
  }
  
  public void addColumn(int width, int height, int columns, boolean boPassword, String title) {
    StringListConstraint item = new StringListConstraint();
    // Each child is named after this item plus the 1-based position it will take: an item named
    // grp with two children names the next one grp.3.
    item.setName(getName() + '.' + (size() + 1));
    item.setWidth(width);
    item.setHeight(height);
    item.setIndex(columns);
    item.setTitle(title);
    // boPassword true sets flags to 0; false leaves the flags the constraint starts with.
    if (boPassword) {
      item.setFlags(0);
    }
    addChild(item);
  }

  public void configure(int width, int height, int columns, boolean optional, String title) {
    addColumn(width, height, columns, optional, title);
  }

  public void validate(DisabledCheck doc, int index, String val0, int flags, int reqflags, int errflags, EdiValidationListener l) {
    for (int i = 0; i < rules.size(); ++i) {
      ValidationRule rule = (ValidationRule)rules.get(i);
      rule.validate(doc, index, val0, flags, reqflags, errflags, l);
    }
  }
  
  @Override
  public boolean isSame(AbstractSessionConfig other) {
    if (other.getType() != 2) {
      return false;
    }
    if (!super.isSame(other)) {
      return false;
    }
    // The cast assumes any item that reports type 2 is a ToggleItem.
    ToggleItem xother = (ToggleItem)other;
    Vector children1 = this.children;
    Vector children2 = xother.children;
    // A null children list is compared as an empty one.
    if (children1 == null) {
      children1 = new Vector();
    }
    if (children2 == null) {
      children2 = new Vector();
    }
    if (children1.size() != children2.size()) {
      return false;
    }
    for (int i = 0; i < children1.size(); ++i) {
      AbstractSessionConfig item1 = (AbstractSessionConfig)children1.get(i);
      AbstractSessionConfig item2 = (AbstractSessionConfig)children2.get(i);
      if (item1.getType() != item2.getType()) {
        return false;
      }
      if (!item1.isSame(item2)) {
        return false;
      }
    }
    return true;
  }

}
