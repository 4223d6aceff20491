/*
 * Defines five SqlTypeCode constants numbered consecutively after ValueType2.UNKNOWN.
 */
package SelveVik;

/**
 * Represents an SQL type code.
 */
final class SqlTypeCode extends ValueType2 {

  /**
   * Declared before the constants so it is set first; BYTE takes UNKNOWN's code plus 1 and
   * TIMESTAMP plus 5.
   */
  private static int firstCode = ValueType2.UNKNOWN.getCode() + 1;

  public static final SqlTypeCode BYTE = new SqlTypeCode("Byte", SqlTypeCode.firstCode);
  public static final SqlTypeCode INT = new SqlTypeCode("Int", SqlTypeCode.firstCode + 1);
  public static final SqlTypeCode LONG2 = new SqlTypeCode("Long", SqlTypeCode.firstCode + 2);
  public static final SqlTypeCode SHORT = new SqlTypeCode("Short", SqlTypeCode.firstCode + 3);
  public static final SqlTypeCode TIMESTAMP = new SqlTypeCode("Timestamp", SqlTypeCode.firstCode + 4);

  private SqlTypeCode(final String name, final int code) {
    super(name, code);
  }
}
