/*
 * Views one tree node stored in an OffsetBuffer and keeps the adaptive counts in its cell list up
 * to date while range decoding. A node holds a key (cells minus one, where 0 means one entry
 * stored inline in the header), a weight whose bits are flags, a link holding the node total, a
 * child offset for the cell list and a next offset for another node. decodeSymbol, decodeDistance
 * and copyMatchRun test the decoded target against counts and fill coder.stats. Counts past 124
 * trigger rebalanceTree. updateLeftChain and updateRightChain prune child blocks recursively down
 * to coder.limit. All state is shared through TreeCoder, whose cursor the decode paths leave on
 * the chosen cell or null.
 */
package SelveVik;

class BlockCursor {

    /** Backing storage for all node fields. */
    public OffsetBuffer memory;

    /** Start offset of this node in the buffer. */
    public int offset;

    /**
     * Shared decoder state: current cursor, statistics, marks, generation and allocator, read and
     * written by every decoding and pruning method here.
     */
    private TreeCoder coder;

    /**
     * Creates a cursor backed by a memory buffer, pointing at the node that starts at offset.
     */
    public BlockCursor(TreeCoder coder, OffsetBuffer memory, int offset) {
        this.coder = coder;
        this.memory = memory;
        this.offset = offset;
    }

    /** Returns a cursor sharing the same memory, pointing to the same start. */
    public BlockCursor duplicate() {
        return new BlockCursor(coder, memory, offset);
    }

    /** Returns the key stored at the start of the node. */
    public short getKey() {
        return (short) memory.readChar(offset);
    }

    /** Sets and returns the key stored at the start of the node. */
    public short setKey(short key) {
        memory.writeChar(offset, (char) key);
        return key;
    }

    /** Returns the weight stored after the key. */
    public short getWeight() {
        return (short) memory.readChar(offset + 1);
    }

    /** Sets and returns the weight; its bits 0x04, 0x08 and 0x10 are used as flags. */
    public short setWeight(short weight) {
        memory.writeChar(offset + 1, (char) weight);
        return weight;
    }

    /** Returns the link value stored after the weight. */
    public int getLink() {
        return memory.readShort(offset + 2);
    }

    /** Sets and returns the link value. */
    public int setLink(int link) {
        memory.writeShort(offset + 2, link);
        return link;
    }

    /** Returns the child cursor, or null if none is set. */
    public BufferCursor getChild() {
        // Offset 0 doubles as the null marker, so a cell list can never be addressed at buffer
        // offset 0.
        int alternate = (int) memory.readInt(offset + 4);
        if (alternate == 0) return null;
        return new BufferCursor(memory, alternate);
    }

    /** Sets and returns the child cursor; null clears it. */
    public BufferCursor setChild(BufferCursor link) {
        memory.writeInt(offset + 4, link == null ? 0 : link.address);
        return link;
    }

    /**
     * Reads the next-node offset at offset + 8; 0 means no next node, as with the child pointer.
     */
    public BlockCursor getNext() {
        int next = (int) memory.readInt(offset + 8);
        if (next == 0) return null;
        return new BlockCursor(coder, memory, next);
    }

    /**
     * Only the offset is stored, and getNext rebuilds the cursor on this node's memory, so next
     * must live in the same OffsetBuffer.
     */
    public BlockCursor setNext(BlockCursor next) {
        memory.writeInt(offset + 8, next == null ? 0 : next.offset);
        return next;
    }

    /**
     * Returns a CharCursor aliased onto the same memory starting at this node's offset.
     */
    public CharCursor asBlockView() {
        return new CharCursor(memory, offset);
    }

    /**
     * Returns a MemoryPointer at the start of the Link field.
     */
    public MemoryPointer asHeaderView() {
        return new MemoryPointer(memory, offset + 2);
    }

    /**
     * Called when decodeDistance selects a cell other than the first: makes it the coder's current
     * cell, adds 4 to its count and to the node total, and compares the value getNextShort reads
     * for it with its predecessor's. A rescale is checked only after a swap, e.g. a count of 122 +
     * 4 = 126 exceeds 124.
     */
    public void updateAfterChange(BufferCursor cursor) {
        coder.cursor = cursor;
        coder.cursor.advanceIndex((short)4);

        // link must follow the +4 given to the cell, because decodeDistance uses link as
        // stats.count.
        setLink(getLink() + 4);

        int current = cursor.cellAt(0).getNextShort();
        int previous = cursor.cellAt(-1).getNextShort();
        // keep the cells ordered: move the updated cell in front of its predecessor
        if (current > previous) {
            TreeCoder.moveCells(cursor, 0, -1);
            // Follows the updated cell into the slot it was moved to.
            coder.cursor = cursor.movePrev();
            if (cursor.getCellIndex()>124) rebalanceTree();
        }
    }

    /**
     * Halves every cell count, rounding up unless coder.mode is 0 and coder.level is at most 2,
     * then rebuilds link as the new sum. It keeps the cells sorted, drops trailing cells that fell
     * to zero, and either shrinks the list or inlines a lone survivor into the header.
     */
    public void rebalanceTree() {
        // key is cells minus one, so the do-while below visits exactly the cells after the first.
        int count = getKey();
        BufferCursor cursor = this.coder.cursor.copyCursor();

        // move the current cell back to the front of the child list
        while (TreeCoder.isBefore(cursor, getChild())) {
            TreeCoder.moveCells(cursor, 0, -1);
            cursor.movePrev();
        }

        // The +4 for the current cell is applied before halving so it is included in the rescale.
        cursor.advanceIndex((short)4);

        setLink(getLink() + 4);

        // delta starts as total minus the first cell's old count; each loop pass subtracts another
        // old count, leaving the part of link held by no cell.
        int delta = getLink() - cursor.getCellIndex();
        // Rounding bit for (c + westState) >>> 1, where + binds tighter than >>>: c = 125 gives 63
        // when westState is 1 and 62 when it is 0.
        int westState = coder.mode == 0 && coder.level <= 2 ? 0 : 1;

        cursor.setCellIndex((short) (cursor.getCellIndex() + westState >>> 1));
        // link restarts from the first cell's halved count and is rebuilt cell by cell below.
        setLink((int) cursor.getCellIndex());

        // halve every cell's count, keeping the cells ordered
        do {
            delta -= cursor.moveNext().getCellIndex();
            cursor.setCellIndex((short) (cursor.getCellIndex() + westState >>> 1));
            setLink(getLink() + cursor.getCellIndex());

            int current = cursor.cellAt(0).getNextShort();
            int previous = cursor.cellAt(-1).getNextShort();
            // Insertion step: a cell that now outranks its predecessor is saved, predecessors are
            // copied forward until the saved flags no longer exceed the slot before, then the
            // saved entry is restored.
            if (current > previous) {
                BufferCursor alt = cursor.copyCursor();
                FileHeader cellLayout = alt.snapshot();
                short flags = cellLayout.flags;
                do {
                    alt.copyCell(0, alt.cellAt(-1).copy());
                } while (flags > alt.movePrev().cellAt(-1).getNextShort());
                alt.restore(cellLayout);
            }
        } while ((--count) != 0);

        // drop trailing cells whose count fell to zero
        if (cursor.getCellIndex() == 0) {
            // count is 0 after the loop, so this counts the trailing zero cells; two zeros at the
            // end give count 2.
            do {
                count++;
            } while (cursor.movePrev().getCellIndex() == 0);
            // Each dropped cell adds one to delta.
            delta += count;
            // Old allocation size, taken before the key shrinks: key 5 gives (5 + 2) >>> 1 = 3.
            int halfSize = getKey() + 2 >>> 1;

            if ((setKey((short) (getKey() - count))) == 0) {
                // a single cell remains: store it inline in the header
                FileHeader result = getChild().snapshot();
                // Rescales the survivor's flags by delta, rounding up: flags 10 with delta 4 give
                // (20 + 3) / 4 = 5, then capped at 41.
                result.flags = (short) ((2 * result.flags + delta - 1) / delta);
                if (result.flags > 41) result.flags = 41;

                coder.allocator.trim(getChild(), halfSize);

                TreeCoder.storeEntry(asHeaderView(), result);

                // Keeps only bit 0x10 of the old weight and adds 8 when the inlined entry's length
                // is at least 64.
                setWeight((short) ((getWeight() & 0x10) + 8 * (result.length >= 64 ? 1 : 0)));
                coder.cursor = asHeaderView().asFieldRef();
                return;
            }
            // Reallocates the list from the old size to (newKey + 2) >>> 1.
            setChild(CharCursor.toBufferCursor(coder.allocator.allocate(getChild(), halfSize, getKey() + 2 >>> 1)));

            // Bit 8 is rebuilt from scratch: set when any of the key + 1 cells has a value of 64
            // or more.
            setWeight((short) (getWeight() & ~8));
            int mask = getKey();
            BufferCursor t = getChild().copyCursor();
            setWeight((short) (getWeight() | (8 * (t.getCellValue() >= 64?1:0))));
            do {
                setWeight((short) (getWeight() | (8 * (t.moveNext().getCellValue() >= 64?1:0))));
            } while ((--mask)!=0);
        }

        // Half of delta, rounded up, stays in link (delta 5 adds 3), and bit 4 is then set on the
        // weight.
        setLink(getLink() + (delta - (delta>>>1)));
        setWeight((short) (getWeight() | 4));
        coder.cursor = getChild().copyCursor();
    }

    /**
     * Decodes a binary choice using the entry in the header. Its probability comes from
     * coder.counters, indexed by a bucket of the header count and by the next node's key, bitFlag,
     * the weight and bit 31 of coder.context.
     */
    public void decodeSymbol() {
        short countSelect = (short) (coder.lengthTable[(int) getNext().getKey()] + coder.bitFlag + getWeight());

        MemoryPointer p = asHeaderView();
        int order = coder.bucketTable[p.getNextShort() - 1];
        // context >>> 26 & 32 isolates bit 31 of context, adding 32 to the index when it is set.
        int vector = countSelect + (coder.context>>>26 & 32);
        int prob = coder.counters[order][vector];

        // The probability is on a 14-bit scale; the miss branch uses the full total 16384, which
        // is 2^14.
        boolean branch = (coder.rangeOf((short) 14)) < prob;
        if (branch) {
            coder.cursor = p.asFieldRef();
            // The header count grows by one per hit but stops at 196.
            p.addToNextShort((short) (p.getNextShort() < 196 ? 1 : 0));

            coder.stats.low = 0;
            coder.stats.bound = prob;

            // roundedShift(prob, 7, 2) is (prob + 32) >>> 7, so the counter moves about (16384 -
            // prob) / 128 toward the top; prob 8192 gains 128 - 64 = 64.
            coder.counters[order][vector] += 128 - roundedShift(prob, 7, 2);

            coder.bitFlag = 1;
            coder.context++;

        } else {
            coder.stats.low = prob;
            // A miss lowers the counter by the same shifted amount, e.g. 8192 drops to 8128.
            coder.counters[order][vector] -= roundedShift(prob, 7, 2);
            int value = coder.counters[order][vector];

            coder.stats.bound = 16384;
            // The counter's top bits index probTable: 8128 >>> 10 gives 7.
            coder.probability = TreeCoder.probTable[value >>> 10];
            // Stamping the symbol with the current generation makes copyMatchRun skip it.
            coder.marks[p.getShort()] = coder.generation;
            coder.matchCount = 0;
            coder.bitFlag = 0;
            coder.cursor = null;
        }
    }

    /**
     * Decodes among the cells not yet marked with the current generation. It sums their counts,
     * then either finds the cell whose running sum passes the target and passes it to insertNode,
     * or takes the escape, marking all those symbols and advancing the escape layout.
     */
    public void copyMatchRun() {
        TreeCoder.RangeStats layout = selectRangeStats();
        // matchCount cells are already marked, so remaining is how many unmarked cells to collect
        // before the decision.
        int remaining = getKey() - coder.matchCount;
        BufferCursor cursor = getChild().cursorAt(-1);
        int[] cursors = new int[256];
        int filled = 0;
        int k = 0;

        while (true) {
            short symbol = (short) memory.readChar(cursor.address + 6);
            cursor.moveNext();
            // Marked symbols are skipped and do not count toward remaining or k.
            if (coder.marks[symbol] != coder.generation) {
                k += cursor.getCellIndex();
                cursors[filled++] = cursor.address;
                if ((--remaining) == 0) {
                    coder.stats.count += (long) k;
                    int target = coder.currentRange();
                    int index = 0;
                    BufferCursor first = new BufferCursor(memory, cursors[0]);
                    // A target below the unmarked total k selects a symbol; otherwise the escape
                    // range from k to stats.count was decoded.
                    if (target < k) {
                        int sum = 0;
                        int address = first.address;
                        while (true) {
                            // Running sum over the recorded cells in order: values 3, 5, 2 with
                            // target 6 give sums 3 then 8, stopping at the second cell with bound
                            // 8.
                            sum += (short) memory.readChar(address + 1);
                            if (sum > target) {
                                BufferCursor found = new BufferCursor(memory, address);
                                coder.stats.bound = sum;
                                coder.stats.low = coder.stats.bound - found.getCellIndex();
                                layout.normalize();
                                insertNode(found);
                                return;
                            }
                            index++;
                            address = cursors[index];
                        }
                    }
                    coder.stats.low = k;
                    coder.stats.bound = coder.stats.count;
                    // After an escape every cell counts as excluded, so matchCount becomes key.
                    int count = getKey() - coder.matchCount;
                    coder.matchCount = getKey();

                    do {
                        coder.marks[(short) memory.readChar(cursors[index])] = coder.generation;
                        index++;
                    } while ((--count) != 0);

                    // The escape layout accumulates the decoded total, wrapping at 16 bits.
                    layout.low += coder.stats.count;
                    layout.low &= 0xffff;
                    return;
                }
            }
        }
    }

    /**
     * Computes (value + 2^(shift - bias)) >>> shift; with shift 7 and bias 2 this is (value + 32)
     * >>> 7, so 8192 gives 64.
     */
    public int roundedShift(int value, int shift, int bias) {
        return (value + (1 << (shift - bias))>>>shift);
    }

    /**
     * Decodes one cell of a multi-cell node with link as the total. The first cell is tested on
     * its own, later cells by a running sum, and a target past every cell is an escape that marks
     * all symbols.
     */
    public void decodeDistance() {
        int j = getChild().getCellIndex();
        BufferCursor cursor = getChild().copyCursor();

        coder.stats.count = getLink();

        int target = coder.currentRange();
        int k;
        // The first cell covers [0, j); a target at or past j scans the later cells.
        if (target >= j) {
            coder.bitFlag = 0;
            k = j;
            j = getKey();
            do {
                k += cursor.moveNext().getCellIndex();
                if (k > target) {
                    coder.stats.bound = k;
                    coder.stats.low = coder.stats.bound - cursor.getCellIndex();
                    updateAfterChange(cursor);
                    return;
                }
            } while ((--j) != 0);

            // no cell matched: mark all of them
            coder.stats.low = k;
            // The cursor ends on the last cell, so it plus the key cells before it covers all key
            // + 1 cells.
            coder.marks[cursor.getCellValue()] = coder.generation;
            coder.matchCount = getKey();
            j = coder.matchCount;
            coder.cursor = null;
            do {
                coder.marks[cursor.movePrev().getCellValue()] = coder.generation;
            } while ((--j) != 0);

            coder.stats.bound = coder.stats.count;

        } else {
            coder.stats.bound = j;

            // bitFlag records whether the first cell holds at least half the total: j 30 against
            // total 50 gives 60 >= 50, so 1.
            coder.bitFlag = (short) ((2 * coder.stats.bound >= coder.stats.count
                    ? 1
                    : 0));
            // The first cell gains 4 directly, with no predecessor to compare against; a count
            // past 124 triggers a rescale.
            k = j + 4;
            coder.cursor = cursor.copyCursor();
            coder.cursor.setCellIndex((short) k);

            setLink(getLink() + 4);
            coder.context += coder.bitFlag;
            if (k > 124) {
                rebalanceTree();
            }
            coder.stats.low = 0;
        }
    }

    /**
     * Makes the given cell the current one, bumps its count and starts a new generation.
     *
     * @param cursor cell that was selected
     */
    private void insertNode(BufferCursor cursor) {
        coder.cursor = cursor;
        coder.cursor.advanceIndex((short)4);

        setLink(getLink() + 4);
        if (cursor.getCellIndex()>124) {
            rebalanceTree();
        }

        // A new generation invalidates every existing mark at once; the value wraps within 0..255.
        coder.generation++;
        coder.generation &= 0xff;
        coder.context = coder.nextContext;
    }

    /**
     * Picks the RangeStats used for the escape decision in copyMatchRun and sets stats.count to
     * its total; key 255 uses coder.escapeStats with total 1.
     */
    public TreeCoder.RangeStats selectRangeStats() {
        TreeCoder.RangeStats layout;
        if (getKey() == 255) {
            layout = coder.escapeStats;
            coder.stats.count = 1;
        } else {
            short temp = getNext().getKey();
            int r = coder.bucketTable[getKey() + 2] - 3;

            // high when the total exceeds 11 per cell, so key 3 (4 cells) needs link above 44;
            // steep when twice the key is below the next node's key plus matchCount.
            boolean high = getLink() > 11 * (getKey() + 1);
            boolean steep = 2 * getKey() < temp + coder.matchCount;

            // The column is the plain sum of high, twice steep and the weight.
            layout = coder.rangeTable[r][(high ? 1 : 0) + 2 * (steep ? 1 : 0) + getWeight()];
            coder.stats.count = layout.total();
        }
        return layout;
    }

    /**
     * Reallocates the child list to the given size and rescales every cell's count,
     * halving it when flag is set.
     */
    public void rebuildSubtree(int size, boolean flag) {
        int count = getKey();
        CharCursor tmp = coder.allocator.allocate(getChild(), size, count + 2 >>> 1);

        setChild(CharCursor.toBufferCursor(tmp));
        BufferCursor cursor = CharCursor.toBufferCursor(tmp);
        setWeight((short) ((getWeight() & 0x10 + (4 * (flag?1:0))) + (8 * (cursor.getCellValue() >= 64?1:0))));

        // weight holds the part of link not in any cell, as delta does in rebalanceTree.
        int weight = getLink() - cursor.getCellIndex();
        // With flag set each count becomes (c + 1) >>> 1, so 7 becomes 4; without it the shift is
        // 0 and counts stay the same.
        setLink(cursor.setCellIndex((short) (cursor.getCellIndex() + (flag?1:0) >>> (flag?1:0))));
        do {
            weight -= cursor.moveNext().getCellIndex();
            setLink(getLink() + (
                    cursor.setCellIndex((short) (cursor.getCellIndex() + (flag?1:0) >>> (flag?1:0)))));
            setWeight((short) (getWeight() | (8 * (cursor.getCellValue() >= 64?1:0))));
        } while ((--count)!=0);
        // The leftover is rescaled the same way and added, so link remains the sum of counts plus
        // leftover.
        setLink(getLink() + (weight + (flag?1:0) >>> (flag?1:0)));
    }

    /**
     * Walks child blocks depth-first, with amount as the current depth. Pages that are units are
     * visited recursively while amount is below coder.limit, and the returned node replaces the
     * page; other pages are cleared.
     */
    public BlockCursor updateLeftChain(int amount) {
        // a single cell is stored inline in the header
        if (this.getKey()==0) {

            BufferCursor t = asHeaderView().asFieldRef();

            // recurse into the child block while below the depth limit, otherwise drop it
            if (coder.isUnit(t.getPage()) && amount<coder.limit) {
                t.setPage(TreeCoder.blockView(TreeCoder.openBlock(coder, t.getPage()).updateLeftChain(amount+1)));
            } else {
                t.setPage(null);
            }

            // An inline node left with no page is trimmed and returns null when its next node has
            // key 0 or weight 255.
            if (t.getPage()==null && (getNext().getKey()==0 ||
                    getNext().getWeight()==255)) {
                coder.allocator.trimBlock(this.asBlockView(), 1);
                return null;
            }
            return this;
        }

        // cursorAt(key) is the last of the key + 1 cells.
        BufferCursor set = getChild().cursorAt(getKey());

        // walk the child list from the last cell back to the first
        while (set.address >= getChild().address) {
            if (coder.isUnit(set.getPage()) && amount < coder.limit) {
                set.setPage(TreeCoder.blockView(TreeCoder.openBlock(coder, set.getPage()).updateLeftChain(amount+1)));

            } else {
                set.setPage(null);
            }
            set.movePrev();
        }
        return this;
    }

    /**
     * Prunes like updateLeftChain, but it also removes cells whose page is not a unit, then
     * shrinks, inlines or releases the node.
     */
    public BlockCursor updateRightChain(int amount) {
        // a single cell is stored inline in the header
        if (this.getKey()==0) {
            BufferCursor t = asHeaderView().asFieldRef();
            if (coder.isUnit(t.getPage())) {
                if (amount<coder.limit) {
                    t.setPage(TreeCoder.blockView(TreeCoder.openBlock(coder, t.getPage()).updateRightChain(amount + 1)));
                } else {
                    t.setPage(null);
                }

                // An inline node without a page is kept at depth 9 or less and released at depth
                // 10 or more.
                if (t.getPage()==null && (amount > 9)) {
                    coder.allocator.release(this.asBlockView());
                    return null;
                }
                return this;
            } else {
                coder.allocator.release(this.asBlockView());
                return null;
            }
        }

        // Current allocation size from the key; the list is passed through allocator.extend before
        // the walk.
        int size= getKey() + 2 >>> 1;
        setChild(CharCursor.toBufferCursor(coder.allocator.extend(getChild(), size)));
        int leftKey = getKey();
        BufferCursor set = getChild().cursorAt(leftKey);

        // walk the child list from the last cell back to the first, removing cells below the threshold
        while (set.address >= getChild().address) {
            if (!coder.isUnit(set.getPage())) {
                set.setPage(null);
                // A removed cell takes over the entry linked from cell leftKey, the last one still
                // kept, and leftKey decreases, so survivors stay packed at the front.
                TreeCoder.setCellLink(set, getChild().cellAt(leftKey--).asFieldRef());
            } else {
                if (amount<coder.limit) {
                    set.setPage(TreeCoder.blockView(TreeCoder.openBlock(coder, set.getPage()).updateRightChain(amount + 1)));
                } else {
                    set.setPage(null);
                }
            }
            set.movePrev();
        }

        // cells were removed: shrink the list, inline a single cell, or release the block
        if (leftKey!=getKey() && amount!=0) {
            setKey((short) leftKey);

            BufferCursor t = getChild().copyCursor();
            // leftKey -1 means no cell survived, so the list is trimmed and the node released.
            if (leftKey<0) {
                coder.allocator.trim(t, size);
                coder.allocator.release(this.asBlockView());
                return null;
            } else if (leftKey==0) {
                setWeight((short) ((getWeight() & 0x10) + (8 * (t.getCellValue()>=64 ? 1 : 0))));
                TreeCoder.setHeaderLink(this.asHeaderView(), t);
                coder.allocator.trim(t, size);
                MemoryPointer mp = asHeaderView();
                // The inlined count is rescaled to (c + 11) >>> 3, so 29 becomes 5.
                mp.putNextShort((short) ((mp.getNextShort() + 11) >>> 3));
            } else {
                // Counts are halved only when the total exceeds 16 per remaining key; leftKey 3
                // needs link above 48.
                rebuildSubtree(size, getLink()>16*leftKey);
            }
        }
        return this;
    }
}
