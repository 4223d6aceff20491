/*
 * Reads a paged result while several pages are fetched at once. A daemon PageFetcher thread takes
 * next-page tokens from pendingNames, moves each one into inFlightTokens, and opens a reader for
 * it in the next PageSlot of a fixed ring. The consumer walks the same ring through hasNext and
 * fetchRows. Tokens arrive from readers through PageSlot.visit, from setLabel and from the state
 * store. A fair semaphore with one permit per slot bounds how many pages are open: a permit is
 * taken when a page is opened and returned once its rows have been read.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelPagedCursor extends PagedResultSet {
    
    /**
     * When true, the ring has a single slot, and the fetcher opens a page only after the consumer
     * signals through wakeCount.
     */
    private final boolean serialMode;
    /**
     * Guards pendingNames and inFlightTokens, and is the monitor the fetcher waits on for new
     * tokens.
     */
    protected Object lock = new Object();

    protected int threadCount;
    protected LinkedList<String> inFlightTokens;
    protected CallbackList interruptCallback;
    
    private PageSlot[] slots;
    /**
     * Volatile because the fetcher thread polls it. Once it is true, no further token is queued
     * and no further page is opened.
     */
    private volatile boolean closing;
    /**
     * Written by the fetcher thread when it fails, and rethrown by hasNext on the consumer's
     * thread.
     */
    private volatile Exception fetchError = null;
    private boolean closed = false;
    /**
     * The consumer's position in the ring; like nextPageIndex, it is taken modulo slots.length.
     */
    private AtomicInteger nextSlotIndex;
    private AtomicInteger nextPageIndex;
    /**
     * Serial-mode signal: the consumer sets it to 1 and the fetcher resets it to 0 each time it
     * wakes.
     */
    private AtomicInteger wakeCount = new AtomicInteger(0);
    private Semaphore permits = null;
    /**
     * The last token queued, kept so that an immediate repeat of it is dropped.
     */
    private String lastToken = null;
    private int timeoutSeconds;
    private Thread fetcherThread = null;
    
    public ParallelPagedCursor(AbstractDataProvider agent, DatabaseMetaDataImpl session, ScriptContext ctx,
        Hashtable props, StatementHandle connection, NamedHandle state, Object extra, int rowMode)
        throws CodedException2
    {
        super(agent, session, ctx, props, connection, state, extra, rowMode);
        nextSlotIndex = new AtomicInteger(0);
        // The fetcher's page index starts in step with the consumer's slot index.
        nextPageIndex = new AtomicInteger(0);
        serialMode = ConnectionStringParser.requiresSerialFetch((ConnectionView) session);
        if (serialMode) {
            threadCount = 1;
        }
        else {
            // Uses the pager's position when a pager exists, and otherwise MaxThreads with a
            // default of 5, but never less than 1. For example, MaxThreads 0 gives one thread.
            threadCount = Math.max(
                pager != null ? pager.getPosition() : session.getIntProperty("MaxThreads", 5), 1);
        }
        interruptCallback = new CallbackList();
        registry.put("interruptcallback", interruptCallback);
        slots = new PageSlot[threadCount];
        int conntimeout = session.getIntSetting("Timeout", 0);
        // A Timeout of 0 or less falls back to 30 seconds, which bounds how long fetchRows waits
        // on a slot already read.
        timeoutSeconds = conntimeout > 0 ? conntimeout : 30;
        inFlightTokens = new LinkedList<String>();
        permits = new Semaphore(threadCount, true);
        for (int Ti = 0; Ti < threadCount; Ti++) {
            slots[Ti] = new PageSlot(this);
            slots[Ti].threadIndex = Ti;
        }
        if (fetcherThread == null) {
            fetcherThread = ThreadFactoryHolder.INSTANCE.newThread(new PageFetcher());
            // A daemon thread does not keep the JVM alive if the cursor is never closed.
            fetcherThread.setDaemon(true);
            fetcherThread.start();
        }
    }
    
    /**
     * For row-based paging this converts the 1-based position to a 0-based offset, so position 11
     * gives 10. Any other paging type, or none, gives 0.
     */
    private static int offsetFrom(PagingInfo pagingInfo) {
        if (pagingInfo != null && pagingInfo.getType() == PagingInfo.TYPE_ROWS) {
            return pagingInfo.getPosition() - 1;
        }
        return 0;
    }
    
    /**
     * One entry of the ring. state is 0 before the slot's first use, 1 while a reader is open for
     * a page, and 2 after the consumer has read its rows. Readers report attributes and phase
     * changes back to their slot.
     */
    class PageSlot
        implements Visitor, PhaseListener
    {
        private ParallelPagedCursor owner;
        
        public int state = 0;
        public RecordSource reader = null;
        public RetryingStatement iterator = null;
        public List<ResultRow> rows = new ArrayList<ResultRow>();
        public String nextToken = null;
        public String token = null;
        public int threadIndex = 0;
        public long startTime = 0;
        public long endTime = 0;
        public TelemetrySpan timer;
        
        public PageSlot(ParallelPagedCursor owner) {
            this.owner = owner;
        }
        
        @Override
        public void visit(Context ctx, Attribute attrib)
            throws CodedException2
        {
            // Each attribute a reader meets is checked for a next-page token, so later pages are
            // queued while this one is still being read.
            owner.captureNextToken(this, attrib);
        }
        
        @Override
        public void onPhaseChanged(int event) {
            // Phase 3 sets the end time that logPageSuccess reports as the page's duration.
            if (event == 3) {
                endTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Returns the rows of the slot at the consumer's position. A slot in state 0 has no reader
     * yet, so one is opened here with the unmodified properties, as for the first page. A slot in
     * state 2 is waited on until the fetcher reopens it; if timeoutSeconds pass first, the method
     * returns null.
     */
    @Override
    protected List<ResultRow> fetchRows()
        throws Exception
    {
        if (serialMode) {
            // In serial mode, a finished pager lets the fetcher go on without waiting for hasNext.
            if (pager != null && pager.isFinished()) {
                wakeCount.set(1);
            }
        }
        int idx = nextSlotIndex.get() % slots.length;
        PageSlot slot = slots[idx];
        synchronized (slot) {
            // Once the pager has finished, this waits for the fetcher to open the slot instead of
            // opening it here.
            if (pager != null && pager.isFinished()) {
                while (slot.state == 0) {
                    CollectionHelper.waitFor(slot, 100);
                }
            }
            if (slot.state == 0) {
                try {
                    // This permit is returned by the release in the finally block below.
                    permits.acquire(1);
                }
                catch (InterruptedException e) {
                    InterruptScope.rethrowInterrupted(e);
                }
                slot.nextToken = null;
                slot.startTime = System.currentTimeMillis();
                slot.timer = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".paging.nextpage");
                slot.timer.setTag("page.threadindex", "" + slot.threadIndex);
                slot.timer.start();
                RecordSource reader = connectionFactory.newApiResponse(
                    this.registry, this.owner, request, properties, slot);
                slot.iterator = new RetryingStatement(connection, reader);
                slot.iterator.resetDelegate();
                slot.timer.checkpoint();
                slot.reader = reader;
                slot.state = 1;
            }
            else if (slot.state == 2) {
                // With the default of 30 seconds, this polls every 20 ms for up to 30000 ms.
                long until = timeoutSeconds * 1000 + System.currentTimeMillis();
                while (slot.state == 2 && System.currentTimeMillis() < until) {
                    CollectionHelper.waitFor(slot, 20);
                }
                if (slot.state == 2) {
                    return null;
                }
            }
            List<ResultRow> rows;
            try {
                // Rows are collected before the state store's tokens are loaded, so that tokens
                // written while reading get queued.
                slot.rows = collectRows(slot.iterator);
                rows = slot.rows;
                loadTokensFromState();
            }
            catch (CodedException2 e) {
                // An error for which findCause finds a cause is stored and becomes an empty page,
                // unless ThrowsKeyNotFound is set. Any other error propagates.
                if (ErrorChainFactory.findCause(e) != null &&
                    !connection.getBooleanProperty("ThrowsKeyNotFound", false))
                {
                    slot.state = 2;
                    error = e;
                    rows = new ArrayList<ResultRow>();
                }
                else {
                    throw e;
                }
            }
            finally {
                // Runs on every path, so the token leaves inFlightTokens, the slot is marked read,
                // and the permit is returned even when reading throws.
                if (!StringUtil.isEmpty(slot.token)) {
                    removeInFlight(slot.token);
                }
                slot.state = 2;
                try {
                    permits.release(1);
                }
                catch (Exception e) {
                    throw SqlExceptions.wrap(e, new ErrorDetails(
                        "Failed to release semaphore during parallel paging"));
                }
            }
            // Must run before rows is cleared, because it counts them.
            recordPage(slot);
            slot.rows = null;
            return rows;
        }
    }
    
    /**
     * Gets the next-page token of the current slot
     * 
     * @return the next token
     */
    @Override
    public String readText()
        throws Exception
    {
        int idx = (nextSlotIndex.get()) % slots.length;
        return slots[idx].nextToken;
    }

    /**
     * Moves to the next slot and waits until its page is being fetched
     *
     * @return true if more pages are available or false if no pages are available
     */
    @Override
    public boolean hasNext()
        throws Exception
    {
        // In serial mode, asking for more pages wakes the fetcher.
        if (serialMode) {
            wakeCount.set(1);
        }
        synchronized (lock) {
            // No page is left only when no token is waiting and none is being fetched, because a
            // token still in flight may still produce a page.
            if (pendingNames.isEmpty() && inFlightTokens.isEmpty()) {
                return false;
            }
        }
        // The consumer moves forward first, and the fetcher puts the matching page at the same
        // ring index. With 3 slots, the first page is in slot 0, the first token goes to slot 1,
        // and the fourth token goes to slot 1 again.
        int idx = (nextSlotIndex.incrementAndGet()) % slots.length;
        PageSlot slot = slots[idx];
        while (slot.state != 1) {
            // A fetcher failure is rethrown here instead of waiting forever for a slot that will
            // never open.
            if (fetchError != null) {
                throw fetchError;
            }
            synchronized (slot) {
                CollectionHelper.waitFor(slot, 20);
            }
        }
        rows = null;
        return true;
    }

    /**
     * Stops all open page readers, releases the open pages and closes the result set.
     */
    @Override
    public void advance()
        throws Exception
    {
        // After the first call, later calls return at once.
        if (closed) return;
        // closing is set before lock is taken, so the fetcher and the token callbacks stop queuing
        // work.
        closing = true;
        synchronized (lock) {
            try {
                for (int Si = 0; Si < slots.length; Si++) {
                    // A slot's open reader is reset when it is Resettable; otherwise readRecords
                    // is called on it.
                    if (slots[Si].state == 1) {
                        try {
                            RecordSource slotReader = slots[Si].reader;
                            if (slotReader instanceof Resettable) {
                                ((Resettable) slotReader).reset();
                            }
                            else {
                                slotReader.readRecords();
                            }
                        }
                        catch (Exception e) {
                            // ignored while closing
                        }
                    }
                }
                IteratorPageProvider.closeIterator(connection, request.getName());
                releaseOpenPages();
                super.advance();
            }
            finally {
                // Interrupt callbacks are closed and closed is set even if shutting down a reader
                // or running the script fails.
                if (interruptCallback != null) {
                    interruptCallback.closeAll();
                    registry.put("interruptcallback", (Object) null);
                }
                closed = true;
            }
        }
    }

    /**
     * Queues a next-page token unless closing, empty or the same as the last one
     */
    @Override
    public void setLabel(String label) {
        if (closing) return;
        if (StringUtil.isEmpty(label)) return;
        if (!StringUtil.isEmpty(lastToken) && lastToken.equals(label)) return;
        enqueueToken(label);
        lastToken = label;
    }

    /**
     * Runs sys_resultset_close.rsd, if that script resolves, with the tokens of pages still open
     * and the user's iterator ids. Each key is put into the event properties only when it has
     * values.
     */
    private void releaseOpenPages() throws CodedException2 {
        List<String> openTokens = null;
        for (int Si = 0; Si < slots.length; Si++) {
            if (slots[Si].state == 1) {
                if (openTokens == null) {
                    openTokens = new ArrayList<String>();
                }
                openTokens.add(slots[Si].token);
            }
        }
        Hashtable<String, Object> eventProps = new Hashtable<String, Object>();
        if (openTokens != null) {
            eventProps.put("pagetoken", openTokens);
        }
        ArrayList iteratorIds = IteratorPageProvider.getUserIterators(connection);
        if (iteratorIds != null) {
            eventProps.put("iteratorid", iteratorIds);
        }
        CallContext ectx = new CallContext(
            null, request, null, 0, "sys_resultset_close.rsd", -1,
            ServiceCallType.CALL_OPERATION, eventProps);
        ScriptLoader scriptLoader = connectionFactory.getConnectionHelper();
        PropertyEntry scriptFile = scriptLoader.resolveFile(
            (String) ectx.getPayload());
        if (scriptFile != null) {
            ScriptContext sctx = scriptLoader.execute(ectx, null);
            // The script receives the same state store that page reads use.
            sctx.setAttribute("statestore", registry.get("statestore"));
            scriptLoader.runScript(sctx, scriptFile);
        }
    }

    protected void enqueueToken(String token) {
        synchronized (lock) {
            pendingNames.add(token);
            // Wakes the fetcher, which waits on lock for pending tokens.
            CollectionHelper.notifyAllWaiters(lock);
        }
    }

    protected void enqueueTokens(String[] tokens) {
        synchronized (lock) {
            for (String token : tokens) {
                pendingNames.add(token);
            }
            CollectionHelper.notifyAllWaiters(lock);
        }
    }

    /**
     * Moves the tokens collected in the state store's tokenlist into the queue. It does nothing
     * when the store or the list is absent.
     */
    protected void loadTokensFromState()
        throws CodedException2
    {
        if (registry.get("statestore") != null) {
            MessageCollector tokenList =
                (MessageCollector) ((ObjectRegistry) registry.get("statestore")).get("tokenlist");
            if (tokenList != null) {
                enqueueTokens(tokenList.drain());
            }
        }
    }

    protected void captureNextToken(PageSlot slot, Attribute attribute)
        throws CodedException2
    {
        // No token is followed in the no-paging or manual-paging row modes.
        if (RowModes.isNoPaging(rowMode) || RowModes.isManualPaging(rowMode)) {
            return;
        }
        String nextPageToken = attribute.getString("rows@next", false);
        if (!StringUtil.isEmpty(nextPageToken) && !closing) {
            // A token equal to the last one queued, or to this slot's own, is dropped, so a reader
            // that reports the same attribute twice queues only one page.
            if (!StringUtil.isEmpty(lastToken) && lastToken.equals(nextPageToken)) {
                return;
            }
            if (slot.nextToken != null && slot.nextToken.equals(nextPageToken)) {
                return;
            }
            slot.nextToken = nextPageToken;
            lastToken = nextPageToken;
            enqueueToken(nextPageToken);
        }
    }

    private void removeInFlight(String token) {
        synchronized (lock) {
            inFlightTokens.remove(token);
        }
    }

    /**
     * Moves the oldest pending token into inFlightTokens in one locked step, so hasNext never sees
     * both queues empty while a token is between them. Returns null when no token is waiting.
     */
    private String takeQueuedToken() {
        String token = null;
        synchronized (lock) {
            if (pendingNames.size() > 0) {
                token = pendingNames.removeFirst();
                inFlightTokens.add(token);
            }
        }
        return token;
    }

    /**
     * Opens a reader for token in the next slot of the ring. If that slot still holds a page the
     * consumer has not read, the fetcher waits for it.
     */
    private void startPageFetch(String token)
        throws Exception
    {
        if (StringUtil.isEmpty(token)) return;
        // Only one fetch at a time picks a slot and fills it.
        synchronized (slots) {
            int idx = (nextPageIndex.incrementAndGet()) % slots.length;
            PageSlot slot = slots[idx];
            try {
                // Polling every 200 ms lets closing be noticed while all permits are held.
                while (!permits.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                    if (closing) return;
                }
            }
            catch (InterruptedException e) {
                InterruptScope.rethrowInterrupted(e);
            }
            while (slot.state == 1 && !closing) {
                synchronized (slot) {
                    CollectionHelper.waitFor(slot, 20);
                }
            }
            // The permit is given back because no page will be opened for it.
            if (closing) {
                permits.release(1);
                return;
            }
            synchronized (slot) {
                timeout = System.currentTimeMillis();
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> threadProps = copyProperties(properties);
                threadProps.put("rows@next", token);
                slot.nextToken = null;
                slot.token = token;
                slot.startTime = System.currentTimeMillis();
                slot.timer = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".paging.nextpage");
                slot.timer.setTag("page.threadindex", "" + slot.threadIndex);
                slot.timer.start();
                RecordSource reader = connectionFactory.newApiResponse(registry, this.owner, request,
                    threadProps, slot);
                slot.iterator = new RetryingStatement(connection, reader);
                slot.iterator.resetDelegate();
                slot.timer.checkpoint();
                slot.reader = reader;
                slot.state = 1;
            }
        }
    }

    private void reportError(Exception e) {
        connection.getLogger().log(
            0, Messages.GENERAL, e);
    }

    /**
     * Adds the page's row count to the running total in transactionId, tags the count on the
     * timer, finishes the timer and logs the page.
     */
    private void recordPage(PageSlot slot)
        throws CodedException2
    {
        int count = slot.rows == null ? 0 : slot.rows.size();
        transactionId += count;
        slot.timer.setTag("page.size", ""+count);
        slot.timer.finish();
        if (StringUtil.isEmpty(slot.nextToken) && createdAt > 0) {
            logPageSuccess(connection, slot);
        }
        else {
            logPageSuccess(connection, slot);
        }
    }

    /**
     * Logs at level 2 under PAGING with the row count and endTime minus startTime. A next-page
     * token is logged only after passing through TokenFilter.
     */
    private static void logPageSuccess(DatabaseMetaDataImpl session, PageSlot slot) {
        int count = slot.rows == null ? 0 : slot.rows.size();
        StringBuilder builder = new StringBuilder();
        builder.append(
            MessageBundle.format("Page successful: {0} results ({1} ms)", count, slot.endTime - slot.startTime));
        if (slot.nextToken != null) {
            String token = new TokenFilter().filter(slot.nextToken, "key_value", TokenFilter.TOKEN_KEYS);
            builder.append(" ").append(
                MessageBundle.format("NextPage: [{0}]", token));
        }
        session.log(
            2,
            Messages.PAGING,
            builder.toString());
    }

    class PageFetcher
        implements Runnable
    {
        @Override
        public void run() {
            // Loops until closing is set, waiting on lock and checking every 200 ms for a token.
            // In serial mode it also waits for the consumer's wake and uses it up. A failure is
            // saved in fetchError and sets closing, so the next pass returns.
            while (true) {
                try {
                    String token;
                    synchronized (lock) {
                        while (!closing && pendingNames.isEmpty()) {
                            CollectionHelper.waitFor(lock, 200);
                        }
                        if (serialMode) {
                            while (!closing && wakeCount.get() == 0) {
                                CollectionHelper.waitFor(lock, 200);
                            }
                            wakeCount.set(0);
                        }
                    }
                    if (closing) return;
                    token = takeQueuedToken();
                    startPageFetch(token);
                }
                catch (Exception e) {
                    fetchError = e;
                    closing = true;
                    reportError(e);
                }
            }
        }
    }
}
