/*
 * Keeps an ordered list of relations between pairs of data cursors, each with a relation type and
 * a handler, and switches which relations are active around nested enter and exit calls. enter and
 * exit share a depth counter. Only the outermost enter recomputes the active flags and only the
 * final exit restores them, while nested calls pass their status through. Inactive entries count
 * as satisfied in isSatisfiedBy, walkForward and walkBack.
 */
package SelveVik;

import java.util.ArrayList;

class RelationList
  extends ArrayList<RelationList.RelationEntry>
  implements Releasable
{
  private int depth;

  public RelationList() {
    this.depth = 0;
  }

  public RelationEntry entryAt(int i) {
    return super.get(i);
  }
  
  public void addRelation(DataCursor source, DataCursor target, RelationType type, TransformContext handler, boolean prepend) {
    // A pair already present, compared by identity of source and target, is ignored, so each pair
    // appears at most once.
    for (int i = 0; i < size(); i++) {
      RelationEntry rel = super.get(i);
      if (rel.getSource() == source && rel.getTarget() == target)
        return; 
    } 
    RelationEntry rel = new RelationEntry(source, target, type, handler);
    if (prepend) {
      add(0, rel);
    } else {
      add(rel);
    } 
  }
  
  public void removeRelation(DataCursor source, DataCursor target) {
    // Scans from the end and stops at the first match, releasing the entry before removing it.
    for (int i = size() - 1; i >= 0; i--) {
      RelationEntry rel = entryAt(i);
      if (rel.getSource() == source && rel.getTarget() == target) {
        rel.release();
        remove(i);
        return;
      } 
    } 
  }
  
  public boolean enter(boolean status) {
    this.depth++;
    // For the sequence enter, enter, exit, exit, depth goes 1, 2, 1, 0; only the first enter
    // recomputes the flags and only the last exit resets them.
    if (this.depth > 1) {
      return status;
    }
    boolean anyActive = false;
    for (int i = 0; i < size(); i++) {
      RelationEntry rel = super.get(i);
      // Only one_or_zero_to_many and one_or_zero_to_one_or_many relations stay active inside the
      // outermost scope; the result tells whether any relation is active.
      rel.setActive(rel.getType()
          .isSameType(RelationType.one_or_zero_to_many) || rel
          .getType().isSameType(
            RelationType.one_or_zero_to_one_or_many));
      anyActive = (anyActive || rel.isActive());
    } 
    return anyActive;
  }
  
  public boolean exit(boolean status) {
    this.depth--;
    if (this.depth <= 0) {
      // Depth is clamped at zero so an unmatched exit cannot drive it negative. Every entry
      // becomes active again and true is returned.
      this.depth = 0;
      for (int i = 0; i < size(); i++) {
        RelationEntry rel = super.get(i);
        rel.setActive(true);
      } 
      return true;
    } 
    return status;
  }

  @Override
  public void clear() {
    // Each entry is released, clearing its references, before the list itself is emptied.
    for (int i = 0; i < size(); i++) {
      RelationEntry rel = super.get(i);
      rel.release();
    } 
    super.clear();
  }

  @Override
  public void release() {
    clear();
  }
  
  public class RelationEntry
    implements Releasable {
    private DataCursor source;
    private DataCursor target;
    private TransformContext handler;
    private RelationList.RelationType type = RelationList.RelationType.one_to_one;
    private boolean active = false;
    
    public RelationEntry(DataCursor source, DataCursor target, RelationList.RelationType type, TransformContext handler) {
      this.source = source;
      this.target = target;
      this.type = type;
      this.handler = handler;
      // A new entry starts inactive until enter or the final exit sets its flag.
      this.active = false;
    }
    
    public DataCursor getSource() {
      return this.source;
    }
    public DataCursor getTarget() {
      return this.target;
    }
    public TransformContext getHandler() {
      return this.handler;
    }
    public RelationList.RelationType getType() {
      return this.type;
    }
    public boolean isActive() {
      return this.active;
    }
    public void setActive(boolean a) {
      this.active = a;
    }
    public boolean isSatisfiedBy(DataCursor cursor) throws Exception {
      // An inactive relation never blocks; an active one is decided by the cursor's
      // processRelation.
      return (!this.active || 
        cursor.processRelation(this));
    }
    public boolean walkForward(boolean status) {
      return (!this.active || getTarget()
        .checkRelationStart(this, status));
    }
    public boolean walkBack(boolean status) {
      return (!this.active || getTarget()
        .checkRelationEnd(this, status));
    }

    @Override
    public void release() {
      this.source = null;
      this.target = null;
      this.handler = null;
    }
  }
  
  /**
   * Seven relation types with ordinals 0 to 6 in creation order; isSameType and compareTo go by
   * ordinal.
   */
  public static final class RelationType
    implements Comparable
  {
    public static final RelationType one_to_one;
    
    static {
      one_to_one = new RelationType("one-to-one");
      one_or_zero_to_one = new RelationType("OneOrZero_To_One");
      one_or_zero_to_one_or_zero = new RelationType("OneOrZero_To_OneOrZero");
      one_or_zero_to_many = new RelationType("OneOrZero_To_Many");
      one_or_zero_to_one_or_many = new RelationType("OneOrZero_To_OneOrMany");
      many_to_ones_or_zero = new RelationType("Many_To_OneOrZero");
      one_to_zero_or_1 = new RelationType("One_To_ZeroOrOne");
      counter = 0; }
    public static final RelationType one_or_zero_to_one; public static final RelationType one_or_zero_to_one_or_zero; public static final RelationType one_or_zero_to_many; public static final RelationType one_or_zero_to_one_or_many; public static final RelationType many_to_ones_or_zero; public static final RelationType one_to_zero_or_1;
    
    private final int ordinal;
    private final String label;
    
    private static int counter;
    
    private RelationType(String sign) {
      this.ordinal = counter++;
      this.label = sign;
    }

    @Override
    public String toString() {
      return this.label;
    }
    
    public int ordinalDiff(RelationType type) {
      return this.ordinal - type.ordinal;
    }
    public boolean isSameType(RelationType type) {
      return (ordinalDiff(type) == 0);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    @Override
    public int compareTo(Object other) {
      return ordinalDiff((RelationType)other);
    }
  }
}
