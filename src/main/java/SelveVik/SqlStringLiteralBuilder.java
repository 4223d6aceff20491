/*
 * Builds an SQL expression for a string by joining quoted runs of ordinary characters with
 * separate literals for quote, LF, CR, tab and semicolon. A first grammar entry of sqlite selects
 * || and hex literals instead of + and CHAR(n); a second entry of false leaves the runs unquoted.
 */
package SelveVik;

public class SqlStringLiteralBuilder extends BaseFunction3 implements StringArrayFunction {
  private int dialect = 0; //0 - other, 1 - SQLite
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public SqlStringLiteralBuilder() {
  }

  @Override
  public String evaluate(String arg, String[] grammar) throws CodedException2 {
    if (grammar != null && grammar.length > 0 && grammar[0].toLowerCase().equals("sqlite"))
      dialect = 1;
    
    // default is to add beginning and end quotes
    boolean quote = true;
    
    if (grammar != null && grammar.length > 1 && grammar[1].toLowerCase().equals("false"))
      quote = false;

    if (arg.length() == 0)
      return quote ? "''" : "";
    
    String concatOffcase = "";
    switch (dialect) {
      case 0:
        concatOffcase = "+"; //SQL Server and default
        break;
      case 1:
        concatOffcase = "||"; //SQLite
        break;
    }

    // String has text, so assemble literals
    String result = "";
    boolean inChars = false;

    // Example in the default dialect: a'b gives 'a' + CHAR(39) + 'b', since the quote closes the
    // open run before its own literal is appended.
    for (int i = 0; i < arg.length(); i++) {
      char c = arg.charAt(i);
      switch (c) {
        case '\'':
        case (char)10: //LF
        case (char)13: //CR
        case (char)9:  //Tab
        case ';':
          // character written as a separate literal
          if (inChars) {
            result += (quote ? "' " : " ");
            inChars = false;
          }
          // The operator is added only when something precedes, so a leading special character
          // starts the expression with its literal.
          if (result.length() > 0)
            result += concatOffcase + ' ';

          result += this.charLiteral(c) + ' ';
          break;
        default:
          // some other character
          if (!inChars) {
            if (result.length() > 0)
              result += concatOffcase + ' ';
            result += (quote ? "'" : "");
            inChars = true;
          }
          result += c;
          break;
      }
    }

    if (inChars && quote)
      result += "'";

    return result;
  }
  
  private String charLiteral(char c) {
    switch (dialect) {
      case 0:
        return "CHAR(" + ((int)c) + ")"; //SQL Server and default
      case 1:
        byte b = (byte)c;
        // Only the low eight bits of the character are encoded, and masking with 0xf keeps the
        // shifted value in range; CR gives x'0D'.
        return "x'" + HEX_DIGITS[(b>>4)&0xf] + HEX_DIGITS[b&0xf] + "'"; //SQLite
      default:
        return "";
    }
  }
}
