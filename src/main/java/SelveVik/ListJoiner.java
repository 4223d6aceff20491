/*
 * Joins node values into one string, converting non-text nodes to text through the context's
 * cursor. The joined text is this node's data, and the node counts as a leaf until the first value
 * arrives.
 */
package SelveVik;

import java.util.List;

/**
 * Concatenates a list of values into a single string value.
 */
class ListJoiner extends CountingState
{
    private StringBuilder buffer;

    /**
     * Creates a new instance of a ListJoiner object.
     */
    public ListJoiner()
    {
        super(null);
    }

    private String valueToString(TreeNode2 value, QueryExecutionContext context)
    {
        if (value.isLeaf())
            return null;
        if (value.getDepth() != TypeConstants.registry.text.getCode()) {
            return context.openCursor(true).toText(value.getData());
        }
        return (String)value.getData();
    }

    public void appendValue(TreeNode2 parent, List<TreeNode2> child, QueryExecutionContext context)
    {
        String value = valueToString(parent, context);
        // The first value creates the buffer and gets no separator. Each later value is preceded
        // by the first child's text, or by a comma when there is no child or it converts to null.
        // Appending a, b and c without children gives a,b,c.
        if (buffer == null)
            buffer = new StringBuilder();
        else
        {
            String defaultValue = null;
            if (child != null && child.size() > 0)
            {
                defaultValue = valueToString(child.get(0), context);
                if (defaultValue == null)
                    defaultValue = ",";
            }
            buffer.append(defaultValue == null ? "," : defaultValue);
        }

        buffer.append(value);
    }

    @Override
    protected CountingState newInstance()
    {
        ListJoiner copy = new ListJoiner();
        if (buffer != null)
            copy.buffer = new StringBuilder(buffer.toString());
        return copy;
    }

    @Override
    protected void onReset()
    {
        // Reset empties the buffer but keeps it, so afterwards isLeaf is false and getData returns
        // an empty string, not null.
        if (buffer != null)
            buffer.setLength(0);
    }

    @Override
    public boolean isLeaf()
    {
        return buffer == null;
    }

    @Override
    public void setData(Object value) {
    }

    @Override
    public Object getData()
    {
        return isLeaf() ? null : buffer.toString();
    }
}
