package SelveVik;

public class MailtoMacro
	extends BaseFunction3
	implements StringArrayFunction
{
	/**
	* As parameter must be set an email adress as <b>first</b>
	* parameter. The second parameter is optional and must be used for
	* the subject of the email.
	*/
	@Override
        public String evaluate(final String text, final String[] arguments)
		throws CodedException2
	{
		// Arguments beyond the second are ignored.
		if (arguments.length < 1) {
			throw new FunctionException(StringUtil.getClassName(this),
				"You must set at least one parameter.");
		} else if (arguments.length > 1) {
			// The address and subject are escaped so quotes or angle brackets cannot end the href
			// attribute early. The link text is inserted as given.
			return "<a href=\"mailto:" + escapeAttribute(arguments[0]) + "?subject=" +
				escapeAttribute(arguments[1]) + "\">" + text + "</a>";
		} else {
			return "<a href=\"mailto:" + escapeAttribute(arguments[0]) + "\">" +
				text + "</a>";
		}
	}

	private static String escapeAttribute(final String value)
	{
		// A null value becomes an empty attribute value.
		if (value == null) {
			return "";
		}
		final StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
