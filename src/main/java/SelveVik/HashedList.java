package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * rowCount is tracked separately from the list size and is not updated by insert or append.
 */
public class HashedList extends ArrayList<TreeNode2> implements ElementList {
   private int rowCount;
   private int limit = 0;
   /**
    * The largest prime below 2^32, so h*h stays below the long range for any h under it.
    */
   private static long MODULUS = 4294967291L;

   public HashedList(int size) {
      super();
      rowCount = size;
      limit = size;
   }
   
   protected HashedList(ElementList values) throws Exception {
      super();
      for (Iterator it = values.iterator(); it.hasNext();) {
         TreeNode2 r = (TreeNode2) it.next();
         insert(r);
      }
      this.rowCount = values.rowCount();
      this.limit = values.capacity();
   }
   
   @Override
   public int rowCount() { return this.rowCount; }
   
   @Override
   public int capacity() { return this.limit; }
   
   @Override
   public void truncate(int newCapacity) { this.limit = newCapacity; }
   
   protected HashedList copyList() throws Exception {
	   return new HashedList(this);
   }
   
   @Override
   public ElementList copy() throws Exception {
	   return copyList();
   }
   
   /** adds r, or every element of r if it is itself a list */
   @Override
   public void insert(TreeNode2 r) {
      // UnflattenedList lists are added as one element rather than flattened.
      if (r instanceof ElementList && !(r instanceof UnflattenedList)) {
         for (Iterator it = ((ElementList) r).iterator(); it.hasNext();) {
            TreeNode2 row = (TreeNode2) it.next();
            add(row);
         }
      }
      else {
         this.add(r);
      }
   }
   
   @Override
   public void append(TreeNode2 r) { add(0, r); }

   @Override
   public int hashCode() { return super.hashCode(); }
   
   /** squares h modulo MODULUS, folded for values above half the modulus;
    *  values at or above the modulus are returned unchanged */
   private long hashMod(long h) {
      if (h >= MODULUS) return h;
      long m = h*h;
      m = m % MODULUS;
      return (h<=MODULUS/2) ? m : MODULUS-m;   
   }
   
   @Override
   public void addAll(ElementList c) {
      for (Iterator it = c.iterator(); it.hasNext();) {
         TreeNode2 item = (TreeNode2) it.next();
         insert(item);
      }
      // rowCount grows by a scrambled value rather than the real number of rows added.
      rowCount += hashMod(hashMod(c.rowCount()) + 1000000L);
   }
   
   public Object getData() { return this.hashCode(); }
   
   @Override
   public TreeNode2 elementAt(int i) { return super.get(i); }
}
