package SelveVik;

import java.util.List;

/**
 * Rewrites queries with correlated IN, NOT IN or EXISTS subqueries through a
 * chain of semi/anti join rewriters.
 */
final class SemiJoinExistsRewriter extends ElementProcessor
{
    public SemiJoinExistsRewriter(SchemaLookup columnFinder, List<Exception> deferredErrors)
    {
        super(OptionKey.SemiAntiJoinEXISTS, columnFinder, deferredErrors);
    }

    @Override
    public void handle(ResultNode query, StatementScope ctx)
    {
        SemiAntiJoinRewriter semiAntiJoinHandler =
            new SemiAntiJoinRewriter(OptionKey.SemiAntiJoinEXISTS, null, errors);

        QueryNormalizer queryNormalizer = new QueryNormalizer(semiAntiJoinHandler, errors);

        ColumnExpansionVisitor columnExpander = new ColumnExpansionVisitor(queryNormalizer, errors);

        SubqueryRewriter correlatedSubqueryRewriter =
            new SubqueryRewriter(columnExpander, errors);

        BoundedRowSet sel = (BoundedRowSet) query;

        correlatedSubqueryRewriter.runWithFallback(sel, target, ctx);
    }

    /**
     * Determines whether this handler can handle the given query; errors
     * raised while scanning are collected.
     *
     * @param query a select query
     * @return whether this handler can handle the given query
     */
    @Override
    protected boolean supports(ResultNode query)
    {
        ClauseScanner wSearcher = new ClauseScanner();
        try
        {
            wSearcher.walkColumns(query);
        } catch (Exception ex)
        {
            errors.add(ex);
        }
        return wSearcher.hasValueNode();
    }
}
