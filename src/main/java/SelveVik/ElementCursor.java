package SelveVik;

/**
 * Walks a segment definition tree. index is the current child, and repeatCount is how many times
 * that child has matched. A kind of 2 is a sequence and 3 is a choice.
 */
class ElementCursor
{
    private SegmentNode nodes;
    private ElementCursor parent;
    private int index;
    private int repeatCount;

    public ElementCursor()
    {
        this.parent = null;
        this.nodes = null;
        this.index = 0;
        this.repeatCount = 0;
    }

    public ElementCursor(ElementCursor parentNode, SegmentNode nodesList, int startIndex)
    {
        this.parent = parentNode;
        this.nodes = nodesList;
        this.index = startIndex;
        this.repeatCount = 0;
    }

    public String getPath()
    {
        String prefix = (this.parent == null) ? "" : this.parent.getPath();
        // The bracket holds the 0-based occurrence. For example, a second match at child 3 gives
        // ".../3[1]".
        return prefix + "/" + this.index + "[" + (this.repeatCount - 1) + "]";
    }

    /**
     * Moves to the next child and resets the match count. Returns false once past the last child.
     */
    public boolean advance()
    {
        this.index++;
        this.repeatCount = 0;
        return this.index < this.nodes.getChildCount();
    }

    public boolean isSequenceStart()
    {
        return this.nodes.getKind() == 2;
    }

    public boolean isChoiceStart()
    {
        return this.nodes.getKind() == 3;
    }

    public String getName()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ?
            this.nodes.getChild(this.index).getTagName() : "";
    }

    public int getMinOccurs()
    {
        // This returns the child's max-occurs value despite the method name. Out of range gives 0.
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ? this.nodes.getChild(this.index).getMaxOccurs() : 0;
    }

    public int getOrder()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ? this.nodes.getChild(this.index).getPosition() : -1;
    }

    public boolean matchesName(String name)
    {
        return getName().equals(name);
    }

    public String getValue()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ? this.nodes.getChildAsSourceRange(this.index).getTagName() : "";
    }

    public String getDefaultValue()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ? this.nodes.getChildAsWildcardExpression(this.index).getTagName() : "";
    }

    public boolean isOptional()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ?
            this.nodes.isLoop(this.index) : false;
    }

    public boolean isRepeatable()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ?
            this.nodes.isSegment(this.index) : false;
    }

    public MenuGroup getChild()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ?
            this.nodes.getChildAsSegmentDef(this.index) : null;
    }

    public void increment()
    {
        this.repeatCount++;
    }

    public int getRepeatCount()
    {
        return this.repeatCount;
    }

    public void validateValue(EdiValidationListener handler, int line, String fieldId, int occurrence, int validationMode)
    {
        if ((this.index >= 0) && (this.index < this.nodes.getChildCount()))
        {
            this.nodes.getChild(this.index).reportCount(handler, this.repeatCount, line, fieldId, occurrence, validationMode);
        }
    }

    public void validateElement(EdiValidationListener handler, int line, Segment segment)
    {
        if ((this.index >= 0) && (this.index < this.nodes.getChildCount()))
        {
            SegmentNode child = this.nodes.getChild(this.index);
            // A required child that was never matched is reported as missing.
            if ((!child.isOptional()) && (this.repeatCount <= 0))
            {
                child.reportMissing(handler, line, segment != null ? segment.getSegmentName() : null, segment != null ? segment.getStartPosition(0) : -1, segment != null ? segment.getEndPosition(0) : -1);
            }
        }
    }

    public ElementCursor enter()
    {
        return (this.index >= 0) && (this.index < this.nodes.getChildCount()) ?
            new ElementCursor(this, this.nodes.getChild(this.index), 0) : null;
    }

    public ElementCursor getParent()
    {
        return this.parent;
    }

    /**
     * A choice that has already matched one child cannot move on. Otherwise this skips flagged
     * children and goes to the next one whose position is higher, or to any child when the current
     * position is -1.
     */
    public boolean nextSibling()
    {

        if ((this.repeatCount > 0) && (this.nodes.getKind() == 3))
        {
            return false;
        }
        this.repeatCount = 0;
        if ((this.index < 0) || (this.index >= this.nodes.getChildCount()))
        {
            return false;
        }
        int currentOrder = this.nodes.getChild(this.index).getPosition();
        for (int i = this.index + 1; i < this.nodes.getChildCount(); i++)
        {
            SegmentNode candidate = this.nodes.getChild(i);
            if (!candidate.isFlagged())
            {
                boolean matches = false;
                if (currentOrder == -1)
                {
                    matches = true;
                }
                else if (candidate.getPosition() > currentOrder)
                {
                    matches = true;
                }
                if (matches)
                {
                    this.index = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fails if the occurrence limit is reached. For ordered children, it prefers an exact-fit
     * child of the same position. If an ancestor fits exactly instead, it declines so that the
     * ancestor can take the segment.
     */
    public boolean matches(Segment segment)
    {
        if ((this.index < 0) || (this.index >= this.nodes.getChildCount()))
        {
            return false;
        }
        if ((this.repeatCount > 0) && (this.nodes.getKind() == 3))
        {
            return false;
        }
        if (!matchesName(segment.getName()))
        {
            return false;
        }
        if (((this.nodes.getKind() == 2) && (this.index == 0)) || isRepeatable())
        {
            if ((getMinOccurs() > 0) && (getRepeatCount() >= getMinOccurs()))
            {
                return false;
            }
        }
        int order = getOrder();
        if (order != -1)
        {
            int matchIndex = findMatch(this, order, segment);
            if (matchIndex >= 0)
            {
                this.index = matchIndex;
                return true;
            }
            for (ElementCursor state = this.parent; state != null; state = state.parent)
            {
                int ancestorMatch = findMatch(state, order, segment);
                if (ancestorMatch >= 0)
                {
                    return false;
                }
            }
            return matchesName(segment.getName());
        }
        return true;
    }

    /**
     * Searches same-position unflagged children, forward then back from the current one, for a
     * same-name child with zero mismatches. It stops at the first position change. Returns -1 if
     * none is found.
     */
    private static int findMatch(ElementCursor state, int order, Segment segment)
    {
        if ((state.index < 0) || (state.index >= state.nodes.getChildCount()))
        {
            return -1;
        }
        if (!state.matchesName(segment.getName()))
        {
            return -1;
        }
        int distance = state.computeDistance(state.index, segment);
        if (distance == 0)
        {
            return state.index;
        }
        int currentOrder = state.getOrder();
        for (int i = state.index + 1; i < state.nodes.getChildCount(); i++)
        {
            SegmentNode candidate = state.nodes.getChild(i);
            if (!candidate.isFlagged())
            {
                if (candidate.getPosition() != currentOrder) break;
                if (candidate.getTagName().equals(segment.getName()))
                {
                    if (state.computeDistance(i, segment) == 0)
                    {
                        return i;
                    }
                }
            }
        }
        for (int i = state.index - 1; i >= 0; i--)
        {
            SegmentNode candidate = state.nodes.getChild(i);
            if (!candidate.isFlagged())
            {
                if (candidate.getPosition() != currentOrder) break;
                if (candidate.getTagName().equals(segment.getName()))
                {
                    if (state.computeDistance(i, segment) == 0)
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // Returns the mismatch count of the segment against the child's definition, or 10000 when there is none.
    private int computeDistance(int targetIndex, Segment segment)
    {
        SegmentNode targetNode = this.nodes.getChild(targetIndex);
        CountingListener summary = new CountingListener();
        MenuGroup childDef = null;
        if (targetNode.getKind() == 2)
        {
            childDef = ((SourceRange) targetNode).getChildAsSegmentDef(0);
        }
        else if (targetNode.getKind() == 1)
        {
            childDef = (MenuGroup) targetNode;
        }
        if (childDef != null)
        {
            segment.validateAgainst(childDef, summary);
            return summary.getCount();
        }
        return 10000;
    }

}
