package SelveVik;

/**
 * STRING_AGG aggregate; invoke always returns null.
 */
class StringAggregate extends FlagOptionBase {

	public StringAggregate(boolean distinctMode) {
		super("STRING_AGG", 12, distinctMode);
	}

	@Override
	public Object invoke(FunctionCallContext ec, Object[] args) throws Exception {
		return null;
	}

}
