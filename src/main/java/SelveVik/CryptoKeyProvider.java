/*
 * Routes configuration lookups: listed security attributes go to a SmimeProcessor delegate,
 * LocalFile is read or set here, and every other name falls through to Pop3Client.
 */
package SelveVik;

/**
 * Passes security-related configuration attributes to a {@link SmimeProcessor} delegate.
 */
public class CryptoKeyProvider extends Pop3Client {

	SmimeProcessor delegate;
	
	public CryptoKeyProvider(Object ifc, Object parms) {
		super(ifc, parms);
		delegate = new SmimeProcessor(ifc, parms);
	}

	public void sendCommand(String cmd) {
		// The command text is handed to the delegate as its digest name.
		delegate.setDigestName(cmd);
	}		
	
	@Override
	protected String getConfigValue(ConfigSetting attrName) throws ProviderException {
		// True for a bare name or for any name other than the two API switches; a non-bare
		// UseCryptoAPI or UseInternalSecurityAPI takes the else branch, where the delegate sees
		// the attribute but the returned value comes from the superclass.
		if(attrName.isBare() ||
				!attrName.matchesName("UseCryptoAPI") && !attrName.matchesName("UseInternalSecurityAPI")){
			if(
					attrName.matchesName("UseCryptoAPI") ||
					attrName.matchesName("UseInternalSecurityAPI") ||
					attrName.matchesName("UsePSS") ||
					attrName.matchesName("UseOAEP") ||
					attrName.matchesName("RequirePSS") ||
					attrName.matchesName("RequireOAEP") ||
					attrName.matchesName("OAEPRSAHashAlgorithm") ||
					attrName.matchesName("OAEPMGF1HashAlgorithm") ||
					attrName.matchesName("OAEPParams")
					) {
				return delegate.getAttribute((PropertyAccessor) attrName);
			} else if(attrName.matchesName("LocalFile")) {
				// A bare LocalFile reads the current value; with a value attached it stores it and
				// returns an empty string.
				if(attrName.isBare()) {
					return getLocalFile();
				} else {
					setLocalFile(attrName.getValue());
					return "";
				}
			}
			return super.getConfigValue(attrName);
		} else {
			delegate.getAttribute((PropertyAccessor) attrName);
			return super.getConfigValue(attrName);
		}	
	}	
	
	
}
