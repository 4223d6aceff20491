/*
 * Keeps DedupingFilter's construction unchanged and negates its isSeen test, so each row the
 * parent would call seen is treated as unseen, and the reverse.
 */
package SelveVik;

class InvertedFilter
	extends DedupingFilter
{
	InvertedFilter(
		final TopOfChainOperator owner,
		final DataAccessModel ses,
		final CompositeSelect op,
		final JoinType args,
		final QueryCancelFlag mod,
		final boolean originate,
		final QueryExecutionContext context)
		throws Exception
	{
		super(owner, ses, op, args, mod, originate, context);
	}

	@Override
	protected boolean isSeen(final ElementList row)
	{
		return !super.isSeen(row);
	}
}
