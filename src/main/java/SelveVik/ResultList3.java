package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * List of ElementNode3 items backed by an ArrayList; get and set throw on indexes outside the
 * list.
 */
class ResultList3 {

    private List<ElementNode3> items = new ArrayList<>();

    public ResultList3() {
    }

    public void clear()
    {
        items.clear();
    }

    public int size()
    {
        return items.size();
    }

    public void add(ElementNode3 item) {
        items.add(item);
    }

    public ElementNode3 get(int index) {
        return items.get(index);
    }

    public void set(ElementNode3 child, int index) {
        items.set(index, child);
    }
}
