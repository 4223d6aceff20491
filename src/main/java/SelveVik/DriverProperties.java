/*
 * Wraps a SmimeProcessor built from the same context and pool and routes settings to it. The four
 * setters forward straight to the delegate, and getProperty sends a fixed set of security property
 * names to the delegate's getAttribute. UseTempFile is the one property held here, in
 * tempFileFlag, which useTempFile reports. Every other name goes to the base class.
 */
package SelveVik;

/**
 * Component that forwards its security settings to a delegate processor.
 */

public class DriverProperties extends ConfigurableComponent
  {
    SmimeProcessor delegate;
    private String prefix = "";
    private boolean tempFileFlag = false;

    public DriverProperties(Object context, Object pool)
      {
        super(context, pool);
        delegate = new SmimeProcessor(context, pool);
      }

    protected boolean useTempFile()
      {
        return tempFileFlag;
      }

    public void setOption(boolean value)
      {
        delegate.setIncludeCertChain(value);
      }

    public void setValue(String value)
      {
        delegate.setCipherName(value);
      }

    public void setName(String value)
      {
        delegate.setDigestName(value);
      }

    public void setFlag(boolean value)
      {
        delegate.setIncludeSignerCert(value);
      }

    @Override
    public String getDescription()
      {
        return prefix.length() > 0 ? getDescriptionPrefix() + prefix : super.getDescription();
      }

    @Override
    protected String getProperty(PropertyAccessor prop) throws ProviderException
      {
        // For a property that is not bare, UseCryptoAPI and UseInternalSecurityAPI go to the
        // delegate and then also to the base, whose result is returned. A bare request for them
        // falls through to the delegate-only branch below.
        if (!prop.isBare())
          {
            if (prop.matchesName("UseCryptoAPI") ||
                prop.matchesName("UseInternalSecurityAPI"))
              {
                delegate.getAttribute(prop);
                return super.getProperty(prop);
              }
          }
        if (prop.matchesName("UseCryptoAPI") ||
            prop.matchesName("UseInternalSecurityAPI") ||
            prop.matchesName("UsePSS") ||
            prop.matchesName("UseOAEP") ||
            prop.matchesName("RequirePSS") ||
            prop.matchesName("RequireOAEP") ||
            prop.matchesName("SMIMECapabilities") ||
            prop.matchesName("OAEPRSAHashAlgorithm") ||
            prop.matchesName("OAEPMGF1HashAlgorithm") ||
            prop.matchesName("OAEPParams"))
          {
            return delegate.getAttribute(prop);
          }
        // If the property is not bare, the boolean is stored and an empty string is returned; if
        // it is bare, the flag is returned as "true" or "false".
        if (prop.matchesName("UseTempFile"))
          {
            if (!prop.isBare())
              {
                tempFileFlag = prop.getBoolean();
              return "";
              }
            return tempFileFlag + "";
          }
        return super.getProperty(prop);
      }
  }
