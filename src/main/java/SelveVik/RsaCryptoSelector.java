/*
 * Overrides the base configuration lookup so that a fixed set of RSA option names is answered by
 * an SmimeProcessor built from the same constructor arguments. All other names go to the base
 * class. setProvider passes its name to the delegate as the digest name.
 */
package SelveVik;

/**
 * Answers configuration queries, forwarding RSA related settings to an SmimeProcessor delegate.
 */
public class RsaCryptoSelector extends ImapClient
{
    SmimeProcessor delegate;

    public RsaCryptoSelector(Object userData, Object out)
    {
        super(userData, out);
        delegate = new SmimeProcessor(userData, out);
    }

    public void setProvider(String name)
    {
        delegate.setDigestName(name);
    }

    protected String getConfigValue(PropertyAccessor attribute) throws ProviderException
    {
        // For a non-bare query on UseCryptoAPI or UseInternalSecurityAPI, the delegate still sees
        // the query but its result is dropped, and the base class answers. A bare query on those
        // names falls through to the list below, where the delegate answers.
        if (!attribute.isBare() &&
            (attribute.matchesName("UseCryptoAPI") || attribute.matchesName("UseInternalSecurityAPI")))
        {
            // let the delegate see the query too, but answer from the base class
            delegate.getAttribute(attribute);
            return super.getConfigValue(attribute);

        }

        if (attribute.matchesName("UseCryptoAPI") ||
            attribute.matchesName("UseInternalSecurityAPI") ||
            attribute.matchesName("UsePSS") ||
            attribute.matchesName("UseOAEP") ||
            attribute.matchesName("RequirePSS") ||
            attribute.matchesName("RequireOAEP") ||
            attribute.matchesName("OAEPRSAHashAlgorithm") ||
            attribute.matchesName("OAEPMGF1HashAlgorithm") ||
            attribute.matchesName("OAEPParams") ||
            attribute.matchesName("NormalizeMIC"))
            return delegate.getAttribute(attribute);

        return super.getConfigValue(attribute);
    }
}
