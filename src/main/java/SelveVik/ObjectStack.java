/*
 * Last-in-first-out stack over a Vector whose last element is the top; pop and peek throw
 * ProviderException 3501 when it is empty.
 */
package SelveVik;

import java.util.Vector;

public class ObjectStack {
   private Vector<Object> items = new Vector();

   public void push(Object item) {
      this.items.add(item);
   }

   public Object pop() {
      if (this.isEmpty()) {
         throw new ProviderException(3501, "Stack is empty.");
      } else {
         Object item = this.items.get(this.size() - 1);
         this.items.removeElementAt(this.size() - 1);
         return item;
      }
   }

   public Object peek() {
      if (this.isEmpty()) {
         throw new ProviderException(3501, "Stack is empty.");
      } else {
         return this.items.get(this.size() - 1);
      }
   }

   public int size() {
      return this.items.size();
   }

   public boolean isEmpty() {
      return this.size() == 0;
   }

   public void clear() {
      this.items.clear();
   }

   public Object peekAt(int depth) {
      // Depth counts down from the top: 0 is the top and 1 the item under it; a depth beyond the
      // size makes Vector throw ArrayIndexOutOfBoundsException.
      return this.items.get(this.size() - depth - 1);
   }
}
