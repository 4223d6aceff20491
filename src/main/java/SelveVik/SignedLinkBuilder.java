package SelveVik;

public class SignedLinkBuilder extends BaseFunction3 implements StringArrayFunction  
{
	// SharedKey, AccessKey, Bucket, Key, 
	@Override
	public String evaluate(String key, String[] ins) throws CodedException2
	{
		// ins must be non-null; the order is shared key, access key, bucket, then path.
		if(ins.length < 4)
			throw new CodedException2("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");

    	return "s3://" + ins[2] + ".s3.amazonaws.com/" + ins[3] + "?SharedKey=" + ins[0] + "&AccessKey=" + ins[1];
	}
}
