package SelveVik;

public class ListItemPair extends X12Interchange {

	/**
	 * Sets standard 5 right after construction.
	 */
	public ListItemPair(Object first, Object second) {
		super(first, second);
		setStandard(5);
	}

}
