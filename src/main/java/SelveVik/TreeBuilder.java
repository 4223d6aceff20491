package SelveVik;

import java.util.Hashtable;
import java.util.Stack;

class TreeBuilder
    implements ConfigParseHandler
{
    /**
     * A name pushed by onKey waits here until onValue uses it as a key or onSectionStart uses it as a
     * node name.
     */
    private Stack<String> names; //node names or keys
    private Stack<ElementNode> nodes; //nodes being built
    private Hashtable<String, ElementNode> nodesByName;

    public TreeBuilder()
    {
        this.names = new Stack<String>();
        this.nodes = new Stack<ElementNode>();
        this.nodesByName = new Hashtable<String, ElementNode>();
    }

    @Override
    public void onSectionStart(String name)
    {
        ElementNode node;
        // A null name means the node takes the pending name pushed earlier, so onKey must come
        // first or pop throws.
        if (name == null)
        {
            //use the pending name for the new node
            name = this.names.pop();
            node = new ElementNode(name);
            nodes.push(node);
        }
        else
        {
            //means create node
            node = new ElementNode(name);
            nodes.push(node);
        }
    }

    //end of element, pop and add to tree
    @Override
    public void onSectionEnd()
    {
        ElementNode node;
        // The last node left open is a root and is registered by name; a duplicate name replaces
        // the earlier root.
        if (nodes.size() == 1)
        {
            node = nodes.pop();
            nodesByName.put(node.getName(), node);
        }
        else
        {
            node = nodes.pop();
            // Nested nodes are attached to the enclosing node still on the stack instead of being
            // registered.
            ElementNode parent = nodes.peek();
            parent.addChild(node);
        }
    }

    //node name/key
    @Override
    public void onKey(String name)
    {
        names.push(name);
    }

    //value for the pending key
    @Override
    public void onValue(String value)
    {
        // Needs a pending key and an open node; otherwise the stack throws EmptyStackException.
        String key = names.pop();
        ElementNode parent = nodes.peek();
        parent.addValue(key, value);
    }

    public ElementNode getNode(String name)
    {
        if (name != null)
        {
            return nodesByName.get(name);
        }

        return null;
    }
}
