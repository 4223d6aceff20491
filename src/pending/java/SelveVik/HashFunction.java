package SelveVik;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashFunction extends BaseFunction3 implements StringArrayFunction {
   @Override
   public String evaluate(String value, String[] args) throws CodedException2 {
      return value;
   }

   public String digest(String value, String[] args, String algorithm) throws CodedException2 {
      if (Utilities.isEmpty(algorithm)) {
         throw new CodedException2(Utilities.getClassName(this), "An algorithm must be provided ");
      } else {
         try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            String result = args.length <= 0 || Utilities.toBoolean(args[0], true) ? Utilities.encodeBase64String(hash) : Utilities.getFileName(Utilities.toHex(hash, true));
            return result;
         } catch (Exception e) {
            throw new CodedException2(Utilities.getClassName(this), e.getMessage());
         }
      }
   }
}
