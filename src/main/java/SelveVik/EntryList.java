/*
 * Keeps a Vector of RowEntry items in step with the "entry" children of an XmlNode: each add,
 * remove and clear changes the node's children first and then the list. A list index i maps to
 * child position start + i, where start is the position of the first "entry" child, so the entries
 * must sit together among the children.
 */
package SelveVik;

import java.util.Vector;

class EntryList extends Vector implements Cloneable {

    XmlNode nodeSource;

    EntryList(XmlNode nodeSource) {
        this.nodeSource = nodeSource;
    }

    /**
     * Gives 0 when no child is named "entry"; e.g. children title, entry, entry give 1, so list
     * index 1 is child 2.
     */
    private int findEntryStart() {
        int i = 0, n = this.nodeSource.getChildCount();

        for (; i < n && !this.nodeSource.getChildAt(i).getLocalName().equals("entry"); i++) {}

        return (i == n) ? 0 : i;
    }

    @Override
    public void add(int index, Object element) {
        int start = findEntryStart();

        this.nodeSource.insertChild(((RowEntry) element).getInfo(), start + index);
        super.add(index, element);
    }

    @Override
    public boolean add(Object value) {
        this.nodeSource.addChild(((RowEntry) value).getInfo());

        return super.add(value);
    }

    @Override
    public void clear() {
        while (this.nodeSource.findChild("entry") != null) {
            this.nodeSource.removeChildByName("entry");
        }

        super.clear();
    }

    @Override
    public boolean remove(Object element) {
        this.nodeSource.removeChild(((RowEntry) element).getInfo());

        return super.remove(element);
    }

    @Override
    public Object remove(int index) {
        int start = findEntryStart();

        this.nodeSource.removeChildAt(start + index);

        return super.remove(index);
    }

    @Override
    public Object set(int index, Object element) {
        Object old = remove(index);

        add(index, element);

        return old;
    }
}
