/*
 * Holds a parameter value for an expression tree, with an optional label, a flag telling whether
 * it was quoted, and an optional alias. A null value marks the parameter as not constant: getValue
 * then gives the null typed value, getRaw and getText give null, and getLength gives -99. Three
 * shared instances wrap the null, true and false typed values. clone and withLabel return those
 * shared instances unchanged; any other instance is copied, and copyFrom gives the copy a clone of
 * the value.
 */
package SelveVik;

public final class NamedValueRef extends AbstractNode {
  private TypedValue value;
  private final String label;
  private final boolean quoted;
  private final String alias;

  private static final NamedValueRef NULL_INSTANCE =
    new NamedValueRef(TypedValue.nullValue());

  private static final NamedValueRef EMPTY_INSTANCE =
    new NamedValueRef(TypedValue.trueValue());

  private static final NamedValueRef ANY_INSTANCE =
    new NamedValueRef(TypedValue.falseValue());

  public NamedValueRef(ValueType type, String message) {
    this(null, new TypedValue(type, message));
  }

  public NamedValueRef(String label) {
    this(label, (TypedValue)null);
  }

  public NamedValueRef(TypedValue value) {
    this(null, value);
  }

  public NamedValueRef(String label, TypedValue value) {
    this(label, false, value);
  }

  public NamedValueRef(String label, boolean quoted, TypedValue value) {
    this(label, quoted, value, null);
  }

  public NamedValueRef(String label, boolean quoted, TypedValue value,
    String alias) {
    // Save the value.

    this.value = value;

    // Save the label.

    this.label = label;

    // Save the property to indicate whether the original has quote.

    this.quoted = quoted;

    // Save the alias text.

    this.alias = alias;
  }

  public boolean isQuoted() {
    return quoted;
  }

  @Override
  public TypedValue getValue() {
    if (value == null) {
      return TypedValue.nullValue();
    }
    return value;
  }

  @Override
  public boolean isConstant() {
    return (value != null);
  }

  public boolean hasLabel() {
    return (label != null && !label.equals(""));
  }

  public String getLabel() {
    return label;
  }

  public Object getRaw() {
    if (value != null) {
      // A present but null typed value is also reported as null, the same as having no value.
      if (value.isNull()) {
        return null;
      }
      return value.getValue();
    }
    return null;
  }

  /// <summary>
  /// Gets a string representation of the parameter value.
  /// </summary>
  public String getText() {
    if (value != null) {
      return value.asString((String)null);
    }
    return null;
  }

  public int getLength() {
    if (value != null) {
      return value.getSqlType();
    }
    return -99;
  }

  public String formatValue(DatabaseInfo lookup) {
    // "?" is the fallback format; the label loses its first character, e.g. "@id" passes "id" as
    // the only message argument, and a missing label passes "".
    String hint = StringUtil.orDefault(lookup.getParameterFormat(), "?");
    String label = "";
    if (this.label != null && this.label.length() > 0) {
      label = this.label.substring(1);
    }
    return StringUtil.formatMessage(hint, new String[] { label });
  }

  public void setValue(TypedValue value) {
    this.value = value;
  }

  @Override
  public Object clone() {
    if (this == NULL_INSTANCE || this == EMPTY_INSTANCE ||
        this == ANY_INSTANCE) {
      return this;
    }
    // Built with a null value that copyFrom then fills from the value's clone(), keeping label,
    // quoted and alias.
    NamedValueRef clone = new NamedValueRef(label, quoted, null, alias);
    clone.copyFrom(this);
    return clone;
  }

  public NamedValueRef withLabel(String label) {
    if (this == NULL_INSTANCE || this == EMPTY_INSTANCE ||
        this == ANY_INSTANCE) {
      return this;
    }
    // The new reference keeps only the value copy; quoted becomes false and alias null.
    NamedValueRef clone = new NamedValueRef(label, null);
    clone.copyFrom(this);
    return clone;
  }

  @Override
  protected void copyFrom(AbstractNode other) {
    // Copy a clone of the other node's value.
    NamedValueRef source = (NamedValueRef)other;
    value = (source.value == null) ? null : (TypedValue)source.value.clone();
  }

  public static NamedValueRef getNullInstance() {
    return NULL_INSTANCE;
  }

  public static NamedValueRef getEmptyInstance() {
    return EMPTY_INSTANCE;
  }

  public static NamedValueRef getAnyInstance() {
    return ANY_INSTANCE;
  }
}
