/*
 * Picks a cipher implementation from the algorithm name, matched case-insensitively, and then
 * initialises it with the key, IV and mode settings. The AES and triple-DES names get
 * SymmetricCipherFactory, and the GCM and CCM names get AeadCipher, both with the "BCFIPS"
 * provider name.
 */
package SelveVik;

public class SymmetricAlgorithmSetup extends CipherSupport
	{
	public SymmetricAlgorithmSetup()
		{
		}
    @Override
    public void initAlgorithm(String algo, byte[] key, byte[] iv, boolean encryption,
            int padding, int opmode, String padstr) throws ProtocolException {

        String lowerAlgorithm = algo.toLowerCase();
        if (lowerAlgorithm.equals("aes") || lowerAlgorithm.equals("3des") || lowerAlgorithm.equals("tripledes")) {
            this.algorithm = new SymmetricCipherFactory(lowerAlgorithm, "BCFIPS");
        } else if (lowerAlgorithm.equals("aes-gcm") || lowerAlgorithm.equals("aesgcm") || lowerAlgorithm.equals("aes-ccm")) {
            this.algorithm = new AeadCipher(lowerAlgorithm, "BCFIPS");
        } else {
            // An unsupported name throws before initParams runs, so the algorithm field is not
            // reassigned.
            throw new ProtocolException("Could not create symmetric algorithm: \"" + algo + "\" not supported.");
        }
        initParams(key, iv, encryption, padding, opmode, padstr);
    }


	}
