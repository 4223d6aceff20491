/*
 * Sybase variant of StandardDriver that reports its name as "Sybase". It recognizes a driver type
 * of "sybase", or the full JDBC driver class name, ignoring case. It treats a fixed list of type
 * names as unsigned.
 */
package SelveVik;

public class SybaseDatabase extends StandardDriver
{

    public SybaseDatabase(ConnectionView provider)
    {
        super(provider);
    }

    @Override
    public String getDbName()
    {
        return "Sybase";
    }

    public static boolean isSybaseDriver(String dType)
    {
        return !StringUtil.isEmpty(dType) && (StringUtil.equalsIgnoreCaseDefault(dType, "sybase") || StringUtil.equalsIgnoreCaseDefault(dType, "cdata.jdbc.sybase.SybaseDriver"));
    }

    @Override
    protected boolean isUnsigned(String dataType)
    {
        // Only UNSIGNED BIGINT, UNSIGNED INT, UNSIGNED INTEGER and TINYINT match, compared
        // ignoring case; every other name gives false.
        if (StringUtil.equalsIgnoreCase(dataType, "UNSIGNED BIGINT"))
            return true;
        else if (StringUtil.equalsIgnoreCase(dataType, "UNSIGNED INT") || StringUtil.equalsIgnoreCase(dataType, "UNSIGNED INTEGER"))
            return true;
        else if (StringUtil.equalsIgnoreCase(dataType, "TINYINT"))
            return true;
        else
            return false;
    }
}
