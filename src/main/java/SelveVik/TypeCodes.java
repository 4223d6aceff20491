package SelveVik;

/**
 * Ordering over the type codes based on position in CODES.
 */
public final class TypeCodes
{
  private static final int[] CODES = { 91, 92, 8, 6, 3, 2, 5003, -5, 5002, 4, 5001, 5, 5000, -6, 16, 12, 93, 2004, -4, -3, -2, 66647 };

  // True when type2 appears in CODES before type1.
  public static boolean precedes(int type1, int type2)
  {
    // Whichever code is found first decides; equal or unknown codes give false.
    for (int i = 0; i < CODES.length; i++) {
      if (CODES[i] == type1)
        return false;
      if (CODES[i] == type2) {
        return true;
      }
    }
    return false;
  }

  /**
   * The JDBC type code for a type code: the unsigned codes (5000 smallint, 5001 int, 5002 bigint,
   * 5003 numeric) become the signed JDBC type wide enough for their range; JDBC codes stay.
   */
  public static int toJdbcType(int type)
  {
    switch (type) {
      case 5000:
        return java.sql.Types.INTEGER;
      case 5001:
        return java.sql.Types.BIGINT;
      case 5002:
      case 5003:
        return java.sql.Types.NUMERIC;
      default:
        return type;
    }
  }
}
