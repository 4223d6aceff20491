/*
 * SQL function QUOTENAME that wraps a name of 1 to 128 characters in delimiters. The optional
 * second argument picks the delimiter from its first character, and any occurrence of the closing
 * delimiter inside the name is doubled.
 */
package SelveVik;

public class QuoteNameFunction extends SqlFunction {
    public QuoteNameFunction() {
        super("QUOTENAME", 12, 1, 2);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        this.checkArgCount(args);
        // A null, empty or over-128-character name returns null. The length check uses the string
        // form of the argument.
        if (!this.isNullValue(args[0]) && calendar.asString(args[0], (String)null).length() > 0 && calendar.asString(args[0], (String)null).length() <= 128) {
            String name = calendar.asString(args[0], (String)null);
            // Without a second argument the delimiter is ']', so names are bracketed by default.
            char quote = 93;
            // Only the first character of the second argument counts; a null or empty second
            // argument keeps the bracket.
            if (args.length > 1 && !this.isNullValue(args[1]) && calendar.asString(args[1], (String)null).length() > 0) {
                quote = calendar.asString(args[1], (String)null).charAt(0);
            }

            StringBuffer result = new StringBuffer();
            // For the paired delimiters [], <>, () and {}, either character of a pair yields the
            // opening character at the front. quote is then set to the closing one, which is
            // appended at the end and doubled inside. Example: QUOTENAME('a]b') gives [a]]b].
            if (quote != '[' && quote != ']') {
                if (quote != '<' && quote != '>') {
                    if (quote != '(' && quote != ')') {
                        if (quote != '{' && quote != '}') {
                            if (quote == '\'') {
                                result.append('\'');
                            } else if (quote == '"') {
                                result.append('"');
                            } else {
                                // Any delimiter other than the paired ones, single quote, double
                                // quote or backquote makes the function return null.
                                if (quote != '`') {
                                    return null;
                                }

                                result.append('`');
                            }
                        } else {
                            if (quote == '{') {
                                quote = 125;
                            }

                            if (quote == '}') {
                                result.append('{');
                            } else {
                                result.append(quote);
                            }
                        }
                    } else {
                        if (quote == '(') {
                            quote = 41;
                        }

                        if (quote == ')') {
                            result.append('(');
                        } else {
                            result.append(quote);
                        }
                    }
                } else {
                    if (quote == '<') {
                        quote = 62;
                    }

                    if (quote == '>') {
                        result.append('<');
                    } else {
                        result.append(quote);
                    }
                }
            } else {
                if (quote == '[') {
                    quote = 93;
                }

                if (quote == ']') {
                    result.append('[');
                } else {
                    result.append(quote);
                }
            }

            // The closing delimiter is escaped by doubling it
            for(int i = 0; i < name.length(); ++i) {
                char ch = name.charAt(i);
                if (ch == quote) {
                    result.append(ch).append(ch);
                } else {
                    result.append(ch);
                }
            }

            result.append(quote);
            return result.toString();
        } else {
            return null;
        }
    }
}
