/*
 * Requests a license from a licensing service and saves the reply to disk. visit reads Name,
 * Email, ProductKey and FileLocation from the script context and passes them to requestLicense.
 * requestLicense validates them, builds the request URL, fetches the reply through
 * fetchLicenseText and writes it through ProtectedFileIO.
 */
package SelveVik;

final class LicenseActivator implements Resolvable 
{

	@Override
	public String getName() { return null; }
	 

	@Override
	public void visit(ScriptContext context) throws CodedException2
	{
		String userName = context.lookupName("Name");
		String userMail = context.lookupName("Email");
		String userKey = context.lookupName("ProductKey");
		String location = context.lookupName("FileLocation");
		requestLicense(userName, userMail, userKey, location);
	}
	 

	
	/**
	 * An empty product key means a trial request, and only then are name and email required; the
	 * location must name an existing directory in every case. Name and email are added to the
	 * query only when both are present.
	 */
	public void requestLicense(String userName, String userMail, String userKey, String location) throws CodedException2
	{
		boolean trial = StringUtil.isEmpty(userKey);
		if (trial)
		{		
			if (StringUtil.isEmpty(userName))
				throw ErrorBuilder.create(ErrorCategory.CORE, "The 'Name' is required.");
			if (StringUtil.isEmpty(userMail))
				throw ErrorBuilder.create(ErrorCategory.CORE, "The 'Email' is required.");
		}
			
		if (StringUtil.isEmpty(location))
			throw ErrorBuilder.create(ErrorCategory.CORE, "The 'FileLocation' is required.");
		if (!StringUtil.exists(location))
			throw ErrorBuilder.create(ErrorCategory.CORE, "The location doesn't exist. '{0}'", new Object[] { location });
		if (!StringUtil.isDirectory(location))
			throw ErrorBuilder.create(ErrorCategory.CORE, "The FileLocation should be a directory name.");
		
		String prod = DriverInfo2.PRODUCT_CODE;
		String bld = DriverInfo2.PRODUCT_BUILD;
		String nameSpace = DriverInfo2.NAMESPACE;
		
		// A language other than English adds the language code as a path segment after the
		// licensing host.
		String lang = DriverInfo2.getProperty("Lang");
		String host;
		if (!StringUtil.isEmpty(lang) && !StringUtil.equalsIgnoreCase("en", lang))
			host = "licensing.example/" + lang;
		else
			host = "licensing.example";
		
		String step = trial ? "trial license" : "license";
		
		String nodeId = LicenseKeys.getHostKey();			
		
		StringBuilder sb = new StringBuilder();
		sb.append("http").append("s").append("://")
				.append(host).append("/lic/").append('?')
				.append("prod").append('=').append(prod).append('&')
				.append("nodeid").append('=').append(nodeId).append('&')
				.append("bld").append('=').append(bld).append('&')
				.append("c").append('=').append("1").append('&')
				.append("setup").append('=').append("true");
		// Trial requests carry the trial action and exp=0; keyed requests carry the key as sno,
		// plus rtk and the xset action.
		if (trial)
		{
			sb.append('&').append("a").append('=').append("itrial");
			sb.append('&').append("exp").append('=').append("0");
		}
		else
		{
			sb.append('&').append("sno").append('=').append(userKey);
			sb.append('&').append("rtk").append('=').append("true");
			sb.append('&').append("a").append('=').append("xset");
		}
		if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(userMail))
		{
			sb.append('&').append("name").append('=').append(userName);
			sb.append('&').append("email").append('=').append(userMail);
			sb.append('&').append("canemail").append('=').append("0");
		}
		
		String data = fetchLicenseText(sb.toString(), step);
				
		String msg;
		// A reply that does not start with REGEDIT4 is treated as an error message and placed in
		// the exception text.
		if (!data.startsWith("REGEDIT4"))
		{
			msg = data;
			throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid {0} data: {1}", new Object[] { step, msg });
		}
		
		// The file is named after the driver namespace, for example NS.lic inside the given
		// directory; write failures become a CodedException2 that names the step.
		String licPath = StringUtil.resolvePath(location, nameSpace + ".lic");
		try
		{
			ProtectedFileIO.writeFile(EncryptionSettings.DEFAULT, data, licPath, 2, false);
		}
		catch(Exception e)
		{
			throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "Unable to write {0} file: {1}", new Object[] { step, StringUtil.getMessage(e) });
		}
	}

	
	/**
	 * Configures a ClientConfigWrapper with fixed settings, passes the URL through setOwner, then
	 * decodes getSecret's bytes as UTF-8. setTimeout(1) is skipped only when UseManagedSecurityAPI
	 * resolves to true. getSecret sits outside the try, so only configuration failures get the
	 * download message.
	 */
	private String fetchLicenseText(String url, String step) throws CodedException2
	{
		ClientConfigWrapper config = new ClientConfigWrapper(null, this);	
		try
		{
			config.resolve("EncodeURL=true");
			config.setLimit(1);
			config.setLocale("x-skip-download: true");
			config.setVerbose(true);
			config.resolve("RaiseProxyReadErrors=false");
			
			if (!StringUtil.parseBoolean(config.resolve("UseManagedSecurityAPI"), false))
				config.setTimeout(1);	
			
			config.setOwner(url.toString());
		}
		catch(Exception e)
		{
			throw ErrorBuilder.createFromException(ErrorCategory.CORE, e, "Unable to download {0} file: {1}", new Object[] { step, StringUtil.getMessage(e) });
		}
		
		return StringUtil.bytesToUtf8String(config.getSecret());
	}

}
