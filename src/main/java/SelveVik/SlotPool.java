/*
 * Hands out integer ids that index a list of slot states: 1 allocated, 2 released, 3 free. acquire
 * reuses the lowest free id or appends a slot, and release marks an id free. takeFreeIds returns
 * the free ids and marks them released, so acquire skips them until recycleReleased frees them
 * again. All access to slots after construction holds lock.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class SlotPool {
  private static int allocatedState = 1;
  private static int releasedState = 2;
  private static int freeState = 3;
  private Object lock;
  private List<Integer> slots;

  public SlotPool() {
    lock = new Object();
    slots = new ArrayList<Integer>();
  }

  public ArrayList<String> takeFreeIds() {
    ArrayList<String> ids = new ArrayList<String>();
    synchronized (lock) {
      for (int i = 0; i < slots.size(); i++) {
        if (slots.get(i).intValue() == freeState) {
          ids.add(StringUtil.formatInt(i));
          slots.set(i, Integer.valueOf(releasedState));
        }
      }
    }
    return ids;
  }

  /**
   * With states [1, 3, 3] this returns 1; with no free slot it appends one and returns the new
   * size minus one.
   */
  public int acquire() {
    int id = -1;
    synchronized (lock) {
      for (int i = 0; i < slots.size(); i++) {
        if (slots.get(i).intValue() == freeState) {
          id = i;
          break;
        }
      }
      if (id < 0) {
        slots.add(Integer.valueOf(allocatedState));
        id = slots.size() - 1;
      } else {
        slots.set(id, Integer.valueOf(allocatedState));
      }
    }
    return id;
  }

  public void release(int id) throws CodedException2 {
    synchronized (lock) {
      // Any in-range id is set free, whatever its state.
      if ((id < 0) || (id >= slots.size())) {
        throw ErrorBuilder.create(ErrorCategory.RSB, "Should not happen.");
      }
      slots.set(id, Integer.valueOf(freeState));
    }
  }

  public void recycleReleased() {
    synchronized (lock) {
      for (int i = 0; i < slots.size(); i++) {
        if (slots.get(i).intValue() == releasedState) {
          slots.set(i, Integer.valueOf(freeState));
        }
      }
    }
  }

  public void reset() {
    synchronized (lock) {
      slots = new ArrayList<Integer>();
    }
  }
}
