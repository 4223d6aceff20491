package SelveVik;

public class Sha1Hasher extends HashFunction implements StringArrayFunction {
	public Sha1Hasher(){
	}

	@Override
	public String evaluate(String input,String[] params) throws CodedException2{
		// SHA-1 is selected by algorithm name; the parameters pass straight to the base hash.
		return digest(input,params,"SHA-1");
	}
}
