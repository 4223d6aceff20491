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
}
