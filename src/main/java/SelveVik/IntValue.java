/*
 * Holds one int and parses decimal strings, letting Integer.parseInt's NumberFormatException pass
 * through.
 */
package SelveVik;

public class IntValue {
	int value;
	
	public IntValue(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static int parseValue(String value) throws NumberFormatException{
		return Integer.parseInt(value);
	}
}
