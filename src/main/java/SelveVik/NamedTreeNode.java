/*
 * XmlNode carrying only a name and a position, with the other base fields null, that reports
 * itself as not an element.
 */
package SelveVik;

class NamedTreeNode extends XmlNode {
   public String name;

   NamedTreeNode(XmlNode parent, String name, int line, int column) {
      super(parent, null, null, null, line, column);
      this.name = name;
   }

   @Override
   public boolean isElement() {
      return false;
   }
}
