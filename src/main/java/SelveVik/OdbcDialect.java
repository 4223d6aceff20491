/*
 * SQL dialect for the JDBC-ODBC bridge driver, with bracket-quoted identifiers, no LIMIT/OFFSET or
 * sequences, and catalog support. SQL is rendered by SqlServerDialect's select builder. Timestamps
 * before year 1753 are either turned into null or rejected before use.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

class OdbcDialect extends SqlValue {

    public OdbcDialect() { }

    public String getDriverClassName() { return "sun.jdbc.odbc.JdbcOdbcDriver"; }

    public String getQuoteFormat() { return "[%s]"; }

    public boolean supportsLimitOffset() { return false; }

    public boolean supportsSequences() { return false; }

    public boolean supportsCatalogs() { return true; }

    public SqlValue createDialect() { return new OdbcDialect(); }

    public Object convertValue(Object object, int sqlType)
        throws SQLException
    {
        if(object instanceof Timestamp)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(((Timestamp)object).getTime());
            // Field 1 is Calendar.YEAR. For example, a timestamp in 1700 becomes null when
            // nullOnInvalidValue() is true and throws otherwise. Values that are not timestamps
            // pass through unchanged.
            if(calendar.get(1) < 1753)
            {
                if(nullOnInvalidValue())
                    return null;
                else
                    throw new SqlAnywhereException(RemotingMessages.format("Value [{0}] does not fall within the expected range,", object.toString()));
            }
        }
        return object;
    }

    public String renderSql(SqlStatement queryobject)
        throws Exception
    {
        return SqlServerDialect.buildSelectSql(queryobject, getDialectKind(), getTypeMapping());
    }
}
