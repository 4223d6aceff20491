/*
 * Name/value string pair with getters only; the no-argument form yields two empty strings instead
 * of nulls.
 */
package SelveVik;

public class StringPair3 {
	private String name = "";
	private String value = "";

	public StringPair3() {
	}

	public StringPair3(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
