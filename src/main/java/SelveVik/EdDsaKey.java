package SelveVik;

import java.security.KeyFactory;

/**
 * This class holds the data of a keypair of an EdDSA key.
 */
class EdDsaKey extends AsymmetricKeyHolder
{

    /**
     * The curve of the EdDSA key. See {@link #oidForCurve(int)}.
     */
    public int curve;

    /**
     * The raw public key value.
     */
    public byte[] publicKey2;

    /**
     * The raw private key value.
     */
    public byte[] privateKey2;

    public String algorithmOid;

    /**
     * Default public constructor.
     */
    public EdDsaKey()
    {
    }

    /**
     * Construct an EdDSA key with everything it contains.
     * @param curve the curve of the EdDSA key.
     * @param publicKey the raw public key of the EdDSA key.
     * @param privateKey the raw private key of the EdDSA key.
     */
    public EdDsaKey(int curve, byte[] publicKey, byte[] privateKey, String algorithmOid, String providerName)
    {
        this.curve = curve;
        this.publicKey2 = publicKey;
        this.privateKey2 = privateKey;
        this.algorithmOid = algorithmOid;

        initialize(providerName);
    }

    @Override
    public int getKeyType()
    {
        if (publicKey != null)
        {
            return ((EdDsaPublicKey) publicKey).keySizeBits();
        }
        else
        {
            if (privateKey != null)
            {
                return ((EdDsaPrivateKey) privateKey).bitLength();
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Create the actual key objects from the raw key byte arrays. This method can only work if the curve and the raw key arrays
     * are all initialized and valid.
     * @param providerName the name of the security provider, if available.
     */
    public void initialize(String providerName) throws ProviderException
    {
        if (privateKey2 == null && publicKey2 == null)
        {
            throw new ProviderException("EdDsa key data contained no public or private values.");
        }
        keySize = 4;
        EdDsaParameterSpec p = new EdDsaParameterSpec(curve);

        try
        {
            if (!StringUtil.isBlank(providerName))
            {
                KeyFactory f = getKeyFactory("EdDSA", providerName);
                if (publicKey2 != null)
                {
                    publicKey = f.generatePublic(new EdDsaKeySpec(publicKey2, p));
                }
                if (privateKey2 != null)
                {
                    privateKey = f.generatePrivate(new KeyMaterialSpec(privateKey2, p));
                }
            }
            else
            {
                if (publicKey2 != null)
                {
                    publicKey = new EdDsaPublicKey(publicKey2, p);
                }
                if (privateKey2 != null)
                {
                    privateKey = new EdDsaPrivateKey(privateKey2, publicKey2, algorithmOid, p);
                }
            }
        }
        catch (Exception ex)
        {
            throw new ProviderException(280, "Could not validate EdDSA key data.");
        }
    }

    /**
     * Utility function to get the OID for the applicable curve.
     * @param curve the EdCurve code for which to retrieve the OID.
     * @return the oid.
     */
    public static String oidForCurve(int curve)
    {
        if (curve == 3)
        {
            return "1.3.101.112";
        }
        if (curve == 4)
        {
            return "1.3.101.113";
        }
        return "";
    }

}
