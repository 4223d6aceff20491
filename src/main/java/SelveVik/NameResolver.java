package SelveVik;

/**
 * Name helpers of the SQL writer: escaping an identifier for its quotes, and folding the case of
 * an unquoted identifier the way the target dialect stores it.
 */
public class NameResolver {

	/**
	 * Escapes a name for the engine's own bracket quotes: a "]" inside it is doubled.
	 */
	public static String escape(String name) {
		return escape(name, "[", "]");
	}

	/**
	 * Escapes a name for the given quotes: each closing quote inside it is doubled, so the quoted
	 * name stays one identifier.
	 */
	public static String escape(String name, String open, String close) {
		if (name == null || close == null || close.length() == 0 || name.indexOf(close) < 0)
			return name;
		return name.replace(close, close + close);
	}

	public static String wrapName(String name, String open, String close) {
		return escape(name, open, close);
	}

	/**
	 * The name in the case the dialect stores unquoted identifiers in; no options keep it as it is.
	 */
	public static String resolve(String name, DatabaseInfo options) {
		return options == null ? name : options.resolveCase(name);
	}

	public static String resolveIdentifier(String name, DatabaseInfo options) {
		return resolve(name, options);
	}

	public static String resolveColumnName(String name, DatabaseInfo options) {
		return resolve(name, options);
	}
}
