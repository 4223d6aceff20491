package SelveVik;

import java.util.ArrayList;

/** Class to hold node information of an element
 *
 */
class ElementNode {

  /**
   * Name and value pairs held by this node, in insertion order; duplicate names are kept.
   */
  private ArrayList<Krb5ConfEntry> values;
  private ArrayList<ElementNode> children;
  private String name;

  /** Constructor
  *
  * @param nodeName The name of this element
  */
  public ElementNode(
    final String nodeName) {

    name=nodeName;
    values=new ArrayList<>();
    children=new ArrayList<>();
  }

  /** Getter for the name of this element
  *
  * @return The element name
  */
  public String getName() {
    return name;
  }

  /** Getter for the list of childen
  *
  * @return The child element list
  */
  public ArrayList<ElementNode> getChildren() {
    return children;
  }

  /** Getter for the list of values
  *
  * @return The value element list
  */
  public ArrayList<Krb5ConfEntry> getValues() {
    return values;
  }

  /** Whether or not a node has children
  *
  * @return true | false
  */
  public boolean hasChildren() {
    if (children.size()>0) return true;
    return false;
  }

  /** Add a value
  *
  * @param param
  * @param val
  */
  public void addValue(
    final String param,
    final String val) {
    values.add(new Krb5ConfEntry(param,val));
  }

  /** Add a child to this node
  *
  * @param e ElementNode
  */
  public void addChild(
    final ElementNode e) {
    children.add(e);
  }

  /** Collects values based on the parameters
  *
  * @param element Name of the element
  * @param attributeName Name of the attribute
  * @param c List to collect values into
  */
  public void collectValues(
    final String element,
    final String attributeName,
    final ArrayList<String> c) {

    // A null attribute name collects nothing.
    if (attributeName==null) { return; }

    // With no element name, only this node's own values are searched, and children are not
    // visited.
    if (element==null) {
      // Compare all the value names
      collectMatchingValues(values,attributeName,c);
    } else if (hasChildren()) {
      collectFromChildren(children,element,attributeName,c);
    }

  }

  /** Collect matching values from a list of child nodes
  *
  * @param nodes Child node list
  * @param element The name of the element
  * @param attributeName the name of the attribute
  * @param c list to collect values into
  */
  private static void collectFromChildren(
    final ArrayList<ElementNode> nodes,
    final String element,
    final String attributeName,
    final ArrayList<String> c) {

    ElementNode n=null;

    // Loop through the children or decent into them
    for (int i=0;i<nodes.size();i++) {
      n=nodes.get(i);
      // A matching node's children are not searched further, so a nested element with the same
      // name below a match is skipped.
      if (n.getName().equals(element)) {
        // Found an element, now look at the values
        collectMatchingValues(n.getValues(),attributeName,c);
      } else {
        // Iterate through the children here
        if (n.hasChildren()) {
          collectFromChildren(n.getChildren(),element,attributeName,c);
        }
      }
    }
  }

  /** Collects matching values from a list of attributes
  *
  * @param values Value list from the attributes
  * @param array Name of the attribute we are looking for
  * @param c Values collected
  */
  private static void collectMatchingValues(
    final ArrayList<Krb5ConfEntry> values,
    final String array,
    final ArrayList<String> c) {

    Krb5ConfEntry p=null;

    for (int i=0;i<values.size();i++) {

      p=values.get(i);

      // Every pair with a matching name is added, so duplicates yield several values in list
      // order.
      if (p.getName().equals(array)) {
        c.add(p.getValue());
      }

    }
  }

}
