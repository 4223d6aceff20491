package SelveVik;

import java.util.List;

public final class InClauseRewriter extends ElementProcessor
{
   /**
    * Creates the processor that replaces OR operators with IN clauses.
    *
    * @param metadata  the metadata object
    * @param errors    the list to collect the errors
    */
   public InClauseRewriter(SchemaLookup metadata,
                           List<Exception> errors)
   {
      super(OptionKey.ReplaceOrLogicalOperatorWithInClause,
         metadata, errors);
   }

   /**
    * Rewrites the OR operators of a query tree as IN clauses. Errors are
    * stored in the error list.
    *
    * @param resultNode the node being processed
    * @param context the query context for the node
    */
   @Override
   public void handle(ResultNode resultNode, StatementScope context)
   {
      // Conversion failures are collected instead of thrown, so the rest of the pipeline still
      // runs.
      try
      {
         OrToInClauseConverter processor = new OrToInClauseConverter();

         processor.rewrite(new SqlStatement(resultNode));
      }
      catch(Exception e)
      {
         errors.add(e);
      }
   }

   /**
    * Returns whether the specified tree can be supported by the handler.
    *
    * @param resultNode the node to be examined
    * @return whether the node is supported
    */
   @Override
   protected boolean supports(ResultNode resultNode)
   {
      // Only trees with named content are passed to handle.
      return hasNamedContent(resultNode);
   }
}
