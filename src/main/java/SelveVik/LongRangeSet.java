/*
 * Keeps a set of longs as a doubly linked list of inclusive ranges in ascending order, tracked by
 * head and tail. add inserts one value by walking back from the tail, then either extends a
 * neighbouring range or links a new one. excludeRanges walks the list alongside a sorted array of
 * pairs, cuts out the overlap and reports the pieces it removed. The private helpers relink nodes
 * and keep head and tail current.
 */
package SelveVik;

import java.util.Vector;

class LongRangeSet {

  private LongRange head = null;
  private LongRange tail = null;

  public boolean isEmpty() {
    return head == null;
  }

  public LongRange getTail() {
    if (isEmpty()) {
      return null;
    }
    return tail;
  }

  public Vector toList() {
    Vector list = new Vector();
    LongRange node = head;
    while (node != null) {
      list.add(node);
      node = node.next;
    }
    return list;
  }

  public boolean add(long value) {
    // The first value becomes one range that is both head and tail.
    if (tail == null) {
      tail = new LongRange(value);
      head = tail;
      return true;
    }

    LongRange current = null, previous = null;
    current = tail;
    // Example with [1-3],[7-9]: adding 5 skips [7-9] and links [5-5] after [1-3]. Adding 6 then
    // turns [7-9] into [6-9], and mergeWithPrevious folds that into [5-9].
    while (current != null) {
      if (value < current.start - 1) {
        current = current.prev;
      }
      else if (value == current.start - 1) {
        current.start -= 1;
        mergeWithPrevious(current);
        return true;
      }
      else if (value >= current.start && value <= current.end) {
        // The value is already present, so the set is unchanged and false is returned.
        return false;
      }
      else if (value == current.end + 1) {
        current.end += 1;
        mergeWithNext(current);
        return true;
      }
      else {
        previous = new LongRange(value);
        LongRange nextNode = current.next;
        previous.prev = current;
        previous.next = nextNode;
        current.next = previous;
        if (nextNode != null) {
          nextNode.prev = previous;
        }
        else {
          tail = previous;
        }
        return true;
      }
    }

    // This point is reached only when the value lies below every range; it becomes a new head.
    current = new LongRange(value);
    LongRange oldHead = head;
    current.next = oldHead;
    oldHead.prev = current;
    head = current;
    return true;
  }

  /**
   * ranges holds inclusive pairs s0,e0,s1,e1,... in ascending order and must have even length. The
   * result lists each removed piece as a start,end pair of Longs. Example: with [1-10] and {3,5},
   * the middle-split case returns 3,5, links [1-2] before the node and leaves the node as [6-10].
   */
  public Vector excludeRanges(long[] ranges) {
    Vector excluded = new Vector();
    LongRange current = head;
    int i = 0;

    while (current != null && i < ranges.length) {
      long s = ranges[i];
      long e = ranges[i + 1];

      if (s < current.start) {
        if (e < current.start) {
          i += 2;
          continue;
        }
        else if (e < current.end) {
          excluded.add(Long.valueOf(current.start));
          excluded.add(Long.valueOf(e));
          current.start = e + 1;
          i += 2;
          continue;
        }
        else {
          // The pair covers this whole range, so the node is dropped and i is not advanced; the
          // same pair is then tested against the next range, which it may also reach.
          excluded.add(Long.valueOf(current.start));
          excluded.add(Long.valueOf(current.end));
          LongRange next = current.next;
          remove(current);
          current = next;
          continue;
        }
      }
      else if (s <= current.end) {
        if (e < current.end) {
          if (s == current.start) {
            excluded.add(Long.valueOf(current.start));
            excluded.add(Long.valueOf(e));
            current.start = e + 1;
            i += 2;
            continue;
          }
          else {
            excluded.add(Long.valueOf(s));
            excluded.add(Long.valueOf(e));
            LongRange left = new LongRange(current.start, s - 1);
            current.start = e + 1;
            insertBefore(current, left);
            i += 2;
            continue;
          }
        }
        else if (s == current.start) {
          excluded.add(Long.valueOf(current.start));
          excluded.add(Long.valueOf(current.end));
          LongRange next = current.next;
          remove(current);
          current = next;
          continue;
        }
        else {
          excluded.add(Long.valueOf(s));
          excluded.add(Long.valueOf(current.end));
          // Trims the end of this range and keeps the pair for the next range.
          current.end = s - 1;
          current = current.next;
          continue;
        }
      }
      else {
        current = current.next;
        continue;
      }
    }

    return excluded;
  }

  private void remove(LongRange node) {
    if (head == node) {
      head = node.next;
    }
    if (tail == node) {
      tail = node.prev;
    }
    if (node.prev != null) {
      node.prev.next = node.next;
    }
    if (node.next != null) {
      node.next.prev = node.prev;
    }
    node.prev = null;
    node.next = null;
  }

  private void insertBefore(LongRange current, LongRange inserted) {
    if (head == current) {
      head = inserted;
    }
    inserted.prev = current.prev;
    inserted.next = current;
    if (current.prev != null) {
      current.prev.next = inserted;
    }
    current.prev = inserted;
  }

  private void mergeWithPrevious(LongRange node) {
    if (node.prev != null && node.prev.end + 1 == node.start) {
      node.prev.end = node.end;
      remove(node);
    }
  }

  private void mergeWithNext(LongRange node) {
    if (node.next != null && node.end + 1 == node.next.start) {
      node.next.start = node.start;
      remove(node);
    }
  }
}
