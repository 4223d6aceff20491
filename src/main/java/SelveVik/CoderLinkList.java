/*
 * Typed access to ValueList's items, casting each fetched element to CoderLink.
 */
package SelveVik;

class CoderLinkList extends ValueList {
   public CoderLink getItem(int index) {
      return (CoderLink)this.items.get(index);
   }
}
