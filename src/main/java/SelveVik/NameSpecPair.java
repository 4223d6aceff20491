/*
 * Holds a name, an optional namespace and two node lists, all final. clone gives a new pair whose
 * lists are cloned and whose strings are shared.
 */
package SelveVik;

public class NameSpecPair implements Copyable {
   private final CloneableList<AbstractNode> primary;
   private final CloneableList<AbstractNode> secondary;
   private final String name;
   private final String namespace;

  /**
   * Leaves the namespace and the primary list null.
   */
  public NameSpecPair(String name, CloneableList<AbstractNode> secondary) {
    this(name, null, secondary, null);
  }

  /**
   * The secondary list comes before the primary in the parameters, the reverse of the field order.
   */
  public NameSpecPair(String name, String namespace, CloneableList<AbstractNode> secondary, CloneableList<AbstractNode> primary) {
    this.name = name;
    this.namespace = namespace;
    this.secondary = secondary;
    this.primary = primary;
  }

  public CloneableList<AbstractNode> getPrimary() {
    return this.primary;
  }

  public CloneableList<AbstractNode> getSecondary() {
    return this.secondary;
  }

  public String getNamespace() {
    return this.namespace;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public Object clone() {
    // A null list stays null in the copy.
    return new NameSpecPair(this.name, this.namespace, this.secondary == null ? null : (CloneableList) this.secondary.clone(), this.primary == null ? null : (CloneableList) this.primary.clone());
  }
}
