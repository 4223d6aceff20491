/*
 * Runs the DISTINCT FROM rewrite on insert, update, delete, bounded row set and select statements
 * under the DistinctFrom option.
 */
package SelveVik;

import java.util.List;

 /**
 * Applies the DISTINCT FROM rewrite to the supported statement types.
 */
public final class DistinctFromVisitor extends ElementProcessor {

	public DistinctFromVisitor(SchemaLookup database, List<Exception> vistor) {
		super(OptionKey.DistinctFrom, database, vistor);
	}

	@Override
	public void handle(ResultNode node, StatementScope context) {
		// A failure is added to the shared error list instead of being thrown, so the visit goes
		// on.
		try {
			new DistinctFromRewriter().rewrite(new SqlStatement(node));
		} catch (Exception e) {
			errors.add(e);
		}
	}

	@Override
	protected boolean supports(ResultNode parent) {
		return (parent instanceof InsertStatementBase || parent instanceof UpdateStatement || parent instanceof DeleteStatement || parent instanceof BoundedRowSet || parent instanceof SelectStatement);
	}
}
