/*
 * Tree node with doubly linked children: each node links to its parent, its siblings and its first
 * and last child, counts its children, and holds a name and text. select and selectPath walk a
 * path one token per level. They match child names case-insensitively, where * or an empty name
 * matches any node, and accept an index or last() predicate in brackets. getChildren returns
 * detached copies, and addChild appends at the end.
 */
package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node of a simple tree with named children and text content.
 */

public class XmlNode2
    extends NodeBase {
  private XmlNode2 parent;
  private XmlNode2 prevSibling;
  private XmlNode2 nextSibling;
  private XmlNode2 firstChild;
  private XmlNode2 lastChild;
  StringBuffer buffer = new StringBuffer();
  int ordinal;
  int spare;
  int currentOrdinal;
  private int childCount = 0;
  private String name = "";
  private int position = 0;
  private int level = 0;

  public XmlNode2() {
  }

  public XmlNode2(XmlNode2 parent, int ordinal) {
    this(parent, "", ordinal);
  }

  public XmlNode2(XmlNode2 parent, String name, int ordinal) {
    this.name = name;
    this.parent = parent;
    this.ordinal = ordinal;
    this.currentOrdinal = ordinal;
  }

  public void setLevel(int i) {
    level = i;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String str) {
    name = str;
  }

  public XmlNode2 getParent() {
    return this.parent;
  }

  /**
   * Returns the number of child nodes
   * @return int
   */
  public int getChildCount() {
    return this.childCount;
  }

  public Vector getChildren() {
    // The copies carry only name, ordinal and text and have no parent or sibling links, so
    // changing them leaves this tree untouched.
    Vector v = new Vector(childCount);
    XmlNode2 cn = this.firstChild;
    while (cn != null) {
      XmlNode2 cn2 = new XmlNode2(null, cn.name, cn.ordinal);
      cn2.setText(cn.getText());

      v.add(cn2);
      cn = cn.nextSibling;
    }
    return v;
  }

  /**
   * Resolves one token per call and recurses on the rest. root_or_s marks the first step, where
   * the token is matched against this node itself. flip shifts a numeric predicate by one, so [0]
   * picks the first match instead of [1].
   */
  public XmlNode2 select(StringTokenizer st,
                         boolean root_or_s, boolean flip) {
    XmlNode2 q = null;
    String x = st.nextToken();
    if (x.equals(".")) {
      q = this;
    }
    else if (x.equals("..")) {
      q = this.parent;
    }
    else {
      int posStart, posEnd;
      posStart = posEnd = 0;
      int pos = 0;
      int braceOpen;
      String pred = "";
      // The predicate is the trimmed text between the first [ and the next ]; the name is the
      // trimmed text before the [.
      if ( (braceOpen = x.indexOf('[')) > -1) {
        pred = x.substring(braceOpen + 1, x.indexOf(']', braceOpen)).trim();
        x = x.substring(0, braceOpen).trim();
      }

      if (pred.length() > 0 && this.firstChild != null) {
        if ( (isDigits(pred))) {
          pos = parseInt(pred);
          if (flip) {
            pos += 1;
          }
          // The index is checked against all children, not only the matching ones, so a[3] under
          // two children gives null at once.
          if (pos < 1 || pos > this.childCount) {
            return null;
          }
          if (!root_or_s) {
            q = this.firstChild;
            // Counts down on each matching child and stops at the pos-th match. With children a,
            // b, a and a[2], pos drops to 1 at the first a and to 0 at the third child, which is
            // returned.
            while (q != null) {
              if (q.matchesName(x)) {
                pos--;
              }
              if (pos == 0) {
                break;
              }
              q = q.nextSibling;
            }
            // If fewer children match than pos, q is null here and the step gives null.
            if (q != null) {
              // The node's position is set to the predicate's number as written, without the flip
              // adjustment.
              q.position = parseInt(pred);
            }
          }
          else if (pos != 1) {
            return null;
          }
        }
        else if (pred.startsWith("last()")) {
          // last() picks the last match, and last()-n the match n places before it, searching
          // backwards from the last child. With children a, a, a and a[last()-1], pos goes 1 to 0
          // at the third a, and the loop stops at the second a.
          pos = 0;
          int dash;
          if ( (dash = pred.indexOf('-')) > -1) {
            String terx = pred.substring(dash + 1).trim();
            if (!isDigits(terx)) {
              return null;
            }
            else {
              pos = parseInt(terx);
            }
          }
          q = this.lastChild;
          // posEnd is the child count minus the offset, counted over all children; in the a, a, a
          // example it is 3 - 1 = 2, and it is stored as the found node's position.
          posEnd = q.parent.childCount - pos;
          while (q != null) {
            if (q.matchesName(x)) {
              if (pos == 0) {
                break;
              }
              pos--;
            }
            q = q.prevSibling;
          }
          // If no match is found, q is null here and the step gives null.
          if (q != null) {
            q.position = posEnd;
          }
        }
        else {
          // Any other predicate makes the whole path resolve to null.
          return null;
        }
      }
      else if (!root_or_s) {
        q = firstChild;
        while (q != null) {
          if (q.matchesName(x)) {
            break;
          }
          q = q.nextSibling;
        }
      }
    }
    // At the first step this node is returned when its own name matches, replacing any node found
    // above.
    if (root_or_s) {
      if (matchesName(x)) {
        q = this;
      }
    }
    // A null at any step ends the walk with null.
    if (st.hasMoreTokens() && q != null) {
      return q.select(st, false, flip);
    }
    else {
      return q;
    }
  }

  /**
   * Locates a node by a path expression.
   * If several nodes match, only the first one is returned.
   * @param psg PathTokenizer2 path to seek
   * @return the node found, or null
   */
  public XmlNode2 selectPath(PathTokenizer2 psg) {
    // Unlike select, numeric predicates here are zero-based. An index at or past the child count
    // gives null, @ or $ stands for this node, and .. always gives null.
    int posStart, posEnd;
    String x = psg.next();
    XmlNode2 q = null;

    if (x.equals("@") || x.equals("$")) {
      q = this;
    }
    else if (x.equals("..")) {
      return null;
    }
    else {
      posStart = posEnd = 0;
      int pos = 0;
      int braceOpen;
      String pred = "";
      if ( (braceOpen = x.indexOf("[")) > -1) {
        pred = x.substring(braceOpen + 1, x.indexOf("]", braceOpen)).trim();
        x = x.substring(0, braceOpen).trim();
      }

      if (pred.length() > 0 && this.firstChild != null) {
        if ( (isDigits(pred))) {
          pos = parseInt(pred);
          if (pos < 0 || pos >= this.childCount) {
            return null;
          }
          q = this.firstChild;
          while (q != null) {
            if (q.matchesName(x)) {
              pos--;
            }
            // Stops when pos drops below zero, which is at the (pos+1)-th match. For [1] over a,
            // b, a, pos falls to 0 at the first a and to -1 at the third child.
            if (pos < 0) {
              break;
            }
            q = q.nextSibling;
          }
          // If there are too few matches, q is null here and the step gives null.
          if (q != null) {
            q.position = parseInt(pred);
          }
        }
        else if (pred.startsWith("last()")) {
          pos = 0;
          int dash;
          if ( (dash = pred.indexOf("-")) > -1) {
            String terx = pred.substring(dash + 1).trim();
            if (!isDigits(terx)) {
              return null;
            }
            else {
              pos = parseInt(terx);
            }
          }
          q = this.lastChild;
          posEnd = q.parent.childCount - pos;
          while (q != null) {
            if (q.matchesName(x)) {
              if (pos == 0) {
                break;
              }
              pos--;
            }
            q = q.prevSibling;
          }
          if (q != null) {
            q.position = posEnd;
          }
        }
        else {
          return null;
        }
      }
      else {
        q = this.firstChild;
        while (q != null) {
          if (q.matchesName(x)) {
            break;
          }
          q = q.nextSibling;
        }
      }
    }
    if (psg.hasNext() && q != null) {
      return q.selectPath(psg);
    }
    else {
      return q;
    }
  }

  public boolean matchesName(String nameX) {
    // An empty name or * matches any node; other names are compared ignoring case.
    if (nameX.length() == 0 || nameX.equals("*")) {
      return true;
    }
    else {
      return this.name.equalsIgnoreCase(nameX);
    }
  }

  /**
   * Returns true for an empty string, so "last()-" with nothing after the dash is read as
   * last()-0.
   */
  private static boolean isDigits(String test) {
    for (int i = 0; i < test.length(); i++) {
      if (!Character.isDigit(test.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Accumulates decimal digits left to right: "42" gives 4, then 4*10 + 2 = 42.
   */
  private static int parseInt(String x) {
    int i = 0;
    for (int l = 0; l < x.length(); l++) {
      i *= 10;
      i += ((int) x.charAt(l) - 48);
    }
    return i;
  }

  /**
   * Attaches the given node as the last child of this node.
   * @param k XmlNode2
   */
  public void addChild(XmlNode2 k) {
    // The parent is set before linking. Inserting after lastChild keeps children in insertion
    // order, and insertAfter bumps the count.
    k.parent = this;
    insertAfter(this.lastChild, k);
  }

  private void insertAfter(XmlNode2 referenceNode, XmlNode2 ak) {
    this.childCount++;
    // With no children or no reference node, the new node goes to the front; in an empty list it
    // becomes both first and last.
    if (this.firstChild == null || this.lastChild == null ||
        referenceNode == null) {
      prependChild(ak);
    }
    else {
      XmlNode2 nextX = referenceNode.nextSibling;
      referenceNode.nextSibling = ak;
      ak.prevSibling = referenceNode;
      ak.nextSibling = nextX;
      // lastChild moves only when the node was inserted at the end.
      if (nextX == null) {
        this.lastChild = ak;
      }
    }
  }

  /**
   * An empty list gets n as its only child with cleared links; otherwise n is linked in front of
   * the current first child.
   */
  private void prependChild(XmlNode2 n) {
    if (this.firstChild == null) {
      this.lastChild = n;
      this.firstChild = n;
      n.nextSibling = null;
      n.prevSibling = null;
    }
    else {
      n.nextSibling = firstChild;
      firstChild.prevSibling = n;
      firstChild = n;
    }
  }

  public String getText() {
    return this.buffer.toString();
  }

  public void setText(String s) {
    this.buffer.setLength(0);
    this.buffer.append(s);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
