/*
 * Base for crypto providers, with one process-wide default instance held in a static field. The
 * default can be replaced by an instance, by a class name loaded through ReflectiveProvider, or by
 * a FIPS/non-FIPS switch. Subclasses supply hash, keyed-hash, random, symmetric and asymmetric
 * factories. isSupported checks a name against the provider's asymmetric algorithm list.
 */
package SelveVik;

import java.util.List;

abstract class CryptoProviderBase {
    /**
     * Shared by every caller, and changed by useFips and setDefaultProvider without any locking.
     */
    private static CryptoProviderBase defaultProvider = new DefaultCryptoProvider();

    public static void useFips(boolean fips) {
        // true maps to kind 2, a FipsCryptoProvider. false maps to kind 1, which falls through to
        // DefaultCryptoProvider.
        setDefaultProvider(createProvider(fips ? 2 : 1));
    }

    public static boolean isFips() {
        return defaultProvider instanceof FipsCryptoProvider;
    }

    /**
     * A provider instance is used as is. A String names a provider class. Any other argument type,
     * null included, leaves the current default unchanged.
     */
    public static void setDefaultProvider(Object provider) {
        if (provider instanceof CryptoProviderBase) {
            defaultProvider = (CryptoProviderBase)provider;
        } else if (provider instanceof String) {
            String className = (String)provider;
            // An empty name or the fixed default name, compared case-insensitively, restores a
            // DefaultCryptoProvider instead of loading a class.
            if (className != null && className.length() != 0 && !StringUtil.equalsIgnoreCase(className, "/n software Default Crypto Provider")) {
                try {
                    defaultProvider = new ReflectiveProvider(className);
                } catch (Exception e) {
                    // A failure to build the reflective provider is reported with code 202, and
                    // the previous default stays in place.
                    throw new ProviderException(e, 202, "Could not set default crypto provider: " + ProviderException.describe(e));
                }
            } else {
                defaultProvider = new DefaultCryptoProvider();
            }
        }

    }

    public static CryptoProviderBase getDefault() {
        return defaultProvider;
    }

    /**
     * Kind 2 gives FIPS and kind 3 gives the Java provider. Every other value gives the default
     * provider.
     */
    public static CryptoProviderBase createProvider(int kind) {
        if (2 == kind) {
            return new FipsCryptoProvider();
        } else {
            return 3 == kind ? new JavaCryptoProvider() : new DefaultCryptoProvider();
        }
    }

    public abstract String getName();

    public abstract List listAsymmetricAlgorithms() throws ProtocolException;

    public abstract SymmetricCipherSpec createAsymmetric(String algorithm) throws ProtocolException;

    public abstract DigestCodec createHash(String algorithm) throws ProtocolException;

    public abstract KeyedDigest createKeyedHash(String algorithm) throws ProtocolException;

    public abstract RandomByteGenerator createRandom(String algorithm) throws ProtocolException;

    public abstract SymmetricAlgorithm createSymmetric(String algorithm) throws ProtocolException;

    private boolean matchesAny(List algorithms, String algorithm) {
        for(int i = 0; i < algorithms.size(); ++i) {
            if (RandomBytes.matches(algorithm, (String)algorithms.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any exception while listing the algorithms is turned into false, so this never throws.
     */
    public boolean isSupported(String algorithm) {
        try {
            return this.matchesAny(this.listAsymmetricAlgorithms(), algorithm);
        } catch (Exception e) {
            return false;
        }
    }
}
