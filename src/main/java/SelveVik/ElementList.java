package SelveVik;

import java.util.List;

/**
 * List of tree nodes with indexed access.
 */
public interface ElementList extends List<TreeNode2> {
    /**
     * Gets the number of rows.
     */
    int rowCount();

    /**
     * Gets the element at the given index.
     * @param index Zero-based index.
     */
    TreeNode2 elementAt(int index);

    /**
     * Inserts the given item.
     */
    void insert(TreeNode2 item);

    /**
     * Appends the given item.
     */
    void append(TreeNode2 item);

    /**
     * Copies the list to another instance.
     */
    ElementList copy() throws Exception;

    /**
     * Appends the given items.
     */
    void addAll(ElementList items);

    /**
     * Gets the capacity of the list.
     */
    int capacity();

    /**
     * Truncates the list to the given size.
     * @param size New size of the list.
     */
    void truncate(int size);

    /**
     * List.get is routed to elementAt, so generic List callers see the TreeNode2 elements.
     */
    @Override
    default TreeNode2 get(int index) {
        return elementAt(index);
    }
}
