package SelveVik;

/**
 * Plain bag of connection settings with public fields and defaults; callers set the fields
 * directly.
 */
public final class ConnectionOptions2 {
  public boolean useDefaults=true;
  public String[] allowedHosts=null;
  public boolean enabled=true;
  public boolean verbose=false;
  public boolean secure=false;
  public String[] excludes=new String[0];
  public boolean compress=false;
  public boolean keepAlive=false;
  public boolean trace=false;
  public String[] aliases=null;
  public String user=null;
  public String password=null;
  public String database=null;
  public String host=null;
  public String path=null;
  public String[] tags=null;
  public boolean readOnly=false;
  public String[] headers=null;
  public boolean autoCommit=false;
  public boolean useSsl=false;
  /**
   * These mode constants are static but not final, so they can be reassigned at run time.
   */
  public static int MODE_0 = 0;
  public static int MODE_1 = 1;
  public static int MODE_2 = 2;
  public static int MODE_3 = 3;
  public static int MODE_4 = 4;
  /**
   * Starts at MODE_0.
   */
  public int mode=MODE_0;
  public boolean cacheResults=false;
  public boolean strictMode=false;
  public boolean validateCerts=true;
  public ConnectionOptions2() {
  }

}
