/*
 * Models one element of an EDI segment as a tree node holding either text (simple) or child
 * elements (composite), optionally bound to a schema component. The schema supplies the name and
 * type name, whether the node is composite or optional, and each child's schema; without a schema,
 * having children makes a node composite. appendTo serializes the tree with the delimiter
 * settings, trimming trailing empty optional children, and validate walks it, reporting missing
 * required sub-components to a listener.
 */
package SelveVik;

/**
 * Document node.
 */
class EdiElement extends EdiElementList {

  /**
   * Kept non-null: bind and setText turn null into an empty string.
   */
  private String text = "";
  private String name;
  private String typeName;
  private AbstractSessionConfig schemaComponent = null;
  private boolean typeNameMode = false;
  private int position = 0;

  public EdiElement() {
    typeName = "";
    name = "";
  }

  public void bindSchema(AbstractSessionConfig structure) {
    bind(structure, "");
  }

  /**
   * Rebinding discards all children and resets the text, so sub-components must be re-added
   * afterwards; with a null schema the name and type name become empty.
   */
  public void bind(AbstractSessionConfig structure, String data) {
    this.schemaComponent = structure;
    text = data == null ? "" : data;
    position = 0;
    super.clear();
    if (schemaComponent != null) {
      name = schemaComponent.getUser();
      typeName = schemaComponent.getHost();
    } else {
      name = "";
      typeName = "";
    }
  }

  public String getValue() {
    if (typeNameMode && typeName.length() > 0) {
      return typeName;
    }
    return name;
  }

  public String resolveName() {
    if (typeNameMode && getSchema() != null) {
      return getSchema().getUser();
    } else if (!StringUtil.isNullOrEmpty(name)) {
      return name;
    }
    return typeName;
  }

  public void setName(String newName) {
    name = newName;
  }

  /**
   * The mode is pushed down to every current child; children added later keep their own setting.
   */
  public void setTypeNameMode(boolean typeNameMode) {
    this.typeNameMode = typeNameMode;
    for (int i = 0; i < size(); i++) {
      get(i).setTypeNameMode(this.typeNameMode);
    }
  }

  public String getText() {
    return text;
  }

  public void setText(String newText) {
    text = newText;
    if (text == null) {
      text = "";
    }
  }

  public String getChildText(int index) throws ProviderException {
    if (index >= size()) {
      throw StringUtils2.missingComponentError(getValue(), index);
    }
    return get(index).getText();
  }

  public void setChildText(int index, String value) throws ProviderException {
    // Without a schema the upper bound is 999999999, so any non-negative index is accepted and
    // gaps are filled by ensureChild.
    if (index < 0 || index >= maxChildren()) {
      throw StringUtils2.missingComponentError(getValue(), index);
    }
    EdiElement node = ensureChild(index);
    node.setText(value);
  }

  public AbstractSessionConfig getSchema() {
    return schemaComponent;
  }

  public void setSchema(AbstractSessionConfig schemaComponent) {
    this.schemaComponent = schemaComponent;
    if (this.schemaComponent != null) {
      name = this.schemaComponent.getUser();
      typeName = this.schemaComponent.getHost();
      // Only composite schemas are cast to ToggleItem; each existing child gets the schema
      // component at its own index.
      if (this.schemaComponent.isTypeTwo()) {
        ToggleItem co = (ToggleItem) this.schemaComponent;
        for (int i = 0; i < size(); i++) {
          get(i).setSchema(co.getComponent(i));
        }
      }
    }
  }


  public boolean isComposite() {
    if (schemaComponent != null) {
      return schemaComponent.isTypeTwo();
    }
    return size() > 0;
  }

  public EdiElement getChildOrNull(int index) {
    if (size() <= index) {
      return null;
    }
    return get(index);
  }

  public int getChildCount() {
    return size();
  }

  // the sub-component names the writers use
  public int getSubComponentCount() { return getChildCount(); }
  public EdiElement getSubComponent(int index) { return getChildOrNull(index); }
  public int getUsedSubComponentCount() { return countRequired(); }

  /**
   * Counts the children up to the last one that has text or is required.
   * Trailing children without text are dropped while either this node
   * or the child is optional.
   */
  public int countRequired() {
    // Example: children ["a", "", ""] where this node and the second child are required and the
    // third is optional: the third is dropped, the second stops the loop, result 2.
    int cnt = size();
    while (cnt > 0) {
      EdiElement component = get(cnt - 1);
      if (!component.isTextEmpty()) {
        break;
      }
      if (isOptional() || component.isOptional()) {
        cnt--;
      } else {
        break;
      }
    }
    return cnt;
  }

  public boolean isOptional() {
    return schemaComponent == null || schemaComponent.isEmpty();
  }

  public boolean isTextEmpty() {
    return text == null || text.length() == 0;
  }

  public void addChild(EdiElement node) {
    int cnt = size();
    // A child without a schema takes the component at its future index cnt, and a simple schema
    // refuses children with error 1099; a child that already has a schema, or any child of a
    // schema-less node, is added unchanged.
    if (node.getSchema() == null) {
      if (schemaComponent != null) {
        if (!schemaComponent.isTypeTwo()) {
          String msg = "Schema says component " + getValue() + " is simple, but " +
            "document contains composites.";
          throw new ProviderException(1099, msg);
        } else {
          node.setSchema(((ToggleItem) schemaComponent).getComponent(cnt));
        }
      }
    }
    add(node);
  }

  public void appendTo(DelimiterSettings delimiters, boolean ignoreOptional, StringBuilder buffer) {
    if (!this.isComposite()) {
      // A simple element is written unless it is both optional and empty.
      if (!isOptional() || !this.isTextEmpty()) {
        AbstractColumnFormatter.appendAligned((StringListConstraint)schemaComponent, getText(), delimiters, buffer);
      }
    } else {
      // Children are joined by delimiters.getComment() with no separator after the last, so
      // children a, b, c give a, sep, b, sep, c.
      int count = ignoreOptional ? getChildCount() : countRequired();
      for (int i = 0; i < count; i++) {
        get(i).appendTo(delimiters, ignoreOptional, buffer);
        if (i < count - 1) {
          buffer.append(delimiters.getComment());
        }
      }
    }
  }

  public void validate(Segment segment, int index, EdiValidationListener context) {
      if (isComposite()) {
        checkRequiredChildren(segment, index, context);
      } else {
        Segment.validateSimple(segment, context, (StringListConstraint)schemaComponent, getText(), index, 0);
      }
  }

  @Override
  public Object clone() {
    EdiElement node = new EdiElement();
    node.schemaComponent = this.schemaComponent;
    node.name = this.name;
    node.typeName = this.typeName;
    node.setTypeNameMode(this.typeNameMode);
    // Children are not copied: the clone adds the same child instances, so a change to a child
    // shows in both trees; text is copied only for simple nodes.
    if (isComposite()) {
      for (int i = 0; i < size(); i++) {
        node.addChild(get(i));
      }
    } else {
      node.text = text;
    }
    return node;
  }

  private EdiElement ensureChild(int index) {
    // With no schema bound, co is null and any new children stay unbound.
    ToggleItem co = (ToggleItem) schemaComponent;
    int length = this.size();
    EdiElement child = null;
    if (index < length) {
      child = get(index);
    }
    if (child == null) {
      child = new EdiElement();
      bindChild(child, co, index);
      if (index < length) {
        set(child, index);
      } else {
        // Pads with bound empty children up to the index: size 2 and index 4 add fillers at 2 and
        // 3, then the new child at 4.
        if (index >= length) {
          for (int i = length; i < index; i++) {
            EdiElement sc = new EdiElement();
            bindChild(sc, co, i);
            add(sc);
          }
          add(child);
        }
      }
      child = get(index);
    }
    return child;
  }

  private int maxChildren() {
    if (this.schemaComponent == null) {
      return 999999999;
    } else {
      return ((ToggleItem) this.schemaComponent).getComponentCount();
    }
  }

  private void bindChild(EdiElement child, ToggleItem co, int i) {
    if (co != null) {
      child.bindSchema(co.getComponent(i));
    }
  }
  
  private void reportError(EdiValidationListener context, int severity, String idText, Segment segment, String syntax, int elementIndex, int index, int index2) {
	    context.addError(severity, idText, segment.getIndex(), segment.getName(), "000", "8", syntax, elementIndex, index, index2);
	}

  private void checkRequiredChildren(Segment segment, int index, EdiValidationListener context) {
    if (context == null) {
      return;
    }
    Object errorMock = null;
    // An optional composite with no children, or whose first child is empty, is treated as absent
    // and its children are not checked.
    if (isOptional()) {
      if (size() > 0) {
        if (get(0).isTextEmpty()) {
          return;
        }
      } else {
        return; // No point in validating children.
      }
    }
    // Children are validated with one-based positions.
    for (int i = 0; i < size(); i++) {
      get(i).validate(segment, i+1, context);
    }
    if (this.schemaComponent != null) {
      ToggleItem co = (ToggleItem) this.schemaComponent;
      // Only the first missing component is checked; if it is required, an error of severity 13 is
      // reported spanning this element's position in the segment.
      if (co.getComponentCount() > size()) {
        AbstractSessionConfig cs = co.getComponent(size());
        if (!cs.isEmpty()) {
          String msg = ("Sub component " + cs.getUser() + " is required, but it's missing.");
          reportError(context, 13, msg, segment, "1", index, segment.getStartPosition(index),
                          segment.getEndPosition(index));
        }
      }
    }
  }

}
