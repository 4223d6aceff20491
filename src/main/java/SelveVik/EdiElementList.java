package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * List of EdiElement items backed by an ArrayList; get and set throw on indexes outside the
 * list.
 */
class EdiElementList {

    private List<EdiElement> items = new ArrayList<>();

    public EdiElementList() {
    }

    public void clear()
    {
        items.clear();
    }

    public int size()
    {
        return items.size();
    }

    public void add(EdiElement item) {
        items.add(item);
    }

    public EdiElement get(int index) {
        return items.get(index);
    }

    public void set(EdiElement child, int index) {
        items.set(index, child);
    }
}
