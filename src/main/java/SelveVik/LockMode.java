/*
 * Fixed set of four lock modes ordered by declaration: compareTo gives EXCLUSIVE_READ_ONLY the
 * lowest ordinal and SHARED_READ_ONLY the highest.
 */
package SelveVik;

public class LockMode implements Comparable {
   private String name;
   public static final LockMode EXCLUSIVE_READ_ONLY = new LockMode("ExclusiveReadOnly");
   public static final LockMode EXCLUSIVE_READ_WRITE = new LockMode("ExclusiveReadWrite");
   public static final LockMode NONEXCLUSIVE_READ_ONLY = new LockMode("NonexclusiveReadOnly");
   public static final LockMode SHARED_READ_ONLY = new LockMode("SharedReadOnly");
   /**
    * Static fields initialize in textual order, so the constants take ordinals 0 to 3 from the
    * default zero before this initializer resets the counter.
    */
   private static int nextOrdinal = 0;
   private final int ordinal;

   private LockMode(String name) {
      this.ordinal = nextOrdinal++;
      this.name = name;
   }

   @Override
   public String toString() {
      return this.name;
   }

   public int compareOrdinal(LockMode other) {
      return this.ordinal - other.ordinal;
   }

   @Override
   public int compareTo(Object other) {
      return this.compareOrdinal((LockMode)other);
   }
}
