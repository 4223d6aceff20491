/*
 * Collects two public Segment values, set directly or through setters, and a private item list
 * that can only be appended to. It also exposes a holder list by reference, so callers fill the
 * list itself.
 */
package SelveVik;

import java.util.ArrayList;

class SourceBuilder {
    
    
    public Segment first = null;
    public Segment second = null;
    private ArrayList<SourceItem> items = new ArrayList<SourceItem>();
    private  ArrayList<SourceHolder> holders = new  ArrayList<SourceHolder>();
    
    public void setFirst(Segment first) {
        this.first = first;
    }

    public void setSecond(Segment second) {
        this.second = second;
    }
    
    public void addItem(SourceItem item) {
        items.add(item);
    }    

  public ArrayList<SourceHolder> getHolders() {
    return holders;
  }
}
