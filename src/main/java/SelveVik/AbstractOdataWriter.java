/*
 * Writes OData responses as JSON or Atom/XML into a shared StringBuffer and then sends them to a
 * stream. Call prepare first. It negotiates the protocol version from settings and request
 * headers, sets the response headers and resolves the current operation. Output is then appended
 * to buffer through writeProperty and the other helpers. flush encodes the buffer as UTF-8, writes
 * it to outputStream or the context stream, and empties it. isJson returns false here, so XML is
 * used unless a subclass overrides it.
 */
package SelveVik;

import java.io.OutputStream;

abstract class AbstractOdataWriter implements OutputHandler {

	public OutputStream outputStream = null;
	/**
	 * Negotiated version as a number. It starts at 4.0 and is then replaced by negotiateVersion,
	 * first from odata:defaultversion and then from request headers.
	 */
	protected double odataVersion = 4.0;
	protected String versionString = "";
	protected StringBuffer buffer = new StringBuffer();	
	protected boolean skipNullProperties = false;
	protected boolean strictErrorStatus = false;

	protected String containerName = "NorthwindStore";
	protected String feedTitle = "";
	protected Operation currentOperation = null;

	protected static String edmStringType = "Edm.String";
	protected static String edmDateTimeType = "Edm.DateTime";
	protected static String edmInt32Type = "Edm.Int32";
	protected static String edmBooleanType = "Edm.Boolean";
	protected static String edmDoubleType = "Edm.Double";
	protected static String edmDecimalType = "Edm.Decimal";
	protected static String edmBinaryType = "Edm.Binary";
	protected static String edmGuidType = "Edm.Guid";	
	
	protected static String stringTypeName = "String";
	protected static String dateTimeOffsetTypeName = "DateTimeOffset";
	protected static String dateTypeName = "Date";	
	protected static String int32TypeName = "Int32";
	protected static String booleanTypeName = "Boolean";
	protected static String doubleTypeName = "Double";
	protected static String decimalTypeName = "Decimal";
	protected static String binaryTypeName = "Binary";
	protected static String guidTypeName = "Guid";	
	
	/**
	 * Default date-time pattern. prepare replaces it with odata:datetimeformat when that is set,
	 * and sends it in the X-DateTime-Format header.
	 */
	private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";

	protected static String indentUnit = "  ";
	protected static String indent2 = indentUnit + indentUnit;
	protected static String indent3 = indent2 + indentUnit;
	protected static String indent4 = indent3 + indentUnit;
	protected static String indent5 = indent4 + indentUnit;		

	@Override
	public void prepare(Context context) throws CodedException2 {
		// This must run first, because the version label it sets decides which version header is
		// sent below.
		negotiateVersion(context);

		Attribute settings = context.getRootItem();
		
		if( !StringUtil.isEmpty(settings.getAttribute("odata:datetimeformat", true)) ) {
			dateTimeFormat = settings.getAttribute("odata:datetimeformat", true);
		}

		if (context.getItem("_httpheaders") != null) {

			// X-Powered-By is set only in this mode. The free-license setting is parsed with a
			// default of true, and it takes priority over the configured application name.
			if (context.hasMode(7)) {
				if (StringUtil.parseBoolean(settings.getAttribute("odata:isfreelicense", true), true)) {
					context.getItem("_httpheaders").set("X-Powered-By", "Northwind Gateway - Free License");
				}
				else {
					String appName = settings.getAttribute("odata:appname", true);
					// One particular default application name is replaced by a fixed label. Any
					// other name is sent as it is.
					if (StringUtil.equalsIgnoreCaseDefault("CData APIServer", appName)) {
						context.getItem("_httpheaders").set("X-Powered-By", "Northwind Gateway");
					}
					else {
						context.getItem("_httpheaders").set("X-Powered-By", appName);
					}
				}
			}

			context.getItem("_httpheaders").set("Content-Type", getContentType(context));
			context.getItem("_httpheaders").set("X-DateTime-Format", dateTimeFormat);
			
			// negotiateVersion always leaves one of four labels here. So OData-Version is sent
			// only for 4.0, and DataServiceVersion for 3.0, 2.0 and 1.0, each with a trailing
			// semicolon.
			if (StringUtil.isEmpty(versionString) || versionString.equals("4.0")) {
				context.getItem("_httpheaders").set("OData-Version", versionString + ";");
			} else {
				context.getItem("_httpheaders").set("DataServiceVersion", versionString + ";");	
			}
			
		}

		this.feedTitle = settings.getValue("odata:title");
		this.containerName = settings.getValue("odata:container");

		// The operation on top of the stack takes priority. The _opname lookup is used only when
		// the stack is empty.
		if (context.options.operationStack.size() > 0) {
			OperationRef operationRef = (OperationRef) context.options.operationStack.peek();
			if (operationRef != null) {
				this.currentOperation = operationRef.getScript();
			}
		}
		else {
			String opName = settings.getAttribute("_opname", false);
			if(opName != null)
				this.currentOperation = (Operation) context.options.operations.get(opName);
		}
		
	}

	/**
	 * The status is changed only while it is still below 400. error:statusCode is used when it
	 * parses, otherwise the fallback applies. For example, status 200 with error:statusCode set to
	 * abc becomes 400, or 500 when strictErrorStatus is set. Failures while setting the status are
	 * ignored, so the error body is still written.
	 */
	public void writeError(Context context, CodedException2 error) throws CodedException2 {

		SessionContext serverConfig = ThreadContext.current();

		if (serverConfig != null) {
			try {
				if (serverConfig.getEvaluator().getStatusCode() < 400) {
					int fallback = strictErrorStatus ? 500 : 400;
					int statusCode = StringUtil.parseInt(context.getRootItem().getValue("error:statusCode"), fallback);
					serverConfig.getEvaluator().setStatusCode(statusCode);
				}
			}
			catch(Exception e) {
			}
		}

		writeErrorBody(context, error);
	}

	protected boolean isJson() {
		return false;
	}

	protected String getContentType(Context context) throws CodedException2 {
		if (isJson())
			return "application/json;charset=utf-8";
		else
			return "application/atom+xml;charset=utf-8";
	}

	/**
	 * Versions up to 3.0 get the older data-services namespaces, and anything above gets the OData
	 * 4 ones. getImportElementName switches its element name on the same boundary.
	 */
	protected String getMetadataNamespace() {
		return (odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" : "http://docs.oasis-open.org/odata/ns/metadata";
	}

	protected String getDataNamespace() {
		return (odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices" : "http://docs.oasis-open.org/odata/ns/data";
	}
	
	protected String getSchemeNamespace() {
		return (odataVersion <= 3.0) ? "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme" : "http://docs.oasis-open.org/odata/ns/scheme";
	}

	protected String getImportElementName() {
		return (odataVersion <= 3.0) ? "FunctionImport" : "ActionImport";
	}

	protected String getDateTimeFormat() {
		return this.dateTimeFormat;
	}

	/**
	 * Prefers outputStream and falls back to the context's stream. The buffer is cleared even when
	 * neither stream exists, so its content is then dropped. Any failure is rethrown as a
	 * FunctionException.
	 */
	protected void flush(Context context) throws CodedException2
	{
		try {
			OutputStream stream = this.outputStream;
			byte[] utf8Bytes = Base64Codec.stringToUtf8Bytes(this.buffer.toString());

			if (stream == null && context.stream != null) {
				stream = context.stream;
			}

			if (stream != null) {
				if (utf8Bytes != null && utf8Bytes.length > 0)
					stream.write(utf8Bytes);

				stream.flush();
			}
			this.buffer.setLength(0);
		} catch (Exception e) {
			throw new FunctionException("rsb:ds_response", "Unable to write an ATOM feed to the response stream." +
					"The write failed because of the following error." + ExceptionUtils.messageOf(e));
		}
	}
	
	/**
	 * JSON wraps code and message in odata.error for exactly 3.0 and in error otherwise. Below 4.0
	 * the message is nested as an object holding lang and value. XML adds xml:lang only up to 3.0.
	 * The document is flushed at once, and any failure here is ignored.
	 */
	protected void writeErrorBody(Context context, CodedException2 error) throws CodedException2 {
		try {
			if (isJson()) {
				String errorCode = JsonUtil.escape(error.getErrorCode());
				String errorMessage = JsonUtil.escape(error.getMessage());

				buffer.append("{\r\n");
				if (odataVersion == 3.0) {
					buffer.append("\"odata.error\": {\r\n");
				} else {
					buffer.append("\"error\": {\r\n");
				}
				writeStringProperty("code", errorCode);
				appendSeparator();
				if (odataVersion >= 4.0) {
					writeStringProperty("message", errorMessage);
				} else {
					buffer.append("\"message\": {\r\n");
					writeStringProperty("lang", "en-US");
					appendSeparator();
					writeStringProperty("value", errorMessage);
					buffer.append("\r\n}");
				}
				buffer.append("\r\n}");
				buffer.append("\r\n}");
			}
			else {
				if (!ConnectionConfig.isFlagSet(0) && context.getItem("_httpheaders") != null) {
					context.getItem("_httpheaders").set("Content-Type", "application/xml");
				}

				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				buffer.append("<error xmlns=\"" + getMetadataNamespace() + "\">\r\n");
				buffer.append("<code>").append(NameUtil.escapeXml(error.getErrorCode())).append("</code>\r\n");
				buffer.append("<message");
				if(odataVersion <= 3.0)
					buffer.append(" xml:lang=\"en-US\"");

				buffer.append(">").append(NameUtil.escapeXml(error.getMessage())).append("</message>\r\n");
				buffer.append("</error>");
			}
			flush(context);
		}
		catch(Exception e) {
		}
	}

	protected void appendComma(StringBuffer entityBuffer) {
		entityBuffer.append(", ");
	}

	protected void appendSeparator() {
		appendComma(this.buffer);
	}

	protected void writeStringProperty(String name, String value) throws CodedException2 {
		writeProperty(name, "string", value);
	}	
	
	protected void writeProperty(String name, String dataType, String value) throws CodedException2 {
		writePropertyTo(name, dataType, value, this.buffer);
	}	
	
	/**
	 * Appends one "name": value member, choosing the value form from the lower-cased type. A
	 * missing type counts as string, and nothing is written when name is null.
	 */
	protected void writePropertyTo(String name, String dataType, String value, StringBuffer entityBuffer) throws CodedException2 {

		if (NameUtil.isEmpty(dataType)) {
			dataType = "string";
		}

		String type = StringUtil.toLowerCaseInvariant(dataType);

		if (name != null) {
			entityBuffer.append("\"").append(name).append("\": ");

			// An empty value of a non-string type is written as null. For example, name age, type
			// Int32 and value empty give "age": null.
			if ("".equals(value) && !type.equals("string")) {
				value = null;
			}

			if (value == null) {
				entityBuffer.append("null");
			}
			else if( type.equals("datetime") || type.equals("date")) {
				// formatDateValue converts the date for the negotiated version, and the result is
				// quoted.
				entityBuffer.append("\"")
				.append(formatDateValue(value, type, odataVersion, getDateTimeFormat()))
				.append("\"");
			}
			else if( type.equals("int") || type.equals("int16") || type.equals("int32") || type.equals("int64") || type.equals("integer") || type.equals("long") ) {
				entityBuffer.append(value);
			}
			else if( type.equals("bool") || type.equals("boolean") ) {
				// Only a value the strict parser reads as true gives true; anything else becomes
				// false.
				entityBuffer.append(StringUtil.parseBooleanStrict(value, false) ? "true" : "false");
			}
			else if( type.equals("decimal") || type.equals("double") ) {
				// Decimal and double values are escaped but left unquoted, so they appear as JSON
				// numbers.
				JsonUtil.escapeTo(value, entityBuffer);
			}
			else if( type.equals("binary") || type.equals("base64binary") || type.equals("hexbinary") ) {
				// Binary values are quoted as given, without escaping.
				entityBuffer.append("\"").append(value).append("\"");
			}
			else {
				entityBuffer.append("\"");
				JsonUtil.escapeTo(value, entityBuffer);
				entityBuffer.append("\"");
			}
		}
	}	
	
	/**
	 * The first non-empty header, checked in this order, overrides the configured default. The
	 * number is then reduced to a label: 4.01 gives 4.0, 3.5 gives 3.0 and 1.5 gives 1.0.
	 */
	public void negotiateVersion(Context context) throws CodedException2 {
		String clientMax;
		Attribute headers = context.getItem("_httpheaders");

		if (!StringUtil.isEmpty(context.getRootItem().getAttribute("odata:defaultversion", true) ) ) {
			odataVersion = parseVersion(context.getRootItem().getAttribute("odata:defaultversion", true), 4.0);
		}

		if (headers != null)
		{
			if(!StringUtil.isEmpty(headers.getValue("OData-MaxVersion")))
			{
				clientMax = headers.getValue("OData-MaxVersion");

				// A header that cannot be parsed keeps the version found so far.
				odataVersion = parseVersion(clientMax, odataVersion);
			}
			else if(!StringUtil.isEmpty(headers.getValue("MaxDataServiceVersion")))
			{
				clientMax = headers.getValue("MaxDataServiceVersion");

				odataVersion = parseVersion(clientMax, odataVersion);
			}
			else if(!StringUtil.isEmpty(headers.getValue("OData-Version")))
			{
				clientMax = headers.getValue("OData-Version");

				odataVersion = parseVersion(clientMax, odataVersion);
			}
			else if(!StringUtil.isEmpty(headers.getValue("DataServiceVersion")))
			{
				clientMax = headers.getValue("DataServiceVersion");

				odataVersion = parseVersion(clientMax, odataVersion);
			}
		}
		
		if(odataVersion >= 4.0) {
			this.versionString = "4.0";
		} else if(odataVersion >= 3.0) {
			this.versionString = "3.0";
		} else if(odataVersion >= 2.0) {
			this.versionString = "2.0";
		} else {
			this.versionString = "1.0";
		}
	}	
	
	/**
	 * True only when some output field is named "*". A null operation gives false.
	 */
	public static boolean hasWildcardEntity(Operation operation) {
		if( operation == null )
			return false;

		for( int i=0; i<operation.outputs.size(); i++)
		{
			FieldDef def = (FieldDef) operation.outputs.get(i);
			if( def.name.equals("*") )
				return true;
		}
		return false;
	}	
	
	/**
	 * Version 2.0 or lower writes the escaped /Date(ms)/ form, using 0 when the value cannot be
	 * parsed. From 3.0 the given pattern is used, but from 4.0 the date type gets yyyy-MM-dd. A
	 * parse failure there, or any version between 2.0 and 3.0, returns the value unchanged.
	 */
	public static String formatDateValue(String value, String itemType, double odataVersion, String format) {
		if (odataVersion <= 2.0) {
			long ticks;

			// ticks since 0001-01-01 converted to milliseconds since 1970-01-01
			try {
				ticks = (DateTime.parse(value).getTicks() - 621355968000000000L) / 10000;
			} catch(Exception e) {
				ticks = 0;
			}
			return "\\/Date(" + ticks + ")\\/";
		}

		if(odataVersion >= 3.0) {
			try {
				if(odataVersion >= 4.0 && itemType.equals("date"))
					return DateTime.parse(value).format("yyyy-MM-dd");
				else
					return DateTime.parse(value).format(format);
			}
			catch(Exception e) {
				return value;
			}
		}
		return value;
	}

	/**
	 * Exact forms with a trailing semicolon map directly, and three legacy forms all count as 3.0.
	 * Anything else is parsed as a plain number, with the fallback used on failure.
	 */
	private double parseVersion(String value, double fallback) throws CodedException2 {
		if ("1.0;NetFx".equals(value) || "2.0;NetFx".equals(value) || "3.0;NetFx".equals(value))
			return 3.0;
		else if ("4.0;".equals(value))
			return 4.0;		
		else if ("3.0;".equals(value))
			return 3.0;
		else if ("2.0;".equals(value))
			return 2.0;

		return StringUtil.parseDouble(value, fallback, StringUtil.emptyLocale);
	}
}
