package SelveVik;

/**
 * Named Sha512t224Digest, but its digest length is set to 224 bits and it uses its own initial state.
 */
public class Sha512t224Digest extends Sha512Base {
	public Sha512t224Digest() {
		digestBits = 224;
		reset();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Copies into a new instance so the clone gets the same digest size and hash state.
		Sha512t224Digest copy = new Sha512t224Digest();
		copyTo(copy);
		return copy;
	}
	
	@Override
	public void reset() {
		super.reset();
		// Fixed initial hash values; changing any of them changes every digest.
		state[0] = -8341449602262348382L;
		state[1] = 8350123849800275158L;
		state[2] = 2160240930085379202L;
		state[3] = 7466358040605728719L;
		state[4] = 1111592415079452072L;
		state[5] = 8638871050018654530L;
		state[6] = 4583966954114332360L;
		state[7] = 1230299281376055969L;
	}
}
