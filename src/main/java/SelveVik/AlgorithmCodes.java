package SelveVik;

/**
 * Code tables shared with PgpConstants. The tree holds no entries for SHARED_CODES and nothing
 * reads it, so the table is empty.
 */
class AlgorithmCodes
{
  public static final byte[] SHARED_CODES=new byte[0];
}
