package SelveVik;

import java.security.Provider;
import java.security.Security;

/**
 * Process-wide choice of the JCA security provider for the crypto components (the
 * "CryptoProvider" config setting) and the FIPS switch that goes with it.
 */
public class CryptoProviderManager
{
  private static Provider provider = null;
  private static boolean fipsMode = false;

  /** The chosen provider; else BCFIPS in FIPS mode; else the first installed provider. */
  public static synchronized Provider getProvider() {
    if (provider != null)
      return provider;
    if (fipsMode) {
      Provider fips = Security.getProvider("BCFIPS");
      if (fips != null)
        return fips;
    }
    return Security.getProviders()[0];
  }

  /** Takes a Provider or the name of an installed one; null goes back to the default. */
  public static synchronized void setProvider(Object value) {
    if (value == null || value instanceof Provider) {
      provider = (Provider) value;
      return;
    }
    String name = value.toString().trim();
    if (name.length() == 0) {
      provider = null;
      return;
    }
    Provider found = Security.getProvider(name);
    if (found == null)
      throw new ProviderException(202, "Security provider \"" + name + "\" is not installed.");
    provider = found;
  }

  public static synchronized void setFipsMode(boolean value) {
    fipsMode = value;
  }

  public static synchronized boolean isFipsMode() {
    return fipsMode;
  }
}
