/*
 * evaluate returns its input unchanged. digest hashes the value's UTF-8 bytes with the named
 * MessageDigest algorithm and encodes the result as text.
 */
package SelveVik;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashFunction extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
      return value;
   }

   public String digest(String value, String[] args, String algorithm) throws CodedException2 {
      // An empty algorithm name is rejected before any hashing.
      if (StringUtil.isEmpty(algorithm)) {
         throw new CodedException2(StringUtil.getClassName(this), "An algorithm must be provided ");
      } else {
         try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            // With an empty args, or args[0] giving true through StringUtil.toBoolean with default
            // true, the hash is Base64; otherwise the toHex text goes through getFileName.
            String result = args.length <= 0 || StringUtil.toBoolean(args[0], true) ? StringUtil.encodeBase64String(hash) : StringUtil.getFileName(StringUtil.toHex(hash, true));
            return result;
         } catch (Exception e) {
            throw new CodedException2(StringUtil.getClassName(this), e.getMessage());
         }
      }
   }
}
