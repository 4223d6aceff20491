/*
 * Sub-allocates a byte window in 12-byte cells and hands out runs whose cell counts come from
 * codeLengths. trees holds one free list per size class, 38 in all, and lengthIndex maps a cell
 * count minus one to its class. allocate(sizeMb) creates the window, and initialize must follow
 * before any request. initialize places front at the window end and tail below it: runs are
 * bump-allocated upward from rear, single cells downward from front, and the space between
 * input.cursor and tail is the last resort. When bump space runs out, larger free runs are split,
 * and bitCount paces when rebuildTrees merges adjacent free runs.
 */
package SelveVik;

class LzHuffmanCoder {

    private int bufferSize;
    public short[] codeLengths;
    public short[] lengthIndex;
    public OffsetBuffer window;
    private LzInputSource input;

    /**
     * Counts down on each carve from below tail. rebuildTrees sets it to 8192, and a value of 0
     * makes the next fallback allocation rebuild first.
     */
    public long bitCount;
    public CharCursor startBlock;
    public CharCursor tail;
    public CharCursor rear;
    public CharCursor front;
    public StoreNode[] trees;


    public LzHuffmanCoder(LzInputSource input) {
        this.bufferSize = 0;
        this.codeLengths = new short[38];
        this.lengthIndex = new short[128];
        this.trees = new StoreNode[38];
        this.input = input;
    }


    private void reset() {
        if (bufferSize > 0) {
            bufferSize = 0;
            if(window != null) { window = null; }
        }
    }

    /** Size in bytes of the given number of 12-byte cells. */
    private long cellOffset(int codeLength) {
        // For example, 3 cells give 8·3 + 4·3 = 36 bytes; the mask keeps the result as an unsigned
        // 32-bit value.
        return 4294967295L & (8*codeLength + 4*codeLength);
    }

    /**
     * Keeps the first codeLengths[actualSize] cells of a codeLengths[hintSize]-cell run and
     * returns the rest to the free lists. A leftover count that is not itself a class size is
     * split into the next smaller class plus the remainder. For example, if the classes hold 12
     * and 4 cells, the 8 leftover cells start 48 bytes in.
     */
    private void moveSymbol(CharCursor cursor, int hintSize, int actualSize) {
        int delta = codeLengths[hintSize] - codeLengths[actualSize];
        CharCursor ptr = cursor.copy();
        ptr.setPosition((int) (cursor.getPosition() + cellOffset(codeLengths[actualSize])));
        int offsetIndex = lengthIndex[delta - 1];
        if (codeLengths[offsetIndex] != delta) {
            short countLength = codeLengths[offsetIndex - 1];
            trees[offsetIndex - 1].push(ptr, countLength);
            ptr.advance((int) cellOffset(countLength));
            delta -= countLength;
        }
        trees[(lengthIndex[delta-1])].push(ptr, delta);
    }

    public long getCost() {
        // Computes the bytes in use: the window size, less the gap between rear and front, less
        // the gap between input.cursor and tail, less 12 × cells × count for each free list.
        long cost = bufferSize - (front.position - rear.position) -
                (tail.position - input.cursor.position);
        long i = 0;
        while (i < 38) {
            int codeLength = codeLengths[(int) i] * 12;
            cost = cost - (codeLength * trees[(int) i].getValue());
            i++;
        }
        return cost;
    }


    private void rebuildTrees() {
        RecordPointer view = window.longView();
        if (rear.getPosition() != front.getPosition()) {
            rear.writeChar((char) 0);
        }
        RecordPointer freeFront = new RecordPointer(view.buffer, view.offset);
        freeFront.setNode(null);
        // merge each free run with the free cells that follow it and chain the runs
        for (int i = 0; i < 38; i++) {
            while (trees[i].hasNext()) {
                RecordPointer head = CharCursor.toRecordPointer(trees[i].pop());
                // Runs emptied by an earlier merge have a zero count and are skipped.
                if (head.getCachedValue() == 0L) { continue; }
                int start = head.offset;
                while (true) {
                    int limit = (int) (start + head.getCachedValue()*12);
                    RecordPointer cell = new RecordPointer(head.buffer, limit);
                    // A cell whose first short is 0xFFFF starts another free run. That run is
                    // absorbed and its count zeroed, so it is skipped when popped later.
                    if ((cell.readShort() & 65535) != 65535) {
                        break;
                    }
                    head.setCachedValue(head.getCachedValue() + cell.getCachedValue());
                    cell.setCachedValue(0L);
                }
                freeFront.appendRecord(head);
                freeFront = new RecordPointer(head.buffer, head.offset);
            }
        }
        // the last run ends the chain
        freeFront.setNode(null);
        // split the merged runs into the size trees
        while (view.hasNext()) {
            RecordPointer item = CharCursor.toRecordPointer(view.next());
            int count = (int) item.getCachedValue();
            if(count == 0) { continue; }
            // Merged runs longer than 128 cells go out in 128-cell pieces to the largest class.
            // For example, 200 cells give one 128-cell piece and leave 72.
            while(count > 128) {
                trees[37]
                        .push(RecordPointer.toPointer(item), 128);
                count -= 128;
                item = new RecordPointer(item.buffer, item.advance(128));
            }
            int index = lengthIndex[count - 1];
            // When the count is not a class size, the next smaller class size is kept at the run
            // start, and the remaining rem cells go to list rem−1.
            if (codeLengths[index] != count) {
                short cLength = codeLengths[--index];
                int rem = count - cLength;
                RecordPointer point = new RecordPointer(item.buffer, item.offset);
                point.advance(count - rem);
                trees[(rem - 1)].push(StoreNode.toRef(point), rem);
            }
            trees[index].push(StoreNode.toRef(item), codeLengths[index]);
        }
        bitCount = 8192L;
    }


    public void initialize() {
        for (int i = 0; i < trees.length; i++) {
            trees[i] = new StoreNode();
        }
        input.cursor = startBlock.copy();
        front = new CharCursor(window, startBlock.getPosition() + bufferSize);
        int dataSize = bufferSize/8;
        // Puts tail about seven eighths of the window below front. For 1 MiB: 1048576/8 = 131072,
        // /12 = 10922, ×7 = 76454, ×12 = 917448 bytes, a multiple of 12.
        dataSize = 12 * (dataSize/12 * 7);
        tail = new CharCursor(window, front.getPosition() - dataSize);
        rear = tail.copy();
        bitCount = 0L;
    }


    public boolean allocate(int sizeMb) {
        // The shift is int arithmetic, so sizeMb must stay below 2048. A repeat call with the
        // current size keeps the existing window and its contents.
        int bytes = sizeMb << 20; //megabytes
        if (bufferSize == bytes) { return true; }
            reset();
        window = new OffsetBuffer(bytes);
        startBlock = new CharCursor(window, OffsetBuffer.baseOffset);
        bufferSize = bytes;
        return true;
    }


    /**
     * headHint is a class index here, not a cell count.
     */
    private CharCursor allocFromBlock(int headHint) {
        int hint = headHint;
        if (bitCount == 0L) {
            rebuildTrees();
            if( trees[hint].hasNext() ) {
                return trees[hint].pop();
            }
        }
        int nbBlockLength = hint;
        do
            if(++nbBlockLength == 38) {
                int sLength = codeLengths[headHint];
                --bitCount;
                int coffset = (int) cellOffset(sLength);

                if(tail.getPosition() - input.cursor.getPosition() > coffset) {
                    tail.advance(-coffset);
                    return tail.copy();
                }
                return null;
            }
        while (!trees[nbBlockLength].hasNext());
        CharCursor ptr = trees[nbBlockLength].pop();
        moveSymbol(ptr, nbBlockLength, hint);
        return ptr;
    }

   
    /**
     * headHint is a cell count. A request is served from its class free list first, then by
     * bumping rear while rear stays at or below front, and otherwise through allocFromBlock.
     */
    public CharCursor getBlock(int headHint) {
        int hint = lengthIndex[headHint-1];
        if( trees[hint].hasNext() ) {
            return trees[hint].pop();
        }
        CharCursor ptr = rear.copy();
        rear.advance((int) cellOffset(codeLengths[hint]));
        if (rear.getPosition() <= front.getPosition()) {
            return ptr;
        }
        // Undoes the tentative bump so that rear never passes front.
        rear.advance(-(int) cellOffset(codeLengths[hint]));
        return allocFromBlock(hint);
    }

    public CharCursor peekHead() {
        if (front.getPosition() != rear.getPosition()) {
            // Single cells come off the top end, moving front down by one cell.
            front.advance(-12);
            return front.copy();
        }
        if(trees[0].hasNext()) {
            return trees[0].pop();
        }
        return allocFromBlock(0);
    }

    /**
     * records counts 12-byte cells and must be at least 1, because the do-while copies one cell
     * before testing.
     */
    private void copyBytes(CharCursor dest, CharCursor src, int records) {
        OffsetBuffer buffer = src.buffer;
        int op1 = dest.position;
        int op2 = src.position;
        do {
            buffer.writeInt(op1, buffer.readInt(op2));
            buffer.writeInt(op1+4, buffer.readInt(op2+4));
            buffer.writeInt(op1+8, buffer.readInt(op2+8));
            op2 += 12;
            op1 += 12;
        } while(--records != 0);
    }


    /**
     * Grows a hint-cell run by one cell. A run whose new count stays in the same class stays in
     * place; otherwise its content moves to a new run and the old one is freed. A null result
     * means no space was found, and the caller still holds the old run.
     */
    public CharCursor shiftNext(CharCursor ptr, int hint) {
        if (lengthIndex[hint-1] == lengthIndex[hint]) {
            return ptr;
        }
        CharCursor loc = getBlock(hint+1);
        if( loc != null ) {
            copyBytes(loc, ptr, hint);
            trees[lengthIndex[hint-1]].push(ptr, codeLengths[lengthIndex[hint-1]]);
        }
        return loc;
    }


    /**
     * Shrinks a run from hintCost cells to hintBlock cells. It copies into a free run of the
     * smaller class when one exists, and otherwise splits in place.
     */
    public CharCursor shiftBetween(CharCursor ptr, int hintCost, int hintBlock) {
        short index1 = lengthIndex[hintCost-1];
        short index2 = lengthIndex[hintBlock-1];
        if (index1 == index2) {
            return ptr;
        }
        if(trees[index2].hasNext()) {
            CharCursor item = trees[index2].pop();
            copyBytes(item, ptr, hintBlock);
            trees[lengthIndex[hintCost-1]].push(ptr, codeLengths[index1]);
            return item;
        }
        moveSymbol(ptr, index1, index2);
        return ptr;
    }


    public void releaseTo(CharCursor ptr, int hint) {
        short index1 = lengthIndex[hint-1];
        trees[index1].push(ptr, codeLengths[index1]);
    }


    public void release(CharCursor ptr) {
        // A single cell at the tail edge is marked all-ones and returned to the tail area by
        // moving tail up; a cell anywhere else joins the one-cell list.
        if(ptr.position != tail.position) {
            trees[0].push(ptr, 1);
        } else {
            ptr.buffer.writeInt(ptr.position, 4294967295L);
            tail.advance(12);
        }
    }


    public void readFreeList() {
        int[] freeCells = new int[38];
        StoreNode inode;
        if (rear.getPosition() != front.getPosition()) {
            rear.writeChar((char) 0);
        }
        // Walks the free runs directly above tail, moving tail past each one and zeroing it, and
        // counts how many were taken from each class.
        while (((inode = CharCursor.toStoreNode(tail.copy())).getValue() & 65535) == 65535) {
            RecordPointer cell = CharCursor.toRecordPointer(StoreNode.toRef(inode));
            RecordPointer locMin = new RecordPointer(cell.buffer, cell.offset);
            locMin.advance((int) locMin.getCachedValue());
            tail.setPosition(locMin.offset);
            int headCount = (int) (cell.getCachedValue() - 1);
            int headIndex = lengthIndex[headCount];
            freeCells[headIndex]++;
            cell.setValue(0L);
        }
        StoreNode currentHead;
        for (int i = 0; i < 38; i++) {
            currentHead = trees[i];
            // Then unlinks the zeroed nodes from each list and lowers the list's count to match.
            while (freeCells[i] != 0) {
                while (currentHead.getNext().getValue() == 0L) {
                    currentHead.remove();
                    trees[i].setValue(trees[i].getValue() - 1L);
                    if (--freeCells[i] == 0) {
                        break;
                    }
                }
                currentHead = currentHead.getNext();
            }
        }
    }

    // the names the context model (BlockCursor) uses for the calls above
    public void trim(BufferCursor ptr, int units) {
        releaseTo(new CharCursor(ptr.memory, ptr.address), units);
    }

    public void trimBlock(CharCursor ptr, int units) {
        releaseTo(ptr, units);
    }

    public CharCursor allocate(BufferCursor ptr, int oldUnits, int newUnits) {
        return shiftBetween(new CharCursor(ptr.memory, ptr.address), oldUnits, newUnits);
    }

    public CharCursor extend(BufferCursor ptr, int units) {
        return compact(new CharCursor(ptr.memory, ptr.address), units);
    }

    public CharCursor compact(CharCursor ptr, int hint) {
        int symbol = lengthIndex[hint-1];
        while (true) {
            // A run moves only when it lies within 16384 bytes above tail and the first free run
            // in its class list is at or above it; otherwise it stays.
            if (ptr.position <= tail.position + 16384) {
                StoreNode first = trees[symbol].getNext();
                if (ptr.position <= first.offset) {
                    break;
                }
            }
            return ptr;
        }
        CharCursor newLoc = trees[symbol].pop();
        copyBytes(newLoc, ptr, hint);
        int codeLength = codeLengths[symbol];
        // The vacated run goes back to its list, unless it sits at tail, where tail simply moves
        // up past it.
        if( ptr.position != tail.position ) {
            trees[symbol].push(ptr, codeLength);
        } else {
            tail.advance((int) cellOffset(codeLength));
        }
        return newLoc;
    }

}
