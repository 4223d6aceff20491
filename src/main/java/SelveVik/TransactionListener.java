/*
 * Checks the table aliases that SQL queries refer to. As an expression visitor, the class acts
 * only on comparison conditions where both sides are NamedTypeBase, passing each side together
 * with its two table lists to SqlAliasVisitor.checkTableAlias; its other visit methods do nothing.
 * The static executeTransaction picks the row set to check, either the query's nested query or
 * else its parent wrapped in a new SelectQuery. It then runs two visitor passes over that row set
 * and turns any failure into an SQL-category exception.
 */
package SelveVik;

/**
 * Checks the table aliases of column references that are compared
 *  with each other in conditions.
 *
 */
final class TransactionListener implements ExpressionVisitor
{
   /**
    * The table lists are handed unchanged to every checkTableAlias call; both fields are final, so
    * they are never replaced.
    */
   private final CloneableList<TableSource> primaryQueue;
   private final CloneableList<TableSource> secondaryQueue;

   public TransactionListener(
      CloneableList<TableSource> primaryQueue,
      CloneableList<TableSource> secondaryQueue )
   {
      this.primaryQueue = primaryQueue;
      this.secondaryQueue = secondaryQueue;
   }

   public void visitRoutine( TableSource query )
      throws CodedException2
   {
      // not interested
   }

   /**
    * Not interested.
    */
   public void visitTable( ResultNode reference )
      throws CodedException2
   {
      // not here
   }

   public void visitExpression( NamedTypeBase handle )
      throws CodedException2
   {
      // not here
   }

   public void visitGrant( AbstractUpdateCommand condition )
      throws CodedException2
   {
      // we only care about the simple column ref = column ref type of conditions
      if( !( condition instanceof ComparisonCondition ) )
         return;

      ComparisonCondition comparison = (ComparisonCondition)condition;

      // Both operands must be NamedTypeBase; a comparison with any other operand on either side is
      // skipped.
      if( !( comparison.getLeft( ) instanceof NamedTypeBase ) )
         return;

      if( !( comparison.getRight( ) instanceof NamedTypeBase ) )
         return;


      NamedTypeBase leftRef = (NamedTypeBase)comparison.getLeft( );
      NamedTypeBase rightRef = (NamedTypeBase)comparison.getRight( );

      SqlAliasVisitor.checkTableAlias( leftRef, primaryQueue, secondaryQueue );
      SqlAliasVisitor.checkTableAlias( rightRef, primaryQueue, secondaryQueue );
   }

   public void visitCheck( FunctionDescriptor crit )
      throws CodedException2
   {
      // not here
   }

   public static void executeTransaction( TableSource query ) throws CodedException2
   {
      // A nested query takes precedence over a parent; with neither of them, the method returns
      // without checking anything.
      if( query.hasNestedQuery( ) )
      {
         BoundedRowSet rowSet = query.getNestedQuery( );
         try
         {
            registerTransforms( rowSet );
         }
         catch( Exception e )
         {
            throw ErrorChainFactory.toSqlException( e, new ErrorDetails( ErrorCategory.SQL, StringUtil.getMessage( e ) ) );
         }
      }
      else if( query.hasParent( ) )
      {
         TableSource nested = query.getParent( );
         try
         {
            // wrap the nested join in a row set selecting all columns
            CloneableList columns = new CloneableList( );
            columns.add( new NotNullCriteria( ) );
            registerTransforms( new SelectQuery( columns, null, null, new CloneableList<ResultColumn>( ), new CloneableList<AbstractNode>( ), false, nested, new CloneableList<NamedValueRef>( ), false, null,
                  null, false, null ) );
         }
         catch( Exception e )
         {
            throw ErrorChainFactory.toSqlException( e, new ErrorDetails( ErrorCategory.SQL, StringUtil.getMessage( e ) ) );
         }
      }
   }

   private static void registerTransforms( BoundedRowSet cursor ) throws Exception
   {
      CloneableList columnAliases = new CloneableList( );
      // The second visitor receives the same list that was given to the collector, so the
      // collector must run first for the alias check to see the entries it gathered.
      cursor.accept( new TableRefCollector( columnAliases, new TableTypeAdapter( ) ) );
      cursor.accept( new SqlAliasVisitor( columnAliases ) );
   }

}
