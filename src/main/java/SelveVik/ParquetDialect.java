/*
 * Database dialect for Parquet sources that inherits StandardDriver behavior and only marks its
 * settings as a family driver.
 */
package SelveVik;

public class ParquetDialect extends StandardDriver
{

    public ParquetDialect(ConnectionView source)
    {
        super(source);
    }

    /**
     * Returns true when arg matches "parquet" or the driver class name shown, compared without
     * regard to case; empty input returns false.
     */
    public static boolean parseList(String arg)
    {
        if (StringUtil.isEmpty(arg)) return false;
        if (StringUtil.equalsIgnoreCaseDefault(arg, "parquet")||
            StringUtil.equalsIgnoreCaseDefault(arg, "cdata.jdbc.parquet.ParquetDriver"))
        {
            return true;
        }
        else
            return false;
    }


    @Override
    public DataAccessCapabilities getSettings()
    {
        DataAccessCapabilities options = super.getSettings();
        options.familyDriver = true;
        return options;
    }
}
