/*
 * Tracks the current element path as three parallel arrays indexed by depth: name, a per-level
 * index, and a count of siblings pushed at that level. The arrays start at 16 entries and all
 * double together when full. Callers must balance push and pop. toPath builds the slash-separated
 * path from the bottom level upward.
 */
package SelveVik;

class PathStack {
   private String[] names = new String[16];
   private int[] indexes = new int[16];
   /**
    * siblingCounts[d] counts pushes at depth d since the element above it was pushed.
    */
   private int[] siblingCounts = new int[16];
   private int capacity = 16;
   private int depth = 0;
   private int rootLevel = 0;

   public void push(String name) {
      if (this.depth == this.capacity) {
         this.capacity *= 2;
         String[] newNames = new String[this.capacity];
         System.arraycopy(this.names, 0, newNames, 0, this.depth);
         this.names = newNames;
         int[] newIndexes = new int[this.capacity];
         System.arraycopy(this.indexes, 0, newIndexes, 0, this.depth);
         this.indexes = newIndexes;
         int[] newSiblingCounts = new int[this.capacity];
         System.arraycopy(this.siblingCounts, 0, newSiblingCounts, 0, this.depth);
         this.siblingCounts = newSiblingCounts;
      }

      // Incremented before the level is used, so the first child at a level is numbered 1.
      this.siblingCounts[this.depth]++;
      this.names[this.depth] = name;
      // A new level's index starts at 0; setCurrentIndex and incrementIndex only change the top
      // level.
      this.indexes[this.depth] = 0;
      ++this.depth;
   }

   public void pop() {
      if (this.depth < this.capacity) {
         // Resets the child counter of the element being popped, so its next children number from
         // 1 again. At full capacity that slot does not exist, which is why the guard is needed.
         this.siblingCounts[this.depth] = 0;
      }

      --this.depth;
   }

   public void setRootLevel(int rootLevel) {
      this.rootLevel = rootLevel;
   }

   public int getRootLevel() {
      return this.rootLevel;
   }

   public String getCurrent() {
      return this.names[this.depth - 1];
   }

   public String nameAt(int index) {
      return this.names[index];
   }

   public void setCurrentIndex(int index) {
      this.indexes[this.depth - 1] = index;
   }

   public void incrementIndex() {
      this.indexes[this.depth - 1]++;
   }

   public int size() {
      return this.depth;
   }

   // Unnamed levels are written as their position among siblings
   public String toPath() {
      String path = "";

      // Example: push "a", push "", pop, push "" gives "/a/[2]". The pop resets only the level
      // below, so the second unnamed child increments the count of 1 left by the first.
      for(int i = 0; i < this.depth; ++i) {
         if (this.names[i].length() > 0) {
            path = path + "/" + this.names[i];
         } else {
            path = path + "/[" + this.siblingCounts[i] + "]";
         }
      }

      return path;
   }
}
