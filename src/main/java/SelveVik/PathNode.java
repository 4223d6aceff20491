/*
 * A node in a tree whose siblings are linked both ways; it resolves XPath-like path expressions
 * and builds indexed paths back to itself. The base class reports no children, no name and no
 * schema, so subclasses supply these. select takes tokens from a DelimitedTokenizer. With
 * mustExist set, the first step is checked against this node itself; each later step is matched
 * against the children of the previous result.
 */
package SelveVik;

class PathNode {
  private PathNode parent = null;

  private PathNode nextSibling = null;
  private PathNode prevSibling = null;

  public PathNode getParent() {
    return parent;
  }

  public void setParent(PathNode parent) {
    this.parent = parent;
  }

  public int childCount() {
    return 0;
  }

  public PathNode firstChild() {
    return null;
  }

  public PathNode lastChild() {
    return null;
  }

  public String getName() {
    return "";
  }

  public String getNamespace() {
    return "";
  }

  public int getIndex() {
    return 0;
  }

  public PathNode getNextSibling() {
    return this.nextSibling;
  }

  /**
   * Also sets the new sibling's back link, so prevSibling stays consistent for the backward walk
   * that last() uses.
   */
  public void setNextSibling(PathNode nextSibling) {
    this.nextSibling = nextSibling;

    if(nextSibling != null) {
      nextSibling.prevSibling = this;
    }
  }

  public void setPrevSibling(PathNode prevSibling) {
    this.prevSibling = prevSibling;

    if(prevSibling != null) {
      prevSibling.nextSibling = this;
    }
  }

  public void onChildAdded(PathNode child) {
  }

  public void onChildInserted(PathNode child, int index) {
  }

  public Segment getAttributes() {
    return null;
  }

  public Segment getSchema() {
    return null;
  }

  /**
   * Looks the name up through getSchema's findElement and compares the values ignoring case; no
   * schema or no such entry gives false.
   */
  public boolean matchesAttribute(String attrName, String attrValue) {
    Segment r = getSchema();

    if(r == null) return false;

    XmlNodeCursor c = r.findElement(attrName);
    if(c == null) return false;

    return attrValue.equalsIgnoreCase(c.getCurrentValue());
  }

  /**
   * Works like matchesAttribute, except that a null value only checks that the entry exists.
   */
  public boolean matchesAttributeOrAny(String attrName, String attrValue) {
    Segment r = getSchema();

    if(r == null) return false;

    XmlNodeCursor c = r.findElement(attrName);
    if(c == null) return false;

    if(attrValue == null) return true;

    return attrValue.equalsIgnoreCase(c.getCurrentValue());
  }

  /**
   * Null, empty or "*" matches any node; otherwise the name may equal either getName or
   * getNamespace, ignoring case.
   */
  public boolean matchesName(String name) {
    if(name == null || name.length() == 0 || name.equals("*")) return true;

    if(name.equalsIgnoreCase(getName())) return true;
    else
      return name.equalsIgnoreCase(getNamespace());
  }

  /**
   * Consumes one token per step and recurses on the result with mustExist false, so only the first
   * step is tested against this node. A step that finds nothing returns null.
   */
  public PathNode select(DelimitedTokenizer tk, boolean mustExist) {
    String tok;
    PathNode aReturn = null;

    tok = tk.nextToken();

    if(tok.equals("."))
      aReturn = this;
    else if(tok.equals(".."))
      aReturn = parent;
    else {
      int openP = 0, closeP = 0;

      String s;
      String pred = "";

      openP = tok.indexOf("[");
      if(openP > -1) {
        closeP = tok.indexOf("]", openP);

        pred = tok.substring(openP + 1, closeP).trim();

        s = tok;
        tok = tok.substring(0, openP).trim();

        // trailing text after the closing bracket is not supported
        if(closeP + 1 < s.length() && s.substring(closeP + 1).trim().length() > 0) return null;
      }

      // With mustExist, an empty step name such as "[1]" skips the name test.
      if(tok.length() > 0 && mustExist) if(!matchesName(tok)) return null;

      // With no predicate, or with no children at all, the step picks the first child whose name
      // matches, and the predicate is ignored.
      if(pred.length() == 0 || firstChild() == null) {
        if(!mustExist) {
          aReturn = firstChild();

          while(aReturn != null && !aReturn.matchesName(tok)) aReturn = aReturn.nextSibling;
        }
      } else {
        if(isNumeric(pred)) {
          int index = parseInt(pred);

          // The bound is the total childCount, not the count of same-named children. Too few
          // matches leave aReturn null. Example: children a, b, a with "a[2]" pass a (index 1),
          // then b, then a (index 0), and return the third child. With mustExist only index 1
          // passes.
          if(index < 1 || index > childCount()) return null;

          if(!mustExist) {
            aReturn = firstChild();

            while(aReturn != null) {
              if(aReturn.matchesName(tok)) --index;

              if(index == 0) break;

              aReturn = aReturn.nextSibling;
            }
          } else if(index != 1) return null;
        } else if(pred.startsWith("@")) {
          int equalSign;
          int closeQuote;

          String attrName;
          String attrValue = "";

          // Example "@id='x'": the name is "id"; the quote loops move forward past the quote at 4
          // and back from the quote at 6, leaving substring(5, 6) = "x". Only the quote character
          // found at the end is stripped from both sides. Without "=", the value stays "", so only
          // an empty value matches.
          equalSign = pred.indexOf("=", 1);
          if(equalSign > 1) {
            attrName = pred.substring(1, equalSign).trim();

            // strip quotes

            char chQ;

            closeQuote = ++equalSign;
            int len = pred.length() - 1;

            chQ = pred.charAt(len);
            if(chQ == '"' || chQ == '\'') while(closeQuote < len && pred.charAt(closeQuote) == chQ) ++closeQuote;

            chQ = pred.charAt(len);
            if(chQ == '"' || chQ == '\'') while(len >= closeQuote && pred.charAt(len) == chQ) --len;

            attrValue = pred.substring(closeQuote, len + 1).trim();
          } else
            attrName = pred.substring(1).trim();

          if(!mustExist) {
            aReturn = firstChild();

            while(aReturn != null) {
              if(aReturn.matchesName(tok) && aReturn.matchesAttribute(attrName, attrValue)) break;

              aReturn = aReturn.nextSibling;
            }
          } else if(!matchesAttribute(attrName, attrValue)) return null;
        } else if(pred.startsWith("last()")) {
          int pos = 0;

          // last() alone picks the last matching child; last()-n skips n matching children while
          // walking backwards, so last()-1 is the second-to-last.
          if((openP = pred.indexOf("-")) > -1) {
            String num = pred.substring(openP + 1).trim();
            if(!isNumeric(num)) return null;

            pos = parseInt(num);
          }

          aReturn = lastChild();

          while(aReturn != null) {
            if(aReturn.matchesName(tok)) {
              if(pos == 0) break;
              --pos;
            }

            aReturn = aReturn.prevSibling;
          }

        } else {
          String child;
          String childValue = "";

          int equalSign;
          int closeQuote;

          // Without "=", childValue stays "" rather than null, so the entry's value must itself be
          // empty to match.
          if((equalSign = pred.indexOf("=")) > 0) {
            child = pred.substring(0, equalSign).trim();

            // strip quotes

            char chQ;

            closeQuote = ++equalSign;
            int len = pred.length() - 1;

            chQ = pred.charAt(len);
            if(chQ == '"' || chQ == '\'') while(closeQuote < len && pred.charAt(closeQuote) == chQ) ++closeQuote;

            chQ = pred.charAt(len);
            if(chQ == '"' || chQ == '\'') while(len >= closeQuote && pred.charAt(len) == chQ) --len;

            childValue = pred.substring(closeQuote, len + 1).trim();
          } else
            child = pred.trim();

          if(!mustExist) {
            aReturn = firstChild();

            while(aReturn != null) {
              if(aReturn.matchesName(tok) && aReturn.matchesAttributeOrAny(child, childValue)) break;

              aReturn = aReturn.nextSibling;
            }
          } else if(!matchesAttributeOrAny(child, childValue)) return null;
        }
      }
    }

    // With mustExist the result is always this node, whatever the step resolved, including "." and
    // "..". Later steps then start from here.
    if(mustExist) aReturn = this;

    if(tk.hasMoreTokens() && aReturn != null) {
      return aReturn.select(tk, false);
    } else
      return aReturn;
  }

  /**
   * The root yields ""; any other node gets its parent's path plus "/name[k]".
   */
  public String getPath() {
    if(parent != null)
      return parent.buildPath(this);
    else
      return "";
  }

  /**
   * k counts the children named like node, ignoring case, up to and including it. Children b, c, b
   * under "/a[1]" give "/a[1]/b[2]" for the second b. If node is not among the children, only this
   * node's path is returned.
   */
  protected String buildPath(PathNode node) {
    String path = getPath();

    int cnt = 0;

    String name = node.getName();
    PathNode n = firstChild();

    while(n != null) {
      if(name.equalsIgnoreCase(n.getName())) ++cnt;
      if(n == node) return path + "/" + name + "[" + cnt + "]";

      n = n.getNextSibling();
    }

    return path;
  }

  private static boolean isNumeric(String str) {
    int sz = str.length();
    for(int i = 0; i < sz; ++i)
      if(!Character.isDigit(str.charAt(i))) return false;

    return true;
  }

  /**
   * Expects digits only, as isNumeric checks before each call; "" gives 0.
   */
  private static int parseInt(String str) {
    int aReturn = 0;

    int sz = str.length();
    for(int i = 0; i < sz; ++i)
      aReturn = (aReturn * 10) + (str.charAt(i) - '0');

    return aReturn;
  }

}
