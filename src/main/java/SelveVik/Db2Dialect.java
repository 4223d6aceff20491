/*
 * Supplies DB2 settings to the SQL layer: the JDBC driver class, a double-quote identifier format,
 * capability flags, and one Db2SqlDialect visitor shared by every instance, including those made
 * by createDialect. renderSql passes that visitor and the dialect kind to a DatabaseDriver to turn
 * a statement tree into SQL. buildUpsertSql composes a MERGE from a staging table.
 */
package SelveVik;

import java.sql.SQLException;
import java.util.List;

class Db2Dialect extends SqlValue
{

    // Constants

    private static final SqlNodeVisitor VISITOR = new Db2SqlDialect();


    // Overrides

    public SqlNodeVisitor getTypeMapping()
    {
        return VISITOR;
    }

    public String getDriverClassName()
    {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    public String getQuoteFormat()
    {
        return "\"%s\"";
    }

    public SqlValue createDialect()
    {
        return new Db2Dialect();
    }

    public Object convertValue(Object value, int dataType) throws SQLException
    {
        return value;
    }

    public boolean supportsLimitOffset()
    {
        return true;
    }

    public boolean supportsSequences()
    {
        return false;
    }

    public boolean supportsCatalogs()
    {
        return false;
    }

    public String renderSql(SqlStatement statement) throws Exception
    {
        // The driver gets the dialect options before it translates the statement's tree.
        DatabaseDriver driver = DatabaseDriver.create(getTypeMapping());
        driver.setOptions(getDialectKind());
        return driver.getSqlFromOtb(statement.getTree());
    }

    public String getVersion() throws Exception
    {
        return "9.7.0";
    }

    public String buildUpsertSql(String tableName, String tempName, List<String> columns, int[] keyIndexes) throws Exception
    {
        StringBuilder onClause = new StringBuilder();
        StringBuilder updateSet = new StringBuilder();
        StringBuilder insertCols = new StringBuilder();
        StringBuilder insertVals = new StringBuilder();
        // A single pass sorts each column: every one goes into INSERT and VALUES, key columns into
        // ON and the rest into UPDATE SET. For columns id,name with keyIndexes {0}: ON gets
        // A.id=B.id, UPDATE SET gets A.name=B.name, INSERT gets id,name and VALUES gets
        // B.id,B.name, each name passed through quoteIdentifier.
        for (int i = 0; i < columns.size(); i++)
        {
            String col = columns.get(i);
            if (insertCols.length() > 0)
                insertCols.append(",");
            insertCols.append(quoteIdentifier(col));
            boolean isKey = false;
            for (int j = 0; j < keyIndexes.length; j++)
            {
                if (keyIndexes[j] == i)
                {
                    isKey = true;
                    if (onClause.length() > 0)
                        onClause.append(" AND ");
                    onClause.append("A.").append(quoteIdentifier(col)).append("=B.").append(quoteIdentifier(col));
                }
            }
            if (!isKey)
            {
                if (updateSet.length() > 0)
                    updateSet.append(",");
                updateSet.append("A.").append(quoteIdentifier(col)).append("=B.").append(quoteIdentifier(col));
            }
            if (insertVals.length() > 0)
                insertVals.append(",");
            insertVals.append("B.").append(quoteIdentifier(col));
        }
        // tableName and tempName go in unquoted. When every column is a key, WHEN MATCHED is
        // omitted.
        return "MERGE INTO " + tableName + " AS A USING " + tempName + " AS B ON (" + onClause.toString() + ")" +
               (updateSet.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateSet.toString() : "") +
               " WHEN NOT MATCHED THEN INSERT (" + insertCols.toString() + ") VALUES (" + insertVals.toString() + ");";
    }
}
