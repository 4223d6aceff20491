package SelveVik;

public class RedshiftColumnBuilder extends PostgreSqlDialect {

    public RedshiftColumnBuilder() {
    }

    @Override
    public String printTable(DdlColumnDefinition column) throws Exception {

        StringBuilder sb = new StringBuilder();
        // The name is wrapped in double quotes.
        sb.append(identifierCase.quote(printJoined(column.name, "\"", "\"")));

        // A non-empty identity clause switches to identity output. Only integer and bigint are accepted;
        // any other type throws.
        if (StringUtil.isEmpty(column.identityClause)) {
            sb.append(" ").append(DdlSupport.formatCall(column.sqlType, column.length, column.scale));
        } else if (StringUtil.equalsIgnoreCase(column.sqlType, "integer")) {
            sb.append(" INTEGER IDENTITY(1,1)");
        } else if (StringUtil.equalsIgnoreCase(column.sqlType, "bigint")) {
            sb.append(" BIGINT IDENTITY(1,1)");
        } else {
            throw new FunctionException("RedshiftDialect", "The datatype \"" + column.sqlType + "\" does not support auto increment.");
        }
        if (!StringUtil.isEmpty(column.defaultValue)) {
            // A non-empty default value is appended verbatim as the default, e.g. "0" gives "
            // DEFAULT 0".
            sb.append(" DEFAULT").append(" ").append(column.defaultValue);
        }
        return sb.toString();
    }

}
