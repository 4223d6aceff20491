/*
 * Registers STRING_AGG with code 12 and a server-side flag; invoke returns null whatever the
 * arguments.
 */
package SelveVik;

class StringAggregate extends FlagOptionBase {

	public StringAggregate(boolean serverSide) {
		super("STRING_AGG", 12, serverSide);
	}

	@Override
	public Object invoke(FunctionCallContext ec, Object[] args) throws Exception {
		return null;
	}

}
