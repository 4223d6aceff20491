/*
 * Builds an XML model file that describes one OData entity set, with its connection properties,
 * identifiers and Create, ReadSpecific, ReadAll, Update and Delete methods, and writes it to the
 * response stream as a download named after the table title. visitNode drives everything. It reads
 * the root configuration item, finds the operation whose attributes supply the fields, and
 * resolves an auth token and a service URL. It then appends the header XML to the shared output
 * buffer and calls the five method writers. The writers must run in that order: writeCreateMethod
 * opens the Identifiers and Methods elements, and writeDeleteMethod closes every element up to
 * Model. Errors replace the buffer with a short error record.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Only visitNode and handleError do any work; visit is empty, so one call to visitNode produces
 * the whole file.
 */
public class SchemaEctWriter implements FeedSink
{

	/**
	 * Holds the XML as it is built. Every writer appends to it, and writeResponse replaces it with
	 * an empty buffer after sending.
	 */
	private StringBuffer output = new StringBuffer();
	/**
	 * Settings parsed from the odata:sharepoint value, keyed by lower-cased name, so every lookup
	 * must use a lower-case key.
	 */
	private Hashtable<String, String> settings = new Hashtable<String, String>();
	/**
	 * Operation whose attributes list supplies the entity's fields. visitNode sets it before any
	 * writer runs, and every writer reads it.
	 */
	private Operation operation = null;
	/**
	 * Maps each key field's name to its FieldDef. It is filled in visitNode and read by every
	 * writer that emits identifiers or key segments. Enumeration follows Hashtable order, not
	 * attribute order.
	 */
	private Hashtable keyFields = new Hashtable();
	/**
	 * Entity name taken from odata:title; it prefixes every method name and every ODataEntityUrl.
	 */
	private String entityName = "";
	/**
	 * Drops whatever XML was built so far and sends a one-line record of the form
	 * rsb:ecode::<code>,rsb:emessage::<message> in its place.
	 */
	public void handleError(Context context, CodedException2 ex) throws CodedException2
	{
		// A fresh buffer is needed so the error record is not appended after a partly written
		// model.
		output = new StringBuffer();
		output.append("rsb:ecode::" + ex.getErrorCode()).append(",");
		output.append("rsb:emessage::" + ex.getMessage());
		writeResponse(context);
	}
	
	/**
	 * Write out the schema file
	 */
	@Override
	public void visitNode(Context context) throws CodedException2
	{
		// The configuration is taken from the root item on the first call only and is kept for
		// later calls.
		if (this.config == null)
			this.config = context.getRootItem();
		
		// A missing title stops generation before anything is written, because the entity name,
		// file name and every method name derive from it.
		if (StringUtil.isEmpty(config.getString("odata:title")))
			throw new FunctionException("GetSharePointSchema", "The table must have a table name.");
		
		this.entityName = config.getString("odata:title");
		
		String fileName = "Acme.ect";
		// The title is already known to be non-empty here, so the file name becomes the title plus
		// ".ect", e.g. "Orders.ect".
		if (!StringUtil.isEmpty(this.entityName))
			fileName = this.entityName + ".ect";
		// The download header is set only when the context carries an _httpheaders item; otherwise
		// the XML is still written, just without a file name.
		if (context.getItem("_httpheaders") != null)
			context.getItem("_httpheaders").setValue("Content-Disposition",
					"attachment; filename=" + fileName); 
		
		
		// Find the table operation
		if (context.options.operationStack.size() > 0) {
			// When an operation is running, the top of the stack is peeked, not popped, so the
			// stack is left unchanged for the caller.
			OperationRef opRef = (OperationRef)context.options.operationStack.peek();
			if (opRef != null)
				this.operation = opRef.getScript();
		} else {
			// Without a running operation, the operation is looked up by the _opname value. If
			// neither path finds one, operation stays null.
			String opname = this.config.findValue("_opname", false);
			if (opname != null)
				this.operation = (Operation)context.options.operations.get(opname);
		}
		
		String title = "";
		String metaURL = "";
		String appName = "";
		// The token is searched in a fixed order: the request parameter, then the legacy header,
		// then the alternate header, then an "@"-prefixed parameter, and finally a path segment.
		// The first non-null value wins.
		SessionContext prop = ThreadContext.current();
		String token=prop.getParser().getParameter(AuthProperties.authTokenHeader);
		if (token==null){
			token=prop.getParser().getHeader(AuthProperties.legacyAuthTokenHeader);
		}
		if (token==null){
			token=prop.getParser().getHeader(AuthProperties.alternateAuthTokenHeader);
		}
		if (token==null){
			token=prop.getParser().getParameter("@"+AuthProperties.authToken);
		}
		if (token==null){
			// As a last resort, parseAppName returns the text after "@" from the first such
			// segment in the request path.
			token=parseAppName(prop.getParser());
		}
		if (this.config != null) {
			title = config.getString("odata:title");
			appName = config.getString("odata:appname");
			// Settings must be parsed before the XML below is written, since several properties
			// are emitted only when a setting is present.
			if (!StringUtil.isEmpty(config.getString("odata:sharepoint")))
				parseSettings(config.getString("odata:sharepoint"));
			if (!StringUtil.isEmpty(config.getString("odata:link"))) {
				metaURL = config.getString("odata:link");
				// Anything after the last "api.rsc/" is cut off, so "/app/api.rsc/Orders" becomes
				// "/app/api.rsc/". A link without that marker is kept whole.
				int url_api = metaURL.lastIndexOf("api.rsc/");
				if (url_api > -1)
					metaURL = metaURL.substring(0, url_api) + "api.rsc/";
				
				// The token is embedded in the URL path, so "/app/api.rsc/" with token "abc"
				// becomes "/app/api.rsc/@abc/". Both ODataServiceMetadataUrl and ODataServiceUrl
				// inherit it.
				if (!StringUtil.isEmpty(token))
					metaURL += "@" + token + "/";
			}
		}
		
		// Write out the xml for the table.
		output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		output.append("<Model xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" Name=\"" + appName + " OData Schema\" xmlns=\"http://schemas.microsoft.com/windows/2007/BusinessDataCatalog\">\r\n");
		output.append("  <LobSystems>\r\n");
		output.append("    <LobSystem Name=\"" ).append(appName).append("\" Type=\"OData\">\r\n");
		output.append("      <Properties>\r\n");
		// Emitted only when the settings name a connection settings id; otherwise the property is
		// left out entirely.
		if (this.settings.containsKey("odataconnectionsettingsid")) {
			output.append("              <Property Name=\"ODataConnectionSettingsId\" Type=\"System.String\">" + this.settings.get("odataconnectionsettingsid") + "</Property>\r\n");
		}
		// The metadata URL is the service URL plus "$metadata". It is escaped because it may
		// contain characters such as "&".
		output.append("        <Property Name=\"ODataServiceMetadataUrl\" Type=\"System.String\">" ).append(escapeXml(metaURL + "$metadata")).append("</Property>\r\n");
		// The authentication mode from the settings is used as given, and PassThrough is the
		// default. The same choice is repeated for ODataServiceAuthenticationMode below.
		if (this.settings.containsKey("authmode")) {
			output.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">" + this.settings.get("authmode") + "</Property>\r\n");		
		} else {
			output.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");		
		}
		output.append("        <Property Name=\"ODataServicesVersion\" Type=\"System.String\">2.0</Property>\r\n");
		output.append("        <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		output.append("      </Properties>\r\n");
		output.append("      <AccessControlList>\r\n");
		output.append("        <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("          <Right BdcRight=\"Edit\" />\r\n");
		output.append("          <Right BdcRight=\"Execute\" />\r\n");
		output.append("          <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("          <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("        </AccessControlEntry>\r\n");
		output.append("      </AccessControlList>\r\n");
		output.append("      <LobSystemInstances>\r\n");
		// The instance name joins the app name and the title with a space, e.g. "Sales Orders".
		output.append("        <LobSystemInstance Name=\"" + appName + " " + title + "\"> \r\n");
		output.append("         <Properties>\r\n");
		// The two SSO properties appear only when a targetapplicationid setting exists, and they
		// appear together.
		if (this.settings.containsKey("targetapplicationid")) {
			output.append("          <Property Name=\"SsoApplicationId\" Type=\"System.String\">" + this.settings.get("targetapplicationid") + "</Property>\r\n");
			output.append("          <Property Name=\"SsoProviderImplementation\" Type=\"System.String\">Microsoft.Office.SecureStoreService.Server.SecureStoreProvider, Microsoft.Office.SecureStoreService, Version=15.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c</Property>\r\n");
		}
		output.append("          <Property Name=\"ODataServiceUrl\" Type=\"System.String\">" + escapeXml(metaURL) + "</Property>\r\n");
		if (this.settings.containsKey("authmode")) {
			output.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">" + this.settings.get("authmode") + "</Property>\r\n");
		} else {
			output.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");			
		}
		output.append("          <Property Name=\"ODataFormat\" Type=\"System.String\">application/atom+xml</Property>\r\n");
		output.append("          <Property Name=\"HttpHeaderSetAcceptLanguage\" Type=\"System.Boolean\">true</Property>\r\n");
		output.append("          <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		output.append("         </Properties>\r\n");
		output.append("        </LobSystemInstance>\r\n");
		output.append("      </LobSystemInstances>\r\n");
		output.append("      <Entities>\r\n");
		// This Entity element is left open. Its Identifiers and Methods come from the writers, and
		// writeDeleteMethod closes it.
		output.append("        <Entity Name=\"" + title + "\" DefaultDisplayName=\"" + title +  "\" Namespace=\"" + appName + " OData Schema\" Version=\"1.0.0.0\" EstimatedInstanceCount=\"2000\">\r\n");
		output.append("          <Properties>\r\n");
		output.append("            <Property Name=\"ExcludeFromOfflineClientForList\" Type=\"System.String\">false</Property>\r\n");
		output.append("          </Properties>\r\n");
		output.append("          <AccessControlList>\r\n");
		output.append("            <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("              <Right BdcRight=\"Edit\" />\r\n");
		output.append("              <Right BdcRight=\"Execute\" />\r\n");
		output.append("              <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("              <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("            </AccessControlEntry>\r\n");
		output.append("          </AccessControlList>\r\n");
		
		
		// Any CodedException2 raised by the writers is turned into the error record by
		// handleError, which discards the partial XML.
		try
		{
			// Get the Primary Fields.
			for (int i = 0; i < this.operation.attributes.size(); i++)
			{
				// Key fields are collected before any writer runs, because identifiers, key URL
				// segments and key parameters all read keyFields. The map is never cleared, so
				// keys from an earlier call on the same instance remain.
				FieldDef field = (FieldDef)this.operation.attributes.elementAt(i);
				if (field.isKey)
				{
					this.keyFields.put(field.name, field);
				}
			}
			
			// Write Create Method
			this.writeCreateMethod();
			
			// Write ReadSpecific Method
			this.writeReadSpecificMethod();
			
			// Write ReadAll Method
			this.writeReadAllMethod();
			
			// Write UpdateMethod
			this.writeUpdateMethod();
			
			// Write DeleteMethod
			this.writeDeleteMethod();
			
			// Write the result to the response.
			this.writeResponse(context);
		}
		catch (CodedException2 ex)
		{
			// Only CodedException2 is caught here; other exceptions leave the method with the
			// partial buffer unsent.
			this.handleError(context, ex);
		}
	}
	
	/**
	 * Scans the request path below the base path for the first segment that starts with "@" and
	 * has at least one more character, and returns that text without the "@". It returns null when
	 * no segment qualifies.
	 */
	private String parseAppName(ScriptHostRequest prop){
		String appname=null;
		String path=prop.getPath();
		// The base path is stripped first, so only segments after it are searched; e.g. base
		// "/api" and path "/api/@tok/Orders" leave "/@tok/Orders".
		path=path.substring(prop.getBasePath().length());
		if (path.length()>1){
			String[] parts=path.split("/");
			for (String part: parts){
				// A bare "@" segment is skipped. "@tok" yields "tok", and later segments are
				// ignored once one matches.
				if (part.startsWith("@") && part.length()>1){
					return part.substring(1);
				}
			}
		}
		return appname;
	}
	
	/**
	 * Replaces the five XML special characters with entity references; null becomes an empty
	 * string. For example, a&b<c becomes a&amp;b&lt;c.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parse the additional settings specified for the app.
	 * @param config
	 */
	private void parseSettings(String config)
	{
		// Each comma-separated entry is split at its last colon, so keys may contain colons but
		// values may not. For example, "a:b:c" gives key "a:b" and value "c".
		String[] pairs = StringUtil.split(config, true, ",");
		for (int i = 0; i < pairs.length; i++)
		{
			int idx = pairs[i].lastIndexOf(":");
			String key = pairs[i].substring(0, idx);
			String value = pairs[i].substring(idx + 1);
			// Entries with an empty key or value are skipped, so "authmode:" sets nothing and the
			// PassThrough default still applies.
			if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value))
				continue;
			// A later entry with the same lower-cased key overwrites an earlier one, e.g.
			// "AuthMode:x,authmode:y" keeps "y".
			this.settings.put(key.toLowerCase(), value);
		}
	}
	
	/**
	 * Intentionally empty; per-attribute visits add nothing, since visitNode reads the operation's
	 * attributes directly.
	 */
	@Override
	public void visit(Context ctx, Attribute config) throws CodedException2
	{
	}
	
	/**
	 * Root configuration item, set lazily by visitNode. writeReadAllMethod also reads odata:limit
	 * from it.
	 */
	private Attribute config = null;
	
	/**
	 * Write the readall method
	 */
	private void writeReadAllMethod() throws CodedException2
	{
		// With entity "Order", the return parameter is "Orders", the limit filter is "LimitOrders"
		// and the URL is "Order?$top=@LimitOrders".
		String parameter = entityName + "s";
		String filterName = "Limit" + parameter ;
		String entityURL = entityName + "?$top=@Limit" + parameter ;
		// 500 rows unless odata:limit is set; the value is written as given into an Int32 default.
		String limitWord = "500"; // Default number of records to return.
		
		String ccName = "comparisoncolumn";
		String copName = "comparisonoperation";
		String cvName = "comparisonvalue";
		String copVal = "";
		String ccVal = "";
		String cvVal = "";
		
		boolean comparison = false;
		
		if (!StringUtil.isEmpty(config.getString("odata:limit")))
			limitWord = config.getString("odata:limit"); 
		
		if (this.settings.containsKey(cvName))
			cvVal = this.settings.get(cvName);
		
		// The comparison filter is enabled by a comparisoncolumn setting, and it then requires
		// comparisonoperation or generation fails. comparisonvalue is optional and defaults to
		// empty.
		if (settings.containsKey(ccName))  
		{
			if (!this.settings.containsKey(copName))
			{
				throw new FunctionException("GetSharePointSchema", "ComparisonOperation is required.");
			}
			copVal = this.settings.get(copName);
			// The filter is appended with its ampersand already written as "&amp;" because
			// entityURL is put into the XML without escapeXml.
			ccVal = this.settings.get(ccName);
			// Add the parameter to the entityURL
			entityURL += "&amp;$filter=@Comparison";
			comparison = true;
		}
		
		output.append("            <Method Name=\"ReadAll").append(entityName).append("\" DefaultDisplayName=\"Read All ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		output.append("              <Properties>\r\n");
		output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(entityURL).append("</Property>\r\n");
		output.append("              </Properties>\r\n");
		output.append("              <AccessControlList>\r\n");
		output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                </AccessControlEntry>\r\n");
		output.append("              </AccessControlList>\r\n");
		output.append("              <FilterDescriptors>\r\n");
		output.append("                <FilterDescriptor Name=\"LimitFilter\" DefaultDisplayName=\"LimitFilter\" Type=\"Limit\"/>\r\n");
		// The comparison filter descriptor exists only together with the @Comparison parameter
		// below; both depend on the same flag.
		if (comparison) {
			output.append("                <FilterDescriptor Name=\"ComparisonFilter\" DefaultDisplayName=\"ComparisonFilter\" Type=\"Comparison\" FilterField=\"" + ccVal + "\">\r\n");
			output.append("                  <Properties>\r\n");
			output.append("                    <Property Name=\"Comparator\" Type=\"System.String\">Equals</Property>\r\n");
			output.append("                  </Properties>\r\n");
			output.append("                </FilterDescriptor>\r\n");
		}
		output.append("              </FilterDescriptors>\r\n");
		output.append("              <Parameters>\r\n");
		output.append("                <Parameter Name=\"@" + filterName + "\" Direction=\"In\">\r\n");
		output.append("                  <TypeDescriptor Name=\"" + filterName + "\" DefaultDisplayName=\"" + filterName + "\" TypeName=\"System.Int32\" AssociatedFilter=\"LimitFilter\">\r\n");
		output.append("                    <Properties>\r\n");
		output.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">None</Property>\r\n");
		output.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
		output.append("                    </Properties>\r\n");
		output.append("                    <DefaultValues>\r\n");
		// The limit parameter's default is tied to the ReadAll method instance by name, so the two
		// names must stay in step.
		output.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + entityName + "\" Type=\"System.Int32\">" + limitWord + "</DefaultValue>\r\n");
		output.append("                    </DefaultValues>\r\n");
		output.append("                  </TypeDescriptor>\r\n");
		output.append("                </Parameter>\r\n");
		if (comparison) {
			output.append("                <Parameter Name=\"@Comparison\" Direction=\"In\">\r\n");
			output.append("                  <TypeDescriptor Name=\"Comparison\" DefaultDisplayName=\"Comparison\" TypeName=\"System.String\" AssociatedFilter=\"ComparisonFilter\">\r\n");
			output.append("                    <Properties>\r\n");
			
			// Set the correct comparison operator in the filter.
			if (copVal.equals("=")) {
				// Symbolic operators map to OData keywords: = to eq, != to ne, > to gt, >= to ge,
				// < to lt, <= to le. Any other text falls back to eq. For example, column Status
				// with "!=" gives "Status ne '@Comparison'".
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " eq '@Comparison'</Property>\r\n");
			} else if (copVal.equals("!=")) {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " ne '@Comparison'</Property>\r\n");
			} else if (copVal.equals(">")) {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " gt '@Comparison'</Property>\r\n");
			} else if (copVal.equals(">=")) {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " ge '@Comparison'</Property>\r\n");
			} else if (copVal.equals("<")) {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " lt '@Comparison'</Property>\r\n");
			} else if (copVal.equals("<=")) {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " le '@Comparison'</Property>\r\n");
			} else {
				output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + ccVal + " eq '@Comparison'</Property>\r\n");
			}
			// "And" combines this filter with the limit filter, whose own
			// LogicalOperatorWithPrevious is None.
			output.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">And</Property>\r\n");
			output.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
			output.append("                    </Properties>\r\n");
			output.append("                    <DefaultValues>\r\n");
			// The comparisonvalue setting, or an empty string, becomes the filter's default value.
			output.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + entityName + "\" Type=\"System.String\">" + cvVal + "</DefaultValue>\r\n");
			output.append("                    </DefaultValues>\r\n");
			output.append("                  </TypeDescriptor>\r\n");
			output.append("                </Parameter>\r\n");
		}
		// The return is a collection descriptor named after the plural parameter, wrapping one
		// dynamic item named after the entity; the field descriptors go inside that item.
		output.append("                <Parameter Name=\"@" + parameter + "\" Direction=\"Return\">\r\n");
		output.append("                  <TypeDescriptor Name=\"" + parameter + "\" DefaultDisplayName=\"" + parameter + "\" TypeName=\"Microsoft.BusinessData.Runtime.IDynamicTypeEnumerator\"  IsCollection=\"true\">\r\n");
		output.append("                    <TypeDescriptors>\r\n");
		output.append("                      <TypeDescriptor Name=\"" + entityName + "\" DefaultDisplayName=\"" + entityName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		output.append("                        <TypeDescriptors>\r\n");
		// Writes one descriptor per operation attribute, the same set used by ReadSpecific and
		// Create.
		this.writeTypeDescriptors();
		output.append("                        </TypeDescriptors>\r\n");
		output.append("                      </TypeDescriptor>\r\n");
		output.append("                    </TypeDescriptors>\r\n");
		output.append("                  </TypeDescriptor>\r\n");
		output.append("                </Parameter>\r\n");
		output.append("              </Parameters>\r\n");
		output.append("              <MethodInstances>\r\n");
		// The Finder instance points its return path at the plural parameter name, so that name
		// must match the Parameter written above.
		output.append("                <MethodInstance Name=\"ReadAll" + entityName + "\" Type=\"Finder\" Default=\"true\" ReturnParameterName=\"@" + parameter + "\" ReturnTypeDescriptorPath=\"" + parameter + "\">\r\n");
		output.append("                  <AccessControlList>\r\n");
		output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                      <Right BdcRight=\"Edit\" />\r\n");
		output.append("                      <Right BdcRight=\"Execute\" />\r\n");
		output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                    </AccessControlEntry>\r\n");
		output.append("                  </AccessControlList>\r\n");
		output.append("                </MethodInstance>\r\n");
		output.append("              </MethodInstances>\r\n");
		output.append("            </Method>\r\n");
	}
	
	/**
	 * Write out the delete method
	 */
	private void writeDeleteMethod() throws CodedException2
	{
		// Writes the Deleter method and then closes the Methods, Entity, Entities, LobSystem,
		// LobSystems and Model elements, so it must be the last writer called.
		output.append("            <Method Name=\"Delete").append(entityName).append("\" DefaultDisplayName=\"Delete ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		output.append("              <Properties>\r\n");
		
		// Builds the key segment from every key field, e.g. keys Id and Region give "Id='@Id',
		// Region='@Region'". With no keys the URL ends in "()".
		String sKeyValues = "";
		Enumeration keys = this.keyFields.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (sKeyValues.length() > 0)
				sKeyValues += ", ";
			sKeyValues += key + "='@" + key + "'" ;
		}
		output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/" ).append(entityName).append("(" + sKeyValues + ")</Property>\r\n");
		output.append("              </Properties>\r\n");
		output.append("              <AccessControlList>\r\n");
		output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                </AccessControlEntry>\r\n");
		output.append("              </AccessControlList>\r\n");
		output.append("              <Parameters>\r\n");
		
		
		// write out the parameter
		Enumeration  keys2 = this.keyFields.keys();
		// One input parameter per key field, each tied to its identifier through IdentifierName.
		while(keys2.hasMoreElements()) {
			String key = (String)keys2.nextElement();
			output.append("                <Parameter Name=\"@" + key + "\" Direction=\"In\">\r\n");
			output.append("                  <TypeDescriptor Name=\"" + key + "\" DefaultDisplayName=\"" + key + "\" TypeName=\"" + this.toSchemaType((FieldDef)this.keyFields.get(key)) + "\" IdentifierName=\"" + key + "\" />\r\n");
			output.append("                </Parameter>\r\n");
		}
		
		output.append("              </Parameters>\r\n");
		output.append("              <MethodInstances>\r\n");
		output.append("                <MethodInstance Name=\"Delete" + entityName +"\" Type=\"Deleter\">\r\n");
		output.append("                  <AccessControlList>\r\n");
		output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                      <Right BdcRight=\"Edit\" />\r\n");
		output.append("                      <Right BdcRight=\"Execute\" />\r\n");
		output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                    </AccessControlEntry>\r\n");
		output.append("                  </AccessControlList>\r\n");
		output.append("                </MethodInstance>\r\n");
		output.append("              </MethodInstances>\r\n");
		output.append("            </Method>\r\n");
		
		// These closing tags end the elements opened in visitNode and writeCreateMethod.
		output.append("          </Methods>\r\n");
		output.append("        </Entity>\r\n");
		output.append("      </Entities>\r\n");
		output.append("    </LobSystem>\r\n");
		output.append("  </LobSystems>\r\n");
		output.append("</Model>\r\n");
	}
	
	/**
	 * Write out the Update Method
	 */
	private void writeUpdateMethod() throws CodedException2
	{
		// The Updater takes every attribute as input, flagged UpdaterField, and addresses the row
		// by the same key segment as Delete and ReadSpecific.
		String createName = "Update" + entityName;
		String parmAttr = "UpdaterField";
		
		output.append("            <Method Name=\"Update").append(entityName).append("\" DefaultDisplayName=\"Update ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		output.append("              <Properties>\r\n");
		
		String sKeyValues = "";
		Enumeration keys = this.keyFields.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (sKeyValues.length() > 0)
				sKeyValues += ", ";
			sKeyValues += key + "='@" + key + "'" ;
		}
		
		output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/" ).append(entityName).append("(" + sKeyValues + ")</Property>\r\n");
		
		
		output.append("              </Properties>\r\n");
		output.append("              <AccessControlList>\r\n");
		output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                </AccessControlEntry>\r\n");
		output.append("              </AccessControlList>\r\n");
		output.append("              <Parameters>\r\n");
		
		// All attributes are written, key fields included; only their IdentifierName marks them as
		// keys.
		this.writeParameters(parmAttr);
		
		output.append("              </Parameters>\r\n");
		output.append("              <MethodInstances>\r\n");
		output.append("                <MethodInstance Name=\"" + createName +"\" Type=\"Updater\">\r\n");
		output.append("                  <AccessControlList>\r\n");
		output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                      <Right BdcRight=\"Edit\" />\r\n");
		output.append("                      <Right BdcRight=\"Execute\" />\r\n");
		output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                    </AccessControlEntry>\r\n");
		output.append("                  </AccessControlList>\r\n");
		output.append("                </MethodInstance>\r\n");
		output.append("              </MethodInstances>\r\n");
		output.append("            </Method>\r\n");
	}
	
	/**
	 * Write out the ReadSpecific Method
	 */
	private void writeReadSpecificMethod() throws CodedException2
	{
		// The SpecificFinder takes only the key fields as input and returns a single dynamic item
		// holding every field.
		output.append("            <Method Name=\"ReadSpecific").append(entityName).append("\" DefaultDisplayName=\"Read Specific ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		// get identifiers
		String sKeyValues = "";
		Enumeration keys = this.keyFields.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (sKeyValues.length() > 0)
				sKeyValues += ", ";
			sKeyValues += key + "='@" + key + "'" ;
		}
		
		output.append("              <Properties>\r\n");
		
		output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/" ).append(entityName).append("(" + sKeyValues + ")</Property>\r\n");
		
		output.append("              </Properties>\r\n");
		output.append("              <AccessControlList>\r\n");
		output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                </AccessControlEntry>\r\n");
		output.append("              </AccessControlList>\r\n");
		output.append("              <Parameters>\r\n");
		
		
		// write out the parameters
		Enumeration  keys2 = this.keyFields.keys();
		// A second enumeration is needed because the first one was used up building the URL; both
		// follow the same Hashtable order.
		while(keys2.hasMoreElements()) {
			String key = (String)keys2.nextElement();
			output.append("                <Parameter Name=\"@" + key + "\" Direction=\"In\">\r\n");
			output.append("                  <TypeDescriptor Name=\"" + key + "\" DefaultDisplayName=\"" + key + "\" TypeName=\"" + this.toSchemaType((FieldDef)this.keyFields.get(key)) + "\" IdentifierName=\"" + key + "\"/>\r\n");
			output.append("                </Parameter>\r\n");
		}
		
		// The return parameter and descriptor are named after the entity itself, matching
		// ReturnTypeDescriptorPath below.
		output.append("                <Parameter Name=\"@" + entityName + "\" Direction=\"Return\">\r\n");
		output.append("                  <TypeDescriptor Name=\"" + entityName + "\" DefaultDisplayName=\"" + entityName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		output.append("                    <TypeDescriptors>\r\n");
		
		this.writeTypeDescriptors();
		
		output.append("                    </TypeDescriptors>\r\n");
		output.append("                  </TypeDescriptor>\r\n");
		output.append("                </Parameter>\r\n");
		output.append("              </Parameters>\r\n");
		output.append("              <MethodInstances>\r\n");
		output.append("                <MethodInstance Name=\"ReadSpecific" + entityName +"\" Type=\"SpecificFinder\" Default=\"true\" ReturnParameterName=\"@" + entityName + "\" ReturnTypeDescriptorPath=\"" + entityName + "\">\r\n");
		output.append("                  <AccessControlList>\r\n");
		output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                      <Right BdcRight=\"Edit\" />\r\n");
		output.append("                      <Right BdcRight=\"Execute\" />\r\n");
		output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                    </AccessControlEntry>\r\n");
		output.append("                  </AccessControlList>\r\n");
		output.append("                </MethodInstance>\r\n");
		output.append("              </MethodInstances>\r\n");
		output.append("            </Method>\r\n");
	}
	
	/**
	 * Write out the create method
	 */
	private void writeCreateMethod()  throws CodedException2
	{
		// Must run first among the writers: it writes the Identifiers element and opens Methods
		// before its own Creator method.
		String createName = "Create" + entityName;
		String parmAttr = "CreatorField";
		
		// The Identifiers are written once for the whole entity, and each key field becomes an
		// identifier with its mapped type.
		output.append("          <Identifiers>\r\n");
		
		// Write out identifiers
		Enumeration keys = this.keyFields.keys();
		while(keys.hasMoreElements()) {
		  String key = (String)keys.nextElement();
		  output.append("            <Identifier Name=\"" + key + "\" TypeName=\"" + this.toSchemaType((FieldDef)this.keyFields.get(key)) + "\" />\r\n");
		}
		
		output.append("          </Identifiers>\r\n");
		output.append("          <Methods>\r\n");
		// The Creator posts to the entity set itself, without a key segment, since the keys arrive
		// as parameters.
		output.append("            <Method Name=\"Create").append(entityName).append("\" DefaultDisplayName=\"Create ").append(entityName).append("\" IsStatic=\"false\">\r\n");
		output.append("              <Properties>\r\n");
		output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/" ).append(entityName).append("</Property>\r\n");
		output.append("              </Properties>\r\n");
		output.append("              <AccessControlList>\r\n");
		output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                </AccessControlEntry>\r\n");
		output.append("              </AccessControlList>\r\n");
		output.append("              <Parameters>\r\n");
		
		// Write out the parameters
		this.writeParameters(parmAttr);
		
		// Write out the return type
		output.append("                <Parameter Name=\"@").append(createName).append("\" Direction=\"Return\">\r\n");
		output.append("                  <TypeDescriptor Name=\"").append(createName).append("\" DefaultDisplayName=\"").append(createName).append("\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		output.append("                    <TypeDescriptors>\r\n");
		
		// Write the field type descriptors
		this.writeTypeDescriptors();
		
		output.append("                    </TypeDescriptors>\r\n");
		output.append("                  </TypeDescriptor>\r\n");
		output.append("                </Parameter>\r\n");
		output.append("              </Parameters>\r\n");
		output.append("              <MethodInstances>\r\n");
		// The Creator instance returns the descriptor named "Create" plus the entity name,
		// matching the Return parameter written above.
		output.append("                <MethodInstance Name=\"").append(createName).append("\" Type=\"Creator\" ReturnParameterName=\"@").append(createName).append("\" ReturnTypeDescriptorPath=\"").append(createName).append("\">\r\n");
		output.append("                  <AccessControlList>\r\n");
		output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		output.append("                      <Right BdcRight=\"Edit\" />\r\n");
		output.append("                      <Right BdcRight=\"Execute\" />\r\n");
		output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		output.append("                    </AccessControlEntry>\r\n");
		output.append("                  </AccessControlList>\r\n");
		output.append("                </MethodInstance>\r\n");
		output.append("              </MethodInstances>\r\n");
		output.append("            </Method>\r\n");
	}
	
	/**
	 * Write the parameters
	 * @param parmAttr attribute set to true on each parameter's type descriptor
	 */
	private void writeParameters(String parmAttr )
	{
		// Writes one input parameter for every operation attribute. Key fields also get
		// IdentifierName, and each descriptor gets the given flag attribute set to "true", e.g.
		// CreatorField="true".
		for (int i = 0; i < this.operation.attributes.size(); i++)
		{
			FieldDef field = (FieldDef)this.operation.attributes.get(i);
			String typeOf = this.toSchemaType(field);
			output.append("                <Parameter Name=\"@").append(field.name).append("\" Direction=\"In\">\r\n");
			// The IdentifierName attribute is added only for key fields, and it goes before the
			// flag attribute.
			output.append("                  <TypeDescriptor Name=\"").append(field.name).append("\" DefaultDisplayName=\"").append(field.name).append("\" TypeName=\"").append(typeOf).append("\" ").append(field.isKey ? "IdentifierName=\"" + field.name + "\" " : "").append(parmAttr).append("=\"true\">\r\n");
			
			// Date detection here compares dataType exactly with "datetime" or "date", while
			// toSchemaType compares it lower-cased.
			if (field.dataType.equals("datetime") || field.dataType.equals("date"))
			{
				output.append("                    <Interpretation>\r\n");
				output.append("                      <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				output.append("                    </Interpretation>\r\n");
			}
			
			output.append("                  </TypeDescriptor>\r\n");
			output.append("                </Parameter>\r\n");
		}
	}
	
	/**
	 * Write the type descriptors.
	 */
	private void writeTypeDescriptors()
	{
		// Writes one descriptor per attribute for the return items of Create, ReadSpecific and
		// ReadAll.
		for (int i = 0; i < this.operation.attributes.size(); i++)
		{
			FieldDef field = (FieldDef)this.operation.attributes.get(i);
			String typeOf = this.toSchemaType(field);
			
			// Date and datetime fields get a UTC interpretation block. This branch writes no
			// IdentifierName or ReadOnly, even for key fields.
			if (field.dataType.equals("datetime") || field.dataType.equals("date"))
			{
				output.append("                      <TypeDescriptor Name=\"").append(field.name).append("\"").append(" DefaultDisplayName=\"").append(field.name).append("\" TypeName=\"").append(typeOf).append("\">\r\n");
				// set the interpretation to UTC
				output.append("                        <Interpretation>\r\n");
				output.append("                          <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				output.append("                        </Interpretation>\r\n");
				output.append("                      </TypeDescriptor>\r\n");
			}
			else
			{
				// Non-date key fields are marked with their identifier and as read-only, while
				// other fields get only a name and type.
				if (field.isKey)
					output.append("                      <TypeDescriptor Name=\"").append(field.name).append("\" DefaultDisplayName=\"").append(field.name).append("\" TypeName=\"").append(typeOf).append("\" IdentifierName=\"").append(field.name).append("\" ReadOnly=\"true\"").append(" ></TypeDescriptor>\r\n");
				else
					output.append("                      <TypeDescriptor Name=\"").append(field.name).append("\" DefaultDisplayName=\"").append(field.name).append("\" TypeName=\"").append(typeOf).append("\"></TypeDescriptor>\r\n");
			}
		}
	}
	
	/**
	 * Converts the buffer to bytes with Base64Codec.stringToUtf8Bytes, writes and flushes them
	 * when a stream exists, then empties the buffer.
	 */
	private void writeResponse(Context context) throws CodedException2
	{
		try
		{
			byte[] buffer = Base64Codec.stringToUtf8Bytes(output.toString());
			// Without a stream, nothing is sent but the buffer is still cleared.
			if (context.stream != null)
			{
				context.stream.write(buffer);
				context.stream.flush();
			}
			// Clearing here means a later visitNode or handleError starts from an empty buffer.
			output = new StringBuffer();
		}
		catch (Exception ex)
		{
			// Any failure in conversion or writing is wrapped with the cause's message taken from
			// ExceptionUtils.messageOf.
			throw new FunctionException("rsb:console_repsonse", "Unable to write ect to the response." + "The write failed because of the following error." + ExceptionUtils.messageOf(ex));
		}
	}
	
	/**
	 * Maps a field's data type, ignoring case, to a schema type name; unknown types become
	 * System.String and an empty type is left as it is. Nullable non-key fields are then wrapped.
	 */
	private String toSchemaType(FieldDef field)
	{
		String type = field.dataType;
		if (!StringUtil.isEmpty(type))
		{
			String check = type.toLowerCase();
			// For example, "INT" and "integer" both give System.Int32, and "bool" gives
			// System.Boolean.
			if (check.equals("int") || check.equals("integer"))
				type = "System.Int32";
			else if (check.equals("long"))
				type = "System.Int64";
			else if (check.equals("decimal"))
				type = "System.Decimal";
			else if (check.equals("boolean") || check.equals("bool"))
				type = "System.Boolean";
			else if (check.equals("double"))
				type = "System.Double";
			else if (check.equals("datetime") || check.equals("date"))
				type = "System.DateTime";
			else
				type = "System.String";
		}
		// A nullable, non-key, non-string field such as a nullable int becomes
		// "System.Nullable`1[System.Int32]". Key fields and strings are never wrapped.
		if (!field.isKey && field.nullable && !type.equals("System.String"))
			type = "System.Nullable`1[" + type + "]";
		return type;
	}
}
