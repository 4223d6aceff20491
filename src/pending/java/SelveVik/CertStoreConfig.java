package SelveVik;

/**
 * The other name the sources use for CertificateEntry (a certificate and its key, loaded from a
 * store, a file or encoded bytes). Certificates made under this name serve callers of either.
 */
public class CertStoreConfig extends CertificateEntry
{
    public CertStoreConfig()
        {
            super();
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, byte encodedBytes[])
        {
            super(typeValue, keyFile, passwordValue, aliasValue, encodedBytes);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, byte encodedBytes[],
                           String configValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue, encodedBytes, configValue);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue);
        }

    public CertStoreConfig(int typeValue, byte keyFile[], String passwordValue, String aliasValue, String configValue)
        {
            super(typeValue, keyFile, passwordValue, aliasValue, configValue);
        }

    public CertStoreConfig(int typeValue, String keyFile, String keyPass, String aliasValue)
        {
            super(typeValue, keyFile, keyPass, aliasValue);
        }

    public CertStoreConfig(int typeValue, String keyFile, String keyPass, String aliasValue, String configValue)
        {
            super(typeValue, keyFile, keyPass, aliasValue, configValue);
        }

    public CertStoreConfig(byte keyFile[])
        {
            super(keyFile);
        }

    public CertStoreConfig(String configValue)
        {
            super(configValue);
        }
}
