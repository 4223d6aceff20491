/*
 * Tracks one XML element's namespace scope: an element id plus three string lists. The element and
 * alias namespace lists feed MappingTable, both for matching and when written out by writeTo. The
 * used-namespace list acts as a set, since entries are compared with TextBuffer.matches rather
 * than plain equality. resetScope returns everything to the empty state with id -1.
 */
package SelveVik;

/**
 * Holds the namespace scope of an XML element.
 */
class XmlElementScope
{
    private int elementId;
    private StringList elementNamespaces;
    private StringList aliasNamespaces;
    private StringList usedNamespaces;

    public XmlElementScope()
    {
        this.elementNamespaces = new StringList();
        this.aliasNamespaces = new StringList();
        this.usedNamespaces = new StringList();
        // The lists must exist before this call, because resetScope clears them rather than
        // creating them.
        resetScope();
    }

    public void resetScope()
    {
        this.usedNamespaces.clear();
        // An id of -1 marks a scope with no element assigned.
        this.elementId = -1;
        this.elementNamespaces.clear();
        this.aliasNamespaces.clear();
    }

    public int getElementId()
    {
        return elementId;
    }

    public void setElementId(int v)
    {
    	elementId = v;
    }

    public void writeTo(MappingTable path)
    {
        // Hands over the list objects themselves, so later changes to this scope's lists may show
        // through the mapping table.
        path.setElementNamespaces(this.elementNamespaces);
        path.setAliasNamespaces(this.aliasNamespaces);
    }

    public boolean matchesNamespace(String namespace, 
                                    TextBuffer alias)
    {
        return MappingTable.matchNamespace(this.elementNamespaces, 
            this.aliasNamespaces, namespace, alias);
    }

    public boolean isNamespaceUsed(String value)
    {
        TextBuffer ns = new TextBuffer();
        ns.assign(value);
        for (int i = 0; i < this.usedNamespaces.size(); i++)
        {
            String compare = this.usedNamespaces.get(i);
            // Matching goes through TextBuffer.matches, so the test can differ from String.equals.
            if (ns.matches(compare))
            {
                return true;
            }
        }
        return false;
    }

    public int getUsedNamespaceCount()
    {
        return this.usedNamespaces.size();
    }

    public void addUsedNamespace(String value)
    {
        // Skipping values that already match keeps each namespace in the list only once.
        if (!this.isNamespaceUsed(value))
        {
            this.usedNamespaces.add(value);
        }
    }

    public void removeUsedNamespace(String value)
    {
        TextBuffer ns = new TextBuffer();
        ns.assign(value);
        // Scans backward and stops at the first hit, so only the last matching entry is removed.
        for (int i = this.usedNamespaces.size() - 1; i >= 0; i--)
        {
            String compare = this.usedNamespaces.get(i);
            if (ns.matches(compare))
            {
                this.usedNamespaces.remove(i);
                break;
            }
        }
    }

    public void copyUsedNamespaces(StringList names)
    {
    	// Clearing first means the caller's list ends up holding only this scope's used
    	// namespaces.
    	names.clear();
        for (int i = 0; i < this.usedNamespaces.size(); i++)
        {
            names.add(this.usedNamespaces.get(i));
        }
    }

    /**
     * Describes the element id and its namespaces.
     * @return The string representation of the scope.
     */
    @Override
	public String toString()
    {
        TextBuffer buf = new TextBuffer();
        buf.assign("XmlElementId:");
        buf.append("" + this.elementId);
        buf.append(" UsedNS:");
        // Alias namespaces are left out of this description.
        buf.append(this.usedNamespaces.toString());
        buf.append(" EleNS:");
        buf.append(this.elementNamespaces.toString());
        return buf.toString();
    }
    
}
