/*
 * Signs a message with HMAC-SHA-512, passing the key and nonce array to the inherited HMAC
 * routine.
 */
package SelveVik;

public class HmacSha512Signer extends HmacFunction implements StringArrayFunction {

    /**
     * Return just HMAC-SHA-512 signature of message.
     */
    @Override
    public String evaluate(String message, String[] keyAndNonce) throws CodedException2 {
        return( computeHmac(message, keyAndNonce, HmacFunction.Algorithm.HmacSHA512) );
    }

}
