package SelveVik;

import java.util.ArrayList;

/**
 * Children collection for collection nodes.
 */
public class ChildCollection {

    private ArrayList<Session3> children = new ArrayList<Session3>();

    /**
     * Adds a child collection.
     * @param storeOptions The store options to use.
     * @param fetchOptions The fetch options to use.
     * @param statement    The owning statement.
     */
    public void addChild(int storeOptions, int fetchOptions, Session3 statement) throws Exception
        {
            // The child replaces the statement in its owner, when there is one, so the owner then
            // refers to the new child.
            Assertions.check(statement != null);
            SqlExpression owner = statement.getParent();
            Session3 child = statement.withOption(storeOptions, this);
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
            for(Session3 child : children)
            {
                if (!child.isClosed())
                    activeCount++;
            }
            return activeCount > 1;
        }

    /**
     * Gets a collection of the children.
     */
    public ArrayList<Session3> getChildren()
        {
            // Returns the live list, not a copy.
            return (children);
        }
}
