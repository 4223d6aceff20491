/*
 * Supplies Japanese translations for the English message templates used in function errors.
 * resolve returns the translation only when the language key equals
 * MessageFormatter.japaneseLanguage and the table holds a non-empty entry; otherwise the English
 * text comes back unchanged. format and newException pass the shared INSTANCE to MessageFormatter,
 * so formatting and exception building draw on this table. Templates with a {0} placeholder keep
 * it in the translated text, so an argument fills the same slot in either language.
 */
package SelveVik;

import java.util.Hashtable;

public class FunctionErrorMessages implements PropertyResolver {
	
	/**
	 * Shared resolver that format and newException hand to MessageFormatter.
	 */
	public static FunctionErrorMessages INSTANCE = new FunctionErrorMessages();
	private Hashtable<String, String> messages = null;
	/**
	 * Keys are the exact English strings, so a template that differs by any character, space or
	 * punctuation mark finds no entry and stays in English.
	 */
	protected FunctionErrorMessages() {
		messages = new Hashtable<>();
		messages.put("You must set one parameter.", "1つのパラメータを設定する必要があります。");
messages.put("You must provide an integer. Provided [{0}].", "整数を設定する必要があります。[{0}]が提供されています。");
messages.put("Invalid date part string [{0}].", "datepartの文字列が無効です。[{0}]。");
messages.put("At least one parameter is required.", "少なくとも1つのパラメータを設定する必要があります。");
messages.put("You must set three parameters.", "3つのパラメータを設定する必要があります。");
messages.put("The value is not a valid datetime. Provided [{0}].", "値は有効な日時ではありません。[{0}]が提供されています。");
messages.put("Year is not yet supported.", "年はまだサポートされていません。");
messages.put("Quarter is not yet supported.", "四半期はまだサポートされていません。");
messages.put("Month is not yet supported.", "月はまだサポートされていません。");
messages.put("Dayofyear is not yet supported.", "年間積算日はまだサポートされていません。");
messages.put("Week is not yet supported.", "週はまだサポートされていません。");
messages.put("Weekday is not yet supported.", "曜日はまだサポートされていません。");
messages.put("Microsecond is not yet supported.", "マイクロ秒はまだサポートされていません。");
messages.put("Nanosecond is not yet supported.", "ナノ秒はまだサポートされていません。");
messages.put("Year is not a valid value.", "年の値が無効です。");
messages.put("Month is not a valid value.", "月の値が無効です。");
messages.put("Day is not a valid value.", "日付の値が無効です。");
messages.put("TZoffset is not yet supported.", "TZoffsetはまだサポートされていません。");
messages.put("The date part cannot be null.", "datepartの値をnullにすることはできません。");
messages.put("Invalid date-time string.", "値は有効な日時文字列ではありません！");
messages.put("Invalid date-part string.", "datepartの文字列が無効です！");
messages.put("You must set at least two parameters.", "少なくとも2つのパラメータを設定する必要があります。");
messages.put("You can set at most three parameters.", "最大で3つのパラメータを設定することができます。");
messages.put("The datefirst parameter must be an integer from 1 to 7.", "datefirstパラメータの値は、1～7間の整数値である必要があります。");
messages.put("Precision parameter is not valid.", "有効桁数の値が無効です。");
messages.put("Fraction is not valid.", "小数部分の値が無効です。");
messages.put("Seconds is not a valid value.", "秒の値が無効です。");
messages.put("Minutes is not a valid value.", "分の値が無効です。");
messages.put("Hour is not a valid value.", "時間の値が無効です。");
messages.put("Eight parameters are required.", "8つのパラメータを設定する必要があります。");
messages.put("Milliseconds are not a valid value.", "ミリ秒の値が無効です！");
messages.put("You must set seven parameters.", "7つのパラメータを設定する必要があります。");
messages.put("The value for month_to_add must be an integer.", "month_to_addは整数値である必要があります。");
messages.put("tart_date is not a valid date.", "tart_dateは有効な日付ではありません。");
messages.put("The value for start_date is not a valid date.", "start_dateは有効な日付ではありません。");
messages.put("You must set two parameters.", "最大で2つのパラメータを設定することができます。");
messages.put("The count value requires a positive number.", "集計する値に正数を設定する必要があります。");
 // The [{0}] placeholder appears in both key and translation, so the cast argument is shown in
 // either language.
 messages.put("Unable to cast [{0}] to a float.","[{0}]を浮動小数点数にキャストできません。"	 );
messages.put("Unable to cast [{0}] to an integer.","[{0}]を整数にキャストできません。"	 );
messages.put("Unable to cast [{0}] to number.","[{0}]を数値にキャストできません。"	 );
messages.put("This argument requires a positive number. Provided: [{0}].","この引数に正数を設定する必要があります。[{0}]が提供されています。"		 );
messages.put("You must provide a positive number for the repeat count.","繰り返して集計するために正数を設定する必要があります。"		 );
messages.put("You must provide a positive number for the characters to count.","集計する文字の値に正数を設定する必要があります。"		 );
messages.put("You must set five parameters.","5つのパラメータを設定する必要があります。");
messages.put("You must provide a positive number for the decimal parameter.","小数のパラメータの値に正数を設定する必要があります。");
messages.put("You must provide a number to convert.","変換する数値を設定する必要があります。");
messages.put("You must specify an integer for the start position.","開始位置の値に整数を指定する必要があります。");
messages.put("You must specify an integer for the length.","長さの値に整数を指定する必要があります。");
messages.put("You must specify a positive number for the length.","長さの値に正数を指定する必要があります。");
messages.put("No parameters are accepted.","引数はありません。");
messages.put("Two parameters are required.","2つのパラメータを設定する必要があります。");
	}		
	@Override
	public String resolve(String key, String s) {
		// Example: resolve(japaneseLanguage, "Two parameters are required.") returns the Japanese
		// text, while any other language key, or a template absent from the table, returns the
		// input string itself.
		String query = s;
		// A null language key throws NullPointerException here, and with the Japanese key a null
		// message does too, because Hashtable.get rejects null keys.
		if(key.equals(MessageFormatter.japaneseLanguage)) {
			String m = messages.get(s);
			// A missing or empty entry leaves the English text.
			if(!StringUtil.isEmpty(m)) {
				query = m;
			}
		}
		return query;
	}
	public static String format(String source, Object... arguments) {
		// Formats the source template with the arguments, resolved through this table.
		return MessageFormatter.format(INSTANCE, source, arguments);
	}
	public static FunctionException newException(String source, String message, Object... arguments) {
		// Builds a FunctionException whose message is resolved through this table.
		return MessageFormatter.createException(INSTANCE, source, message, arguments);
	}
	
}
