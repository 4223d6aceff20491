/*
 * Runs a named script, a query or a procedure on a background daemon thread, in a forked Context
 * that has this object as its observer, and buffers what the run emits in a queue guarded by lock.
 * Each emitted item reaches visit, which queues it and may block while the queue is full; a
 * CodedException2 is queued behind the items. Consumers call awaitItem or fetchResult, which start
 * the thread lazily through startFetching, wait, then take entries through drainItems. state moves
 * from 0 to 1 at start, to 2 on abort, and to 3 when the runner exits. Consumer inactivity longer
 * than timeoutMillis raises a Timeout error on either side.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.LinkedList;

public class ResultQueueIterator implements Visitor{ 
    /**
     * Holds Attribute items and at most the FunctionException that ended the run, in arrival
     * order. It is guarded by lock.
     */
    private LinkedList queue = new LinkedList(); 
    private Thread thread = null; 
    private final Object lock = new Object();
    /**
     * 0 before start, 1 while running, 2 after abort, 3 once the runner exits; after construction
     * only setState writes it.
     */
    private int state = 0; 
    /**
     * Set by abort; visit rethrows it to unwind the run, and QueryRunner skips queuing it again.
     */
    private CodedException2 error = null; 
    /**
     * Last consumer activity, or 0 when timeouts are off; checkTimeout skips its check while this
     * is 0.
     */
    private long lastAccessTime = 0;  
    /**
     * Stored in the forked context under "cancellation" and cancelled by abort.
     */
    private CancelFlag cancellationToken; 
    private Context call = null; 
    private String operationName = null; 
    private Resolvable request = null; 
    private RsbScriptHandler procedure = null; 
    private ResultRow resultSource = null; 
    /**
     * Copy of resultSource's attributes taken when the thread starts, handed to the script or
     * query or pushed for a procedure.
     */
    private Attribute itemTemplate = null; 
    /**
     * 0 runs operationName as a script, 1 runs request as a query, 2 runs procedure; set by the
     * constructor used.
     */
    private int callType = 0; 
    /**
     * Entry count at which enqueue applies overflowPolicy to items; exceptions are queued past it.
     */
    private int queueSize = 5000; 
    /**
     * 0 drops an item arriving at a full queue, 1 blocks the producer until space frees or the
     * iterator is aborted.
     */
    private int overflowPolicy = 1; 
    /**
     * Inactivity limit in milliseconds, 120000 by default; 0 or less turns off both access
     * stamping and the timeout.
     */
    private int timeoutMillis = 120000; 
    private Visitor listener = null; 
    private StateListener stateListener = null; 
    private DatabaseMetaDataImpl resourceBinding = null; 
 
    /**
     * Picks the constructor by the runtime type of source. A null or String source runs a named
     * script, Resolvable runs a query, and RsbScriptHandler runs a procedure.
     */
    public static ResultQueueIterator create( 
        ScriptCallContext context, 
        Object source, 
        ResultRow sourceCommand, 
        Hashtable options, 
        Visitor listener, 
        boolean autoStart 
    ) throws CodedException2 { 
        if (context == null) { 
            throw new FunctionException( 
                "rsb:iterator",  
                "The context must be set.  Shouldn't happen!" 
            ); 
        } 
 
        ResultQueueIterator iter = null;
         
        if (source == null || source instanceof String) { 
            iter = new ResultQueueIterator( 
                context,  
                (String)source,  
                sourceCommand 
            ); 
        } else if (source instanceof Resolvable) { 
            iter = new ResultQueueIterator( 
                context,  
                (Resolvable)source,  
                sourceCommand 
            ); 
        } else if (source instanceof RsbScriptHandler) { 
            iter = new ResultQueueIterator( 
                context,  
                (RsbScriptHandler)source,  
                sourceCommand 
            ); 
        } else { 
            throw new FunctionException( 
                "rsb:iterator",  
                "Unknown call type.  Shouldn't happen!" 
            ); 
        } 
         
        // Options are written into the forked context's input before any start, so they reach the
        // run even with autoStart.
        if (options != null) { 
            iter.applyOptions(options); 
        } 
         
        if (listener != null) { 
            iter.setListener(listener); 
        } 
     
        if (autoStart) { 
            // Passing 0 launches the runner without waiting for a first item.
            iter.startFetching(0); 
        }        
         
        return iter; 
    } 
     
    private ResultQueueIterator(  
        ScriptCallContext context, String operationName, ResultRow sourceCommand 
    ) throws CodedException2 { 
        // The flag exists before the fork so copyContext can store it in the new context, which is
        // how abort reaches the run.
        this.cancellationToken = new CancelFlag(); 
        this.call = ResultQueueIterator.copyContext(
            context.getSession(),  
            this,  
            this.cancellationToken
        );
        this.callType = 0; 
        this.operationName = operationName;  
        this.resultSource = sourceCommand; 
    } 
     
    private ResultQueueIterator(  
        ScriptCallContext context, Resolvable request, ResultRow sourceCommand 
    ) throws CodedException2 {         
        this.cancellationToken = new CancelFlag(); 
        this.call = ResultQueueIterator.copyContext(
            context.getSession(),  
            this,  
            this.cancellationToken
        );
        this.callType = 1;  
        this.request = request;  
        this.resultSource = sourceCommand; 
    } 
     
    private ResultQueueIterator(  
        ScriptCallContext context, RsbScriptHandler procedure, ResultRow sourceCommand 
    ) throws CodedException2 {  
        this.cancellationToken = new CancelFlag(); 
        this.call = ResultQueueIterator.copyContext(
            context.getSession(),  
            this, 
            this.cancellationToken
        );
        this.callType = 2; 
        this.procedure = procedure; 
        this.resultSource = sourceCommand; 
    } 
     
    private void applyOptions(Hashtable options)  
        throws CodedException2 { 
        if (options != null) { 
            RequestSession.populateInput(call, options); 
        } 
    } 
     
    private void setListener(Visitor listener) { 
        this.listener = listener; 
    } 
 
    public void setQueueSize(int size) throws CodedException2 { 
        if (size <= 0) { 
            throw new FunctionException("rsb:iterator", "Invalid queue size."); 
        } 
         
        if (this.queueSize != size) { 
            Object object = this.lock; 
             
            synchronized (object) { 
                this.queueSize = size; 
                 
                // Wakes a producer blocked in enqueue so it re-checks the queue against the new
                // size.
                HashtableUtil.notifyLock(this.lock);
            }  
        } 
    } 
     
    public void setOverflowPolicy(int policy) throws CodedException2 { 
        if ( 
            policy != 0 &&  
            policy != 1
        ) { 
            throw new FunctionException( 
                "rsb:iterator", "Unknown overflow policy." 
            ); 
        } 
                 
        if (this.overflowPolicy != policy) { 
            Object object = this.lock; 
             
            synchronized (object) { 
                this.overflowPolicy = policy; 
                 
                HashtableUtil.notifyLock(this.lock); 
            }  
        } 
    } 
     
    public void setTimeout(int second) { 
        if (this.timeoutMillis != second) { 
            Object object = this.lock; 
             
            synchronized (object) { 
                // Seconds become milliseconds, e.g. 30 gives 30000; 0 disables the timeout check.
                this.timeoutMillis = second * 1000; 
            }             
        } 
    }     
     
    public void markAccessTime() {  
        Object object = this.lock; 
         
        synchronized (object) { 
            // Stamping 0 when timeouts are off keeps checkTimeout from firing, since it needs a
            // positive stamp.
            this.lastAccessTime =  
                (this.timeoutMillis > 0 ? System.currentTimeMillis() : 0); 
        } 
    } 
     
    public boolean isFinished() { 
        // True only once the runner has exited and every queued item or error has been taken.
        return (this.state == 3  && this.queue.size() <= 0); 
    } 
 
    public void setStateListener(StateListener listener) { 
        this.stateListener = listener; 
    } 
     
    public boolean awaitItem(int timeoutMillis) throws CodedException2 { 
        // A negative timeout waits until an entry arrives or the run ends, 0 only starts the
        // runner; true also when the first entry is a queued error.
        checkTimeout(false); 
         
        startFetching(timeoutMillis); 
         
        return queue.size() > 0; 
    } 
 
    public ResultRow fetchResult() throws CodedException2 { 
        Attribute item[] = new Attribute[1]; 
         
        // Taking exactly one entry means a queued error is thrown here rather than wrapped, and an
        // empty queue after the run ends raises "No available item.".
        drainItems(item, 0, 1); 
         
        RssItemWrapper cmd = new RssItemWrapper(item[0]); 
        cmd.setWritable(true); 
         
        return cmd;  
    } 
 
    public void abort(CodedException2 error) {  
        // Only a running iterator can be aborted; before start or after the runner finished this
        // does nothing.
        if (state != 1) { 
            return; 
        } 
         
        // The flag is cancelled first, then the error is recorded so the next visit rethrows it
        // and unwinds the script.
        cancellationToken.cancel();  
        setError(error); 
        setState(2); 
         
        Object object = lock; 
         
        synchronized (object) { 
            // The runner sets state 3 on exit, so a thread that already finished is not
            // interrupted.
            if (state != 3) { 
                thread.interrupt(); 
            } 
        } 
    }   
     
    @Override
    public void visit(Context call, Attribute item)  
        throws CodedException2 { 
         
        // The listener sees the original item before it is copied or moved.
        if (listener != null) { 
            listener.visit(call, item); 
        } 
     
        Attribute toEnqueue = null; 
         
        // Under hidden options, flag 40 queues the result of Attribute.move and clears item,
        // otherwise item itself is queued; without hidden options a copy is queued, so later
        // changes to item do not reach the consumer.
        if (call.options != null && call.options.hidden) {  
            if (ConnectionConfig.isFlagSet(40)) { 
                toEnqueue = Attribute.move(item, false); 
                item.removeAttributes("*"); 
            } else { 
                toEnqueue = item; 
            } 
        } else { 
            toEnqueue = Attribute.copy(item, false); 
        } 
         
        enqueue(toEnqueue); 
         
        // After abort the item is still queued, then the stored error, or a new
        // BreakOutsideException, is thrown back into the running call.
        if (state == 2) { 
            if (error == null) { 
                error = new BreakOutsideException(null); 
            } 
             
            throw error;  
        } 
    } 
     
    /**
     * Thread body: runs the call selected by callType, turns a CodedException2 into a queued entry
     * behind the items, and marks the iterator finished.
     */
    class QueryRunner implements Runnable { 
        @Override
        public void run() { 
            try (            
                CloseableScope s = CloseableScope.enter() 
            ) { 
                try { 
                    HashtableUtil.currentThread().setName("RSSBus op iterator caller"); 
                     
                    // An abort that happened before the thread got here skips the call entirely.
                    if (state == 2) { 
                        return; 
                    } 
                 
                    if (callType == 0) { 
                        call.runScript(
                            operationName, itemTemplate, 
                            null, null, null
                        ); 
                    } else if (callType == 1) { 
                        call.runQuery(
                            request, itemTemplate, null, null, null
                        ); 
                    } else if (callType == 2) { 
                        // The template is pushed as current item only when present and popped in
                        // finally, keeping the context's item stack balanced even when handle
                        // throws.
                        boolean pushed = false; 
                         
                        try { 
                            if (itemTemplate != null) { 
                                pushed = true; 
                                call.pushItem(itemTemplate); 
                            } 
                             
                            procedure.handle(call); 
                        } finally { 
                            if (pushed) { 
                                call.popItem(); 
                            } 
                        } 
                    } else { 
                        throw new FunctionException( 
                            "rsb:iterator", "Unknown call type: " + callType + "." 
                        ); 
                    } 
                } catch (final CodedException2 e) { 
                    // The abort error that visit rethrew is not queued again; any other failure
                    // is, so the consumer sees it after the remaining items.
                    if (!e.equals(error)) { 
                        enqueue(e);  
                    } 
                } finally { 
                    // Set on every exit path so consumers waiting in startFetching leave their
                    // loop.
                    setState(3); 
                } 
            } 
        } 
    } 
     
    /**
     * Fails once more than timeoutMillis passed since the last stamp; with 120000 and a stamp at
     * t, any call after t+120000 throws. Consumers pass false, so a queued error is thrown in
     * preference to the generic Timeout; producers pass true.
     */
    private void checkTimeout( 
        boolean timeoutErrorOnly 
    ) throws CodedException2 {  
        if ( 
            lastAccessTime > 0 && 
            timeoutMillis > 0 && 
            (System.currentTimeMillis() - lastAccessTime > timeoutMillis) 
        ) {  
            if (!timeoutErrorOnly) { 
                Object object = lock; 
                 
                synchronized (object) { 
                    for (final Object o : queue) { 
                        if (o instanceof CodedException2) { 
                            throw (CodedException2)o; 
                        } 
                    } 
                } 
            } 
             
            throw new FunctionException( 
                "rsb:iterator", "Timeout." 
            ); 
        } 
    } 
     
    private int drainItems( 
        Attribute output[], int offset, int count 
    ) throws CodedException2 { 
        // Moves up to count Attribute entries into output from offset; count is clamped to the
        // room left, e.g. length 5, offset 3, count 4 gives 2.
        if (output == null || output.length <= 0 || count <= 0) { 
            return 0; 
        } 
         
        if (offset + count > output.length) { 
            count = output.length - offset; 
        } 
         
        if (count <= 0) { 
            return 0; 
        } 
         
        checkTimeout(false); 
 
        // -1 waits without limit until an entry arrives or the runner exits, so an empty queue
        // afterwards means nothing more will come.
        startFetching(-1); 
         
        int numResult = 0;
        CodedException2 error = null;
         
        Object object = lock; 
         
        synchronized (object) { 
            if (queue.size() <= 0) { 
               throw new FunctionException("rsb:iterator", "No available item."); 
            }  
             
            Object obj = null;
             
            while ( 
                queue.size() > 0 &&  
                count > numResult && 
                error == null 
            ) { 
                obj = queue.peek(); 
                 
                // An exception is taken only as the first entry; once items were copied the loop
                // stops, returns them, and leaves the exception queued for the next call.
                if (!(obj instanceof Attribute) && numResult != 0) { 
                    break; 
                } 
                 
                if (obj instanceof Attribute) {  
                    output[offset + numResult++] = (Attribute)obj; 
                } else if (obj instanceof CodedException2) { 
                    error = (CodedException2)obj; 
                } else { 
                    error = new FunctionException( 
                        "rsb:iterator",  
                        "Unknown object.  Should not happen. " + obj 
                    ); 
                } 
                 
                // Every examined entry is removed, including the exception that is then thrown.
                queue.poll(); 
            } 
             
            // Taking entries restamps access time and wakes a producer blocked on a full queue.
            markAccessTime(); 
             
            HashtableUtil.notifyLock(this.lock);
        }  
         
        if (error != null) { 
            throw error; 
        } 
         
        return numResult; 
    } 
     
    private void enqueue(Object object) { 
        try {             
            // A consumer idle past the timeout makes this throw; the catch below still queues an
            // error entry and aborts the run.
            checkTimeout(true); 
             
            Object obj = lock; 
             
            synchronized (obj) { 
                // Errors bypass the size limit so a failure is neither dropped nor blocked by a
                // full queue.
                if ( 
                    queue.size() >= queueSize &&  
                    !(object instanceof CodedException2)   
                ) { 
                    switch (overflowPolicy) { 
                        case 0 : 
                            break; 
                        case 1 : 
                            // Polls every 20 ms until the consumer frees space or the iterator is
                            // aborted, re-checking the timeout each round.
                            while (queue.size() >= queueSize && state != 2) {                                 
                                HashtableUtil.waitLock(lock, 20); 
                                checkTimeout(true); 
                            } 
                             
                            queue.add(object); 
                             
                            HashtableUtil.notifyLock(lock); 
                             
                            break; 
                        default : 
                            throw new FunctionException( 
                                "rsb:iterator", "Unknown overflow policy." 
                            ); 
                    } 
                } else { 
                    queue.add(object); 
                     
                    HashtableUtil.notifyLock(lock); 
                } 
            } 
        } catch (CodedException2 error) { 
            // A timed-out producer still queues an error entry so the consumer can see it, then
            // aborts with the timeout error.
            if (object instanceof CodedException2) { 
                try { 
                    Object obj = lock; 
                     
                    synchronized (obj) { 
                        queue.add(object); 
                         
                        HashtableUtil.notifyLock(lock); 
                    }                     
                } catch (Exception ee) { 
                     
                } 
            } 
             
            abort(error); 
        } 
    } 
     
    private void startFetching(int timeoutMillis) throws CodedException2 {  
        // Waiting only happens on an empty queue; with entries present this returns at once.
        if (queue.size() > 0) { 
            return; 
        } 
         
        Object object = lock; 
         
        synchronized (object) { 
            // The first call creates and starts the runner; resultSource must be an
            // RssItemWrapper, and its attributes at this moment are what the run sees.
            if (thread == null) { 
                if (resultSource != null) { 
                    itemTemplate = 
                        ((RssItemWrapper)(resultSource)).getItem(). 
                                copyAttributes("*", true); 
                } 
                 
                thread = ThreadFactoryHolder.INSTANCE.newThread(new QueryRunner()); 
                 
                // Daemon so a pending run does not keep the JVM alive.
                thread.setDaemon(true); 
                 
                // State is 1 before start so the runner and abort both see a running iterator.
                setState(1); 
                 
                markAccessTime(); 
                 
                thread.start(); 
            } 
             
            if (timeoutMillis == 0) {  
                return; 
            } 
             
            // A positive timeout becomes a deadline, e.g. 500 gives now plus 500 ms; a negative
            // one gives 0, meaning no deadline.
            long timeoutTime = 
                (timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0);                 
 
            while ( 
                queue.size() <= 0 && 
                state != 3 && (timeoutTime == 0 || timeoutTime > System.currentTimeMillis()) 
            ) { 
                // The access stamp is not renewed while waiting, so a wait longer than
                // timeoutMillis ends in a Timeout.
                checkTimeout(false); 
                 
                HashtableUtil.waitLock(lock, 20); 
            } 
        } 
    } 
     
    private void setError(CodedException2 e) { 
        Object object = lock; 
         
        synchronized (object) { 
            error = e; 
        } 
    } 
     
    private void setState(int newState) { 
        Object object = lock; 
         
        synchronized (object) { 
            state = newState; 
             
            // Wakes every waiter on lock; the listener runs with the lock held, on whichever
            // thread changed the state.
            HashtableUtil.notifyLock(lock); 
             
            if (stateListener != null) { 
                stateListener.stateChanged(state); 
            } 
        } 
    } 
         
    private static Context copyContext( 
        Context call,  
        Visitor observer,  
        CancelFlag cancellationToken 
    )  throws CodedException2 { 
        // A null session yields a null context.
        if (call == null) { 
            return null; 
        } 
         
        Attribute metaCache = null;
         
        // Current metadata is handed to the fork only when mode 8 is off.
        if (!call.hasMode(8)) { 
            metaCache = call.currentMeta(); 
        }                 
         
        Context destCall = call.forkContext( 
            observer, 
            call.stream, 
            call.outStream, 
            metaCache 
        ); 
        
        destCall.options = ConnectionConfig.copyOf(call.options);
        destCall.flag = call.flag;
        
        // Each attachment name that has a value in the parent's items is copied into the fork's
        // items; names with no value are skipped.
        for (int i = 0; i < destCall.options.attachments.size(); ++i) { 
            String attachment = (String)call.options.attachments.get(i); 
            
            if (call.items.get(attachment) != null) {
                destCall.items.put(attachment, call.items.get(attachment)); 
            }                 
        }
        
        // Lets the forked run observe abort through this flag.
        destCall.setObject( 
            "cancellation", cancellationToken 
        ); 
    
        return destCall; 
    } 
}
