/*
 * Supplies PostgreSQL choices to the SqlValue dialect base: the JDBC driver class, "?" parameter
 * markers, double-quoted identifiers, boolean conversion and capability flags. renderSql hands the
 * statement tree to a DatabaseDriver that is built from the shared type mapping and configured
 * with the dialect options. buildUpsertSql produces an INSERT ... SELECT ... ON CONFLICT DO UPDATE
 * statement that copies every staging column into the target.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * A dialect that understands how to speak with the
 * PostgreSQL database engine.
 */
class PostgresDialect extends SqlValue
{
    /**
     * One visitor instance is shared by all dialect instances and returned by getTypeMapping.
     */
    private static final SqlNodeVisitor NAMING_STRATEGY = new PostgreSqlDialect();


    @Override
    public  String getDriverClassName() 
    {
        return "org.postgresql.Driver";
    }


    @Override
    public SqlNodeVisitor getTypeMapping()
    {
        return NAMING_STRATEGY;
    }

    @Override
    public  String getParameterMarker() 
    {
        return "?";
    }

    @Override
    public  String getQuoteFormat() 
    {
        // Identifiers are wrapped in double quotes; see quoteIdentifier for embedded quotes.
        return "\"%s\"";
    }


    @Override
    public SqlValue createDialect() 
    {
        return new PostgresDialect();
    }

    @Override
    public  Object convertValue(Object value, int type) throws SQLException
    {
        if (value == null)
        {
            return null;
        }

        // Boolean columns become true when the value equals Integer 1 or Boolean true; any other
        // value gives false.
        if ( type == Types.BOOLEAN )
        {
            // equals(1) compares against a boxed Integer, so a Long 1L or a Short 1 yields false.
            return value.equals(1) || Boolean.TRUE.equals(value);
        }

        return super.convertValue(value, type);
    }


    @Override
    public String renderSql(SqlStatement statement )
        throws Exception
    {
        DatabaseInfo options = this.getDialectKind();
        DatabaseDriver driver = DatabaseDriver.create( this.getTypeMapping() );
        // Options must be set on the driver before the tree is turned into SQL.
        driver.setOptions(options);

        String sql = driver.getSqlFromOtb( statement.getTree() );
        return sql;
    }


    @Override
    public boolean supportsLimitOffset() 
    {
        return true;
    }


    @Override
    public boolean supportsSequences() 
    {
        return false;
    }

    @Override
    public boolean supportsCatalogs() 
    {
        return true;
    }


    @Override
    public  String buildUpsertSql(
            String schemaName,
            String stagingName,
            List<String> columns,
            int[] primaryKeyOrdinals)
        throws Exception 
    {
        StringBuilder pk = new StringBuilder();
        StringBuilder fields = new StringBuilder();

        // Builds the comma-separated conflict target from the key ordinals; for example, columns
        // id and name with ordinals [0] give a target of just the quoted id.
        for (int i = 0; i < primaryKeyOrdinals.length; i++)
        {
            if (pk.length() > 0)
            {
                pk.append(",");
            }

            pk.append(quoteName(columns.get(primaryKeyOrdinals[i])));
        }

        // Every column, key columns included, is assigned from the excluded row, e.g.
        // name=excluded.name.
        for (int i = 0; i < columns.size(); i++)
        {
            String name = columns.get(i);
            if (fields.length() > 0)
            {
                fields.append(",");
            }

            fields.append(quoteName(name)).append("=").append("excluded.").append(quoteName(name));
        }

        // Schema and staging names are inserted as given, and SELECT * without a column list fills
        // target columns by position, so the staging columns must be in target order.
        String sql = "INSERT INTO " + schemaName +
            " SELECT * FROM " + 
            stagingName +
            " ON CONFLICT (" + pk + ") DO UPDATE SET " + fields.toString();

        return sql;
    }

    @Override    
    public String getVersion() throws Exception
    {
        // Reports a fixed version string rather than querying the server.
        return "9.5.0";
    }

    @Override
    public String quoteIdentifier(String identifier)
    {
        // Embedded double quotes are doubled before wrapping, so a"b becomes "a""b"; empty input
        // is wrapped unchanged.
        if (!StringUtil.isEmpty(identifier)) 
        {
            if (identifier.indexOf('\"') != -1)
            {
                identifier = StringUtil.replace(
                    identifier,
                    "\"",
                    "\"\"");
            }
        }

        return String.format(this.getQuoteFormat(), identifier);
    }
}
