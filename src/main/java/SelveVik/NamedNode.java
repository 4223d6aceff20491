package SelveVik;

/**
 * A named stream element.
 *
 */
class NamedNode extends NodeList
{
// Data Members

    public String label = "";

// Constructors

    /**
     * Create a NamedNode.
     *
     * @param name The name of the requested output
     */
	public NamedNode(String name)
	{
		// The name passed in is both the label and the value getName returns.
		label = name;
	}

// NodeList overrides

    /** Returns the stream name. */
    @Override
    public String getName()
    {
        return label;
    }

    /** Returns the transformation - empty. */
    @Override
    public String getNamespace()
    {
        return "";
    }

    /** Returns the type of this node */
    @Override
    public int getIndex()
    {
		// Fixed node type code for named stream nodes.
		return 2;
    }

    /** Return the segment that defines the stream */
    @Override
    public Segment getAttributes()
    {
        PathNode tag = getParent();
        if (tag != null)
            return tag.getAttributes();
        // Returns null when the node has no parent.
        return null;
    }

}
