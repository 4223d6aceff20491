package SelveVik;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacFunctionBase extends BaseFunction3 implements StringArrayFunction {

    public HmacFunctionBase() {
    }

    /**
     * Constant names serve as both the Mac and key algorithm names, so they must match Java
     * Cryptography Architecture names.
     */
    public enum Algorithm {
        HmacMD5,
        HmacSHA256,
        HmacSHA512,
        HmacSHA1
    }

    @Override
    public String evaluate(String value, String[] args) throws CodedException2 {
        return value;
    }

    public String computeHmac(String value, String[] args, Algorithm algorithm) throws CodedException2 {

        // second argument: output as Base64 (true) or hex (false)
        boolean isBase64 = true;

        // third argument: whether the secret key is Base64-encoded
        boolean isSecretBase64 = false;

        // Options are read before the key check. An absent flag keeps its initial value, but a
        // present unparsable one becomes true. Example: {"k"} uses raw UTF-8 key bytes and Base64
        // output.
        if (args.length > 2) {
            isSecretBase64 = StringUtil.parseBooleanStrict(args[2], true);
        }

        if (args.length > 1) {
            isBase64 = StringUtil.parseBooleanStrict(args[1], true);
        }

        // Checked before the empty-value test, so a call with no arguments throws even for empty
        // input.
        if (args.length < 1) {
            String msg = "You must provide a secret key as the first parameter.";
            throw new FunctionException(StringUtil.getClassName(this), msg);
        }

        // Null or empty input is returned unchanged, without hashing.
        if (StringUtil.isEmpty(value) || algorithm == null) {
            return value;
        }

        try {

            byte[] secret;
            if (isSecretBase64) {
                secret = StringUtil.decodeBase64Bytes(args[0]);
            } else {
                secret = args[0].getBytes(StandardCharsets.UTF_8);
            }

            Mac digest = Mac.getInstance(algorithm.name());
            digest.init(new SecretKeySpec(secret, algorithm.name()));

            byte[] data = digest.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String val;

            if (!isBase64) {
                val = StringUtil.toHex(data, true);
                val = StringUtil.getFileName(val);
                return val;

            } else {
                return StringUtil.encodeBase64String(data);
            }
        } catch (Exception ex) {
            throw new FunctionException(StringUtil.getClassName(this), ex.toString(), ex.getCause());
        }
    }

}
