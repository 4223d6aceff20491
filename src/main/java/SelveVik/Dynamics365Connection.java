/*
 * Driver for the Dynamics365 target. After the base connection opens, it replaces capabilities
 * with the settings object and sets useSsl on it. parseList accepts either that name or the driver
 * class name.
 */
package SelveVik;

public class Dynamics365Connection extends StandardDriver{

  public Dynamics365Connection(ConnectionView ms){
    super(ms);
  }

  @Override
  public String getDbName(){
    return "Dynamics365";
  }

  @Override
  protected void openConnection(boolean isTrue) throws Exception{
    super.openConnection(isTrue);
    this.getBatchManager();
  }

  public static boolean parseList(String s){
    return !StringUtil.isEmpty(s) &&
    (StringUtil.equalsIgnoreCaseDefault(s, "Dynamics365")
    || StringUtil.equalsIgnoreCaseDefault(s, "cdata.jdbc.dynamics365.Dynamics365Driver"));
  }

  private void getBatchManager(){
    this.capabilities = this.getSettings();
    this.capabilities.useSsl = true;

  }

}
