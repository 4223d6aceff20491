package SelveVik;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Bounded hand-off between producers that fill pages and consumers that take completed ones. Idle
 * pages are recycled through a separate list under their own lock.
 */
public class PageDownloadQueue implements SignatureSource
{

    /** Protects access to the list of reusable pages. */
    private final Object        availableLock  = new Object();

    /** Protects access to the list of completed pages. */
    private final Object        busyLock       = new Object();

    private LinkedList          idlePages;

    private LinkedList          completedPages;

    private final int           maxPages;

    private final DatabaseMetaDataImpl context;

    private int                 pageCount;

    private String[]            pageNames;

    private boolean             stopped        = false;

    private HashMap<String,Integer> pageIndexByName;

    private int[]               pageOffsets    = null;

    public PageDownloadQueue( int maxPages, DatabaseMetaDataImpl context )
    {
        // Zero or a negative value falls back to 500 pages in flight.
        this.maxPages = ( maxPages > 0 ) ? maxPages : 500;
        this.context = context;
    }

    /**
     * Initializes the page lists, the lookup of page names and the offset of each page.
     *
     * @param totalPageCount
     * @param pageNames
     * @throws CodedException2
     */
    public void initPages( int totalPageCount, String[] pageNames )
        throws CodedException2
    {
        idlePages = new LinkedList();

        this.pageNames = pageNames;
        int n = this.pageNames.length;

        pageIndexByName = new HashMap();

        for ( int i = 0; i < n; i++ )
        {
            // Lookup is case-insensitive because keys are lowercased. A duplicate name keeps the
            // last index.
            pageIndexByName.put( this.pageNames[i].toLowerCase(), Integer.valueOf(i) );
        }

        if ( n > 0 )
        {
            // Integer division, so a remainder is dropped. For example, 10 values over 3 names
            // gives 3 pages with offsets 0, 3 and 6.
            pageCount = totalPageCount / n;

            pageOffsets = new int[pageCount];
            for ( int i = 0; i < pageCount; i++ )
                pageOffsets[i] = i * n;
        }
        else
            pageCount = 0;

        completedPages = new LinkedList();
    }

    /**
     * Makes waiting consumers return without waiting for further pages.
     */
    public void stop()
    {
        stopped = true;
    }

    /**
     * Returns a reusable page, or a new one if none is available.
     *
     * @throws CodedException2
     */
	public Transform takePage()
        throws CodedException2
    {

        synchronized ( this.availableLock )
        {
            // A new page is built when none can be reused, so the number of pages is bounded only
            // by waitWhileFull on release.
            if ( this.idlePages.size() == 0 )
            {
                RowPage result = new RowPage( this, pageNames, pageIndexByName,
                                                    this.pageCount, this.pageOffsets );
                return result;
            }

            Transform signature = (Transform)this.idlePages.poll();
            // A recycled page is reset before reuse so that no earlier data leaks into the next
            // fill.
            signature.reset();
            return signature;
        }
    }

    /**
     * Adds a fully downloaded page to the list of completed pages.
     *
     * @param signature
     * @throws CodedException2
     */
	public void releasePage( Transform signature )
        throws CodedException2
    {

        // Blocks outside busyLock, so consumers can keep draining while the producer waits.
        waitWhileFull();

        synchronized ( this.busyLock )
        {
            this.addCompleted( signature );
        }
    }

    /**
     * Returns true if there are completed result pages in the queue.
     *
     * @throws CodedException2
     */
    @Override
    public boolean hasNext()
        throws CodedException2
    {
        synchronized ( this.busyLock )
        {
            // This is null until initPages runs, and then it reports empty.
            if ( this.completedPages == null )
                return false;
            return this.completedPages.size() > 0;
        }
    }

    @Override
	public void addSubpacket( Transform signature )
        throws CodedException2
    {
        synchronized ( this.availableLock )
        {
            idlePages.add( signature );
        }
    }

    @Override
	public void finish()
            throws CodedException2
    {

        synchronized ( this.availableLock )
        {
            if ( idlePages != null )
                idlePages.clear();
        }

        synchronized ( this.busyLock )
        {
            if ( this.completedPages != null )
                this.completedPages.clear();
        }
    }

    @Override
	public ResultCursor getSignatureSubpacket( int timeout )
        throws CodedException2
    {
        // A timeout of 0 means a single poll, a negative one waits without limit, and a positive
        // one is in milliseconds.
        long limit = System.currentTimeMillis() + timeout;
        ResultCursor cursor = null;

        for ( ;; )
        {

            cursor = this.pollCompleted();
            // After stop, this returns whatever was polled, which may be null, instead of waiting.
            if ( ( cursor != null ) || this.stopped )
                break;

            if ( timeout == 0 )
                return null;

            if ( ( timeout > 0 ) && ( System.currentTimeMillis() > limit ) )
                return null;

            synchronized ( this.busyLock )
            {
                // A short timed wait rechecks the list even if no notify ever arrives.
                this.waitQuietly( this.busyLock, 20 );
            }
        }

        return cursor;
    }

    /**
     * Returns a completed page, or null if there is none.
     */
    private ResultCursor pollCompleted()
    {
        synchronized ( this.busyLock )
        {
            if ( this.completedPages.size() == 0 )
                return null;
            return (ResultCursor)this.completedPages.poll();
        }
    }

    /**
     * Appends a page to the list of completed pages.
     *
     * @param signature
     */
    private void addCompleted( Transform signature )
    {
        this.completedPages.add( signature );
    }

    /**
     * Waits while the list of completed pages holds the maximum number of pages.
     */
    private void waitWhileFull()
    {
        boolean zonked = false;
        StringBuilder message = new StringBuilder();

        for ( ;; )
        {
            // The size is read without holding busyLock. The timed wait bounds how stale that read
            // can be.
            if ( completedPages.size() < this.maxPages )
                break;

            synchronized ( this.busyLock )
            {
                this.waitQuietly( this.busyLock, 20);
            }

            // Suspend is logged once per stall, and resume is logged only if a stall happened.
            if ( zonked == false )
            {
                message.setLength( 0 );
                message.append( "[Download suspend] " ).append( completedPages.size() ).append( "/" ).append( this.maxPages ).append( "(pages)" );
                this.context.getLogger().logMessage( 5, Messages.EXEC_PAGE, message.toString() );
            }

            zonked = true;
        }

        if ( zonked )
        {
            message.setLength( 0 );
            message.append( "[Download resume] " ).append( completedPages.size() ).append( "/" ).append( this.maxPages ).append( "(pages)" );
            this.context.getLogger().logMessage( 5, Messages.EXEC_PAGE, message.toString() );
        }
    }

    private void waitQuietly( Object obj, int ms )
    {
        try
        {
            obj.wait( ms );
        }
        catch ( InterruptedException ignored )
        {
            // Interrupts are not propagated as exceptions. The caller loops and rechecks.
            InterruptScope.markInterrupted( ignored );
        }
    }

}
