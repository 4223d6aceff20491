/*
 * Hashes a string or byte-array argument with a digest chosen by name. A null in either argument
 * returns null at once. Any other input type throws. Strings become UTF-8 bytes before hashing.
 */
package SelveVik;

/*
* HASHBYTES(algorithm, input): hashes string or binary input with
* MD5, SHA-1, SHA-2 or SHA-3. Unknown algorithms yield null.
*/
public class HashBytesFunction extends SqlFunction
{
  public HashBytesFunction()
  {
    super("HASHBYTES", -3, 2, 2);
  }

  @Override
  public Object invoke(FunctionCallContext context, Object[] params)
     throws Exception
  {
    checkArgCount(params);

    // Nulls are checked before the type check, so a null algorithm with a numeric input returns
    // null, not an error.
    if (isNullValue(params[0]) || isNullValue(params[1]))
      return null;

    // Lowercasing makes names match regardless of case, e.g. SHA2_256 selects SHA-256.
    String algorithm = params[0].toString().toLowerCase();
    if (!(params[1] instanceof String) && !(params[1] instanceof byte[]))
    {
      throw SqlFunctionMessages.newException("Function",

         SqlFunctionMessages.localize("The parameter is not valid for function " +
            "HASHBYTES. " + "Only string or binary inputs are accepted."), new Object[0]);
    }

    byte[] data = null;
    if (params[1] instanceof String)
    {
      // A string and its UTF-8 bytes passed as binary give the same digest.
      data = StringUtil.toUtf8Bytes((String) params[1]);
    }
    else if (params[1] instanceof byte[])
    {
      data = (byte[]) params[1];
    }
    // Names must match exactly after lowercasing; sha256 or sha2-256 fall through and return null.
    if (algorithm.equals("md5"))
      return StringUtil.digest("MD5", data);
    if (algorithm.equals("sha1"))
      return StringUtil.digest("SHA-1", data);

    if (algorithm.equals("sha2_256"))
      return StringUtil.digest("SHA-256", data);

    if (algorithm.equals("sha2_512"))
      return StringUtil.digest("SHA-512", data);

    if (algorithm.equals("sha3_224"))
      return StringUtil.digest("SHA3-224", data);
    if (algorithm.equals("sha3_256"))
      return StringUtil.digest("SHA3-256", data);
    if (algorithm.equals("sha3_384"))
      return StringUtil.digest("SHA3-384", data);
    if (algorithm.equals("sha3_512"))
      return StringUtil.digest("SHA3-512", data);

    return null;
  }
}
