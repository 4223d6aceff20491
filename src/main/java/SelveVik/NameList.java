/*
 * Holds a name, a label and a list of child strings, and answers lookups and key listings by
 * passing that list to NameValueUtil. withNames and copy build new instances that share the same
 * list object, so a change to the list shows through every copy.
 */
package SelveVik;

import java.util.List;

public final class NameList
        implements StringLookup {
    public final String name;
    public final String label;
    public final List<String> children;

    public NameList(String name, String value, List<String> children) {
        this.name = name;
        label = value;
        this.children = children;
    }

    public static NameList withNames(NameList superNode, String name, String value) {
        return new NameList(name, value, superNode.children);
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String lookup(String key) {
        return NameValueUtil.valueOf(children, key);
    }

    @Override
    public String[] listKeys() {
        return NameValueUtil.toArray(children);
    }

    public NameList copy() {
        return new NameList(name, label, children);
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        return copy();
    }
}
