package SelveVik;

/**
 * Adapter that forwards every operation to one engine instance.
 */
public class EcCryptoEngineAdapter implements EdDsaEngine
{

    // Member variables

    EcCryptoEngine engine = new EcCryptoEngine();


    // Methods

    public void initEdDsa(EcKeyParams parameters) throws ProtocolException
    {
        // Create a new engine.
        engine = new EcCryptoEngine();
        // Initialise the parameters.
        engine.setParams(EcKeyParameters.of(parameters));
    }

    public void reset()
    {
        // Reset the current parameters.
        engine.getParams().reset();
    }

    public EcKeyParams getParams()
    {
        return engine.getParams();
    }

    /**
     * The curve value goes into the engine as the cofactor, and a copy of the resulting parameters
     * is returned.
     */
    public EcKeyParams generate(int curve) throws ProtocolException
    {
        // Store the curve in the parameters.
        engine.setCofactor(curve);
        // Copy the parameters.
        return engine.copyParams(true);
    }

    public void setSize(int domain)
    {
        // Call the generic set mode operation.
        engine.setMode(domain);
    }

    /**
     * Signs the message with the engine's current parameters.
     */
    public byte[] sign(byte[] message) throws ProtocolException
    {
        // Sign the message.
        return engine.sign(message);
    }

    public boolean verify(byte[] message, byte[] sig) throws ProtocolException
    {
        // Verify the signature.
        return engine.verify(message, sig);
    }

    /**
     * Signs with the given flag and field size.
     */
    public byte[] signWithFlag(byte[] message, boolean trimSig, byte[] fieldSize) throws ProtocolException
    {
        // Sign the message.
        return engine.signWithContext(message, trimSig, fieldSize);
    }

    public boolean verifyWithFlag(byte[] message, byte[] sig, boolean isAffine, byte[] fieldSize) throws ProtocolException
    {
        // Verify the signature.
        return engine.verifyWithContext(message, sig, isAffine, fieldSize);
    }

    public byte[] deriveKeyInt(EcKeyParams params, int digestSize, byte[] secret, byte[] nonce, byte[] key) throws ProtocolException
    {
        // Derive the key.
        return engine.deriveKeyTls(EcKeyParameters.of(params), digestSize, secret, nonce, key);
    }

    /**
     * Forwards all inputs unchanged to the engine's digest-based derivation.
     */
    public byte[] deriveKeyString(EcKeyParams parameters, String digestName, byte[] inputKey, byte[] salt, byte[] secretKey, byte[] sharedValue, byte[] secret2) throws ProtocolException
    {
        return engine.deriveKeyDigest(EcKeyParameters.of(parameters), digestName, inputKey, salt, secretKey, sharedValue, secret2);
    }

}
