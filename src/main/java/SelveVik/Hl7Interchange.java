/*
 * An X12Interchange whose constructor selects standard code 5.
 */
package SelveVik;

public class Hl7Interchange extends X12Interchange {

	public Hl7Interchange(Object first, Object second) {
		super(first, second);
		setStandard(5);
	}

}
