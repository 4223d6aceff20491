/*
 * Resolves SQL function message patterns for MessageFormatter and builds exceptions and error
 * details from them. The English pattern is the table key; resolve swaps in the stored value only
 * for the Japanese language and otherwise returns the key unchanged. The static helpers all go
 * through the shared INSTANCE, so every message passes through that lookup before its placeholders
 * are filled.
 */
package SelveVik;

import java.util.Hashtable;

public class SqlFunctionMessages implements PropertyResolver {

    /**
     * Shared instance handed to MessageFormatter by the static helpers below; the constructor is
     * protected, so other instances come only from this package or subclasses.
     */
    public static SqlFunctionMessages INSTANCE = new SqlFunctionMessages();
    /**
     * Maps each English pattern to the text used for the Japanese language; it is filled once in
     * the constructor and only read afterwards, by resolve.
     */
    private Hashtable<String, String> messages = null;

    protected SqlFunctionMessages() {
        this.messages = new Hashtable<String, String>();

        // Many entries map a pattern to itself, so the Japanese language still gets the English
        // text for them; the lookup changes the result only where the value differs.
        this.messages.put("The parameter is not a valid value.", "The parameter is not a valid value.");
        this.messages.put("Convert String to Date fail.", "Convert String to Date fail.");
        // Lookup is by exact string, so callers must pass this key with its double space after
        // {0}.
        this.messages.put("{0}  For xpath = {1}.", "{0}  For xpath = {1}.");
        this.messages.put("Invalid path :{0}, {1}.", "Invalid path :{0}, {1}.");
        this.messages.put("Invalid expression syntax {0}.", "Invalid expression syntax {0}.");
        this.messages.put("The value {0} is not a numeric.", "The value {0} is not a numeric.");

        this.messages.put("The parameters can't be null.", "The parameters can't be null.");
        // Here the value differs from the key even in English, so the Japanese language sees the
        // "-" form while other languages see the key's "to" form.
        this.messages.put("You must set {0} to {1} parameters.", "You must set {0} - {1} parameters.");
        this.messages.put("It doesn't support to convert the '{0}' to '{1}'.", "It doesn't support to convert the '{0}' to '{1}'.");

        // From here through the month_to_add entry, each value is a Japanese translation. Because
        // the value replaces the whole pattern before placeholders are filled, a value must carry
        // the same {0}-style placeholders as its key.
        this.messages.put("You must set one parameter.", "1つのパラメータを設定する必要があります。");
        this.messages.put("Two parameters are required.", "2つのパラメータを設定する必要があります。");
        this.messages.put("You must set three parameters.", "3つのパラメータを設定する必要があります。");
        this.messages.put("You must set four parameters.", "4つのパラメータを設定する必要があります。");
        this.messages.put("You must set five parameters.", "5つのパラメータを設定する必要があります。");
        this.messages.put("You must set seven parameters.", "7つのパラメータを設定する必要があります。");
        this.messages.put("Eight parameters are required.", "8つのパラメータを設定する必要があります。");
        this.messages.put("At least one parameter is required.", "少なくとも1つのパラメータを設定する必要があります。");
        this.messages.put("You must set at least two parameters.", "少なくとも2つのパラメータを設定する必要があります。");

        this.messages.put("You must set two parameters.", "最大で2つのパラメータを設定することができます。");
        this.messages.put("You can set at most three parameters.", "最大で3つのパラメータを設定することができます。");
        this.messages.put("You must provide a number to convert.", "変換する数値を設定する必要があります。");
        this.messages.put("You must specify a positive number for the length.", "長さの値に正数を設定する必要があります。");
        this.messages.put("You must provide a positive number for the decimal parameter.", "小数のパラメータの値に正数を設定する必要があります。");
        this.messages.put("You must specify an integer for the start position.", "開始位置の値に整数を指定する必要があります。");
        this.messages.put("You must specify an integer for the length.", "長さの値に整数を指定する必要があります。");
        this.messages.put("You must provide a positive number for the repeat count.", "繰り返して集計するために正数を設定する必要があります。");
        this.messages.put("The count value requires a positive number.", "集計する値に正数を設定する必要があります。");
        this.messages.put("You must provide a positive number for the characters to count.", "集計する文字の値に正数を設定する必要があります。");

        this.messages.put("Year is not a valid value.", "年の値が無効です。");
        this.messages.put("Month is not a valid value.", "月の値が無効です。");
        this.messages.put("Day is not a valid value.", "日付の値が無効です。");
        this.messages.put("The date part cannot be null.", "datepartの値をnullにすることはできません。");

        this.messages.put("Invalid date-time string.", "値は有効な日時文字列ではありません！");
        this.messages.put("TZoffset is not yet supported.", "TZoffsetはまだサポートされていません。");
        this.messages.put("No parameters are accepted.", "引数はありません。");

        this.messages.put("Invalid date-part string.", "datepartの文字列が無効です！");
        this.messages.put("The datefirst parameter must be an integer from 1 to 7.", "datefirstパラメータの値は、1～7間の整数値である必要があります。");

        this.messages.put("Hour is not a valid value.", "時間の値が無効です。");
        this.messages.put("Seconds is not a valid value.", "秒の値が無効です。");
        this.messages.put("Minutes is not a valid value.", "分の値が無効です。");
        this.messages.put("Fraction is not valid.", "小数部分の値が無効です。");
        this.messages.put("Precision parameter is not valid.", "有効桁数の値が無効です。");
        this.messages.put("Milliseconds are not a valid value.", "ミリ秒の値が無効です！");

        this.messages.put("The value for start_date is not a valid date.", "start_dateは有効な日付ではありません。");
        this.messages.put("The value for month_to_add must be an integer.", "month_to_addは整数値である必要があります。");
        // These range messages keep English values, so the Japanese language gets English text.
        this.messages.put("Value of hour does not fall into the valid range.", "Value of hour does not fall into the valid range.");
        this.messages.put("Value of minute does not fall into the valid range.", "Value of minute does not fall into the valid range.");
        this.messages.put("Value of seconds does not fall into the valid range.", "Value of seconds does not fall into the valid range.");
        this.messages.put("Value of precision does not fall into the valid range.", "Value of seconds does not fall into the valid range.");
        
        // The {0} placeholder is kept in the translated value, so the provided text still appears
        // in the Japanese message.
        this.messages.put("The value is not a valid datetime. Provided [{0}].", "値は有効な日時文字列ではありません。[{0}]が提供されています。");
        
        this.messages.put("Year is not yet supported.", "年はまだサポートされていません。");
        this.messages.put("Quarter is not yet supported.", "四半期はまだサポートされていません。");
        this.messages.put("Month is not yet supported.", "月はまだサポートされていません。");
        this.messages.put("Dayofyear is not yet supported.", "年間積算日はまだサポートされていません。");
        this.messages.put("Week is not yet supported.", "週はまだサポートされていません。");
        this.messages.put("Weekday is not yet supported.", "曜日はまだサポートされていません。");
        this.messages.put("Microsecond is not yet supported.", "マイクロ秒はまだサポートされていません。");
        this.messages.put("Nanosecond is not yet supported.", "ナノ秒はまだサポートされていません。");
        // This key ends with a comma, and callers must pass it exactly so for the translation to
        // be found.
        this.messages.put("Invalid date part string [{0}],", "datepartの文字列が無効です。[{0}]。");
		
        // The remaining entries map patterns to English text, so their Japanese lookup also yields
        // English.
        this.messages.put("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.", "The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted.");
        this.messages.put("Wrong interval specified.", "Wrong interval specified.");
        this.messages.put("Invalid dataTypes for Function NEGATE.", "Invalid dataTypes for Function NEGATE.");
        this.messages.put("The format '{0}' in DATE_FORMAT function is not yet supported.", "The format '{0}' in DATE_FORMAT function is not yet supported.");
        this.messages.put("The parameter is not a numeric.", "The parameter is not a numeric.");
        this.messages.put("The URI is invalid '{0}'.", "The URI is invalid '{0}'.");
        this.messages.put("The value '{0}' can't be cast to LONG.", "The value '{0}' can't be cast to LONG.");
        this.messages.put("The value '{0}' can't be cast to INTEGER.", "The value '{0}' can't be cast to INTEGER.");
        this.messages.put("The value '{0}' can't be cast to SHORT", "The value '{0}' can't be cast to SHORT");
        this.messages.put("Wrong list of parameters in the aggregate function {0}", "Wrong list of parameters in the aggregate function {0}");
        this.messages.put("The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.", "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TODAYS function is not reliable.");
        this.messages.put("The parameter is not valid for function ROW_NUMBER.", "The parameter is not valid for function ROW_NUMBER.");
        this.messages.put("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.", "The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.");
        this.messages.put("The parameter '{0}' is not supported!", "The parameter '{0}' is not supported!");
        this.messages.put("The count ({0}) is greater than the max column size ({1}).", "The count ({0}) is greater than the max column size ({1}).");
        this.messages.put("Position is out of range for the expression.", "Position is out of range for the expression.");
        this.messages.put("Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.", "Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.");
	}
	
	/**
	 * locale must not be null, since equals is called on it; any language other than
	 * MessageFormatter.japaneseLanguage gives back the key itself.
	 */
	@Override
	public String resolve(String locale, String key) {
		String ret = key;
		
		if (locale.equals(MessageFormatter.japaneseLanguage)) {
			String value = this.messages.get(key);
			
			// An entry whose value StringUtil.isEmpty reports as empty leaves the key unchanged.
			if (!StringUtil.isEmpty(value)) {
				ret = value;
			}
		}

        return ret;
	}

	/**
	 * Formats through INSTANCE, so a Japanese language in MessageFormatter gets the translated
	 * pattern before the {0}, {1} placeholders are filled.
	 */
	public static String format(String message, Object... args) {
		return MessageFormatter.format(INSTANCE, message, args);
	}
	
	/**
	 * Formats the pattern with an empty argument list; message and getString both delegate here,
	 * so all three return the same text.
	 */
	public static String localize(String message) {
		return format(message);
	}

	public static String message(String message) {
		return localize(message);
	}

	public static String getString(String message) {
		return localize(message);
	}

	/**
	 * Hands INSTANCE to MessageFormatter.createException along with the category, pattern and
	 * arguments. Callers throw the returned FunctionException themselves, as LEFT does for a
	 * negative count.
	 */
	public static FunctionException newException(String msgCategory, String message, Object... args) {
		return MessageFormatter.createException(INSTANCE, msgCategory, message, args);
	}
    
    /**
     * Starts an ErrorDetails builder whose message format carries INSTANCE, the pattern and its
     * arguments; callers can add a category and code before build.
     */
    public static ErrorDetails.Builder newSqlBuilder(String message, Object... args) {
        return new ErrorDetails.Builder()
                .setMessageFormat(SqlFunctionMessages.INSTANCE, message, args);
    }

    /**
     * Same as exceptionWithCode with code 0.
     */
    public static CodedException2 newError(String message, Object... args) {
        return SqlFunctionMessages.exceptionWithCode(0, message, args);
    }

    /**
     * Builds details in the SQL category with the given code and turns them into a CodedException2
     * through ErrorChainFactory; the exception is returned, not thrown.
     */
    public static CodedException2 exceptionWithCode(int code, String message, Object... args) {
        return ErrorChainFactory.create(SqlFunctionMessages.newSqlBuilder(message, args)
                .setCategory(ErrorCategory.SQL)
                .setCode(code)
                .build());
    }
}
