package SelveVik;

/**
 * Machine identification for licence activation requests (LicenseActivator). It only names the
 * machine; it makes and checks no key.
 */
final class LicenseKeys
{
	private LicenseKeys()
	{
	}

	/**
	 * The host name of this machine, sent as the node id of an activation request.
	 */
	static String getHostKey() throws CodedException2
	{
		try
		{
			return HashtableUtil.localHostName();
		}
		catch (ProviderException e)
		{
			throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "Unable to read the machine name: {0}", new Object[] { StringUtil.getMessage(e) });
		}
	}
}
