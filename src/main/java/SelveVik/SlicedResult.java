/*
 * Merges the rows of many row-set queries into one forward-only cursor by grouping the queries
 * into a linked chain of Slices of at most batchLimit queries each. A slice runs its queries only
 * when it is first prepared. It runs them one by one, or on one thread per query when the data
 * model's config reports isExplain, and buffers the rows through the shared UniqueRowSet, grouped
 * by key columns when those match the source keys. The cursor is positioned with begin or
 * moveToPosition(-1), then stepped with isAfterLast, which returns true while a row is available.
 * Moving to the next slice closes the previous slice's results and hands on its column and key
 * information.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class SlicedResult implements ResultRowCursor {
   /**
    * Read when a cursor is built and when each slice executes; it switches queries to the data
    * model's fetchRows and makes the metadata query repeat in the next slice.
    */
   public static boolean useRangeScan = false;
   /**
    * Multiplied by a wait factor to give the longest single wait, in milliseconds, for an async
    * slice result before the queue rechecks.
    */
   public static int maxWaitMillis = 1000;
   /**
    * Start of the chain used by begin, close and setListener; it is null when every metadata
    * attempt failed, which leaves the cursor empty.
    */
   private Slice firstSlice;
   /**
    * Slice whose buffered row is currently exposed; null before begin and after the last slice.
    */
   private Slice currentSlice;
   /**
    * Columns from the metadata query; set only when preloadMetadata is true, otherwise getColumns
    * returns null.
    */
   private ColumnDescriptor[] metadata;
   private UniqueRowSet mapper;

   public SlicedResult( List<BoundedRowSet> queries, TopOfChainOperator connection, DataAccessModel dataModel, int sliceIndex, SessionApi session, boolean direct, UniqueRowSet mapper, boolean preloadMetadata, int batchLimit ) throws Exception {
      this.mapper = mapper;
      firstSlice = null;

      // offset counts the queries placed in earlier slices, so each slice can trace global query
      // numbers. currentIndex is the slice index given to new slices: with preloadMetadata and
      // range scans the metadata slice uses index 2, and later slices use the given sliceIndex.
      boolean rangeScan = SlicedResult.useRangeScan;
      int offset = 0;
      int currentIndex = sliceIndex;
      if ( preloadMetadata && rangeScan )
         currentIndex = 2;

      Slice slice = new Slice( connection, dataModel, currentIndex, session, offset, direct, true, batchLimit );
      Slice head = slice;

      for ( int i = 0; i < queries.size(); ++i ) {
         BoundedRowSet query = queries.get( i );
         // A query starts a new linked slice when the current one is full or is the finished
         // metadata slice, so the metadata slice holds only the first query that produced columns.
         // Example with batchLimit 2, preloadMetadata and five queries whose first yields columns:
         // the slices hold [q0], [q1,q2], [q3,q4]. With range scans q0 is also repeated, giving
         // [q0], [q0,q1], [q2,q3], [q4].
         if ( slice == firstSlice || !slice.addQuery( query ) ) {
            offset += slice.size();
            slice = slice.linkNext( new Slice( connection, dataModel, currentIndex, session, offset, direct, false, batchLimit ) );
            slice.addQuery( query );
         } else if ( firstSlice == null && preloadMetadata ) {
            // The metadata query runs now, and its result is kept inside the slice for reuse when
            // rows are loaded.
            metadata = slice.initMetadata();
            if ( metadata != null ) {
               firstSlice = slice;
               currentIndex = sliceIndex;
               // with range scans the query is repeated in the following slice
               if ( rangeScan )
                  --i;
            } else {
               // No columns came back, so the slice is dropped without being linked and a fresh
               // head is started; the next query is then tried for metadata instead.
               offset += slice.size();
               slice = new Slice( connection, dataModel, currentIndex, session, offset, direct, false, batchLimit );
               head = slice;
            }
         }
      }

      // Without metadata preloading the chain simply starts at the first slice built.
      if ( firstSlice == null && !preloadMetadata )
         firstSlice = head;
   }

   @Override
   public boolean moveToPrevious() throws Exception {
      return false;
   }

   @Override
   public boolean isAfterLast() throws Exception {
      // Each call advances one row. When the current slice's buffer and results run dry, it moves
      // to the next slice and retries, returning false only once currentSlice has become null.
      while ( currentSlice != null ) {
         if ( currentSlice.nextRow( mapper ) )
            return true;

         if ( advanceSlice() && isAfterLast() )
            return true;
      }

      return false;
   }

   @Override
   public boolean moveToPosition( int column ) throws Exception {
      boolean found = false;
      // -1 restarts at the first slice and skips slices whose first load gave no rows, returning
      // true at the first slice that has rows; -2 rewinds the current slice's buffer; any other
      // value returns false.
      if ( column == -1 && begin() ) {
         do {
            if ( currentSlice != null && currentSlice.rowCount() > 0 ) {
               found = true;
               break;
            }
         } while ( advanceSlice() );
      } else if ( column == -2 && currentSlice != null )
         found = currentSlice.rewind();

      return found;
   }

   @Override
   public void close() throws Exception {
      // Closes every slice in the chain, including those already closed by advanceSlice.
      for ( Slice slice = firstSlice; slice != null; slice = slice.getNext() )
         slice.closeResults();
   }

   @Override
   public ColumnDescriptor[] getColumns() throws Exception {
      return metadata;
   }

   @Override
   public Object getObject( int column ) throws Exception {
      // Requires a positioned cursor; currentSlice is null before begin and after the end.
      return currentSlice.getValue( column );
   }

   @Override
   public Object getValueAt( int column, int dataType ) throws Exception {
      // dataType is passed on, but the slice reads the current row's column regardless of it.
      return currentSlice.getValueAt( column, dataType );
   }

   @Override
   public int getColumnCount() {
      return metadata == null ? 0 : metadata.length;
   }

   @Override
   public int getRowCount() throws Exception {
      return currentSlice == null ? 0 : currentSlice.rowCount();
   }

   @Override
   public void setListener( RowCursorListener listener ) {
      // Slices pass the listener to each result when it is collected, so it reaches only results
      // collected after this call.
      for ( Slice slice = firstSlice; slice != null; slice = slice.getNext() )
         slice.setListener( listener );
   }

   public boolean begin() throws Exception {
      // Resets to the first slice and loads it. A slice already loaded keeps its buffered rows,
      // and prepare always succeeds, so the result only reports whether a first slice exists.
      currentSlice = firstSlice;
      return firstSlice != null && firstSlice.prepare( mapper );
   }

   public boolean advanceSlice() throws Exception {
      if ( currentSlice != null ) {
         // The finished slice's results are closed before moving on, so earlier slices release
         // their cursors as the cursor moves forward.
         currentSlice.closeResults();
         currentSlice = currentSlice.advance();
      }

      return currentSlice != null && currentSlice.prepare( mapper );
   }

   /**
    * Holds a batch of queries, the result cursors still being drained, and a buffer of merged rows
    * that is refilled in chunks of at most maxRows.
    */
   static class Slice {
      private List<BoundedRowSet> queries = new ArrayList<>();
      private List<ElementList> rows = new ArrayList<>();
      private List<ResultRowCursor> results = new ArrayList<>();
      /**
       * Set when a load produced no rows, which stops ensureLoaded from running the queries again.
       */
      private boolean done = false;
      /**
       * Per-column flags, 1 for key columns, used to build merged rows; null means rows are
       * fetched without key grouping.
       */
      private int[] keyColumns = null;
      private boolean needsMetadata = false;
      /**
       * Index into rows of the exposed row; -1 before the first nextRow.
       */
      private int rowIndex = -1;
      /**
       * Result of the metadata query from initMetadata, used as this slice's result instead of
       * running the query again.
       */
      private ResultRowCursor preResult;
      /**
       * Buffer cap, fixed on the first row-collecting call; MAX_VALUE means it has not been
       * computed yet.
       */
      private int maxRows = Integer.MAX_VALUE;
      private DataAccessModel dataModel;
      private TopOfChainOperator connection;
      private int sliceIndex;
      private SessionApi session;
      private ColumnDescriptor[] columns;
      private Slice next;
      private RowCursorListener listener;
      private boolean direct;
      private boolean throwOnMissingKey;
      private boolean async;
      private int batchLimit = 10;
      private int offset;

      public Slice( TopOfChainOperator connection, DataAccessModel dataModel, int sliceIndex, SessionApi session, int offset, boolean direct, boolean needsMetadata, int batchLimit ) {
         this.dataModel = dataModel;
         this.connection = connection;
         this.sliceIndex = sliceIndex;
         this.session = session;
         this.direct = direct;
         this.needsMetadata = needsMetadata;
         this.offset = offset;
         this.batchLimit = batchLimit;
         // async follows the config's isExplain flag, and throwOnMissingKey follows the model's
         // ThrowsKeyNotFound setting, defaulting to false.
         QueryOptions options = this.dataModel.getConfig();
         if ( options != null )
            async = options.isExplain();

         throwOnMissingKey = this.dataModel.getMetaData().getBoolean( "ThrowsKeyNotFound", false );
         next = null;
      }

      private void markKeyColumns( BoundedRowSet query, ColumnDescriptor[] columnInfos ) throws Exception {
         // Runs once per slice because needsMetadata is cleared at the end; slices created with it
         // false keep the key flags handed on by advance.
         if ( !needsMetadata )
            return ;
         else {
            keyColumns = new int[columnInfos.length];
            int keyCount = 0;

            for ( int i = 0; i < columnInfos.length; ++i ) {
               if ( columnInfos[i].isKey() ) {
                  keyColumns[i] = 1;
                  ++keyCount;
               }
            }

            // Walks from the query's root along filter targets and counts the keys of the first
            // domain without a filter. For example, two key columns in the result against a target
            // table with two keys keep the flags. With one key there, or no key columns in the
            // result, keyColumns becomes null and rows are not grouped.
            if ( keyCount > 0 ) {
               // the key columns are only usable when they match the keys of the source domains
               int domainKeyCount = 0;
               TableSource domain = query.getRoot();
               ProviderContext metaData = dataModel.getMetaData();

               while ( domain != null ) {
                  if ( !domain.hasFilter() ) {
                     ColumnDescriptor[] domainColumns = metaData.getColumns( domain.getSchema(), domain.getTable(), domain.getName() );
                     for ( ColumnDescriptor column : domainColumns ) {
                        if ( column.isKey() )
                           ++domainKeyCount;
                     }
                  }

                  domain = domain.hasFilter() ? domain.getFilter().getTarget() : null;
               }

               if ( keyCount != domainKeyCount )
                  keyColumns = null;
            } else
               keyColumns = null;

            needsMetadata = false;
         }
      }

      private ResultRowCursor executeSlice( BoundedRowSet query, int index ) throws Exception {
         // Each query is sent as its own request marked is_slice, using the session's connection
         // handle and schema.
         SchemaSource request = dataModel.createRequest( session.getConnection().getHandle(), new SqlStatement( query ), null, session.getConnection().getSchema() );
         request.putSetting( "is_slice", "true" );
         ResultRowCursor result = null;
         Exception error = null;
         PacketVisitor tracer = ExecModel.getTracer( request );

         try {
            // The trace shows the query's position across all slices; for example, index 1 in a
            // slice with offset 3 is traced as 4.
            tracer.visitNamedInt( request, "Slice execution", index + offset );
            // direct reads through the data model's readResult; otherwise range scans use
            // fetchRows and all other queries go to the connection via pushQuery.
            if ( direct ) {
               result = dataModel.readResult( request, request.getParameters(), sliceIndex );
            } else {
               result = SlicedResult.useRangeScan ? dataModel.fetchRows( request, sliceIndex, false ) : pushQuery( request );
            }
         } catch ( CodedException2 e ) {
            // the slice is skipped unless the data model is set to throw on missing keys
            if ( ErrorChainFactory.findCause( e ) != null && !throwOnMissingKey )
               return null;

            // When the skip applies, the trace sees neither an error nor a result, and callers
            // treat the null as no result; otherwise the error is kept for the trace and rethrown.
            error = e;
            throw e;
         } catch ( Exception e ) {
            error = e;
            throw e;
         } finally {
            // Runs on every exit, so the trace records the outcome.
            tracer.visitError( error, result );
         }

         return result;
      }

      private void collectResult( BoundedRowSet query, ResultRowCursor result ) throws Exception {
         if ( result == null )
            return ;

         result.setListener( listener );
         // Only the first collected result fixes the columns and key flags; later results, and
         // slices that received columns through advance, skip this block.
         if ( columns == null ) {
            columns = result.getColumns();
            markKeyColumns( query, columns );
            PacketVisitor tracer = ExecModel.getTracer( session.getConnection().getHandle() );
            if ( !( tracer instanceof NoOpListener ) ) {
               if ( keyColumns != null ) {
                  // Key column names are traced joined by "|", for example ID|REGION.
                  StringBuilder keyNames = new StringBuilder();

                  for ( int i = 0; i < columns.length; ++i ) {
                     if ( columns[i].isKey() ) {
                        if ( keyNames.length() > 0 )
                           keyNames.append( "|" );

                        keyNames.append( columns[i].getColumnName() );
                     }
                  }

                  tracer.visitTextNode( "Sliced result set will be grouped by key value: " + keyNames, OutputCategory.INFO );
               } else
                  tracer.visitTextNode( "Sliced result set will be fully united [unknown key value to group by]", OutputCategory.WARNING );
            }
         }
      }

      private boolean computeMaxRows( ResultRowCursor result ) throws Exception {
         if ( maxRows == Integer.MAX_VALUE ) {
            // maxRows comes from InFilterOperator.countRows on the first result drained, falling
            // back to the config depth when that count is zero or negative. The method always
            // returns true and never ends the loop itself.
            int count = InFilterOperator.countRows( result );
            maxRows = count > 0 ? count : dataModel.getConfig().getDepth();
         }

         return true;
      }

      private boolean collectRows( ResultRowCursor result, UniqueRowSet rowMapper ) throws Exception {
         // isAfterLast steps the result and is true while a row is available, and a null from
         // addBuiltRow adds nothing to the buffer. Returns true when the buffer reaches maxRows,
         // leaving the result open for the next refill, and false once the result is exhausted.
         while ( result.isAfterLast() && computeMaxRows( result ) ) {
            ElementList row;
            if ( keyColumns != null ) {
               row = rowMapper.addBuiltRow( result, keyColumns );
               if ( row == null )
                  continue;
            } else
               row = rowMapper.fetchRow( result );

            rows.add( row );
            if ( rows.size() >= maxRows )
               return true;
         }

         return false;
      }

      private boolean fillRows( UniqueRowSet rowMapper ) throws Exception {
         rows.clear();

         // Refills the buffer starting from the oldest open result. A result that filled the
         // buffer stays at the front, while an exhausted one is closed and then removed by the
         // loop's update step. For example, with maxRows 100 and results of 150 and 30 rows, the
         // first fill returns 100 rows, the next 80, and the next none.
         for ( rowIndex = -1; results.size() > 0; results.remove( 0 ) ) {
            ResultRowCursor result = results.get( 0 );
            if ( collectRows( result, rowMapper ) )
               return true;

            try {
               result.close();
            } catch ( Exception e ) {
               // errors on closing an exhausted result are ignored
            }
         }

         return rows.size() > 0;
      }

      private void runQueries() throws Exception {
         // Runs the queries in order on the calling thread; skipped (null) results are left out.
         for ( int i = 0; i < queries.size(); ++i ) {
            BoundedRowSet query = queries.get( i );
            ResultRowCursor result = executeSlice( query, i );
            if ( result != null ) {
               collectResult( query, result );
               results.add( result );
            }
         }
      }

      private void runQueriesAsync() throws Exception {
         // One thread per query is started at once, so results are collected in the order the
         // workers finish, not in query order.
         SliceTaskQueue queue = new SliceTaskQueue();

         for ( int i = 0; i < queries.size(); ++i )
            queue.start( new SliceWorker( i, queries.get( i ), this ) );

         List<Exception> errors = null;
         while ( true ) {
            try {
               SliceWorker worker;
               // take returns null only after every started worker has been handed out, which ends
               // the inner loop normally.
               while ( ( worker = queue.take() ) != null ) {
                  if ( worker.getError() != null )
                     throw worker.getError();

                  ResultRowCursor result = worker.getResult();
                  if ( result != null ) {
                     collectResult( worker.getQuery(), result );
                     results.add( result );
                  }
               }
            } catch ( Exception e ) {
               // keep collecting the remaining workers and report all errors together
               if ( errors == null )
                  errors = new ArrayList<>();

               errors.add( e );
               continue;
            }

            if ( errors != null ) {
               // Each error contributes its message, or its toString when the message is null, on
               // its own line.
               StringBuilder message = new StringBuilder();
               for ( Exception error : errors ) {
                  String text = error.getMessage();
                  message.append( text == null ? error.toString() : text ).append( "\n" );
               }

               throw SqlExceptions.toSqlException( new ErrorDetails( message.toString() ) );
            }

            return ;
         }
      }

      private void ensureLoaded( UniqueRowSet rowMapper ) throws Exception {
         // Queries run only while the buffer is empty and no earlier load came back empty.
         if ( rows.size() <= 0 && !done ) {
            Exception error = null;
            PacketVisitor tracer = ExecModel.getTracer( session.getConnection().getHandle() );

            try {
               tracer.visitText( "Slicing a bunch of queries " + ( async ? "asynchronously" : "synchronously" ) );
               // A kept metadata result stands in for running the queries, since the metadata
               // slice holds only that one query.
               if ( preResult != null ) {
                  collectResult( queries.get( 0 ), preResult );
                  results.add( preResult );
                  preResult = null;
               } else if ( async ) {
                  try {
                     // The connection is flushed before the worker threads start, and setTimeout
                     // is called with the query count however the async run ends.
                     session.getConnection().flush();
                     runQueriesAsync();
                  } finally {
                     session.getConnection().setTimeout( queries.size() );
                  }
               } else
                  runQueries();
            } catch ( Exception e ) {
               error = e;
               throw e;
            } finally {
               tracer.visitError( error, null );
            }

            // done becomes true when this fill finds no rows.
            done = !fillRows( rowMapper );
         }
      }

      private ResultRowCursor pushQuery( SchemaSource request ) throws Exception {
         // Traces the request, then fetches through the connection with this slice's index.
         PacketVisitor tracer = ExecModel.getTracer( session.getConnection().getHandle() );
         tracer.visitTextNode( "Pushing slice query to the driver", OutputCategory.ACTION );
         tracer.visitNode( request );
         return connection.fetchRows( request, request.getParameters(), sliceIndex );
      }

      public ColumnDescriptor[] initMetadata() throws Exception {
         ExecModel.getTracer( session.getConnection().getHandle() ).visitTextNode( "Initializing metadata for the slices", OutputCategory.ACTION );
         // The first query runs immediately. A result without columns is closed and discarded, so
         // a null return covers both a skipped query and a result with no column description.
         preResult = executeSlice( queries.get( 0 ), 0 );
         ColumnDescriptor[] columnInfos = preResult == null ? null : preResult.getColumns();
         if ( preResult != null && columnInfos == null ) {
            preResult.close();
            preResult = null;
         }

         return columnInfos;
      }

      public Slice linkNext( Slice nextSlice ) {
         // Returns the new slice so the constructor can keep chaining from it.
         next = nextSlice;
         return next;
      }

      public Slice getNext() {
         return next;
      }

      public int size() {
         return queries.size();
      }

      public boolean addQuery( BoundedRowSet query ) {
         // A batchLimit of zero or less means no cap; with 10, for example, the eleventh query is
         // refused and the constructor starts a new slice.
         if ( batchLimit > 0 && queries.size() >= batchLimit )
            return false;
         else {
            queries.add( query );
            return true;
         }
      }

      public boolean rewind() {
         // Only restarts within the current buffer; rows already replaced by a refill cannot be
         // revisited.
         rowIndex = -1;
         return true;
      }

      public boolean prepare( UniqueRowSet rowMapper ) throws Exception {
         // Loads rows if needed and positions before the first row; it always reports success,
         // even when there are no rows.
         ensureLoaded( rowMapper );
         rowIndex = -1;
         return true;
      }

      public boolean nextRow( UniqueRowSet rowMapper ) throws Exception {
         // When the buffer is used up, it is refilled from the remaining results and the step is
         // retried; false means every result of this slice is exhausted.
         if ( rowIndex + 1 < rows.size() ) {
            ++rowIndex;
            return true;
         } else
            return fillRows( rowMapper ) && nextRow( rowMapper );
      }

      public void closeResults() throws Exception {
         // A kept metadata result that was never used is closed along with the others.
         if ( preResult != null )
            results.add( preResult );

         preResult = null;
         for ( ResultRowCursor result : results ) {
            try {
               if ( result != null )
                  result.close();
            } catch ( Exception e ) {
               // errors on closing are ignored
            }
         }

         results.clear();
         rows.clear();
      }

      public void setListener( RowCursorListener listener ) {
         this.listener = listener;
      }

      public Object getValue( int column ) throws Exception {
         // Reads the current row's column data; an index at or past the buffer's end gives null.
         return rowIndex < rows.size() ? rows.get( rowIndex ).elementAt( column ).getData() : null;
      }

      public Object getValueAt( int column, int row ) throws Exception {
         // The row argument is not used; the current row is read.
         return getValue( column );
      }

      public int rowCount() throws Exception {
         return rows.size();
      }

      public Slice advance() {
         // The next slice inherits the columns and key flags, so its first collected result skips
         // metadata handling.
         if ( next != null ) {
            next.keyColumns = keyColumns;
            next.columns = columns;
         }

         return next;
      }

      /**
       * Passes finished workers from their threads to the collecting thread; all of its state is
       * guarded by lock.
       */
      static class SliceTaskQueue {
         private Object lock;
         /**
          * Workers started but not yet taken; it reaches zero only after every started worker has
          * been handed out.
          */
         private int pending;
         private Queue<SliceWorker> completed;

         private SliceTaskQueue() {
            lock = new Object();
            pending = 0;
            completed = new LinkedList<>();
         }

         private static void waitFor( Object monitor, int factor ) throws InterruptedException {
            // For example, factor 1 with the default 1000 gives a one-second wait, after which
            // take rechecks the queue; an interruption is passed to
            // InterruptScope.rethrowInterrupted.
            int timeout = factor * SlicedResult.maxWaitMillis;

            try {
               monitor.wait( timeout );
            } catch ( InterruptedException e ) {
               InterruptScope.rethrowInterrupted( e );
            }
         }

         private static void wakeUp( Object monitor ) {
            monitor.notify();
         }

         public void start( SliceWorker worker ) throws InterruptedException {
            worker.setQueue( this );
            Thread thread = new Thread( worker );
            // pending is raised before the thread starts, so take keeps waiting for this worker
            // even if it finishes at once.
            synchronized ( lock ) {
               ++pending;
            }

            thread.start();
         }

         public SliceWorker take() throws Exception {
            synchronized ( lock ) {
               // Returns null only when nothing is pending; otherwise it blocks until a worker
               // completes, and pending drops even if the wait throws.
               if ( pending <= 0 )
                  return null;

               try {
                  while ( completed.size() == 0 )
                     waitFor( lock, 1 );

                  return completed.poll();
               } finally {
                  --pending;
               }
            }
         }

         public void complete( SliceWorker worker ) {
            synchronized ( lock ) {
               // Queuing and notifying under the lock wakes a waiting take, and the worker's
               // result and error, written before this call, are visible to the thread that takes
               // it.
               completed.add( worker );
               wakeUp( lock );
            }
         }
      }

      /**
       * Runs one query of its slice on its own thread and reports to the queue.
       */
      class SliceWorker implements Runnable {
         private int index;
         private BoundedRowSet query;
         private ResultRowCursor result = null;
         private Exception error = null;
         private Slice slice;
         private SliceTaskQueue queue;

         public SliceWorker( int index, BoundedRowSet query, Slice slice ) {
            this.index = index;
            this.query = query;
            this.slice = slice;
         }

         @Override
         public void run() {
            try {
               // Any exception is stored instead of escaping the thread, and complete is reached
               // on both paths, so the worker is always delivered to take.
               result = slice.executeSlice( query, index );
            } catch ( Exception e ) {
               error = e;
            }

            queue.complete( this );
         }

         public Exception getError() {
            return error;
         }

         public BoundedRowSet getQuery() {
            return query;
         }

         public ResultRowCursor getResult() {
            return result;
         }

         public void setQueue( SliceTaskQueue queue ) {
            this.queue = queue;
         }
      }
   }
}
