/*
 * Parses and prints column definitions for DDL statements. parseColumnDefinition reads a name,
 * then a data type through parseDataType, then any PRIMARY KEY and NOT NULL modifiers from a
 * SqlTokenReader into a DdlColumnDefinition. buildColumnDefinition writes such a column back as
 * SQL text, with formatCall rebuilding the type. The two format helpers turn function-call
 * arguments into SQL through a DatabaseDriver.
 */
package SelveVik;

import java.util.ArrayList;

public class DdlSupport {
    /**
     * Consumes the type name and any parenthesised arguments. With keys, the returned name is the
     * key's spelling, not the input's: keys {"double","double precision"} and input "DOUBLE
     * PRECISION(5)" give "double precision" with ["5"]. Without keys, the token text is taken as
     * is. A type that matches no key throws.
     */
    static public NamedStringArray parseDataType(SqlTokenReader parser, String[] keys) throws Exception {
        Token token = parser.nextToken();
        String type = null;
        if (keys != null) {
            parser.peekToken();

            String maxPartialMatchKey = null;
            String maxMatchKey = null;
            for (String key : keys) {
                int c = countChar(key, ' ');
                // A single-word key only records a fallback, and a later equal key overwrites it.
                // A multi-word match always takes precedence.
                if (c <= 0) {
                    if (StringUtil.equalsIgnoreCase(token.text, key))
                        maxPartialMatchKey = key;

                    continue;
                }

                // A key with c spaces needs the c following tokens, which are peeked without being
                // consumed until the whole key matches.
                String postfix = joinTokens(parser.peekTokens(c));
                if (!StringUtil.equalsIgnoreCase(key, token.text + ' ' + postfix))
                    continue;

                maxMatchKey = key;
                //noinspection UnusedDeclaration
                for (int i = 0; i < c; i++)
                    parser.nextToken(); // Skip
                // The first multi-word match wins
                break;
            }

            if (maxMatchKey != null || maxPartialMatchKey != null)
                type = maxMatchKey != null ? maxMatchKey : maxPartialMatchKey;
        } else
            type = token.text;

        if (type == null)
            throw ErrorChainFactory.create("Invalid data type formatter.");

        Token token2 = parser.peekToken();
        ArrayList<String> tmp = new ArrayList<String>();

        // Collects argument texts up to ")": "(10,2)" gives ["10","2"]. A Null-type token inside
        // the list throws. Running out of tokens ends the loop without an error.
        if (token2.matchesText("(")) {
            parser.nextToken();
            while (!parser.isAtEnd()) {
                token = parser.nextToken();
                if (token.type == TokenType.Null)
                    throw ErrorChainFactory.create("Invalid data type formatter.");

                // A comma is skipped by reading the token after it, so "(10,)" yields only ["10"].
                if (token.matchesText(","))
                    token = parser.nextToken();

                if (token.matchesText(")"))
                    break;

                tmp.add(token.text);
            }
        }

        return new NamedStringArray(type, tmp.toArray(new String[tmp.size()]));
    }

    /**
     * An empty param1 gives the bare name even when param2 is set. Example: ("DECIMAL","10","2")
     * gives "DECIMAL(10,2)", and ("INT","","") gives "INT".
     */
    static public String formatCall(String name, String param1, String param2) {
        if (StringUtil.isEmpty(param1))
            return name;

        if (StringUtil.isEmpty(param2))
            return name + '(' + param1 + ')';

        return name + '(' + param1 + ',' + param2 + ')';
    }

    /**
     * The result starts with a space so that it can be appended straight after preceding text.
     */
    static public String buildColumnDefinition(DdlColumnDefinition column, DatabaseInfo info) {
        StringBuilder stringBuilder = new StringBuilder();
        // The name is first resolved against the database info, then quoted.
        stringBuilder.append(' ').append(info.quoteIdentifier(NameResolver.resolveIdentifier(column.name, info)));
        stringBuilder.append(' ').append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));

        // The primaryKey flag is the one set by "PRIMARY KEY" in parseColumnDefinition, so the
        // two round-trip.
        if (column.primaryKey)
            stringBuilder.append(" PRIMARY KEY");

        // The defaultValue field is written as the DEFAULT clause, unquoted, exactly as stored.
        if (!StringUtil.isEmpty(column.defaultValue)) {
            stringBuilder.append(" DEFAULT ").append(column.defaultValue);
        }
        return stringBuilder.toString();
    }

    /**
     * Only the first two data-type arguments are kept: the first goes to length, the second to
     * scale; any further ones are dropped.
     */
    static public DdlColumnDefinition parseColumnDefinition(SqlTokenReader parser, String[] types, SqlNodeVisitor visitor) throws Exception {
        Token nameToken = parser.nextToken();

        DdlColumnDefinition column = new DdlColumnDefinition();
        column.name = resolveName(nameToken, visitor);
        {
            NamedStringArray dataType = parseDataType(parser, types);
            column.sqlType = dataType.getName();

            if (dataType.getValues().length >= 1)
                column.length = dataType.getValues()[0];

            if (dataType.getValues().length >= 2)
                column.scale = dataType.getValues()[1];
        }


        // Modifiers may come in any order and may repeat. The first other token ends the loop and
        // is only peeked, so it stays for the caller.
        for (; ; ) {
            Token next = parser.peekToken();
            if (next.matchesText("PRIMARY")) {
                parser.nextToken();
                parser.skipToken("KEY");
                column.primaryKey = true;
                continue;
            }
            if (next.matchesText("NOT")) {
                parser.nextToken();
                parser.skipToken("NULL");
                column.nullable = false;
                continue;
            }

            break;
        }

        return column;
    }

    /**
     * Uses the visitor's rendering when it is non-empty, otherwise the raw token text.
     */
    public static String resolveName(Token nameToken, SqlNodeVisitor visitor) throws Exception {
        String result = null;

        if (visitor != null)
            result = visitor.printOrderItem(nameToken);

        if (StringUtil.isEmpty(result))
            result = nameToken.text;
        return result;
    }

    /**
     * Returns null for a call with no arguments. Otherwise it renders each argument through the
     * driver: arguments x and y give "-(x, y)".
     */
    static public String formatDescendingColumns(FunctionCallExpr function4, DatabaseDriver driver) throws Exception {
        StringBuilder sb = new StringBuilder();
        CloneableList list = function4.getArguments();
        if (list.size() == 0)
            return null;

        sb.append("-(");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(driver.getSqlFromNode((AbstractNode) list.get(i)));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns null when there are no arguments. The first argument is rendered as SQL, and the
     * second, if present, must be a NamedValueRef whose text names the collation; any further
     * arguments are ignored.
     */
    static public String formatCollation(FunctionCallExpr function4, DatabaseDriver driver) throws Exception {
        StringBuilder sb = new StringBuilder();
        CloneableList list = function4.getArguments();
        if (list.size() == 0)
            return null;


        sb.append(driver.getSqlFromNode((AbstractNode) list.get(0)));
        sb.append(" collate ");
        if (list.size() >= 2)
            sb.append(((NamedValueRef) list.get(1)).getText());
        else
            sb.append("utf8mb4_unicode_ci");

        return sb.toString();
    }

    /**
     * A null text counts as zero occurrences.
     */
    static private int countChar(String text, char c) {
        int count = 0;
        if (text == null)
            return count;

        for (int i = 0; i < text.length(); i++) {
            if (c == text.charAt(i))
                count++;
        }
        return count;
    }

    /**
     * A null or empty array gives "", so the comparison above becomes token text plus a trailing
     * space.
     */
    static private String joinTokens(Token[] tokens) {
        if (tokens == null || tokens.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (i != 0)
                sb.append(" ");
            sb.append(tokens[i].text);
        }

        return sb.toString();
    }
}
