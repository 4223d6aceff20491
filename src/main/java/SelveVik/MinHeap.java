/*
 * Array-backed binary min-heap of CodeTreeNode values ordered by weight, built from the non-zero
 * entries of a count table. extractMin moves the last node to the root and sifts it down; insert
 * sifts a hole up from the end.
 */
package SelveVik;

class MinHeap {
    /**
     * Weight given to a child index past size so that child is never chosen; real weights must
     * stay below it.
     */
    public static int MAX_VALUE = 50000000;

    CodeTreeNode[] nodes;
    public int size = 0;

    private void siftDown(int i) {
        int l = ((2 * i) + 1 < this.size) ? this.nodes[(2 * i) + 1].weight : MAX_VALUE;
        int r = ((2 * i) + 2 < this.size) ? this.nodes[(2 * i) + 2].weight : MAX_VALUE;
        int s = i;

        // Strict comparisons keep the parent on ties; e.g. weights 5, 3, 4 at i=0 pick index 1
        // (3<5, then 4<3 fails) and swap.
        if (l < this.nodes[i].weight) {
            s = 2 * i + 1;
        }

        if (r < this.nodes[s].weight) {
            s = 2 * i + 2;
        }

        if (s != i) {
            // swap node i and node s.
            CodeTreeNode tmp = this.nodes[i];
            this.nodes[i] = this.nodes[s];
            this.nodes[s] = tmp;
            siftDown(s);
        }

    }

    public MinHeap(short[] leaves, int maxLeaves) throws ProviderException {
        this.nodes = new CodeTreeNode[maxLeaves];
        this.size = 0;

        // Each non-zero count becomes a leaf keyed by its table index; maxLeaves must be at least
        // how many there are.
        for (int i = 0; i < leaves.length; i++) {
            if (leaves[i] != 0) {
                this.nodes[this.size++] = new CodeTreeNode(leaves[i], i);
            }
        }

        // Fewer than two non-zero entries are rejected.
        if (this.size < 2) {
            throw new ProviderException(132, "Trivial heap exception.");
        }

        for (int i = this.size / 2 - 1; i >= 0; i--) {
            siftDown(i);
        }

    }

    public CodeTreeNode extractMin() throws ProviderException {
        if (this.size < 1) {
            throw new ProviderException(199, "extract attempted of empty heap");
        }

        CodeTreeNode min = this.nodes[0];
        this.nodes[0] = this.nodes[this.size - 1];
        this.size--;
        siftDown(0);
        return min;
    }

    public void insert(CodeTreeNode node) throws ProviderException {
        if (this.size == this.nodes.length) {
            throw new ProviderException(199, "heap too large");
        }

        this.size++;

        int parent = this.size - 1;

        // Parents heavier than the new node move down one level until its slot is found.
        while (parent > 0 && (this.nodes[(parent - 1) / 2].weight > node.weight)) {
            this.nodes[parent] = this.nodes[(parent - 1) / 2];
            parent = (parent - 1) / 2;
        }

        this.nodes[parent] = node;
    }
}
