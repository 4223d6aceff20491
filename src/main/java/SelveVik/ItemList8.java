package SelveVik;

class ItemList8 extends ValueList {
   public CoderLink getItem(int index) {
      return (CoderLink)this.items.get(index);
   }
}
