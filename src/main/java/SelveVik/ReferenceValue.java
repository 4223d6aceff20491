/*
 * Minimal java.sql.Ref that holds a base type name and a value fixed at construction. getObject()
 * returns that value, while the map-taking getObject and setObject throw instead.
 */
package SelveVik;

import java.sql.Ref;
import java.sql.SQLException;
import java.util.Map;

class ReferenceValue implements Ref
{

    private Object value;
    private String baseTypeName;

    public ReferenceValue(String baseTypeName, Object value)
    {
        this.value = value;
        this.baseTypeName = baseTypeName;
    }

    @Override
    public String getBaseTypeName() throws SQLException
    {
        return baseTypeName;
    }

    @Override
    public Object getObject(Map<String, Class<?>> map) throws SQLException
    {
        // Fails with an SQLException built through SqlExceptionUtils, whereas setObject throws an
        // unchecked exception.
        throw SqlExceptionUtils.fromMessage(JdbcMessages.format("getObject(String colName, Map<String>, Class<?> map) is not supported."));
    }

    @Override
    public Object getObject() throws SQLException
    {
        return value;
    }

    @Override
    public void setObject(Object value) throws SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
