/*
 * Registered under the dummy-table option key. For each supported result it runs a fresh
 * DummyColumnVisitor with no parent and no schema lookup, and problems are collected in the
 * inherited errors list.
 */
package SelveVik;

import java.util.List;

/***************************************************************************
 * Processor for the dummy table; runs a DummyColumnVisitor over bounded
 * row sets.
 **************************************************************************/
public final class DummyTableVisitor extends ElementProcessor {
	public DummyTableVisitor(List<Exception> exceptions) {
		super(OptionKey.DummyTable, null, exceptions);
	}

  @Override
  public void handle(ResultNode result, StatementScope context) {
  	(new DummyColumnVisitor(null, errors)).runWithFallback(result, null, context);
  }

	@Override
	protected boolean supports(ResultNode result) {
		return result instanceof BoundedRowSet;
	}
}
