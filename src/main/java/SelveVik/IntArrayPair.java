/*
 * Parallel key and value int arrays of one capacity, size from zero.
 */
package SelveVik;

public final class IntArrayPair {
   public final int[] keys;
   public final int[] values;
   public int size = 0;

   IntArrayPair(int capacity) {
      this.keys = new int[capacity];
      this.values = new int[capacity];
   }
}
