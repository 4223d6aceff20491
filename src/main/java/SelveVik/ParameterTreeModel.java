/*
 * Presents named parameters as a three-level Swing tree: a root, groups found by case-insensitive
 * name, and parameter entries under each group. Alongside the TreeModel calls, it numbers rows in
 * a flat list where each group takes one row and its entries follow only while the group is
 * expanded. nodeAt, indexOfName, getValueAt, setValueAt and setGroupCollapsed all share that
 * numbering, so collapsing a group shifts the row of everything after it. Values are path-escaped
 * and masked for display and path-unescaped when stored.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ParameterTreeModel implements TreeModel {

    class RootNode {

        public List<ParameterGroup> groups;

        public RootNode() {
            groups = new ArrayList<ParameterGroup>();
        }
    }

    public class ParameterGroup {

        public final String groupName;
        public List<ParameterTreeModel.ParameterNode> entries;
        public boolean collapsed;

        public ParameterGroup(String groupName) {
            this.groupName = groupName;
            entries = new ArrayList<ParameterNode>();
            collapsed = false;
        }
        
        public String toString() {
            return this.groupName;
        }
    }

    public static class ParameterNode {

        public static final String[] BOOLEAN_CHOICES = new String[]{"true", "false"};
        public final String name;
        public final String key;
        public final String type;
        public final Object defaultValue;
        public final boolean readOnly;
        public final boolean masked;
        public final boolean required;
        public Object value;

        public ParameterNode(String name, String key, String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required) {
            this.name = name;
            this.key = key;
            this.type = type;
            this.value = value;
            this.defaultValue = defaultValue;
            this.readOnly = readOnly;
            this.masked = masked;
            this.required = required;
        }

        public boolean isBooleanType() {
            // Only the type names Boolean and bool, ignoring case, count as boolean.
            return StringUtil.equalsIgnoreCase("Boolean", type) || StringUtil.equalsIgnoreCase("bool", type);
        }

        public String toString() {
            return this.name;
        }
    }
    private RootNode root;
    private EventListenerList listeners;

    public ParameterTreeModel() {
        listeners = new EventListenerList();
        root = new RootNode();
    }

    public void addEntry(String groupName, String entryName, String entryText, String type, Object value, Object defaultValue, boolean readOnly, boolean masked, boolean required) {
        ParameterGroup gNode = null;
        // The loop does not stop at a match, so if two groups share a name ignoring case, the
        // later one receives the entry; a null groupName throws NullPointerException.
        for (ParameterGroup node : this.root.groups) {
            if (groupName.equalsIgnoreCase(node.groupName)) {
                gNode = node;
            }
        }
        if (gNode == null) {
            gNode = new ParameterGroup(groupName);
            this.root.groups.add(gNode);
        }
        // entryText becomes the node's key, which indexOfName matches, and entryName becomes the
        // displayed name.
        gNode.entries.add(new ParameterNode(entryName, entryText, type, value, defaultValue, readOnly, masked, required));
    }

    @Override
    public Object getRoot() {
        return this.root;
    }

    @Override
    public Object getChild(Object o, int idx) {
        // Groups and entries are looked up by list position, so an index out of range throws
        // IndexOutOfBoundsException; any other node type has no children and yields null.
        if (o instanceof RootNode) {
            return ((RootNode) o).groups.get(idx);
        } else if (o instanceof ParameterGroup) {
            return ((ParameterGroup) o).entries.get(idx);
        }
        return null;
    }

    @Override
    public int getChildCount(Object o) {
        if (o instanceof RootNode) {
            return ((RootNode) o).groups.size();
        } else if (o instanceof ParameterGroup) {
            return ((ParameterGroup) o).entries.size();
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object o) {
        // Only parameter entries are leaves, so an empty group still reports as a non-leaf.
        if (o instanceof ParameterNode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return 0;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        this.listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        this.listeners.remove(TreeModelListener.class, l);
    }

    public int indexOfName(String field) {
        // The row numbering must match nodeAt: each group takes a row, and its entries follow only
        // when it is not collapsed. Entries are found by key (the property name the editor and the
        // selection report), not by their shown name. With duplicates, the last match wins.
        int idx = -1;

        int foundIdx = -1;
        for (ParameterGroup node : this.root.groups) {
            idx++;
            if (StringUtil.equalsNullSafe(node.groupName, field)) {
                foundIdx = idx;
            }
            if (!node.collapsed) {
                for (ParameterNode child : node.entries) {
                    idx++;
                    if (StringUtil.equalsNullSafe(child.key, field)) {
                        foundIdx = idx;
                    }
                }
            }
        }
        return foundIdx;
    }

    public Object getValueAt(int n) {
        Object value = null;

        Object node = nodeAt(n);
        if (node instanceof ParameterNode) {
            ParameterNode pNode = (ParameterNode) node;
            Object rawValue = pNode.value;
            // Path escaping is applied before the mask check, but the mask length comes from the
            // unescaped value: a masked value "secret" shows as "******".
            if (rawValue instanceof String && PathUtils2.isValidPath((String) rawValue)) {
                rawValue = PathUtils2.escape((String) rawValue);
            }
            // A masked entry with a null value falls to the else branch and shows null.
            if (pNode.masked && pNode.value != null) {
                int length = pNode.value.toString().length();
                StringBuilder mask = new StringBuilder(length);
                while (length-- > 0) {
                    mask.append("*");
                }
                value = mask.toString();
            } else {
                value = rawValue;
            }
        }
        return value;
    }

    public void setValueAt(int n, Object newValue) {
        Object node = nodeAt(n);
        // The new value is unescaped before the comparison, so escaped text read from getValueAt
        // compares against the unescaped stored form.
        if (newValue instanceof String && PathUtils2.isValidPath((String) newValue)) {
            newValue = PathUtils2.unescape((String) newValue);
        }
        if (node instanceof ParameterNode) {
            // Values differing only by case are not stored; a null current value or new value
            // is stored unless both are null.
            Object oldValue = ((ParameterNode) node).value;
            if ((oldValue == null || newValue == null) ? oldValue != newValue
                    : !StringUtil.equalsIgnoreCase(oldValue.toString(), newValue.toString())) {
                ((ParameterNode) node).value = newValue;
            }
        }
    }

    /**
     * Example: group A expanded with two entries, group B collapsed with three, then group C,
     * gives rows 0 A, 1 A's first entry, 2 A's second entry, 3 B and 4 C. Row 5 or a negative row
     * returns null.
     */
    public Object nodeAt(int n) {
        Object lastFound = null;

        int idx = -1;
        l1:
        for (ParameterGroup node : this.root.groups) {
            idx++;
            if (idx == n) {
                lastFound = node;
                break;
            }
            if (!node.collapsed) {
                for (ParameterNode child : node.entries) {
                    idx++;
                    if (idx == n) {
                        lastFound = child;
                        break l1;
                    }
                }
            }

        }
        return lastFound;
    }

    public void setGroupCollapsed(int n, boolean state) {
        Object node = nodeAt(n);
        // A row that lands on an entry, or on no node at all, is ignored.
        if (node instanceof ParameterGroup) {
            ((ParameterGroup) node).collapsed = state;
        }
    }
}
