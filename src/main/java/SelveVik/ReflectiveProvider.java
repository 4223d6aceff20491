package SelveVik;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A crypto provider named by class name (CryptoProviderBase.setDefaultProvider): the class is loaded and
 * built with its public no-argument constructor, and each request goes to the method of the same
 * name on it.
 */
class ReflectiveProvider extends CryptoProviderBase {
    private final Object target;

    ReflectiveProvider(String className) throws Exception {
        this.target = Class.forName(className).getConstructor().newInstance();
    }

    private Object call(String method, Object... args) throws ProtocolException {
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = String.class;
            }
            Method m = target.getClass().getMethod(method, types);
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ProtocolException) {
                throw (ProtocolException) cause;
            }
            throw new ProtocolException(ProviderException.describe(cause));
        } catch (Exception e) {
            throw new ProtocolException("Crypto provider " + target.getClass().getName() + " has no usable " + method + ": " + ProviderException.describe(e));
        }
    }

    @Override
    public String getName() {
        try {
            return (String) call("getName");
        } catch (ProtocolException e) {
            return target.getClass().getName();
        }
    }

    @Override
    public List listAsymmetricAlgorithms() throws ProtocolException {
        return (List) call("listAsymmetricAlgorithms");
    }

    @Override
    public SymmetricCipherSpec createAsymmetric(String algorithm) throws ProtocolException {
        return (SymmetricCipherSpec) call("createAsymmetric", algorithm);
    }

    @Override
    public DigestCodec createHash(String algorithm) throws ProtocolException {
        return (DigestCodec) call("createHash", algorithm);
    }

    @Override
    public KeyedDigest createKeyedHash(String algorithm) throws ProtocolException {
        return (KeyedDigest) call("createKeyedHash", algorithm);
    }

    @Override
    public RandomByteGenerator createRandom(String algorithm) throws ProtocolException {
        return (RandomByteGenerator) call("createRandom", algorithm);
    }

    @Override
    public SymmetricAlgorithm createSymmetric(String algorithm) throws ProtocolException {
        return (SymmetricAlgorithm) call("createSymmetric", algorithm);
    }
}
