/*
 * Computes one window function over a query's rows in two phases. accept moves the PARTITION BY
 * and ORDER BY children out of the argument list and creates a partition cache and an ordered
 * table for them; bind then runs once per input row, counting each partition's rows in that
 * partition's first row and storing each row under its order key. resolve finishes: without ORDER
 * BY it evaluates the collected states, and with ORDER BY emitRows walks the sorted rows and
 * drives the nested WindowFrame, which writes each row's result into the row's start slot. Stores
 * registered by name in the shared tables let functions with the same keys reuse them.
 */
package SelveVik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class WindowQuery extends AggregateFunction implements WindowExpression {

    /**
     * Sliding frame state for one function. rowBuffer holds up to windowSize state rows used as a
     * ring: the head slot gives the result for the current peer group and the tail slot is reset
     * to start a new window. When the frame reaches hi rows ahead, followingFrame holds rows back
     * until enough later peer groups have arrived.
     */
    class WindowFrame {

        /**
         * FIFO of peer groups; newGroup appends a group and remembers it as current so later rows
         * of the same group join it.
         */
        class RowGroupQueue extends ArrayDeque<RowGroup> {

            private RowGroup currentGroup;

            private RowGroupQueue() {
            }

            RowGroup newGroup() {
                currentGroup = new RowGroup();
                add(currentGroup);
                return currentGroup;
            }

            RowGroup currentGroup() {
                return currentGroup;
            }

            RowGroup pollGroup() {
                return poll();
            }

            boolean isGroupQueueEmpty() {
                return isEmpty();
            }
        }

        /**
         * Rows of one peer group waiting for their result cell, kept in arrival order.
         */
        class RowGroup {

            private Queue<ElementList> tail = new LinkedList<ElementList>();

            private RowGroup() {
            }

            void enqueue(ElementList rowValues) {
                tail.add(rowValues);
            }

            ElementList dequeue() {
                return tail.poll();
            }
        }

        /**
         * The owning function: its getStart slot receives results and its canSkipRow decides when
         * states are copied and evaluated.
         */
        private final AggregateFunction port;

        private boolean rows;
        private TableAndCondition left;
        private TableAndCondition right;

        private final ElementList buffer;
        private final List<ElementList> rowBuffer = new ArrayList<ElementList>();
        private int rowIndex;
        /**
         * lo counts rows preceding and hi rows following; these start values are replaced by
         * calculateFrame in the constructor.
         */
        private int lo = Integer.MAX_VALUE / 2;
        private int hi = 0;
        /**
         * hi and lo clipped to the partition size by crystalizeFrame.
         */
        private int ahead = 0;
        private int behind = 0;
        private int width;

        /**
         * Ring length, the smaller of maxWidth and the partition size.
         */
        private int windowSize;
        /**
         * Index of the current peer group within the partition; -1 before the first advance.
         */
        private int offset = -1;
        private int maxWidth = Integer.MAX_VALUE / 2;
        private int frame;
        private final RowGroupQueue followingFrame = new RowGroupQueue();
        /**
         * Set by advance, so the first row accumulated after it opens a new RowGroup.
         */
        private boolean first = true;

        WindowFrame(KeyBundle bounds, AggregateFunction stmtRef) throws Exception {

            if (bounds != null) {
                // Without bounds, left and right stay null and rows stays false, which
                // calculateFrame treats as unbounded preceding up to the current row.
                rows = bounds.getType().equals(FrameType.ROWS);
                left = bounds.getFirst();
                right = bounds.getSecond();
            }

            this.port = stmtRef;
            this.rowIndex = 0;

            // Template row copied into each new rowBuffer slot.
            buffer = new HashedList(0);
            calculateFrame();
        }

        private Exception illegalArgumentException() {
            return SqlExceptions.create(new ErrorDetails(ErrorCategory.STMT,
                            "Boundary value should be a positive number of the integer type in the range 1-1073741822"));
        }

        /**
         * Only a NamedValueRef is accepted; a labelled one must have length 4 and an Integer raw
         * value, otherwise the typed value is read with -1 as default, which then fails the range
         * check. The upper limit keeps lo + hi + 1 inside int: 2 * 1073741822 + 1 = 2147483645.
         */
        private int getBoundaryValue(final AbstractNode v) throws Exception {
            if (!(v instanceof NamedValueRef)) {
                throw illegalArgumentException();
            }
            NamedValueRef t = (NamedValueRef) v;
            int result;
            if (t.hasLabel()) {
                if (t.getLength() != 4) {
                    throw illegalArgumentException();
                }
                Object object = t.getRaw();
                if (!(object instanceof Integer)) {
                    throw illegalArgumentException();
                }
                result = (Integer) object;
            } else {
                TypedValue ps = v.getTypedValue();
                if (ps == null) {
                    throw illegalArgumentException();
                }
                result = ps.asInt(-1);
            }
            if (result <= 0 || result > 1073741822) {
                throw illegalArgumentException();
            }
            return result;
        }

        private void calculateFrame() throws Exception {
            // Unbounded or missing ends become 1073741822 and the current row becomes 0; a frame
            // of 2 preceding and 1 following gives lo 2, hi 1 and maxWidth 4.
            lo = left == null || left.getTable().equals(WindowFrameBound.UNBOUNDED_PRECEDING)
                            ? 1073741822
                            : left.getTable().equals(WindowFrameBound.CURRENT_ROW)
                                            ? 0
                                            : getBoundaryValue(left.getCondition());
            hi = right == null || right.getTable().equals(WindowFrameBound.CURRENT_ROW)
                            ? 0
                            : right.getTable().equals(WindowFrameBound.UNBOUNDED_FOLLOWING)
                                            ? 1073741822
                                            : getBoundaryValue(right.getCondition());
            maxWidth = lo + hi + 1;
            frame = maxWidth;
            width = frame;
        }

        // Limits the frame to the given number of rows (e.g. the partition size).
        private void crystalizeFrame(int frameSize) {

            frame = frameSize;

            ahead = Math.min(frame, hi);
            behind = Math.min(frame, lo);

            width = ahead + behind + 1;

            windowSize = Math.min(maxWidth, frame);
        }

        private void reset(int frameSize) throws Exception {

            // Pending groups of the previous partition are written out before the sizes change.
            flush();

            offset = -1;

            crystalizeFrame(frameSize);
            rowBuffer.clear();
        }

        /**
         * True when the frame spans the whole partition, as in the width 6, frame 5, ahead 0 case;
         * then head is 0 and tail -1, so one state gathers every row and no slot is reset.
         */
        private boolean isComplete() {
            return width > frame + ahead;
        }

        /**
         * With width 4, windowSize 4 and offset 5, head is 2 and tail is 1: slot 2 holds the
         * oldest open window and slot 1 is restarted.
         */
        private int getHead() {
            return isComplete() ? 0 : Math.max(0, offset - width + 1) % windowSize;
        }

        private int getTail() {
            return isComplete() ? -1 : Math.max(-1, offset - width) % windowSize;
        }

        /**
         * Unless canSkipRow, the state is copied so the value stored for this row is not changed
         * by rows aggregated into the slot later.
         */
        private CountingState get() throws Exception {
            final int h = getHead();
            CountingState holder = (CountingState) rowBuffer.get(h).elementAt(rowIndex);
            if (!port.canSkipRow()) {
                holder = holder.copy();
            }
            return holder;
        }

        public boolean isRowsMode() {
            return rows;
        }

        public boolean hasBounds() {
            return left != null || right != null;
        }

        /**
         * Rebuilds the template from the current row, keeping only its element at the given
         * position; emitRows passes getStart().
         */
        public void addRow(ElementList src, int windowSize) {
            buffer.clear();
            buffer.truncate(src.capacity());
            buffer.add(src.elementAt(windowSize));
        }

        /**
         * Called once per new peer group; backward is true for the first group of a partition and
         * resets the frame with that partition's size.
         */
        public void advance(boolean backward, int windowSize) throws Exception {

            if (backward) {
                reset(windowSize);
            }

            offset++;

            first = true;

            // Slots needed so far; for example, at offset 0 head and max are 0 and one slot is
            // added, and the ring grows until it reaches windowSize.
            final int max = offset > 0 && !isComplete() ? Math.min(offset, ahead + behind) : 0;

            final int h = getHead();
            final int t = getTail();

            while (Math.max(h, max) >= rowBuffer.size()) {
                rowBuffer.add(buffer.copy());
            }

            for (int p = 0; p < rowBuffer.size(); p++) {

                final ElementList current = rowBuffer.get(p);

                CountingState holder = (CountingState) current.elementAt(rowIndex);

                // The row is evaluated with its current state first, and a copy of that state is
                // put back in its place afterwards.
                if (port.canSkipRow()) {
                    holder = holder.copy();
                    port.evaluateAll(current);
                }

                // At the start of a partition every slot is reset; after that only the tail slot,
                // where a new window begins.
                if (offset == 0 || p == t) {
                    holder.reset();
                }

                setCell(current, rowIndex, holder);
            }
        }

        /**
         * With hi 0 the result is written to the row at once. Otherwise rows are queued per group:
         * with hi 1, group A's rows wait; at the first row of group B the queue holds one group, 1
         * < 1 is false, so A is polled and its rows receive the head state.
         */
        public void accumulate(ElementList current) throws Exception {

            CountingState holder = get();

            if (hi > 0) {
                RowGroup cg;
                boolean isSwitch;
                if (first) {
                    first = false;
                    isSwitch = followingFrame.size() < hi;
                    cg = followingFrame.newGroup();
                } else {
                    // Later rows of the same group only join it; a group is released only by the
                    // first row of a new group.
                    isSwitch = true;
                    cg = followingFrame.currentGroup();
                }
                cg.enqueue(current);

                if (isSwitch) {
                    return;
                }

                cg = followingFrame.pollGroup();
                ElementList tmp;
                while (cg != null && (tmp = cg.dequeue()) != null) {
                    setCell(tmp, port.getStart(), holder);
                }
            } else {
                setCell(current, port.getStart(), holder);
            }
        }

        /**
         * Runs at each partition change and at the end of emitRows: it evaluates every state when
         * canSkipRow and then drains the queued groups.
         */
        public void flush() throws Exception {

            if (port.canSkipRow()) {
                for (final ElementList row : rowBuffer) {
                    port.evaluateAll(row);
                }
            }

            if (followingFrame.isGroupQueueEmpty()) {
                return;
            }

            if (!isRowsMode()) {
                // In range mode the frame is clipped to offset + 1, the number of peer groups
                // seen, instead of the row count used so far.
                crystalizeFrame(offset + 1);
            }

            while (!followingFrame.isGroupQueueEmpty()) {

                // Each drained group moves offset one step so get picks the next head, as if
                // another group had arrived.
                offset++;

                CountingState holder = get();
                RowGroup cg = followingFrame.pollGroup();
                ElementList tmp;
                while (cg != null && (tmp = cg.dequeue()) != null) {
                    setCell(tmp, port.getStart(), holder);
                }
            }
        }

        public boolean isUnbounded() {
            // True without bounds, or in range mode from unbounded preceding to the current row;
            // in that case right must not be null.
            return left == null || !isRowsMode()
                            && left.getTable().equals(WindowFrameBound.UNBOUNDED_PRECEDING)
                            && right.getTable().equals(WindowFrameBound.CURRENT_ROW);
        }

        public List<ElementList> getRows() {
            return rowBuffer;
        }
    }

    /**
     * Marker values in the shared tables, compared by identity: a name is registered but holds no
     * real store yet.
     */
    static final ItemStore NULL_CACHE = new PutIfAbsentMap(null);
    static final KeyValueStore<ElementList2, ElementList> NULL_TABLE =
                    new SortedElementMap<ElementList2, ElementList>(null);

    private ItemStore partitionCache;
    private SqlExpression partitionKey;
    private KeyValueStore<ElementList2, ElementList> orderTable;
    private SqlExpression orderKey;
    /**
     * name is the ORDER BY key text and name2 the PARTITION BY key text; both are keys into the
     * shared tables.
     */
    private String name = "";
    private String name2 = "";
    /**
     * First row bound when there is neither partition nor order; it carries the state for the
     * whole input.
     */
    private ElementList tick;
    private ElementList currentRow;
    /**
     * Set by setDepth; evaluateArgument(null) reads currentRow at this position and
     * evaluateArgs(null) reads from the next one on.
     */
    private int rowIndex;
    private int windowSize;

    /**
     * frame, backward and width are set by nextFrame and read back through getFrameSize,
     * isDescending and getFrameWidth.
     */
    private int frame;
    private boolean backward;
    private List<ElementList> rowBuffer;
    private int lo;
    private int width;
    private Hashtable<String, Object> options;
    private WindowFrame frame2;
    private boolean hasExtraOptions;

    /**
     * Function names isReady accepts whatever the frame, stored in upper case and looked up in
     * upper case.
     */
    private static HashSet<String> windowFunctionKeys = new HashSet<String>();

    static {
        windowFunctionKeys.add(AggregateFunctionBase.WIN_NTILE_FUNCTION.toUpperCase());
        windowFunctionKeys.add(AggregateFunctionBase.WIN_ROW_NUMBER_FUNCTION.toUpperCase());
        windowFunctionKeys.add(AggregateFunctionBase.WIN_RANK_FUNCTION.toUpperCase());
        windowFunctionKeys.add(AggregateFunctionBase.WIN_DENSE_RANK_FUNCTION.toUpperCase());
        windowFunctionKeys.add(AggregateFunctionBase.WIN_PERCENT_RANK_FUNCTION.toUpperCase());
        windowFunctionKeys.add(AggregateFunctionBase.WIN_LAG_FUNCTION.toUpperCase());
    }

    public WindowQuery(FunctionCallExpr node, KeyBundle frame, SqlExpression parent)
                    throws Exception {
        super(node, parent);
        frame2 = new WindowFrame(frame, this);
        // A non-empty extra table list lets frame bounds pass accept without the
        // requireOrderByForFrame check.
        hasExtraOptions = node.getExtraOptions().getTables() != null
                        && !node.getExtraOptions().getTables().isEmpty();
        if (node.getArguments() == null || node.getArguments().size() == 0) {
            replaceChild(null, new AliasedTable(NamedValueRef.getEmptyInstance(), this, ""));
        }
        // The ignore-case flag of a LabelledSearch node is stored as the "ignore_nulls" option
        // returned by getOptions.
        if (node instanceof LabelledSearch && ((LabelledSearch) node).isIgnoreCase()) {
            options = new Hashtable<String, Object>();
            options.put("ignore_nulls", true);
        }
    }

    private static void setCell(final ElementList record, int windowSize, TreeNode2 expression) {
        record.set(windowSize, expression);
    }

    /**
     * Aggregates into holder, then records the current row and frame values on fields so
     * evaluate(null) can read them through evaluateArgs, evaluateArgument and the getters.
     */
    private void nextFrame(final ElementList current, final ElementList holder,
                    int width, boolean hasOffset, final List<ElementList> ref,
                    int frame, int fixed) throws Exception {
        aggregateRow(holder, false);

        currentRow = current;
        this.frame = width;
        this.backward = hasOffset;
        this.rowBuffer = ref;
        this.lo = frame;
        this.width = fixed;

        evaluate(null);
    }

    @Override
    public List<SqlExpression> transform(List<SqlExpression> argsRef) {
        if (argsRef == null)
            argsRef = new ArrayList<SqlExpression>();
        // This function goes first, then its children that are neither ORDER BY nor PARTITION BY:
        // children [a, partition, b] give [this, a, b] ahead of any entries already in the list.
        argsRef.add(0, this);
        int windowSize = 1;
        for (SqlExpression n : getChildren()) {
            if (!n.isOrderBy() && !n.isPartitionBy()) {
                argsRef.add(windowSize++, n);
            }
        }
        return argsRef;
    }

    @Override
    public TreeNode2 combine(ElementList current, ElementList currentOut,
                    int windowSize) throws Exception {
        // Records the start slot so getSlot and later evaluation use it.
        this.windowSize = windowSize;
        setStart(windowSize);
        aggregateRow(currentOut, true);

        return evaluate(current);
    }

    @Override
    protected int getSlot() {
        return windowSize;
    }

    @Override
    protected RecordBase createAggregator(FlagHolder node, QueryExecutionContext context)
                    throws Exception {

        ResultColumnInfo cs = node.getRange(-1, 0);

        // Names are compared ignoring case; functions without a dedicated evaluator use the base
        // class's aggregator.
        if (StringUtil.equalsIgnoreCase(getFunctionName(), AggregateFunctionBase.WIN_RANK_FUNCTION)) {
            return new RankWindowEvaluator(
                            this, cs, context, false);
        } else if (StringUtil.equalsIgnoreCase(getFunctionName(),
                        AggregateFunctionBase.WIN_DENSE_RANK_FUNCTION)) {
            return new RankWindowEvaluator(
                            this, cs, context, true);
        } else if (StringUtil.equalsIgnoreCase(getFunctionName(),
                        AggregateFunctionBase.WIN_ROW_NUMBER_FUNCTION)) {
            return new RowNumberWindowEvaluator(this, cs, context);
        } else if (StringUtil.equalsIgnoreCase(getFunctionName(),
                        AggregateFunctionBase.WIN_NTILE_FUNCTION)) {
            return new NtileFunction(this, cs, context);
        } else if (StringUtil.equalsIgnoreCase(getFunctionName(),
                        AggregateFunctionBase.WIN_PERCENT_RANK_FUNCTION)) {
            return new PercentRankWindowEvaluator(this, cs, context);
        } else if (StringUtil.equalsIgnoreCase(getFunctionName(),
                        AggregateFunctionBase.WIN_LAG_FUNCTION)) {
            return new LagWindowFunction(this, cs, context);
        }

        RecordBase r = super.createAggregator(node, context);
        return r;
    }

    @Override
    public boolean matches(Hashtable<String, ItemStore> sgList,
                    Hashtable<String, KeyValueStore<ElementList2, ElementList>> sgTable) {
        // Returns true only with an ORDER BY whose shared table is real; a PARTITION BY without
        // ORDER BY always gives false, and a real shared partition cache is adopted only together
        // with an order key.
        boolean handled = partitionKey == null;
        if (partitionKey != null) {
            if (sgList.containsKey(name2)) {
                ItemStore c = sgList.get(name2);
                if (c != NULL_CACHE) {
                    if (orderKey == null) {
                        return false;
                    }
                    partitionCache = c;
                    handled = true;
                }
            }
        }
        if (orderKey != null) {
            if (sgTable.containsKey(name)) {
                KeyValueStore<ElementList2, ElementList> t = sgTable.get(name);
                if (t != NULL_TABLE) {
                    orderTable = t;
                    return handled;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void bind(ElementList record, int offset,
                    Hashtable<String, ItemStore> sgList,
                    Hashtable<String, KeyValueStore<ElementList2, ElementList>> sgTable)
                    throws Exception {

        // With neither partition nor order, every row aggregates into tick's state and gets a
        // reference to the element in tick's start slot.
        if (partitionKey == null && orderKey == null) {
            startCollecting();

            if (this.tick == null) {
                this.tick = record;
            }

            nextFrame(record, tick, 0, false, null, 0, offset);
            setCell(record, getStart(), tick.elementAt(getStart()));
            return;
        }

        if (partitionKey != null) {

            // populate: without ORDER BY the partition state is built here; lookup: the cache is
            // not shared as a real store under name2.
            boolean populate = orderKey == null;
            boolean lookup = !(sgList.containsKey(name2) && sgList.get(name2) != NULL_CACHE);

            if (populate || lookup) {

                startCollecting();

                FluentOptionBuilder k = (FluentOptionBuilder) partitionKey.evaluateAll(record);
                k.setReadOnly(true);

                ElementList h = partitionCache.get(k);
                // The first row of a partition becomes its holder: truncated to 0 and cached, it
                // then counts the partition's rows through truncate(capacity + 1), so three rows
                // give capacity 3, which emitRows uses as the partition size.
                if (h == null) {

                    record.truncate(0);
                    partitionCache.putIfKeyAbsent(k, (Session) record);
                    if (populate) {
                        nextFrame(record, record, 0, true, null, 0, offset);
                    }
                    h = record;

                } else if (populate) {
                    nextFrame(record, h, 0, false, null, 0, offset);
                    setCell(record, getStart(), h.elementAt(getStart()));
                }

                h.truncate(h.capacity() + 1);
            }
        }

        if (orderKey != null) {
            // Rows go into the ordered table only when no real shared table is registered under
            // name.
            if (!sgTable.containsKey(name)
                            || sgTable.get(name) == NULL_TABLE) {
                ElementList2 k = (ElementList2) orderKey.evaluateAll(record);
                k.setReadOnly(false);
                orderTable.put(k, record);
            }
        }
    }

    @Override
    public List<ElementList> resolve(QueryExecutionContext stmtContext, int offset,
                    Hashtable<String, ItemStore> sgList,
                    Hashtable<String, KeyValueStore<ElementList2, ElementList>> sgTable)
                    throws Exception {

        // Registering its own stores under existing names lets later functions with the same keys
        // reuse them through matches.
        startCollecting();

        boolean partition = sgList.containsKey(name2);
        if (partition) {
            sgList.put(name2, partitionCache);
        }

        // Without ORDER BY no row list is returned; results live in the evaluated states.
        if (orderKey == null) {
            if (partitionKey == null) {
                evaluateAll(tick);
                return null;
            } else {
                for (Session r : partitionCache.values()) {
                    evaluateAll(r);
                }
                // The cache is cleared only when it was not handed to the shared table.
                if (!partition) {
                    partitionCache.clear();
                }
            }
            return null;
        }

        boolean table = sgTable.containsKey(name);
        if (table) {
            sgTable.put(name, orderTable);
        }

        // getSlot returns 0 while rows are emitted, then the start slot again.
        windowSize = 0;

        // Not finished: rows are processed directly (flush true, no step list). Finished: each
        // partition is buffered and replayed with the peer steps recorded in the new list; offset
        // is the row limit.
        List<ElementList> f = emitRows(!isFinished(), orderTable.keys(),
                        orderTable.values(), new ArrayList<ElementList>(), 0, orderTable
                                        .keys()
                                        .size(),
                        isFinished() ? new ArrayList<Integer>() : null, partitionKey, stmtContext,
                        offset);

        windowSize = getStart();

        if (!table) {
            orderTable.clear();
        }

        return f;

    }

    // Walks the ordered rows; a new peer group advances the frame, a new partition restarts it.
    private List<ElementList> emitRows(boolean flush, Collection<ElementList2> keyList,
                    Collection<ElementList> values,
                    List<ElementList> dest, int step,
                    int groupSize, List<Integer> rowSteps,
                    SqlExpression partitionExpression, QueryExecutionContext stmtContext, int limit)
                    throws Exception {
        Session cached = null;

        ElementList2 cmp = null;
        int partitionSize = groupSize;

        int rowIndex = step;
        List<ElementList> tail = flush ? null : new ArrayList<ElementList>();
        Iterator<ElementList2> nav = keyList != null ? keyList.iterator() : null;
        int w = 0;
        boolean offset = true;
        boolean end = false;
        Iterator<ElementList> i = values.iterator();
        while (i.hasNext() && !end) {
            ElementList current = i.next();
            frame2.addRow(current, getStart());
            if (dest != values) {
                dest.add(current);
            }
            int rowSteps2;
            if (nav != null) {
                ElementList2 k = nav.next();
                // The first row and every row in rows mode start a new step (1); in range mode
                // compareRows returning 0 marks a peer of the previous row.
                if (cmp == null || frame2.isRowsMode()) {
                    cmp = k;
                    rowSteps2 = 1;
                } else {
                    k.setReadOnly(true);
                    try {
                        rowSteps2 = k.compareRows(cmp, stmtContext);
                    } finally {
                        k.setReadOnly(false);
                    }
                    if (rowSteps2 != 0)
                        cmp = k;
                }
                if (rowSteps != null) {
                    rowSteps.add(rowSteps2);
                }
            } else {
                // Replay reads the step recorded in the first pass at the same position w.
                rowSteps2 = rowSteps.get(w);
            }

            if (rowSteps2 != 0) {
                if (partitionExpression != null) {
                    FluentOptionBuilder fo =
                                    (FluentOptionBuilder) partitionExpression
                                                    .evaluateAll(current);
                    fo.setReadOnly(true);
                    ElementList h = partitionCache.get(fo);
                    if (h != cached) {
                        // On a partition change the buffered partition is replayed and rowIndex
                        // moves on by the previous partition's size.
                        if (!flush && tail.size() > 0) {
                            emitRows(true, null, tail,
                                            tail, 0, tail.size(),
                                            rowSteps.subList(w - tail.size(), w), null, stmtContext,
                                            Integer.MAX_VALUE);
                            tail.clear();
                            rowIndex += partitionSize;
                        }
                        offset = true;
                        // The limit is checked only at partition changes; once dest has reached it
                        // the loop ends after the current row.
                        end = dest.size() >= limit;
                        cached = (Session) h;
                        partitionSize = h.capacity();
                    }
                }

                if (flush) {
                    // offset is true for a partition's first group, which makes advance reset the
                    // frame with the partition size.
                    frame2.advance(offset, partitionSize);
                }
            }
            if (!flush) {
                tail.add(current);
            } else {
                // Every state slot aggregates the current row through nextFrame, then accumulate
                // stores the head state in the row, possibly later.
                for (ElementList e : frame2.getRows()) {
                    nextFrame(current, e, rowSteps2, offset, dest, rowIndex, partitionSize);
                }
                frame2.accumulate(current);
                offset = false;
            }
            w++;
        }
        // Flush mode drains pending groups; buffering mode replays the last partition, which is
        // the whole list when there is no partition expression.
        if (flush) {
            frame2.flush();
        } else {
            emitRows(true, null, tail, tail, 0, tail.size(),
                            rowSteps.subList(w - tail.size(), w), null, stmtContext,
                            Integer.MAX_VALUE);
        }
        return dest;
    }

    @Override
    public boolean isReady() {
        return windowFunctionKeys.contains(getFunctionName().toUpperCase()) || !frame2.isUnbounded();
    }

    @Override
    public String getPartitionKey() {
        return name2;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void validate() {
        if (partitionCache != null) {
            partitionCache.clear();
        }
        if (orderTable != null) {
            orderTable.clear();
        }
    }

    @Override
    public List<FlagHolder> getChildren() {
        return super.getChildren();
    }

    @Override
    public void accept(QueryExecutionContext execContext) throws Exception {

        super.accept(execContext);

        List<FlagHolder> c = getArguments();
        if (c != null) {
            List<FlagHolder> rs = new ArrayList<FlagHolder>();
            // The arguments are copied because replaceChild changes the child list while the loop
            // runs.
            rs.addAll(c);
            for (FlagHolder n : rs) {
                if (n.isPartitionBy()) {
                    partitionCache = new PutIfAbsentMap(execContext);
                    partitionKey = n;
                    if (n instanceof WindowOrderBy) {
                        name2 = ((WindowOrderBy) n).toPartitionKey();
                    }
                } else if (n.isOrderBy()) {
                    orderTable = new SortedElementMap<ElementList2, ElementList>(execContext);
                    orderKey = n;
                    if (n instanceof WindowOrderBy) {
                        name = ((WindowOrderBy) n).toSqlOrder();
                    }
                } else {
                    continue;
                }
                replaceChild(n, (FlagHolder) null);
            }
        }

        // Frame bounds need an ORDER BY check unless extra options are present.
        if (frame2.hasBounds() && !hasExtraOptions) {
            RecordBase.requireOrderByForFrame(getFunctionName());
        }

        accumulate(partitionKey, orderKey, frame2.hasBounds());

        stopCollecting();
    }

    @Override
    protected List<TreeNode2> evaluateArgs(ElementList rt)
                    throws Exception {
        // A null row comes from nextFrame's evaluate(null); argument values are then taken from
        // currentRow after rowIndex, one per argument.
        if (rt != null) {
            return super.evaluateArgs(rt);
        }
        List<TreeNode2> resolvedArgs = null;
        if (getArguments() != null) {
            resolvedArgs = new ArrayList<TreeNode2>();
            for (int p = rowIndex + 1, j = 0; j < getArguments().size(); j++, p++) {
                TreeNode2 resolvedArg = currentRow.elementAt(p);
                resolvedArgs.add(resolvedArg);
            }
        }
        return resolvedArgs;
    }

    @Override
    protected TreeNode2 evaluateArgument(ElementList r) throws Exception {
        return r == null
                        ? currentRow.elementAt(rowIndex)
                        : super.evaluateArgument(r);
    }

    public int getFrameSize() throws Exception {
        return frame;
    }

    @Override
    public boolean isWindowed() {
        return false;
    }

    @Override
    public boolean hasFrame() {
        return false;
    }

    @Override
    public boolean isInWindowFunction() {
        return true;
    }

    public boolean isDescending() throws Exception {
        return backward;
    }

    public int getFrameWidth() throws Exception {
        return width;
    }

    @Override
    public void setDepth(int level) {
        this.rowIndex = level;
    }

    public Hashtable<String, Object> getOptions() {
        return options;
    }


}
