/*
 * ValueList whose getItem casts the element at index to Range.
 */
package SelveVik;

class ItemList extends ValueList {
  public Range getItem(int index) {
    return (Range) items.get(index);
  }
}
