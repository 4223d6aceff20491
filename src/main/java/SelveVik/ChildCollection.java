package SelveVik;

import java.util.ArrayList;

/**
 * Children collection for collection nodes.
 */
public class ChildCollection {

    private ArrayList<SelectItem> children = new ArrayList<SelectItem>();

    /**
     * Adds a child collection.
     * @param storeOptions The store options to use.
     * @param fetchOptions The fetch options to use.
     * @param statement    The owning statement.
     */
    public void addChild(int storeOptions, int fetchOptions, SelectItem statement) throws Exception
        {
            // The child replaces the statement in its owner, when there is one, so the owner then
            // refers to the new child.
            Assertions.check(statement != null);
            SqlExpression owner = statement.getParent();
            SelectItem child = statement.withOption(storeOptions, this);
            child.setState(fetchOptions);
            if (owner != null)
                owner.replaceChild(statement, child);

            children.add(child);
        }

    /**
     * Gets a value indicating whether there are multiple children active.
     */
    public boolean hasMultipleActive()
        {
            int activeCount = 0;
            for(SelectItem child : children)
            {
                if (!child.isClosed())
                    activeCount++;
            }
            return activeCount > 1;
        }

    /**
     * Gets a collection of the children.
     */
    public ArrayList<SelectItem> getChildren()
        {
            // Returns the live list, not a copy.
            return (children);
        }
}
