/*
 * Result creation always throws with code 393220, and the message quotes the statement text.
 */
package SelveVik;

final class UnsupportedStatement extends ViewQueryBase
{
	@Override
	protected ResultRowCursor createResult() throws Exception
	{
		throw ErrorChainFactory.create(
				MessageCatalog
						.buildMessage(
								"The SQL statement '{0}' is not supported.", statement
										.getText()).setCode(393220)
						.build());
	}
}
