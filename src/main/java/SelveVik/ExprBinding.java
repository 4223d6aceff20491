/*
 * Holds a node and a flag that are fixed at construction, plus a parent and two result flags that
 * setResult fills in later; until then the parent reads null and both flags read false.
 */
package SelveVik;

public final class ExprBinding {

    private AbstractNode m_node;
    private boolean m_flag;
    private AbstractNode m_parent;
    private boolean m_matched;
    private boolean m_resolved;

    public ExprBinding(final AbstractNode eventProvider, final boolean character) {
        m_node = eventProvider;
        m_flag = character;
    }

    /**
     * May be called more than once; each call replaces all three results.
     */
    public void setResult(final AbstractNode parent, final boolean matched, final boolean resolved) {
        m_parent = parent;
        m_matched = matched;
        m_resolved = resolved;
    }

    public boolean getFlag() {
        return m_flag;
    }

    public boolean isResolved() {
        return m_resolved;
    }

    public AbstractNode getParent() {
        return m_parent;
    }

    public AbstractNode getNode() {
        return m_node;
    }

    public boolean isMatched() {
        return m_matched;
    }

}
