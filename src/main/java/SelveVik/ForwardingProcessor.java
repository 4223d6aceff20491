/*
 * Query executor that passes each result cursor only to reportAffectedRows.
 */
package SelveVik;

class ForwardingProcessor extends AbstractQueryExecutor
{
		@Override
		protected void processResult( ResultRowCursor rs ) throws Exception
		{
			reportAffectedRows( rs );
		}
}
