/*
 * Translates a fixed set of HTTP error messages and builds HTTP-category error objects whose
 * message format is resolved through the shared instance. resolve uses the Japanese text only for
 * the Japanese language domain and only when a non-empty translation exists; otherwise it returns
 * the message unchanged.
 */
package SelveVik;

import java.util.Hashtable;

public class HttpErrorMessages implements PropertyResolver
{
	private static HttpErrorMessages INSTANCE = new HttpErrorMessages(); 
	private Hashtable<String, String> translations = null;

	private HttpErrorMessages()
	{
		translations = new Hashtable<String, String>();
		translations.put("The url must begin with http:// or https://",
				"URLは http:// または https:// から始まる必要があります。");
	}

	@Override
	public String resolve(String domain, String message)
	{
		String text = message;
		// domain must not be null, because equals is called on it.
		if (domain.equals(MessageFormatter.japaneseLanguage))
		{
			String repl = translations.get(message);
			if (!StringUtil.isEmpty(repl))
			{
				text = repl;
			}
		}
		return text;
	}

	public static ErrorDetails.Builder newHttpBuilder(String format, Object... args)
	{
		return new ErrorDetails.Builder().setCategory(ErrorCategory.HTTP).setMessageFormat(INSTANCE, format, args);
	}

	/**
	 * Same builder as newPlainError, plus a fixed error code.
	 */
	public static CodedException2 newHttpError(String format, Object... args)
	{
		return SqlExceptions
				.create(newHttpBuilder(format, args).setCode(0x00050003).build());
	}
	
	public static CodedException2 newPlainError(String format, Object... args)
	{
		return SqlExceptions
				.create(newHttpBuilder(format, args).build());
	}	
	
	
}
