package SelveVik;

/**
 * Hash function that uses the MD5 algorithm.
 */
public class Md5Hasher extends HashFunction implements StringArrayFunction {
  /**
   * Computes the MD5 hash for the given key and values.
   *
   * @param key The key.
   * @param values The values to hash.
   *
   * @return The calculated text.
   */
  @Override
  public String evaluate(String key, String[] values) throws CodedException2 {
    // The algorithm name is passed through unchanged to the shared hashing routine.
    return digest(key, values, "MD5");
  }
}
