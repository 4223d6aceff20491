/*
 * Describes one node of a schema tree, a loop or segment with a name, label, occurrence limits and
 * child nodes, and reports validation problems about it to a listener. Kind 2 marks a loop and
 * kind 3 a segment, which isLoop and isSegment test on children. A new node has kind 1, and reset
 * sets any kind while restoring every other field to its default. reportMissing and reportCount
 * build a message and pass it with a numeric code to the listener, and do nothing when the
 * listener is null.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class SegmentNode extends BaseObject {

    private List<SegmentNode> children = new ArrayList<SegmentNode>();
    private int kind;
    private SegmentNode parent;
    private String name = "";
    private String label = "";
    /**
     * Both limits start at 1, so a new node is required and may occur once.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private boolean flagged = false;
    private int position = -1;

    public SegmentNode() {
        super();
        kind = 1;
        parent = null;
    }

    public void reset(int newKind) {
        children.clear();
        name = "";
        label = "";
        parent = null;
        minOccurs = 1;
        maxOccurs = 1;
        flagged = false;
        position = -1;
        kind = newKind;
    }

    public int getKind() {
        return kind;
    }

    public String getTagName() {
        return "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinOccurs() {
        return this.minOccurs;
    }

    public int getMaxOccurs() {
        return this.maxOccurs;
    }

    public boolean isOptional() {
        // A minimum of zero or less makes the node optional.
        return getMinOccurs() <= 0;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public SegmentNode getParent() {
        return this.parent;
    }

    protected void setParent(SegmentNode parent) {
        this.parent = parent;
    }

    public int getChildCount() {
        return this.children.size();
    }

    public SegmentNode getChild(int index) {
        return children.get(index);
    }

    /**
     * These casts throw ClassCastException when the child has another type, and getChild throws
     * IndexOutOfBoundsException for an index outside the list.
     */
    public MenuGroup getChildAsSegmentDef(int index) {
        return (MenuGroup)getChild(index);
    }

    public SourceRange getChildAsSourceRange(int index) {
        return (SourceRange)getChild(index);
    }

    public WildcardExpression getChildAsWildcardExpression(int index) {
        return (WildcardExpression)getChild(index);
    }

    public boolean isLoop(int index) {
        SegmentNode child = getChild(index);
        // getChild throws for an index outside the list, so only an in-range index reaches the
        // kind test.
        return child != null && child.getKind() == 2;
    }

    public boolean isSegment(int index) {
        SegmentNode child = getChild(index);
        return child != null && child.getKind() == 3;
    }

    public void reportMissing(EdiValidationListener context,
                              int line,
                              String code,
                              int pos,
                              int level) {
        if (context == null) {
            return;
        }

        StringBuilder desc = new StringBuilder();
        desc.append("The ");
        desc.append(this.getKind() == 2 ? "loop" : "segment");
        desc.append(" ");
        desc.append(getName());
        desc.append(" with tag ");
        // getTagName returns an empty string in this class, so the message shows no tag unless a
        // subclass overrides it.
        desc.append(getTagName());
        desc.append(" is required, but was not found.");
        if (!StringUtils2.isEmpty(code)) {
            desc.append("(Error processing segment: " + code + ")");
        }
        // Loops report code 31; segments and other kinds report code 30.
        if (this.getKind() != 2) {
            context.report(30, desc.toString(),
                           line, code, "000", "3", "", 0, pos, level);
        } else {
            context.report(31, desc.toString(),
                           line, code, "000", "I7", "", 0, pos, level);
        }
    }

    public void reportCount(EdiValidationListener context,
                            int num,
                            int line,
                            String code,
                            int pos,
                            int level) {
        if (context == null) {
            return;
        }

        StringBuilder desc = new StringBuilder();
        desc.append(this.getKind() == 2 ? "Loop" : "Segment");
        desc.append(" ");
        desc.append(getName());
        // The too-many report fires only when num is exactly one above a positive maximum: with a
        // maximum of 3 it fires at 4 but not at 5, and a maximum of 0 or less never triggers it.
        if (getMaxOccurs() > 0 && num == getMaxOccurs() + 1) {
            desc.append(" has more occurences that allowed by schema (" +
                        getMaxOccurs() + ")");
            context.report(32, desc.toString(),
                           line, code, "000",
                           this.getKind() == 2 ? "4" : "5",
                           "", 0, pos, level);
        } else if (num < getMinOccurs()) {
            desc.append(" has fewer occurences that allowed by schema (" +
                        getMinOccurs() + ")");
            context.report(33, desc.toString(),
                           line, code, "000",
                           this.getKind() == 2 ? "I7" : "I8",
                           "", 0, pos, level);
        }
    }

    @Override
    public String toString() {
        // A node with limits 0 and 1 prints as its tag followed by [0,1].
        return getTagName() + "[" + getMinOccurs() + "," + getMaxOccurs() + "]";
    }
}
