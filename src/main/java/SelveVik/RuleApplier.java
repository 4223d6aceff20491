/*
 * Walks a statement with the inherited rewriter and passes each plain table source, and the source
 * behind each column reference, through a list of rules whose wrapResult may replace it.
 * applyRules installs the rules, resets the change flag and starts the walk. The overrides set
 * that flag when a rule or a filter rewrite yields a different object. In collect-only mode,
 * rewriteSelect records the change in snapshotChanged but hands back the original source.
 */
package SelveVik;

import java.util.List;

class RuleApplier extends StatementRewriter
{
   private List<AbstractDatabaseSession> rules;
   private boolean changed = false;

   /**
    * collectOnly makes the overrides report changes without applying them to selects, and nullable
    * is passed to every wrapResult call.
    */
   private boolean                       collectOnly     = false;
   private boolean                       snapshotChanged = false;
   private boolean                       nullable        = false;

   public RuleApplier( boolean collectOnly, boolean nullable )
   {
      this.collectOnly = collectOnly;
      this.nullable = nullable;
   }

   public boolean applyRules( List<AbstractDatabaseSession> rules, SqlStatement statement ) throws Exception
   {
      this.rules = rules;
      changed = false;

      walkStatement( statement );

      return changed;
   }

   
   /**
    * The flag persists across applyRules calls, since only changed is reset there; rewriteSelect
    * overwrites it and rewriteExpression only ever sets it.
    */
   public boolean isSnapshotChanged( )
   {
      return snapshotChanged;
   }
   
   @Override protected TableSource rewriteSelect( TableSource rs ) throws Exception
   {
      // Sources with a parent or a nested query are left to the inherited walk, so the rules apply
      // only to plain sources.
      if ( rs.hasParent( ) || rs.hasNestedQuery( ) )
      {
         return super.rewriteSelect( rs );
      }
      else
      {
         TableSource newRs = rs;
         // Rules chain in list order, each wrapping the previous result. A change is detected by
         // reference, so a rule that returns its input counts as no change.
         for ( AbstractDatabaseSession rule : rules )
         {
            newRs = rule.wrapResult( newRs, nullable );
         }
         if ( newRs != rs )
            changed = true;
         if ( rs.hasFilter( ) )
         {
            Argument filter = rs.getFilter( );
            Argument newFilter = rewriteJoin( filter );
            if ( filter != newFilter )
            {
               // A new filter object forces a rebuilt source that keeps every other attribute of
               // newRs and carries the rewritten filter.
               changed = true;
               //something changed, need a new set
               newRs = TableSource.builderOf( newRs.getSchema( ), newRs.getTable( ), newRs.getName( ) )
                  .setAlias( newRs.getAlias( ) )//
                  .setFilter( newFilter )//
                  .setParent( newRs.getParent( ) )//
                  .setNestedQuery( newRs.getNestedQuery( ) )//
                  .setValue( newRs.getValue( ) )//
                  .setAppliedFunction( newRs.getAppliedFunction( ) )//
                  .setCondition( newRs.getCondition( ) )//
                  .build( );

            }
         }
         //需要返回原始的结果集
         if ( collectOnly )
         {
            // snapshotChanged takes the overall flag, which also reflects earlier changes in the
            // same walk.
            snapshotChanged = changed;
            return rs;
         }
         return newRs;
      }
   }

   @Override protected NamedTypeBase rewriteExpression( NamedTypeBase expression ) throws Exception
   {
      if ( expression instanceof NamedColumn )
      {
         TableSource basedSet = null;
         // A column with no source node resolves against the current element's root.
         if ( expression.getSourceNode( ) == null )
         {
            basedSet = currentElement.getRoot( );
         }
         else
         {
            basedSet = expression.getSourceNode( );
         }
         if ( basedSet != null )
         {
            TableSource newSet = basedSet;
            //如果在非变化的情况下，两个basedSet对象是一样的
            //所以不能在现在这个变量上继续处理
            TableSource oldSet = basedSet;
            for ( AbstractDatabaseSession rule : rules )
            {
               newSet = rule.wrapResult( newSet, nullable );
            }
            if ( oldSet != newSet )
            {
               // Only a wrapped source with a nested query rebinds the column; otherwise the
               // expression goes to the inherited rewrite unchanged.
               if ( newSet.hasNestedQuery( ) )
               {
                  if ( collectOnly )
                  {
                     changed = true;
                     snapshotChanged = true;
                     return super.rewriteExpression( expression );
                  }
                  // The column is pointed at a source built from the wrapped source's alias alone,
                  // keeping its name, namespace, parent type and required flag.
                  basedSet = TableSource.builder( newSet.getAlias( ) ).build( );
                  if ( expression instanceof NotNullCriteria )
                  {
                     return new NotNullCriteria( basedSet );
                  }
                  else
                  {
                     return new NamedColumn( basedSet, expression.getLocalName( ), expression.getNamespace( ), expression.getParentType( ),
                        expression.isRequired( ) );
                  }
               }
            }
         }
      }
      return super.rewriteExpression( expression );
   }
}
