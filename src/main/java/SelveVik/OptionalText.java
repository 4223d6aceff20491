/*
 * Immutable value that is either a null marker or a piece of text carrying an escaped flag.
 * Instances come only from the static factories; nullValue carries null text and escaped false,
 * and ofText sets escaped to false.
 */
package SelveVik;

public class OptionalText {
	private final boolean isNull;
	private final String text;
	private final boolean escaped;

	public static OptionalText nullValue() {
		return new OptionalText(true, null, false);
	}

	public static OptionalText ofText(String s) {
		return ofTextFlagged(s, false);
	}

	public static OptionalText ofTextFlagged(String text, boolean escaped) {
		return new OptionalText(false, text, escaped);
	}

	private OptionalText(boolean isNull, String text, boolean escaped) {
		this.isNull = isNull;
		this.text = text;
		this.escaped = escaped;
	}

	public boolean isNullValue() {
		return this.isNull;
	}

	public String getText() {
		return this.text;
	}

	public boolean isEscaped() {
		return this.escaped;
	}
}
