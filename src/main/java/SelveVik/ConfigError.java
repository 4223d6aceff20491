package SelveVik;

/**
 * An error in a script's markup (an unknown or missing attribute, a misplaced tag), reported with
 * the file and line of the element when it is known.
 */
public class ConfigError extends ContextualException {
	public ConfigError(String code, String message, XmlElement element) {
		super(code, message, element);
	}

	public ConfigError(String code, String message) {
		super(code, message, null);
	}
}
