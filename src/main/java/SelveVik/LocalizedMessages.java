package SelveVik;

/**
 * Short names over the shared message catalog: format fills a translated message, builder starts
 * an error builder from one.
 */
final class LocalizedMessages extends MessageCatalog {
	public static String format(String message, Object... args) {
		return formatMessage(message, args);
	}

	public static ErrorDetails.Builder builder(String message, Object... args) {
		return buildMessage(message, args);
	}
}
