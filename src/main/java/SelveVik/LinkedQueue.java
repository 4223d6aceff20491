package SelveVik;

import java.util.Vector;

/**
 * A doubly linked list.
 *
 * <p>Each node in the list can contain any type of Object. The user is responsible for casting from
 * Object to their desired type.
 */
class LinkedQueue {

  /**
   * A node in the linked list.
   */
  class Node {

    public Node prev = null;
    public Node next = null;
    public Object value = null;
    public Object extra = null;

    /**
     * Sets the value of the node.
     */
    public Node(Object o) {
      value = o;
    }
  }

  private Node head = null;
  private Node tail = null;

  /**
   * Returns the first node in the list.
   */
  public Node getHead() {
    return head;
  }

  /**
   * Returns the last node in the list.
   *
   * @return node The last node
   */
  public Node getTail() {
    return tail;
  }

  /**
   * Checks if the list is empty.
   *
   * @return boolean True if the list is empty
   */
  public boolean isEmpty() {
    return (head == null);
  }

  /**
   * Adds a Node to the end of the queue.
   *
   * @param o Object to be added
   *
   * @return Node The added node
   */
  public Node add(Object o) {
    // An empty list has a null tail; the first node becomes both head and tail.
    if (tail == null) {
      head = new Node(o);
      tail = head;

      return head;
    } else {
      return insertAfter(tail, o);
    }
  }

  /**
   * Insert a Node before the given Node.
   *
   * @param node The reference node
   * @param o The new object
   *
   * @return newNode The new node
   */
  public Node insertBefore(Node node, Object o) {
    Node newNode = new Node(o);

    // Inserting before the head makes the new node the head.
    if (node == head) {
      if (head == tail) {
        head = newNode;
        head.next = tail;
        tail.prev = head;
      } else {
        head.prev = newNode;
        newNode.next = head;
        head = newNode;
      }
    } else {
      // The node is not the head, so it has a non-null predecessor.
      Node prev = node.prev;
      newNode.next = node;
      node.prev = newNode;
      prev.next = newNode;
      newNode.prev = prev;
    }

    return newNode;
  }

  /**
   * Insert a Node after the given Node.
   * If node is tail, the new node becomes tail
   *
   * @param node The reference node
   * @param o The new object
   *
   * @return newNode The added Node
   */
  public Node insertAfter(Node node, Object o) {
    Node newNode = new Node(o);

    // Adding after the tail makes the new node the tail.
    if (node == tail) {

      if (head == tail) {
        tail = newNode;
        head.next = tail;
        tail.prev = head;
      } else {
        tail.next = newNode;
        newNode.prev = tail;
        tail = newNode;
      }
    } else {
      // The node is not the tail, so it has a non-null successor.
      Node next = node.next;
      node.next = newNode;
      newNode.prev = node;
      newNode.next = next;
      next.prev = newNode;
    }

    return newNode;
  }

  /**
   * Removes the given Node from the queue.
   *
   * @param node The node to be removed
   *
   * @return the value of the removed node
   */
  public Object removeNode(Node node) {

    // A node must belong to this list; removing a node from another list corrupts both.
    if (node == head) {
      head = head.next;

      if (head == null) {
        tail = null;
      } else {
        head.prev = null;
      }
    } else if (node == tail) {
      tail = node.prev;

      if (tail == null) {
        head = null;
      } else {
        tail.next = null;
      }
    } else {
      Node prev = node.prev;
      Node next = node.next;
      prev.next = next;
      next.prev = prev;
    }

    // The detached node keeps its value but no links.
    node.next = null;
    node.prev = null;

    return node.value;
  }

  /**
   * Removes all nodes in the queue until the given Node is reached.
   *
   * @param node The node at which removal stops
   */
  public void removeUntil(Node node) {
    // If the node is not in the list, this empties it.
    while (head != null && head != node) {
      removeNode(head);
    }
  }

  /**
   * Removes all Nodes, which appear between first and second, including.
   *
   * @param first The start node
   * @param second The end node
   */
  public void splice(Node first, Node second) {

    if (head == first) {
      head = second.next;
    }

    if (tail == second) {
      tail = first.prev;
    }

    if (first.prev != null) {
      first.prev.next = second.next;
    }

    if (second.next != null) {
      second.next.prev = first.prev;
    }
  }

  /**
   * Removes all the elements from the queue.
   */
  public void clear() {
    // Drops the ends only; nodes still held elsewhere keep their links.
    head = null;
    tail = null;
  }

  /**
   * Returns the node values in a Vector.  Useful for iterating over the contents of the queue.
   */
  public Vector toVector() {
    Vector ret = new Vector();
    Node node = head;

    while (node != null) {
      ret.add(node.value);
      node = node.next;
    }

    return ret;
  }

}
