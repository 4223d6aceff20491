/*
 * Downloads a paged query result into a PageDownloadQueue on a background thread. The constructor
 * sizes the queue and column layout. startWorker launches one daemon FetchLoop, which calls
 * fetchNextPage while the first download is still pending or while tokens wait in pendingNames.
 * Tokens come from the last row's rows@next value, from a statestore token list, or from setLabel.
 * Each page is copied into the cache and its progress is reported. A failure stops the loop and is
 * stored in error or error2, and the cache is stopped when the loop ends. hasNext and fetchRows
 * are unsupported.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

class BackgroundPagedCursor extends PagedResultSet
{
  /**
   * Stays true until the first fetchNextPage finishes, so the loop fetches once even when no token
   * is queued.
   */
  private boolean pending;
  private int timeoutMillis;

  // row key token for identify a page of all result.
  private String currentToken;
  /**
   * Token of the latest keyed fetch. readText returns it, and fetchNextPage compares against it so
   * the same key is not queued again.
   */
  private String usedToken = null;

  private Exception error2;

  private PageDownloadQueue cache;
  private CacheConnectionBase settings;
  private NamedHandle statement;

  // column names
  private String[] columns;

  private Thread worker = null;

  /**
   * Constructor method.
   * 
   * @throws CodedException2
   */
  public BackgroundPagedCursor( AbstractDataProvider dataProvider,
      CacheConnectionBase connection, ScriptContext connectionFactory, Hashtable properties,
      StatementHandle qiBase, NamedHandle statement,
      Object description, int concurrency )
      throws CodedException2
  {
    super( dataProvider, connection, connectionFactory,
        properties, qiBase, statement, description, concurrency );

    this.statement = statement;
    this.settings = connection;
    // data buffer
    cache = new PageDownloadQueue( connection.getInt( DriverProperty.PageBufferMaxPages, 5 ),
        connection );

    // session timeout
    timeoutMillis = StringUtil.parseInt( (connection.getString( "Timeout" )), -1 ) * 1000;
    // Example: a Timeout of 30 gives 30000, and any result of zero or less becomes -1.
    timeoutMillis = (timeoutMillis <= 0) ? -1 : timeoutMillis;

    pending = true; // async download is pending

    initColumns();
  }

  @Override
  public boolean hasNext() throws Exception {
    throw SqlExceptions.create( 
        new ErrorDetails( JdbcMessages.format( "Feature is not supported." ) ) );
  }

  public PageDownloadQueue getCache() {
    return cache;
  }

  @Override
  public String readText() throws Exception
  {
    return usedToken;
  }

  @Override
  public void setLabel(String label) {
    if( StringUtil.isEmpty( label ) ) {
      return;
    }

    // A label equal to currentToken is ignored, so calling setLabel twice with it does not queue
    // the page twice.
    if( !StringUtil.isEmpty( currentToken ) && currentToken.equals( label ) ) {
      return;
    }

    pendingNames.add( label );
    currentToken = label;
  }

  @Override
  public void advance() throws Exception {
    try {
      if( worker != null ) {
        // The try/finally makes super.advance run even if interrupting the worker throws.
        worker.interrupt();
      }
    } finally {
      super.advance();
    }
  }

  public void startWorker() {
    // Starts at most one worker. Because it is a daemon, it does not keep the JVM alive.
    if( worker == null ) {
      worker = ThreadFactoryHolder.INSTANCE.newThread( new FetchLoop() );
      worker.setDaemon( true );
      worker.start();
    }
  }

  public Exception getWorkerError() {
    return error2;
  }

  class FetchLoop implements Runnable {
    @Override
    public void run() {
      try( CloseableScope scope = CloseableScope.enter() ) {
        try {
          for( ; !scope.isInterrupted(); ) {
            try {
              // fetch pages
              if( pending || hasQueuedTokens() ) {
                fetchNextPage();
              } else {
                break;
              }
            } catch( Exception ex ) {
              // An error whose cause ErrorChainFactory finds goes to the inherited error field,
              // unless ThrowsKeyNotFound is true. All other errors go to error2.
              if( ErrorChainFactory.findCause( ex ) != null
                  && !settings.getBoolean( "ThrowsKeyNotFound", false ) ) {
                BackgroundPagedCursor.this.error = ex;
              } else {
                BackgroundPagedCursor.this.error2 = ex;
              }
              
              break;
            }
          }
        } finally {
          // Runs on every exit from the loop: pages exhausted, a failure, or an interruption.
          BackgroundPagedCursor.this.cache.stop();
        }
      }
    }
  }

  @Override
  protected List<ResultRow> fetchRows() throws Exception {
    throw SqlExceptions.create( 
        new ErrorDetails( JdbcMessages.format( "Feature is not supported." ) ) );
  }

  /**
   * Check is there token list.
   * 
   * @return True means has, otherwise false.
   */
  private boolean hasQueuedTokens() {
    if( pendingNames.size() > 0 ) {
      return true;
    }

    return false;
  }

  private void fetchNextPage() throws Exception {
    String key = null;
    if( pendingNames.size() > 0 ) {
      key = pendingNames.removeFirst();
    }
    
    Hashtable props = null;
    if( !StringUtil.isEmpty( key ) )
    {
      // fork a new properties container.
      props = copyProperties( properties );
      // Working on a copy keeps the continuation key out of the shared properties.
      props.put( "rows@next", key );
      
      usedToken = key; // record key token.
    } else {
      props = properties;
    }

    int count = 0;
    // On the first fetch, the inherited timeout field takes the current time. transactionId, used
    // here as a running row total, starts at zero.
    if( timeout == 0 ) {
      timeout = System.currentTimeMillis();
      transactionId = 0;
    }

    Object perfTag = null;

    try( TelemetrySpan spanX = ThreadFactoryHolder.INSTANCE
        .createExecutor( Defaults.name + ".paging.nextpage" ) )
    {
      spanX.start();

      RecordSource source = connectionFactory.newResponseTask( registry, owner, props );
      
      checkErrors( settings, source );

      List<ResultRow> rows = source.readRecords();
      transactionId += rows.size(); // overall row count so far.

      count = rows.size(); // page row count.
      
      // The tag carries the running total, not this page's count.
      spanX.setTag( "page.size", "" + transactionId );

      if( count > 0 ) {
        fillCache( this.cache, rows );

        // continue paging?
        if( rows.size() > 0 ) {
          key = rows.get( rows.size() - 1 ).getValue( "rows@next" );
          // Example: if the last row of a page has rows@next k2, k2 is queued for the next pass. A
          // key equal to usedToken is not queued again, so paging ends.
          if( !StringUtil.isEmpty( key )
              && (StringUtil.isEmpty( usedToken ) 
                  || !usedToken.equals( key ))
          )
          {
            pendingNames.add( key );
          }
        }
      }
    }

    // Tokens from the statestore's tokenlist are drained and queued after this page's own token.
    if( registry.lookup( "statestore" ) != null ) {
      MessageCollector keyCollector2 =
          (MessageCollector)((ObjectRegistry)registry.lookup( "statestore" ))
              .get( "tokenlist" );
      if( keyCollector2 != null ) {
        String[] keys = keyCollector2.drain();
        for( int i = 0; i < keys.length; i++ ) {
          pendingNames.add( keys[i] );
        }
      }
    }

    if( pendingNames.size() > 0 ) {
      currentToken = pendingNames.get( 0 );
    } else {
      currentToken = null;
    }

    // report progress.
    reportProgress( currentToken, count );

    // reportProgress above received the previous completion time, or the first fetch's start time.
    // This value serves the next page.
    timeout = System.currentTimeMillis();
    pending = false; // download operation has completed.
  }

  private void initColumns() {
    // column names
    String sPageSize = settings.getString( "PageSize" );
    // Runs only when PageSize is set. Example: PageSize 50 with three selected columns gives
    // initPages(150, columns). Statements other than SELECT use the single column AffectRows.
    if( sPageSize != null ) {
      try {
        int pageSize = new Integer( sPageSize ).intValue();

        if( statement.getQuery().getType() == OpType.SELECT )
          columns = loadColumnNames();
        else
          columns = new String[] { "AffectRows" };

        // init column names
        cache.initPages( pageSize * columns.length, columns );
      } catch( Exception ex ) {
        // no impl.
      }
    }
  }

  /**
   * Load column names.
   * 
   * @return Array of column names.
   */
  private String[] loadColumnNames() {
    CloneableList items = statement.getQuery().getSelect().getNames();
    String[] results = new String[items.size()];

    for( int i = 0; i < items.size(); i++ ) {
      results[i] = (String)items.get( i );
    }

    return results;
  }

  /**
   * Fills one page taken from the cache. finish is called before each row, then values are copied
   * by column name in the order of columns, with null kept as null. The page is released after all
   * rows.
   */
  private void fillCache( PageDownloadQueue cache, List<ResultRow> rows ) 
      throws CodedException2 
  {
    Transform page = cache.takePage();

    String value;
    // Database rows.
    for( ResultRow rv : rows ) {
      // next row in page.
      page.finish();

      // database columns.
      for( int columnIndex = 0; columnIndex < columns.length; ++columnIndex ) {
        value = rv.getValue( columns[columnIndex] );
        page.update( columnIndex, (value == null) ? null : value.toString() );
      }
    }

    cache.releasePage( page );
  }

  /**
   * Reports paging progress.
   * 
   * @param token
   *          The row paging token.
   * @param count
   *          Number of rows fetched in a page.
   */
  private void reportProgress( String token, int count ) {
    ConnectionStringParser.notifyProgress( settings, token, count, timeout );
  }
}
