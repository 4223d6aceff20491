/*
 * Derives key material for TLS and from a password and salt. The three TLS PRF methods go to
 * fipsKdf when CryptoConfigBase.fipsCompliantApi is set and otherwise to hmacExpand, which
 * iterates HMAC over a chained value and the label-and-seed bytes until the requested length is
 * filled. tls10Prf splits the secret in two, expands the halves with MD5 and SHA-1 HMACs and XORs
 * the outputs. pkcs12Kdf chains SHA-1 and MD5 digests and is refused in FIPS mode. fipsKdf reaches
 * Bouncy Castle FIPS KDF classes by reflection, so they are needed only under that flag.
 */
package SelveVik;

import java.lang.reflect.Method;

public class KeyDerivation
{   
    /**
     * Selectors passed to fipsKdf to choose the TLS 1.0 KDF, or the TLS 1.2 KDF with its first or
     * second PRF constant.
     */
    static private int tls10Mode = 0;
    static private int tls12Sha256Mode = 1;
    static private int tls12Sha384Mode = 2;

    static public byte[] tls12PrfSha256(
                                    byte[] secret, 
                                    byte[] labelSeed, 
                                    int    bytesNeeded)
        throws ProtocolException
    {
        if (CryptoConfigBase.fipsCompliantApi) {
            return fipsKdf( secret, labelSeed, bytesNeeded, tls12Sha256Mode);
        }
        return hmacExpand( "hmacsha256", secret, labelSeed, bytesNeeded);
    }

    static public byte[] tls12PrfSha384(
                                    byte[] secret, 
                                    byte[] labelSeed, 
                                    int    bytesNeeded)
        throws ProtocolException
    {
        if (CryptoConfigBase.fipsCompliantApi) {
            return fipsKdf( secret, labelSeed, bytesNeeded, tls12Sha384Mode);
        }
        return hmacExpand( "hmacsha384", secret, labelSeed, bytesNeeded);
    }

    static public byte[] tls10Prf(
                                    byte[] secret, 
                                    byte[] labelSeed, 
                                    int    bytesNeeded)
        throws ProtocolException
    {
        if (CryptoConfigBase.fipsCompliantApi) {
            return fipsKdf( secret, labelSeed, bytesNeeded, tls10Mode);
        }
        byte[] hmacSecret1;
        byte[] hmacSecret2;

        int secretLength = secret.length;

        // Each half is ceil(n/2) bytes, one taken from the start and one from the end. A 48-byte
        // secret gives bytes 0-23 and 24-47, while a 5-byte secret gives bytes 0-2 and 2-4, which
        // share the middle byte.
        int half = (int)Math.ceil( (double)secretLength / 2.0);

        hmacSecret1 = new byte[ half];
        hmacSecret2 = new byte[ half];

        System.arraycopy( secret, 0, hmacSecret1, 0, half);
        System.arraycopy( secret, secretLength - half, hmacSecret2, 0, half);

        // Both expansions yield exactly bytesNeeded bytes, so the XOR below pairs every output
        // byte with one byte from each.
        byte[] hmacMd5 = hmacExpand( "hmacmd5", hmacSecret1, labelSeed, bytesNeeded);
        byte[] hmacSha = hmacExpand( "hmacsha1", hmacSecret2, labelSeed, bytesNeeded);

        byte[] result = new byte[ hmacMd5.length];
        for (int count = 0;  count < result.length;  count++) {
            result[ count] = (byte) (hmacMd5[ count] ^ hmacSha[ count]);
        }
        return result;
    }

    static public byte[] pkcs12Kdf(
                                    byte[] password, 
                                    byte[] salt,
                                    int    bytesNeeded)
        throws ProtocolException
    {
        if (CryptoConfigBase.fipsCompliantApi) {
            // Under the FIPS flag this derivation is refused outright rather than routed through
            // fipsKdf.
            throw new ProviderException( "FIPS does not support this algorithm.");
        }
        CipherEngine md5 = new CipherEngine();
        md5.initDigest( "MD5");

        CipherEngine sha = new CipherEngine();
        sha.initDigest( "SHA1");

        // Round i fills the first i diversifier bytes with a letter that advances each round:
        // round 1 uses "A", round 2 "BB", round 3 "CCC".
        byte diversifierByte = 'A';
        byte[] result = new byte[ bytesNeeded];
        byte[] diversifier = new byte[ 100];
        int    diverCount  = 1;
        int    count       = result.length;
        int    startIndex  = 0;

        while (count > 0) {
            for (int j = 0;  j < diverCount;  j++) {
                diversifier[ j] = diversifierByte;
            }

            sha.reset();
            // Each round hashes the diversifier, password and salt with SHA-1, then runs MD5 over
            // the password and that SHA-1 digest; the MD5 digest is the round's output.
            sha.updateDigestRange( diversifier, 0, diverCount, false);
            sha.updateDigest( password, false);
            sha.updateDigest( salt, true);

            byte[] digest = sha.getDigestValue();

            md5.reset();
            md5.updateDigest( password, false);
            md5.updateDigest( digest, true);

            digest = md5.getDigestValue();

            // Only the bytes still needed are copied, while count and startIndex move by a full
            // digest. With MD5's 16-byte output, 40 bytes take three rounds copying 16, 16 and 8,
            // after which count is -8 and the loop stops.
            int bytesToCopy = Math.min( digest.length, count);
            System.arraycopy( digest, 0, result, startIndex, bytesToCopy);

            count -= digest.length;
            startIndex += digest.length;

            diverCount++;
            diversifierByte++;
        }

        return result;
    }

    static private byte[] hmacExpand(
                                    String hmacAlgorithm,
                                    byte[] secret, 
                                    byte[] labelSeed, 
                                    int    bytesNeeded)
        throws ProtocolException
    {
        CipherEngine hmac = new CipherEngine();
        hmac.initHmac( hmacAlgorithm, secret);

        byte[] result = new byte[ bytesNeeded];

        // A starts as the label-and-seed itself, and each round replaces it with the HMAC of the
        // previous A, giving the chain A(1), A(2) and so on.
        byte[] A = labelSeed;

        final    int hmacSize  = hmac.getMacSize();
        // tempArray holds A(i) followed by the label-and-seed. The seed part is copied once here,
        // and only the leading hmacSize bytes change per round.
        byte[]   tempArray = new byte[ hmacSize + labelSeed.length];

        System.arraycopy( labelSeed, 0, tempArray, hmacSize, labelSeed.length);

        int outIndex = 0;
        int bytesLeft = bytesNeeded;

        while (bytesLeft > 0)
        {
            hmac.reset();
            hmac.updateHmac( A, true);
            A = hmac.getMacValue().clone();

            System.arraycopy( A, 0, tempArray, 0, A.length);
            
            hmac.reset();
            // Each output block is the HMAC of A(i) followed by the label-and-seed.
            hmac.updateHmac( tempArray, true);
            byte[] B = hmac.getMacValue().clone();

            // Blocks are appended whole except the last, which is cut to fit: 48 bytes from
            // HMAC-SHA256 take two rounds, 32 bytes then 16.
            int bytesToCopy = Math.min( B.length, bytesLeft);
            System.arraycopy( B, 0, result, outIndex, bytesToCopy);
            outIndex += bytesToCopy;
            bytesLeft -= bytesToCopy;
        }

        return result;
    }

    static private byte[] fipsKdf(
                                    byte[] secret, 
                                    byte[] labelSeed, 
                                    int    bytesNeeded,
                                    int     version)
        throws ProtocolException
    {
        byte[] result = new byte[ bytesNeeded];
        try {
            // Every FIPS class is looked up by name at call time. A missing class, method or
            // field, or a failure inside the library, surfaces as a ProtocolException carrying the
            // original message.
            Class fipsTlsOperatorFactoryClass = Class.forName( "org.bouncycastle.crypto.fips.FipsKDF$TLSOperatorFactory");

            Object factory = fipsTlsOperatorFactoryClass.getConstructor().newInstance();

            Class fipsKdfClass = Class.forName( "org.bouncycastle.crypto.fips.FipsKDF");
            Class fipsKdfTlsParametersClass = Class.forName( "org.bouncycastle.crypto.fips.FipsKDF$TLSParameters");
            Method method = fipsTlsOperatorFactoryClass.getDeclaredMethod( "createKDFCalculator", fipsKdfTlsParametersClass);

            Object fipsKdfTypeObject = new Object();
            Method usingMethod;

            if (version == tls10Mode) {
                fipsKdfTypeObject = fipsKdfClass.getDeclaredField( "TLS1_0").get( null);

                Class fipsKdfTlsParametersBuilderClass  = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersBuilder");
                usingMethod = fipsKdfTlsParametersBuilderClass.getMethod( "using", new Class[] {byte[].class, String.class, byte[][].class});

            } else {
                Object tls12TypeObject = fipsKdfClass.getDeclaredField( "TLS1_2").get( null);

                Class fipsKdfTlsPrfClass = Class.forName( "org.bouncycastle.crypto.fips.FipsKDF$TLSPRF");

                Object[] prfClasses = fipsKdfTlsPrfClass.getEnumConstants();

                Class fipsKdfTlsParametersWithPrfBuilderClass  = Class.forName("org.bouncycastle.crypto.fips.FipsKDF$TLSParametersWithPRFBuilder");
                // The TLS 1.2 parameters gain a PRF: the first TLSPRF enum constant serves the
                // SHA-256 mode and the second the SHA-384 mode, so this relies on that enum's
                // declaration order.
                Method withPrfMethod = fipsKdfTlsParametersWithPrfBuilderClass.getMethod( "withPRF", new Class[] {fipsKdfTlsPrfClass});
                usingMethod = fipsKdfTlsParametersWithPrfBuilderClass.getMethod( "using", new Class[] {byte[].class, String.class, byte[][].class});

                if (version == tls12Sha256Mode) {
                    // SHA256
                    fipsKdfTypeObject = withPrfMethod.invoke( tls12TypeObject, prfClasses[ 0]);
                } else if (version == tls12Sha384Mode) {
                    // SHA384
                    fipsKdfTypeObject = withPrfMethod.invoke( tls12TypeObject, prfClasses[ 1]);
                }
            }

            // The label is passed empty and labelSeed is the only seed part, so the caller's
            // combined label-and-seed bytes go in as one block, as hmacExpand receives them.
            Object parametersObject = usingMethod.invoke( fipsKdfTypeObject, secret, "", new byte[][] { labelSeed});
            Object kdfCalculatorObject = method.invoke( factory, parametersObject);

            Class kdfCalculatorClass = Class.forName( "org.bouncycastle.crypto.KDFCalculator");
            Method generateBytesMethod = kdfCalculatorClass.getMethod( "generateBytes", byte[].class);
            // generateBytes fills result in place, which is why the preallocated array is what
            // gets returned.
            generateBytesMethod.invoke( kdfCalculatorObject, new Object[] { result});
        } catch (Exception ex) {
            throw new ProtocolException( ex.getMessage());
        }
        return result;
    }
}
