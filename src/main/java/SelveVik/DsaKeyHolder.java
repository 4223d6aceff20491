/*
 * Builds JDK DSA key objects from the domain parameters p, q and g plus the public value y and/or
 * the private value x. buildKeys needs p, q and g and at least one of x or y, and computes a
 * missing y from x before the key factory runs. Every failure is raised with code 280, so the
 * cases differ only in their message. getKeyType reports the bit length of p.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyHolder extends AsymmetricKeyHolder
{
    public BigInteger x = null;
    public BigInteger p = null;
    public BigInteger q = null;
    public BigInteger g = null;
    public BigInteger y = null;

    public DsaKeyHolder()
    {
        keySize = 2;
    }

	public void buildKeys( String provider )
	{
	    if ( p != null && q != null && g != null )
	    {
	        if ( y == null && x == null )
	        {
	            // Woops - not enough data
	            throw new ProviderException( 280,
	                "DSA key data contained no public or private values." );
	        }

            // Auto-generate y if required
	        if ( y == null )
	        {
	            // Computes y as g to the power x mod p; for example, g=2, x=3 and p=7 give y=1. x
	            // is non-null here because the earlier check rejects the case where both are null.
	            y = g.modPow( x, p );
	        }

            try
            {
    	        KeyFactory keyf = getKeyFactory( "DSA", provider );

    	        if ( y != null )
    	        {
    	            DSAPublicKeySpec keySpec =
    	                new DSAPublicKeySpec( y, p, q, g );

    	            publicKey = keyf.generatePublic( keySpec );
    	        }

    	        // A private key is built only when x was supplied, so a holder given only y yields
    	        // just a public key.
    	        if ( x != null )
    	        {
    	            DSAPrivateKeySpec keySpec =
    	                new DSAPrivateKeySpec( x, p, q, g );

                    privateKey = keyf.generatePrivate( keySpec );
                }
            }
            catch ( Exception shouldNotHappen )
            {
                // 0x0118 - Could not validate DSA key data.
                throw new ProviderException( 280,
                    "Could not validate DSA key data." );
            }
	    }
	    else
	    {
	        // 0x0118 - DSA key data is missing one or more parameters.
	        throw new ProviderException( 280,
	            "DSA key data is missing one or more parameters." );
	    }
	}

    @Override
    public int getKeyType()
	{
	    // Returns zero until p has been set.
	    return ( p != null ? p.bitLength() : 0 );
	}
}
