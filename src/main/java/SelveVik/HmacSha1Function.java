package SelveVik;

public class HmacSha1Function extends HmacFunction implements StringArrayFunction 
{
	@Override
	public String evaluate(String a_key, String[] a_data) throws CodedException2 {
		// HMAC-SHA1 variant; all of the work happens in the shared HmacFunctionBase.computeHmac.
		return computeHmac(a_key, a_data, HmacFunction.Algorithm.HmacSHA1);	
	}
}
