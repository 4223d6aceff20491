/*
 * Tree node with public left, right and parent links plus a character symbol; the constructor sets
 * the links and leaves symbol as the zero char.
 */
package SelveVik;

class TernaryTreeNode
{
    public TernaryTreeNode left;
    public TernaryTreeNode right;
    public TernaryTreeNode parent;
    public char symbol;

    TernaryTreeNode(TernaryTreeNode parent, TernaryTreeNode left, TernaryTreeNode right)
    {
        this.left = left;
        this.right = right;
        this.parent = parent;
    }
}
