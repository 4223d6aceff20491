/*
 * Gives typed access to the inherited items list, casting each element to ValueItem.
 */
package SelveVik;

class ValueItemList extends ValueList
{
   public ValueItem getItem(int index)
   {
      return (ValueItem)this.items.get(index);
   }
}
