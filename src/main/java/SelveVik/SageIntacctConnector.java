/*
 * Driver for the SageIntacct family. parseList accepts a non-empty name that matches "sageintacct"
 * or the full driver class name, and getSettings marks the inherited capabilities as a family
 * driver.
 */
package SelveVik;

public class SageIntacctConnector extends StandardDriver
{
  public SageIntacctConnector(ConnectionView source)
  {
    super(source);
  }
  
  public static boolean parseList(String list)
  {
    return (!StringUtil.isEmpty(list)) && ((StringUtil.equalsIgnoreCaseDefault(list, "sageintacct")) || (StringUtil.equalsIgnoreCaseDefault(list, "cdata.jdbc.sageintacct.SageIntacctDriver")));
  }
  
  @Override
  public DataAccessCapabilities getSettings()
  {
    DataAccessCapabilities settings = super.getSettings();
    settings.familyDriver = true;
    return settings;
  }
  
  @Override
  public String getDbName()
  {
    return "SageIntacct";
  }
}
