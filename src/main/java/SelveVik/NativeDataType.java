package SelveVik;

public class NativeDataType {
  public String typeName;
  public int reportedTypeCode;
  public int typeCode;
  public String jdbcTypeName;
  public int columnSize;
  public String createFormat;
  public String createParams;
  public boolean useSsl = true;
  public boolean autoCommit = true;
  public String defaultPrecision;
  public String defaultScale;
  public String maxScale;
  public String minScale;
  public String[] nativeTypeNames;
  public int retries = 0;
  /** Set on a type whose precision changes don't call for altering a column of it. */
  public boolean ignorePrecisionChange;
  /** Set on a type whose length changes don't call for altering a column of it. */
  public boolean ignoreLengthChange;

  public NativeDataType() {
    // 65535 marks a reported type code that was never set; effectiveTypeCode then falls back to typeCode.
    this.reportedTypeCode = 65535;
  }

  public int effectiveTypeCode() {
    return this.reportedTypeCode == 65535?this.typeCode:this.reportedTypeCode;
  }
}
