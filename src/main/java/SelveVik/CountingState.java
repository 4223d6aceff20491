/*
 * Base for per-group aggregate state held as a tree node. It keeps a row count, an optional set of
 * already seen values used to drop duplicates, and the value it was created with. Subclasses
 * supply newInstance for copy and onReset for their own fields. reset clears the base count and
 * seen set before calling onReset.
 */
package SelveVik;

import java.util.HashSet;

public abstract class CountingState extends BaseNode2 {
   private long count = 0L;
   /**
    * Created lazily by dedupe, so a state that never deduplicates keeps it null.
    */
   private HashSet<Object> seen;
   private final Object initialValue;

   protected CountingState(Object value) {
      super(value, -99, false);
      this.initialValue = value;
   }

   // Returns NULL_VALUE for a non-leaf value that was already seen
   TreeNode2 dedupe(TreeNode2 node, QueryExecutionContext connection) {
      // Null and leaf nodes pass through unchanged and never enter the seen set.
      if (node != null && !node.isLeaf()) {
         if (this.seen == null) {
            this.seen = new HashSet<Object>();
         }

         TreeNode2 converted = node;

         try {
            // Duplicates are judged on the converted data; if conversion throws, the node's own
            // data is used instead.
            converted = TypeConstants.convert(node, node.getDepth(), node.getDeclaredType(), connection);
         } catch (Exception e) {
         }

         // Membership uses the data's equals and hashCode. The first occurrence is recorded and
         // returned; later equal ones become NULL_VALUE.
         if (this.seen.contains(converted.getData())) {
            return StatusCode.NULL_VALUE;
         } else {
            this.seen.add(converted.getData());
            return node;
         }
      } else {
         return node;
      }
   }

   protected abstract void onReset();

   protected abstract CountingState newInstance();

   public CountingState copy() {
      CountingState state = this.newInstance();
      state.count = this.count;
      // The copy receives the same HashSet object, not a new one, so values added or cleared
      // through either state are visible to both.
      state.seen = this.seen;
      return state;
   }

   public void reset() {
      this.count = 0L;
      if (this.seen != null) {
         this.seen.clear();
      }

      this.onReset();
   }

   public void increment() {
      ++this.count;
   }

   public long getCount() {
      return this.count;
   }

   /** The value this state was created with. */
   public Object getInitialValue() {
      return this.initialValue;
   }

   /**
    * Unlike reset, this leaves the seen set and all subclass state untouched.
    */
   protected void resetCount() {
      this.count = 0L;
   }
}
