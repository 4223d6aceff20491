package SelveVik;

import java.util.StringTokenizer;

/**
 * Tree node with doubly linked children, used to resolve slash-separated paths with [n] and
 * [last()-k] indexes.
 */
public class XPathNode extends NodeBase {
    private XPathNode parent;
    private XPathNode previousSibling;
    private XPathNode nextSibling;
    private XPathNode firstChild;
    private XPathNode lastChild;
    StringBuffer text = new StringBuffer();
    int startIndex;
    int endIndex;
    int currentIndex;
    private int childCount = 0;
    private String name = "";
    private int selectedIndex = 0;
    private int level = 0;

    /**
     * Default constructor
     */
    public XPathNode() {
    }

    /**
     * Constructor that allows you to pass in the parent node and start position
     *
     * @param theParent
     * @param theStart
     */
    public XPathNode(XPathNode theParent, int theStart) {
        this(theParent, "", theStart);
    }

    /**
     * Constructor that allows you to pass in the node name, parent node and
     * start position
     *
     * @param theName
     * @param theParent
     * @param theStart
     */
    public XPathNode(XPathNode theParent, String theName, int theStart) {
        this.name = theName;
        this.parent = theParent;
        this.startIndex = theStart;
        this.currentIndex = theStart;
    }

    public void setLevel(int theLevel) {
        this.level = theLevel;
    }

    /**
     * Get the local name of the node
     *
     * @return string
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the local name of the node
     *
     * @param theValue
     */
    public void setName(String theValue) {
        this.name = theValue;
    }

    /**
     * Return the parent node
     *
     * @return
     */
    public XPathNode getParent() {
        return this.parent;
    }

    public int getChildCount() {
        return this.childCount;
    }

    /**
     * Consumes one token per level. A numeric index counts from one, or from zero when theBaseFlag
     * is set; with toFindSelf only index 1 is accepted, meaning this node.
     */
    public XPathNode selectPath(StringTokenizer theTokens, boolean toFindSelf, boolean theBaseFlag) {
        XPathNode node = null;
        int targetIndex = 0;
        int startPos = 0;
        String start = null;
        String token = theTokens.nextToken();
        if (token.equals("."))
            node = this;
        else if (token.equals(".."))
            node = this.parent;
        else {
            targetIndex = 0;
            // Determine if there is an index associated with the path
            int startBracket;
            String idx = "";
            if ((startBracket = token.indexOf('[')) > -1) {
                // A '[' with no ']' after it makes indexOf return -1 and substring throws.
                idx = token.substring(startBracket + 1, token.indexOf(']',
                        startBracket)).trim();
                token = token.substring(0, startBracket).trim();

            }
            if ((idx.length() > 0) && (this.firstChild != null)) {
                if (isNumeric(idx)) {
                    if (theBaseFlag)
                        targetIndex = XPathNode.parseInt(idx) + 1;
                    else
                        targetIndex = XPathNode.parseInt(idx);
                    // The range check uses the count of all children, not only those with a
                    // matching name, so an index in range can still fail to find a node.
                    if ((targetIndex < 1) // We start counting xpath elements
                            // at ONE
                            || (targetIndex > this.childCount)) // Missing node
                        return null;
                    else {
                        // Search forward for the element
                        if (toFindSelf == false) {
                            for (node = this.firstChild; node != null; node = node.nextSibling) {
                                if (node.matchesName(token))
                                    targetIndex--;
                                if (targetIndex == 0) // If the position was
                                    // reached, break out of
                                    // the loop
                                    break;
                            }
                            if (node == null) // Missing node
                                return null;
                            // selectedIndex keeps the index as written, without the base
                            // adjustment.
                            node.selectedIndex = XPathNode.parseInt(idx);
                        } else // We are looking for our self; there is only
                            // index 1
                            if (targetIndex != 1)
                                return null;
                    }
                } else if (idx.startsWith("last()") == false)
                    // Only numbers and 'last()' are recognized at this point
                    return null;
                else {
                    int offset = 0;
                    int pos;
                    if ((pos = idx.indexOf('-')) > -1) {
                        start = idx.substring(pos + 1).trim();
                        if (isNumeric(start) == false)
                            return null;
                        else
                            offset = XPathNode.parseInt(start);
                    }
                    node = this.lastChild;
                    // For last(), selectedIndex is taken from the count of all children minus the
                    // offset, while the search counts only matching names backwards.
                    startPos = (node.parent.childCount - offset);

                    while (node != null) {
                        if (node.matchesName(token)) {
                            if (offset == 0)
                                break;
                            else
                                offset--;
                        }
                        node = node.previousSibling;
                    }
                    if (node == null) // Missing node
                        return null;
                    node.selectedIndex = startPos;
                }
            } else if (toFindSelf == false) {
                // Search forward for the element
                for (node = this.firstChild; node != null; node = node.nextSibling)
                    if (node.matchesName(token))
                        break;
            }
        }
        // If are looking for ourself and matches, return this node
        if ((toFindSelf) && (this.matchesName(token)))
            node = this;

        // Are there more tokens and not at end of path
        if ((theTokens.hasMoreTokens()) && (node != null))
            return node.selectPath(theTokens, false, theBaseFlag);
        return node;
    }

    /**
     * Same search as selectPath but indexes count from zero, "@" and "$" stay on this node, and
     * ".." always returns null.
     */
    public XPathNode select(PathTokenizer theTokens) {
        int targetIndex = 0;
        XPathNode node = null;
        int startPos = 0;
        String start = null;

        String token = theTokens.nextToken();
        if (token.equals("@")) {
            node = this;
        } else if (token.equals("..")) {
            return null;
        } else if (token.equals("$")) {
            node = this;
        } else {
            // Default search from _first_ node of parent
            targetIndex = 0;
            node = null;
            // Determine if there is an index associated with the path
            int startBracket;
            String idx = "";
            if ((startBracket = token.indexOf("[")) > -1) {
                idx = token.substring(startBracket + 1,
                        token.indexOf("]", startBracket)).trim();
                token = token.substring(0, startBracket).trim();
            }
            if ((idx.length() > 0) && (this.firstChild != null)
                    && (isNumeric(idx))) {
                targetIndex = XPathNode.parseInt(idx);
                // A zero-based index is reduced once per matching child, and the search stops when
                // it goes below zero: [0] stops at the first match.
                if ((targetIndex < 0) // We start counting xpath elements
                        // at ZERO
                        || (targetIndex >= this.childCount))
                    // Missing node
                    return null;
                else {
                    // Search forward for the element
                    for (node = this.firstChild; node != null; node = node.nextSibling) {
                        if (node.matchesName(token))
                            targetIndex--;
                        if (targetIndex < 0)
                            // If the position was reached, break
                            // out of the loop
                            break;
                    }
                }
                if (node == null) {
                    // Missing node
                    return null;
                }
                node.selectedIndex = XPathNode.parseInt(idx);
            } else if ((idx.length() > 0) && (this.firstChild != null)
                    && (isNumeric(idx) == false)) {
                // Only numbers and 'last()' are recognized at this point
                if (idx.startsWith("last()") == false) {
                    return null;
                } else {
                    int offset = 0;
                    int pos;
                    if ((pos = idx.indexOf("-")) > -1) {
                        start = idx.substring(pos + 1).trim();
                        if (isNumeric(start) == false) {
                            return null;
                        } else {
                            offset = XPathNode.parseInt(start);
                        }
                    }

                    node = this.lastChild;
                    startPos = (node.parent.childCount - offset);
                    while (node != null) {
                        if (node.matchesName(token)) {
                            if (offset == 0) {
                                break;
                            } else {
                                offset--;
                            }
                        }
                        node = node.previousSibling;
                    }
                    if (node == null) {
                        // Missing node
                        return null;
                    }
                    node.selectedIndex = startPos;
                }
            } else {
                // Search forward for the element
                for (node = this.firstChild; node != null; node = node.nextSibling) {
                    if (node.matchesName(token)) {
                        break;
                    }
                }
            }
        }
        // Are there more tokens and not at end of path
        if ((theTokens.hasNext()) && (node != null)) {
            return node.select(theTokens);
        }
        return node;
    }

    public boolean matchesName(String theName) {
        // An empty name or "*" matches any node; otherwise names are compared without regard to
        // case.
        if ((theName.length() == 0) || (theName.equals("*")))
            return true;
        else
            return (this.name.equalsIgnoreCase(theName));
    }

    private static boolean isNumeric(String theString) {
        for (int i = 0; i < theString.length(); i++)
            if (Character.isDigit(theString.charAt(i)) == false)
                return false;
        return true;
    }

    /**
     * Gives no error on non-digits and wraps on overflow; callers check isNumeric first, which
     * also passes an empty string, giving 0.
     */
    private static int parseInt(String theString) {
        // This is only intended to be called with sequences of digits
        // of length 1 or more.
        int value = 0;

        for (int i = 0; i < theString.length(); i++)
            value = value * 10 + (theString.charAt(i) - '0');
        return value;
    }

    /**
     * Add a child node, as a sibling of any existing child nodes.
     */
    public void appendChild(XPathNode theNode) {
        theNode.parent = this;
        insertAfter(this.lastChild, theNode);
    }

    private void insertAfter(XPathNode theNode, XPathNode newNode) {
        // The count grows before linking, so it includes the new node whichever path is taken
        // below.
        this.childCount++;
        if ((this.firstChild == null) || (this.lastChild == null)
                || (theNode == null)) {
            linkLast(newNode);
            return;
        }
        XPathNode next = theNode.nextSibling;
        theNode.nextSibling = newNode;
        newNode.previousSibling = theNode;
        newNode.nextSibling = next;

        if (next == null)
            this.lastChild = newNode;
    }

    /**
     * With an existing child this puts the node at the front and leaves lastChild alone;
     * appendChild only reaches this when the list is empty.
     */
    private void linkLast(XPathNode theNode) {
        if (this.firstChild == null) {
            this.firstChild = theNode;
            this.lastChild = theNode;
            theNode.previousSibling = null;
            theNode.nextSibling = null;
        } else {
            theNode.nextSibling = this.firstChild;
            this.firstChild.previousSibling = theNode;
            this.firstChild = theNode;
        }
    }

    public String getText() {
        return this.text.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
