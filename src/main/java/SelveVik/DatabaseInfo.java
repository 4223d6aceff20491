package SelveVik;

/**
 * The syntax options of a SQL dialect: how identifiers are quoted, how parameters are written,
 * which clauses the target supports and how it stores the case of unquoted identifiers.
 */
public class DatabaseInfo implements Copyable {

	/** The engine's own dialect. */
	public static final DatabaseInfo DEFAULT = new DatabaseInfo("[%s]", "?", true, false, false, false, false);

	public static final DatabaseInfo MYSQL = new DatabaseInfo("`%s`", "?", true, false, true, false, false);

	public static final DatabaseInfo ORACLE = new DatabaseInfo("\"%s\"", "?", false, true, false, false, false);

	public static final DatabaseInfo SQL_SERVER = new DatabaseInfo("[%s]", "?", false, false, true, false, false);

	/** A format with one %s for the identifier, such as "[%s]". */
	private String quoteFormat;

	/** A parameter placeholder, such as "?", or a format with {0} for the parameter name. */
	private String parameterFormat;

	private boolean supportsLimitOffset;
	private boolean supportsSequences;
	private boolean supportsCatalogs;
	private boolean supportsGeneratedKeys;
	private boolean supportsUpsert;

	/** Set when literal values take the place of parameters in the SQL written. */
	private boolean resolveValues;

	private boolean storesLowerCaseIdentifiers;
	private boolean storesUpperCaseIdentifiers;

	public DatabaseInfo(String quoteFormat, String parameterFormat, boolean supportsLimitOffset,
			boolean supportsSequences, boolean supportsCatalogs, boolean supportsGeneratedKeys, boolean supportsUpsert) {
		this(quoteFormat, parameterFormat, supportsLimitOffset, supportsSequences, supportsCatalogs,
				supportsGeneratedKeys, supportsUpsert, false);
	}

	public DatabaseInfo(String quoteFormat, String parameterFormat, boolean supportsLimitOffset,
			boolean supportsSequences, boolean supportsCatalogs, boolean supportsGeneratedKeys, boolean supportsUpsert,
			boolean resolveValues) {
		this.quoteFormat = quoteFormat;
		this.parameterFormat = parameterFormat;
		this.supportsLimitOffset = supportsLimitOffset;
		this.supportsSequences = supportsSequences;
		this.supportsCatalogs = supportsCatalogs;
		this.supportsGeneratedKeys = supportsGeneratedKeys;
		this.supportsUpsert = supportsUpsert;
		this.resolveValues = resolveValues;
	}

	public DatabaseInfo copy() {
		DatabaseInfo result = new DatabaseInfo(quoteFormat, parameterFormat, supportsLimitOffset, supportsSequences,
				supportsCatalogs, supportsGeneratedKeys, supportsUpsert, resolveValues);
		result.storesLowerCaseIdentifiers = this.storesLowerCaseIdentifiers;
		result.storesUpperCaseIdentifiers = this.storesUpperCaseIdentifiers;
		return result;
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * A copy that the caller may change; the shared constants stay as they are.
	 */
	public DatabaseInfo getOptions() {
		return copy();
	}

	public DatabaseInfo getDefaultOptions() {
		return copy();
	}

	public String getQuoteFormat() {
		return quoteFormat;
	}

	public void setQuoteFormat(String quoteFormat) {
		this.quoteFormat = quoteFormat;
	}

	public String getParameterFormat() {
		return parameterFormat;
	}

	/**
	 * The opening and closing quote around an identifier, taken from the quote format.
	 */
	public String[] getQuoteMarkers() {
		int at = quoteFormat == null ? -1 : quoteFormat.indexOf("%s");
		if (at < 0)
			return new String[] { "", "" };
		return new String[] { quoteFormat.substring(0, at), quoteFormat.substring(at + 2) };
	}

	/**
	 * Wraps an identifier in the dialect's quotes. Callers escape quotes inside the name first.
	 */
	public String quote(String name) {
		if (name == null)
			return null;
		String[] markers = getQuoteMarkers();
		return markers[0] + name + markers[1];
	}

	public String quoteIdentifier(String name) {
		return quote(name);
	}

	public String quoteName(String name) {
		return quote(name);
	}

	public boolean supportsLimitOffset() {
		return supportsLimitOffset;
	}

	public boolean supportsSequences() {
		return supportsSequences;
	}

	public boolean supportsCatalogs() {
		return supportsCatalogs;
	}

	public boolean supportsGeneratedKeys() {
		return supportsGeneratedKeys;
	}

	public boolean supportsUpsert() {
		return supportsUpsert;
	}

	public boolean isResolveValues() {
		return resolveValues;
	}

	public void setResolveValues(boolean resolveValues) {
		this.resolveValues = resolveValues;
	}

	public boolean storesLowerCaseIdentifiers() {
		return storesLowerCaseIdentifiers;
	}

	public boolean storesUpperCaseIdentifiers() {
		return storesUpperCaseIdentifiers;
	}

	public boolean storesUpperCase() {
		return storesUpperCaseIdentifiers;
	}

	public boolean isUpperCase() {
		return storesUpperCaseIdentifiers;
	}

	public boolean upperCaseIdentifiers() {
		return storesUpperCaseIdentifiers;
	}

	public boolean isLowerCase() {
		return storesLowerCaseIdentifiers;
	}

	public void setStoresLowerCaseIdentifiers(boolean value) {
		this.storesLowerCaseIdentifiers = value;
	}

	public void setStoresUpperCaseIdentifiers(boolean value) {
		this.storesUpperCaseIdentifiers = value;
	}

	public void setStoresLowerCase(boolean value) {
		setStoresLowerCaseIdentifiers(value);
	}

	public void setStoresUpperCase(boolean value) {
		setStoresUpperCaseIdentifiers(value);
	}

	/**
	 * An unquoted identifier as the target stores it.
	 */
	public String resolveCase(String name) {
		if (name == null)
			return null;
		if (storesUpperCaseIdentifiers)
			return name.toUpperCase();
		if (storesLowerCaseIdentifiers)
			return name.toLowerCase();
		return name;
	}
}
