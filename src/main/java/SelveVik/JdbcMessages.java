package SelveVik;

import java.util.Hashtable;

/**
 * Resolves the JDBC layer's message texts (statements, result sets, LOBs): the English text is the
 * lookup key, and the static helpers format through the shared INSTANCE like SqlFunctionMessages does.
 */
public class JdbcMessages implements PropertyResolver {

  public static JdbcMessages INSTANCE = new JdbcMessages();

  // Translations of this module's texts; a text missing here is shown in English.
  private Hashtable<String, String> messages = new Hashtable<String, String>();

  protected JdbcMessages() {
  }

  @Override
  public String resolve(String key, String eng) {
    String value = null;
    if (MessageFormatter.japaneseLanguage.equals(key)) {
      value = messages.get(eng);
    }
    return StringUtil.isEmpty(value) ? eng : value;
  }

  public static String format(String message, Object... args) {
    return MessageFormatter.format(INSTANCE, message, args);
  }

  public static String localize(String message) {
    return format(message);
  }

  /**
   * Builds the exception for an error of the given code (such as "ExecutionException") whose
   * message is the localized and formatted text.
   */
  public static FunctionException createException(String errorCode, String message, Object... args) {
    return MessageFormatter.createException(INSTANCE, errorCode, message, args);
  }
}
