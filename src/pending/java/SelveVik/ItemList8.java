package SelveVik;

class ItemList8 extends ValueList {
   public ItemEntry getItem(int index) {
      return (ItemEntry)this.items.get(index);
   }
}
