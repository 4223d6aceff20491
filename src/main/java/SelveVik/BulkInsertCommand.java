/*
 * Runs an INSERT whose rows come from a source row set, choosing among a plain insert, a bulk load
 * through a temporary table, a parameter batch and per-row inserts. prepareRootNode rewrites and
 * checks the statement and then sets executionMode, which executeQuery reads to pick a path. For
 * any mode but 0, executeQuery first runs the source query through executeBulkLoad and hands the
 * resulting cursor to the chosen executor, closing it afterward. The bulk path streams rows as
 * text into a table kept by the connection's BulkRowsManager and flushes them with INSERT ...
 * SELECT every batchSize2 rows, reading each flush's outcome from a result info table. Each
 * executor passes the number of rows it counted as inserted to ResultSetBuilder as the fetch limit
 * of the result set it returns.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BulkInsertCommand extends InsertCommand
{
   /**
    * Rows per flush, read from the BatchSize option in init. Zero or below, with -1 as the
    * default, means no mid-stream flush, so every row waits for the flush after the cursor is
    * exhausted.
    */
   private int batchSize2;

   @Override public void init( )
   {
      super.init( );
      this.batchSize2 = connection.getIntOption( "BatchSize", -1 );
   }

   @Override public ResultRowCursor executeQuery( ) throws Exception
   {
      // 0: plain insert, 1: bulk via temporary table, 3: parameter batch, otherwise row by row
      if ( executionMode == 0 )
      {
         // Mode 0 never opens the source query and delegates to the inherited insert.
         return runInsert( );
      }

      ResultRowCursor trs = null;
      try
      {
         // The source cursor is opened once here and shared by whichever executor runs; the
         // finally block closes it even when that executor throws.
         trs = executeBulkLoad( );
         if ( executionMode == 1 )
         {
            return executeBulk( trs );
         }
         else if ( executionMode == 3 )
         {
            return executeParamBatch( trs );
         }
         else
         {
            return executeRowByRow( trs, null );
         }
      }
      finally
      {
         if ( trs != null )
         {
            trs.close( );
         }
      }
   }
   
   @Override public void prepareRootNode( ) throws Exception
   {
      // In passthrough mode nothing is rewritten or validated, and executionMode keeps whatever
      // value it already had.
      if ( connSettings.isQueryPassthrough( ) )
      {
         return;
      }
      beforeBind( );

      // A rewrite may replace the statement, so the root node is fetched again to match it.
      if ( rewriteQuery( ) )
      {
         rootNode = getRootNode();
      }

      if ( !connSettings.isRealDb( ) && checkViews )
      {
         checkTableCapabilities( );
      }

      String[] columnOptions = connection.getStringArrayOption( DriverProperty.ValidateInsertColumns, null );
      // Column validation happens only when the ValidateInsertColumns option lists at least one
      // entry and the connection is not a real database.
      if ( !connSettings.isRealDb( ) && columnOptions != null && columnOptions.length > 0 )
      {
         validateColumnOptions( statement.asInsert( ), fetchColumns( getMetadataSource() ), columnOptions );
      }

      //校验列数和值数目是否一致
      InsertStatement insert = statement.asInsert( );
      // The count check applies only to an explicit column list. For example, three named columns
      // with two values per entry throw a STMT error, while an empty column list skips the check.
      if ( insert.getColumns( ).size( ) > 0 )
      {
         if ( insert.getColumns( ).size( ) != insert.getSource( ).createEntries( ).size( ) )
         {
            throw ErrorBuilder.create( ErrorCategory.STMT, "Column count does not match value count." );
         }
      }
      // The mode is chosen last, after the rewrites and checks above have settled the statement.
      executionMode = resolveBatchMode( );
   }

   @Override public boolean rewriteQuery( ) throws Exception
   {
      if ( !connSettings.isQueryPassthrough( ) )
      {
         // Type coercion runs only outside passthrough. When it reports a change, the query text
         // and bindings are regenerated from the statement.
         ExpressionTypeCoercer typeCorrector = new ExpressionTypeCoercer( connection );
         if ( connection.getBooleanProperty( "AllowNormalizeBitAsBool", false ) )
         {
            // Only with AllowNormalizeBitAsBool set is the coercer given the target's column
            // metadata.
            typeCorrector.setColumnInfos( fetchColumns( getMetadataSource() ) );
         }
         if ( typeCorrector.rewrite( statement ) )
         {
            setQueryAndBind( statement );
         }
      }
      // The source's wildcards are expanded even in passthrough mode.
      boolean changed = rewriteSource( );
      // Normalization options come from the connection only when isSupported() holds; otherwise
      // the default set is used.
      String[] normalizationOptions = isSupported( ) ?
         (String[]) connection.getPropertyValue( DriverProperty.NormalizationOptions ) :
         NormalizeOptions.DEFAULT;
      NormalizeOptions opt = NormalizeOptions.of( normalizationOptions );
      normalizeWith( statement, opt );
      // The non-short-circuit | makes super.rewriteQuery() run even when an earlier step has
      // already reported a change.
      changed |= opt.isChanged( ) | super.rewriteQuery( );
      if ( statement.getKind( ) == OpType.INSERT )
      {
         InsertStatement insert = statement.asInsert( );
         // Default columns are filled only for an insert with no column list, when INSERT ...
         // SELECT isn't supported and the source isn't a temp-labelled batch set.
         // fillDefaultValues always returns true, so taking this path always marks the query as
         // rewritten.
         if ( !supportsInsertSelect( ) && !isBatchMode( ) && insert.getColumns( ).size( ) == 0 )
         {
            //在特殊操作模式下，不需要填充默认值
            changed |= fillDefaultValues( insert );
         }
      }
      return changed;
   }

   @Override protected boolean isBatchMode( )
   {
      // A statement counts as batch mode when its insert source carries a temporary-table label.
      return executeBatchArray( );
   }

   @Override protected TableSource getBatchSource( )
   {
      // The source's table is returned only for a temp-labelled source; a missing statement,
      // insert or source, or any other label, gives null.
      if ( statement != null && statement.asInsert( ) != null && statement.asInsert( ).getSource( ) != null )
      {
         BoundedRowSet vs = statement.asInsert( ).getSource( );
         String tmpTableName = vs.getLabel( );
         if ( tmpTableName != null && SqlTypes.isTempName( tmpTableName ) )
         {
            return vs.getTable( );
         }
      }
      return null;
   }

   @Override protected boolean isInsertBatch( )
   {
      // An insert batch is a source without a temporary label combined with INSERT ... SELECT
      // support.
      return !executeBatchArray( ) && supportsInsertSelect( );
   }

   @Override protected int chooseBatchStrategy( SchemaLookup source, ResultNode batchSource ) throws Exception
   {
      // Precedence is fixed: INSERT ... SELECT support gives 0, then a session BatchOperationMode
      // of General gives 3, then bulk insert gives 1, and anything else gives 2, which
      // executeQuery runs row by row.
      if ( supportsInsertSelect( ) )
      {
         return 0;
      }
      if ( StringUtil.equalsIgnoreCase( "General", session.getStringSetting( DriverProperty.BatchOperationMode ) ) )
      {
         return 3;
      }
      if ( isBulkInsert( ) )
      {
         return 1;
      }
      return 2;
   }

   @Override protected String buildInsertSql( CloneableList<NamedTypeBase> columns, ColumnDescriptor[] metas ) throws Exception
   {
      DatabaseDriver sw = DatabaseDriver.createDefault( );
      // The target column list comes from the statement, while the SELECT list below comes from
      // the source metadata, so the two are paired by position.
      String actualColumnList = sw.toColumnListSql( columns );

      StringBuilder sb = new StringBuilder( );
      for ( int i = 0; i < metas.length; i++ )
      {
         if ( i > 0 )
         {
            sb.append( ", " );
         }
         ColumnDescriptor colMeta = metas[ i ];
         // Each selected column uses its source name when one is set, otherwise its column name,
         // and is wrapped in square brackets.
         String quotedName = !StringUtil.isEmpty( colMeta.getSourceName( ) ) ?
            colMeta.getSourceName( ) :
            colMeta.getColumnName( );
         sb.append( "[" ).append( quotedName ).append( "]" );
      }
      final String selectCols = sb.toString( );

      sb.setLength( 0 );
      // For metas a and b with an empty column list, this yields INSERT INTO, the target table,
      // SELECT [a], [b] FROM, then the temporary copy of the root node.
      sb.append( "INSERT INTO " ).append( sw.toTableSql( rootNode ) )//
         .append( StringUtil.isEmpty( actualColumnList ) ? "" : " (" + actualColumnList + ") " )//
         .append( "SELECT " ).append( selectCols ).append( " FROM " + sw.toTableSql( SqlTypes.createTempCopy( rootNode ) ) );
      return sb.toString( );
   }

   @Override protected boolean fillDefaultValues( InsertStatement insert ) throws Exception
   {
      // The column list is built from the target's metadata, skipping columns that
      // isWritableColumn rejects, and is attached to the insert. If every column is rejected, an
      // empty list is attached and true is still returned.
      CloneableList<NamedTypeBase> columns = new CloneableList<>( );
      ColumnDescriptor[] metas = fetchColumns( getMetadataSource() );
      for ( int i = 0; i < metas.length; i++ )
      {
         ColumnDescriptor col = metas[ i ];
         if ( !isWritableColumn( col ) )
         {
            continue;
         }
         String column = col.getColumnName( );
         columns.add( new NamedColumn( column ) );
      }
      insert.attachEntries( columns );
      return true;
   }

   private boolean executeBatchArray( )
   {
      // This is the same test as isBatchMode: true only when the insert's source label names a
      // temporary table.
      if ( statement != null && statement.asInsert( ) != null && statement.asInsert( ).getSource( ) != null )
      {
         String tmpTableName = statement.asInsert( ).getSource( ).getLabel( );
         return tmpTableName != null && SqlTypes.isTempName( tmpTableName );
      }
      return false;
   }

   private ResultRowCursor executeBulkLoad( ) throws Exception
   {
      if ( executeBatchArray( ) )
      {
         // A temp-labelled source is meant to be run directly, so loading it as a query is
         // refused.
         throw new FunctionException( "Insert", "The bulk operation should be executed directly!" );
      }
      BoundedRowSet vs = statement.asInsert( ).getSource( );
      // The source row set runs as its own statement with the command's parameters, and its cursor
      // supplies the rows to insert.
      return executeSql( new SqlStatement( vs ), params );
   }

   /** 使用大容量导入方式 */
   private ResultRowCursor executeBulk( ResultRowCursor trs ) throws Exception
   {
      CloneableList<NamedTypeBase> columns = statement.asInsert( ).getColumns( );
      BulkRowsManager manager = connection.getBulkRowsManager( );
      try
      {
         ColumnDescriptor[] metas = trs.getColumns( );
         // The bulk table takes its shape from the source cursor's columns, not from the target
         // table.
         manager.createTable( this.rootNode, metas );

         DatabaseValueConverter converter = connection.getTextConverter( );
         // This maps each lower-cased column name to its position and is shared by every row
         // written below.
         HashMap idxs = buildColumnIndex( metas );
         // Holds the raw values of the latest row only, because it is cleared at the top of each
         // iteration. The single-row path after the loop inserts from it.
         List properBindings = new ArrayList( );
         SqlStatement baselineStatement = null;
         int affectedInFlight = 0, rowsSinceFlush = 0;

         while ( trs.isAfterLast( ) )
         {
            properBindings.clear( );

            // 生成字符串表示
            ResultRow row = RowFactory.createWriter( );
            row.setEnabled( true );

            Vector values = new Vector( );
            for ( int i = 0; i < trs.getColumnCount( ); i++ )
            {
               Object value = trs.getObject( i );
               properBindings.add( value );

               // The bulk table receives text from the connection's text converter, while
               // properBindings keeps the unconverted object.
               values.add( converter.toText( value ) );
            }
            row.setColumnIndex( idxs );
            row.setValues( values );
            manager.insertRows( this.rootNode, row );

            // 达到批量执行的条数后执行一次。
            rowsSinceFlush++;
            // With batchSize2 at 100 and 250 rows, flushes happen after rows 100 and 200, and the
            // last 50 rows are flushed after the loop.
            if ( batchSize2 > 0 && batchSize2 == rowsSinceFlush )
            {
               rowsSinceFlush = 0;

               if ( baselineStatement == null )
               {
                  // The INSERT ... SELECT text is built and parsed on the first flush only and is
                  // reused for later flushes.
                  baselineStatement = SqlStatement.parse( buildInsertSql( columns, metas ) );
               }

               affectedInFlight += flushBatch( baselineStatement, manager );
            }
         }
         if ( rowsSinceFlush > 0 )
         {
            boolean bulkMode = StringUtil.equalsIgnoreCase( session.getStringSetting( insertOptimization ), "BULK" );
            // A lone leftover row skips the bulk table unless the insertOptimization setting is
            // BULK, and is inserted with a plain statement from its raw values. With batchSize2 at
            // 100 and 201 rows, row 201 takes this path. The count rises by one whatever
            // executeRowByRow reports.
            if ( rowsSinceFlush == 1 && !bulkMode ) // 对于插入记录数为1的，先删除批量临时表，然后直接用insert语句执行插入。
            {
               manager.dropTable( this.rootNode );
               executeRowByRow( trs, properBindings );
               affectedInFlight++;
            }
            else
            {
               if ( baselineStatement == null )
               {
                  baselineStatement = SqlStatement.parse( buildInsertSql( columns, metas ) );
               }

               affectedInFlight += flushBatch( baselineStatement, manager );
            }
         }

         return new ResultSetBuilder( this.connBase, null ).fetchLimit( affectedInFlight ).getResultSet( );
      }
      finally
      {
         // The bulk table is dropped and the manager reinitialised on every exit, including after
         // the single-row path has already dropped it or a flush has thrown.
         manager.dropTable( this.rootNode );
         manager.init( );
      }
   }

   /**
    * @return 实际执行成功的记录
    * @throws Exception
    */
   private int flushBatch( SqlStatement baselineStatement, BulkRowsManager manager ) throws Exception
   {
      this.resetResultTable( );
      try
      {
         executeSql( baselineStatement, (SqlParameterList) null );
      }
      finally
      {
         // Rows are deleted from the bulk table whether or not the insert succeeds, so the next
         // batch starts from an empty table.
         manager.deleteRows( rootNode );
      }

      // Outcomes are read from the manager's LAST_RESULT_INFO_TABLE by the Success, AffectedRows,
      // ErrorMessage and ErrorStatusCode columns.
      FieldSource fs3 = manager.openRowsCursor( BulkRowsManager.LAST_RESULT_INFO_TABLE );
      int affectedInFlight = 0;
      int indexSuccess = fs3.indexOfName( "Success" );
      int indexAffectedRows = fs3.indexOfName( "AffectedRows" );
      int indexErrorMessage = fs3.indexOfName( "ErrorMessage" );
      int indexErrorCode = fs3.indexOfName( "ErrorStatusCode" );
      for ( ; fs3.isReady( ); )
      {
         // AffectedRows falls back to 1 when it can't be parsed, and a negative count also adds 1.
         // For example, rows reporting 3, -1 and empty text add up to 5.
         int i = StringUtil.parseInt( fs3.nameAt( indexAffectedRows ), 1 );
         // Success falls back to false, so a missing value counts as a failure. A failure throws a
         // BULK error, with BatchException as the default code and a generic message when
         // ErrorMessage is empty.
         boolean success = StringUtil.parseBooleanStrict( fs3.nameAt( indexSuccess ), false );
         if ( !success )
         {
            String code = StringUtil.orDefault( fs3.nameAt( indexErrorCode ), "BatchException" );
            String message = fs3.nameAt( indexErrorMessage );
            throw ErrorBuilder.fromDetails( new ErrorDetails.Builder( ).setCategory( ErrorCategory.BULK )
               .setMessage( StringUtil.isEmpty( message ) ? "An unknown exception occurred." : message )
               .putNonEmptyProperty( "exception.code", code ).buildWithDefaultCategory( ) );
         }
         affectedInFlight += ( i >= 0 ? i : 1 );
      }
      // 清空结果信息表
      manager.deleteRows( BulkRowsManager.LAST_RESULT_INFO_TABLE );
      return affectedInFlight;
   }

   private ResultRowCursor executeParamBatch( ResultRowCursor trs ) throws Exception
   {
      // A batch executor from the session takes each row's parameters, and collectBatchCounts
      // later reads its per-statement counts and resets it.
      BatchStatementExecutor executor = session.createBatchExecutor( statement.getTree( ) );
      CloneableList<NamedTypeBase> columns = statement.asInsert( ).getColumns( );

      ColumnDescriptor[] dbColumns = trs.getColumns( );
      // There is one placeholder per source column, so three source columns give VALUES (@p0, @p1,
      // @p2).
      int totalParams = dbColumns.length;

      StringBuilder sb = new StringBuilder( );
      DatabaseDriver sw = DatabaseDriver.createDefault( );
      sb.append( statement.asInsert( ).getKeyword( ) )//
         .append( " INTO " ).append( rootNode.toPlainName( ) )//
         .append( columns.size( ) == 0 ? "" : " (" + sw.toColumnListSql( columns ) + ")" )//
         .append( " VALUES (" );

      for ( int i = 0; i < totalParams; i++ )
      {
         if ( i != 0 )
         {
            sb.append( ", " );
         }
         sb.append( "@p" + i );
      }
      sb.append( ")" );

      // The template is parsed once and reused for every row.
      SqlStatement statementTemplate = SqlStatement.parse( sb.toString( ) );
      int affectedInFlight = 0, rowsSinceFlush = 0;
      DatabaseValueConverter converter = connection.getValueConverter( );
      SqlParameterList boundParams;
      while ( trs.isAfterLast( ) )
      {
         boundParams = new SqlParameterList( totalParams );
         for ( int i = 0; i < totalParams; i++ )
         {
            Object value = trs.getObject( i );
            int vendorTypeCode = dbColumns[ i ].getDataType( );
            // Each value is converted to its column's vendor type and scale before it is bound.
            boundParams.add( new SqlParameter( "@p" + i, vendorTypeCode, converter.convert( value, vendorTypeCode, dbColumns[ i ].getScale( ) ) ) );
         }

         executor.executeWithParameters( null, statementTemplate, boundParams );

         rowsSinceFlush++;
         // With preBuildBatchParameters set, the list is cleared right after submission.
         if ( preBuildBatchParameters )
         {
            boundParams.clear( );
         }
         // Counts are gathered every batchSize2 rows and once more for any remainder; with
         // batchSize2 at zero or below, only the final gathering happens.
         if ( batchSize2 > 0 && batchSize2 == rowsSinceFlush )
         {
            affectedInFlight += this.collectBatchCounts( executor );
            rowsSinceFlush = 0;
         }
      }

      if ( rowsSinceFlush > 0 )
      {
         affectedInFlight += this.collectBatchCounts( executor );
      }
      return new ResultSetBuilder( this.connBase, null ).fetchLimit( affectedInFlight ).getResultSet( );
   }

   private int collectBatchCounts( BatchStatementExecutor executor ) throws Exception
   {
      int affectedInFlight = 0;
      try
      {
         // The per-statement counts are summed in order, and the first recorded per-statement
         // error is rethrown. A null count array adds nothing.
         int[ ] perStatementCounts = executor.getLengths( );
         if ( perStatementCounts != null )
         {
            for ( int i = 0; i < perStatementCounts.length; i++ )
            {
               Exception perStatementError = executor.getError( i );
               if ( perStatementError != null )
               {
                  throw perStatementError;
               }
               affectedInFlight += perStatementCounts[ i ];
            }
         }
      }
      finally
      {
         // The executor is reset even when an error is rethrown, so the next gathering starts from
         // an empty state.
         executor.reset( );
      }
      return affectedInFlight;
   }

   private ResultRowCursor executeRowByRow( ResultRowCursor trs, List<Object> properBindings ) throws Exception
   {
      CloneableList<NamedTypeBase> columns = statement.asInsert( ).getColumns( );
      ColumnDescriptor[] metas = trs.getColumns( );
      int totalParams = metas.length;

      StringBuilder sb = new StringBuilder( );
      DatabaseDriver sw = DatabaseDriver.createDefault( );
      sb.append( statement.asInsert( ).getKeyword( ) )//
         .append( " INTO " ).append( rootNode.toPlainName( ) )//
         .append( columns.size( ) == 0 ? "" : " (" + sw.toColumnListSql( columns ) + ")" )//
         .append( " VALUES (" );

      // Placeholders are built the same way as in executeParamBatch, one per source column.
      for ( int i = 0; i < totalParams; i++ )
      {
         if ( i != 0 )
         {
            sb.append( ", " );
         }
         sb.append( "@p" + i );
      }
      sb.append( ")" );

      int affectedInFlight = 0;
      DatabaseValueConverter converter = connection.getValueConverter( );
      SqlParameterList boundParams;
      while ( trs.isAfterLast( ) )
      {
         // Unlike the batch path, each row's statement is parsed and executed at once, and its
         // result row count is added before the result is closed.
         boundParams = new SqlParameterList( totalParams );
         for ( int i = 0; i < totalParams; i++ )
         {
            Object value = trs.getObject( i );
            int vendorTypeCode = metas[ i ].getDataType( );
            boundParams.add( new SqlParameter( "@p" + i, vendorTypeCode, converter.convert( value, vendorTypeCode, metas[ i ].getScale( ) ) ) );
         }

         ResultRowCursor result = null;
         try
         {
            result = executeSql( SqlStatement.parse( sb.toString( ) ), boundParams );
            affectedInFlight += result.getRowCount( );
         }
         finally
         {
            if ( result != null )
            {
               result.close( );
            }
         }
      }
      // properBindings carries one extra row of raw values from the bulk path. They are bound with
      // the column types but do not pass through the value converter.
      if ( properBindings != null )
      {
         boundParams = new SqlParameterList( totalParams );
         for ( int i = 0; i < totalParams; i++ )
         {
            Object value = properBindings.get( i );
            int vendorTypeCode = metas[ i ].getDataType( );
            boundParams.add( new SqlParameter( "@p" + i, vendorTypeCode, value ) );
         }

         ResultRowCursor result = null;
         try
         {
            result = executeSql( SqlStatement.parse( sb.toString( ) ), boundParams );
            affectedInFlight += result.getRowCount( );
         }
         finally
         {
            if ( result != null )
            {
               result.close( );
            }
         }
      }
      return new ResultSetBuilder( this.connBase, null ).fetchLimit( affectedInFlight ).getResultSet( );
   }

   private HashMap buildColumnIndex( ColumnDescriptor[ ] metas ) throws CodedException2
   {
      HashMap map = new HashMap( );
      if ( metas == null )
      {
         return map;
      }
      for ( int i = 0; i < metas.length; i++ )
      {
         // Names are lower-cased, so columns differing only in case share one key that holds the
         // later position. Null metadata gives an empty map.
         map.put( metas[ i ].getColumnName( ).toLowerCase( ), i );
      }
      return map;
   }

   private boolean supportsInsertSelect( )
   {
      // SupportInsertSelect defaults to false when the option is absent.
      return connection.getBooleanOption( DriverProperty.SupportInsertSelect, false );
   }
}
