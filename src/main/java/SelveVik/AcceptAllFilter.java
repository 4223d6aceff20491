/*
 * Overrides walkElement to return true for every element, so none is ever rejected.
 */
package SelveVik;

class AcceptAllFilter extends StatementRewriter {
	@Override
	protected boolean walkElement(ResultNode element) throws Exception {
		return true;
	}
}
