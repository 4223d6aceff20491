/*
 * Adapts SQL generation from SqlNodeVisitor: identifiers have their closing quote character
 * doubled and are then quoted through a fixed DatabaseInfo, and a table definition gets a PRIMARY
 * KEY(...) ENABLED clause when any column is a primary key.
 */
package SelveVik;

public class SqlDialect extends SqlNodeVisitor {

    //////////////////////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////////////////////
    private static final DatabaseInfo IDENTIFIER_QUOTE = new DatabaseInfo("\"%s\"", "?", true, false, true, false, false);

    //////////////////////////////////////////////////////////////////////////////
    // Implementation of abstract base methods
    //////////////////////////////////////////////////////////////////////////////

    // Doubles every occurrence of the closing quote character in the name.
    @Override
    public String printJoined(String name, String prefix, String suffix) {
        // A null or empty name, or an empty prefix or suffix, returns the name unchanged; a null
        // prefix or suffix makes both a double quote.
        if (StringUtil.isEmpty(name)) {
            return name;
        } else if ((prefix != null && 0 == prefix.length()) || (suffix != null && 0 == suffix.length())) {
            return name;
        } else if (null == prefix || null == suffix) {
            suffix = (prefix = "\"");
        }

        char p = prefix.charAt(0);
        char s = suffix.charAt(0);
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only the suffix character is doubled: with suffix '"', the name a"b becomes a""b.
            if (c == s) {
                ret.append(c);
            }

            ret.append(c);
        }

        return ret.toString();
    }

    @Override
    public String printTables(CloneableList<DdlColumnDefinition> columnInfoList) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Primary-key columns are joined in list order. For example, id (key), name, code (key)
        // gives PRIMARY KEY(id, code) ENABLED, with each name passed through quoteEscaped.
        for (DdlColumnDefinition columnInfo : columnInfoList) {
            if (columnInfo.primaryKey) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(this.quoteEscaped(columnInfo.name));
            }

        }

        if (sb.length() > 0) {
            sb.insert(0, "PRIMARY KEY(");
            sb.append(")");
            sb.append(" ENABLED");

            return sb.toString();
        }


        // Used only when no column is a primary key.
        return super.printTables(columnInfoList);
    }


    //////////////////////////////////////////////////////////////////////////////
    // Helpers
    //////////////////////////////////////////////////////////////////////////////

    private String quoteEscaped(String name) {
        return IDENTIFIER_QUOTE.quote(this.printJoined(name, "\"", "\""));
    }
}
