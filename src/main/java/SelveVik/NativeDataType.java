package SelveVik;

public class NativeDataType {
  public String server;
  public int port;
  public int defaultPort;
  public String user;
  public int timeout;
  public String database;
  public String schema;
  public boolean useSsl = true;
  public boolean autoCommit = true;
  public String charset;
  public String locale;
  public String logFile;
  public String proxy;
  public String[] hosts;
  public int retries = 0;
  /** Set on a type whose precision changes don't call for altering a column of it. */
  public boolean ignorePrecisionChange;
  /** Set on a type whose length changes don't call for altering a column of it. */
  public boolean ignoreLengthChange;

  public NativeDataType() {
    // 65535 marks a port that was never set; effectivePort then falls back to defaultPort.
    this.port = 65535;
  }

  public int effectivePort() {
    return this.port == 65535?this.defaultPort:this.port;
  }
}
