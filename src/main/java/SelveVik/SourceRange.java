package SelveVik;

/**
 * Range node with up to two children: the child at index 0 is the minimum
 * and the child at index 1 the maximum.
 *
 * @see SegmentNode
 */
public class SourceRange extends SegmentNode {


    /**
     * represent a range data type.
     */
    public SourceRange() {
        super();
        // Two slots are reserved: the minimum at index 0 and the maximum at index 1.
        reset(2); //because range tag can have min and max values
    }

    @Override
    public String getTagName() {
        if (isLoop(0)) //if first item is a loop then return its tag name
            return getChildAsSourceRange(0).getTagName();
        else if(getChildCount() > 0) //else display first child
            return getChild(0).getTagName();

        // With no children the tag name is empty, and toString gives "{ [min,max] }".
        return "";
    }

    @Override
    public String toString() {
        return "{ " + getTagName() + "[" + getMinOccurs() + "," +
            getMaxOccurs() + "] }";
    }
}
