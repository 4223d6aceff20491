package SelveVik;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

class OdbcDialect extends Connection2 {

    public OdbcDialect() { }

    public String getDriverClassName() { return "sun.jdbc.odbc.JdbcOdbcDriver"; }

    public String getFormatPattern() { return "[%s]"; }

    public boolean supportsBatch() { return false; }

    public boolean supportsArrays() { return false; }

    public boolean supportsLobs() { return true; }

    public Connection2 copy() { return new OdbcDialect(); }

    public Object convertValue(Object object, int sqlType)
        throws SQLException
    {
        // Timestamps before year 1753 are out of range; other values pass through unchanged.
        if(object instanceof Timestamp)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(((Timestamp)object).getTime());
            // Field 1 is Calendar.YEAR.
            if(calendar.get(1) < 1753)
            {
                // Depending on settings the value becomes null or raises an exception.
                if(nullOnInvalidValue())
                    return null;
                else
                    throw new SqlAnywhereException(MessageFormatter4.format("Value [{0}] does not fall within the expected range,", object.toString()));
            }
        }
        return object;
    }

    public String formatSql(QueryObject queryobject)
        throws Exception
    {
        return SqlServerDialect.buildSelectSql(queryobject, getOptions(), getValueMapper());
    }
}
