package SelveVik;

public class FetchMode {

    public static int FIRST = 1;
    public static int LAST = 2;
    public static int MEMORY = 4;
    public static int FORWARD_ONLY = 8;
    public static int NONE = 0;
    public static FetchMode FIRST_MODE = new FetchMode(FIRST);
    public static FetchMode NONE_MODE = new FetchMode(NONE);
    public static FetchMode LAST_MODE = new FetchMode(LAST);
    public static FetchMode FORWARD_MODE = new FetchMode(FORWARD_ONLY);

    private int defaultMode;
    private int mode;

    public FetchMode( int mode ) {
        this.defaultMode = mode;
        this.mode = mode;
    }

    protected FetchMode() {
        this( NONE );
    }

    /**
     * Builds the fetch flags for one request from the configured mode; the result can combine the
     * FIRST, MEMORY and other bit values.
     */
    public int computeMode( ConnectionView conn, StatementHandle req ) {
        NamedHandle qc = req.getStatistics();
        OpType OpType = qc.getSource().getKind();

        // Clear the FIRST mode when the fetch has to stay single-threaded
        int mode = this.mode;
        if( this.mode == FIRST ) {
            boolean isSingleThreadedFetch = false;

            // A MaxThreads value that is missing or not a number counts as 5, so only an explicit
            // value of 1 or less forces a serial fetch.
            if ( (StringUtil.parseIntOrDefault( conn.resolveName( "MaxThreads" ), 5 ) <= 1 )
                ||
                 (ConnectionStringParser.requiresSerialFetch( conn ))
                )
            {
                isSingleThreadedFetch = true;
            }

            // Only SELECT and GETDELETED statements keep the FIRST mode
            if ( OpType != OpType.SELECT &&  OpType != OpType.GETDELETED)
            {
                isSingleThreadedFetch = true;
            }

            if ( isSingleThreadedFetch )
            {
                // ANDing with NONE (0) clears every bit, so the mode becomes 0 even before MEMORY
                // may be added.
                mode &= NONE;
            }
        }

        // If client-paging is enabled then check if memory paging is needed
        if ( conn instanceof DatabaseMetaDataImpl )
        {
            if ( ((DatabaseMetaDataImpl)conn).isEnabled( DriverProperty.ClientPagingMode ) )
            {
                BoundedRowSet select = qc.getSource().asSelect();
                // A lower index of 0 or below means paging starts at the first row.
                if ( select != null &&
                    select.getLowerIndex() <= 0 )
                {
                    // Load all the rows into memory
                    mode |= MEMORY;
                }
            }
        }

        // Make sure we reinstate the default mode
        this.mode = this.defaultMode;

        return mode;
    }

    /**
     * Returns a paging control object; none by default.
     */
    protected PagingInfo createPagingInfo( ConnectionView conn, StatementHandle req )
    {
        return null;
    }

}
