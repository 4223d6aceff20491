/*
 * Computes an HMAC-MD5 of the base string with the given arguments through computeHmac.
 */
package SelveVik;

public class HmacMd5Signer extends HmacFunction implements
		StringArrayFunction {

	@Override
	public String evaluate(String baseString, String[] args) throws CodedException2 {
		return computeHmac(baseString, args, HmacFunction.Algorithm.HmacMD5);
	}

}
