/*
 * Builds a Swagger 2.0 JSON description of an OData-style service from metadata records. visitNode
 * runs first. It reads settings and the current request to fill the header fields (title, host,
 * scheme, base path) and opens the paths and definitions objects that later calls append to. Each
 * visit call then dispatches one record by its odata:type to addActionPaths or addTablePaths.
 * Those methods build operation objects in local JsonBuilders, store them under URL keys in paths,
 * and store schemas under names in definitions. awsMode, set in visitNode from the context
 * options, changes definition names, the error response code and how plain-string responses are
 * described.
 */
package SelveVik;

import java.util.Vector;

/**********************************************************************************
 * SwaggerGenerator.  Generates Swagger documentation.
 **********************************************************************************/
public class SwaggerGenerator implements FeedSink
{
	/**
	 * Prefix for every $ref; the schema names produced by toDefinitionName are appended to it.
	 */
	private static String definitionsPrefix = "#/definitions/";
	/**
	 * Raw JSON placed under errorResponseCode() in every operation. It points at a definition
	 * named CDataError, a name that toDefinitionName never rewrites.
	 */
	private static String unexpectedErrorResponse = "{\"description\":\"Unexpected error\",\"schema\":{\"$ref\":\"" + definitionsPrefix + "CDataError\"}}";
	
	/**
	 * Read from the odata:defaultversion setting. At 2.0 or below, response bodies are wrapped in
	 * a d object, as the branches in addTablePaths show.
	 */
	protected double odataVersion = 4.0;
	/**
	 * Holds the top-level document fields; visitNode opens its object and adds swagger, info,
	 * host, schemes, basePath, consumes and produces to it.
	 */
	protected JsonBuilder info = new JsonBuilder();
	/**
	 * Maps each URL path to its operations object; visitNode opens it and the add*Paths methods
	 * fill it.
	 */
	protected JsonBuilder paths = new JsonBuilder();
	/**
	 * Holds the named schemas that the $ref values in paths point to; visitNode opens it and both
	 * add*Paths methods append to it.
	 */
	protected JsonBuilder definitions = new JsonBuilder();
	/**
	 * True when the context options contain the text aws. toDefinitionName, errorResponseCode and
	 * the string-response helpers read it, so it must be set before any visit.
	 */
	protected boolean awsMode = false;

	/**
     * Init for all documents.
     */
	
	@Override
	public void visitNode(Context PContext) throws CodedException2
    {
		// This has to come first, because addStringResponseDefinition at the end of this method
		// and every later visit depend on it.
		awsMode = NameUtil.containsText("aws", PContext.options);
		String LType = "application/json;charset=utf-8";
		// The header is set only when the context carries an _httpheaders item.
		if (PContext.getItem("_httpheaders") != null)
			PContext.getItem("_httpheaders").set("Content-Type", LType);
		
		// An empty setting keeps the default of 4.0, and a value that fails to parse also falls
		// back to 4.0.
		if (!StringUtil.isEmpty(PContext.getSettings().getString("odata:defaultversion", true)))
			odataVersion = StringUtil.parseDouble(PContext.getSettings().getString("odata:defaultversion", true), 4.0, StringUtil.numberFormat);

		String envTitle = "Swagger API";
		try
		{
			// Any failure of this script call is swallowed and the title stays Swagger API. With
			// an info:title of Orders, the title becomes Orders Swagger API.
			ResultRow[] rows = new ScriptCallContext(PContext).evaluate("rsbGetInfo?name=api.rsc", (ResultRow) null);
			if (rows != null && rows.length > 0 && !StringUtil.isEmpty(rows[0].get("info:title")))
				envTitle = rows[0].get("info:title") + " " + envTitle;
		}
		catch (Exception e)
		{
		}

		info.beginObject();
		info.putString("swagger", "2.0");
		// The info block is built in its own builder and then stored as one value under the info
		// key.
		JsonBuilder infoNode = new JsonBuilder();
		infoNode.beginObject();
		infoNode.putString("title", envTitle);
		infoNode.putString("version", "1.0.0");
		infoNode.endObject();
		info.put("info", infoNode.toString(), false);

		// Host, scheme and base path come from the request on the current thread; with no session
		// or no request, these fields are left out.
		SessionContext LConfig = ThreadContext.current();
		if (LConfig != null)
		{
			ScriptHostRequest LInfo = LConfig.getParser();
			if (LInfo != null)
			{
				info.putString("host", LInfo.getHeader("host"));
				// Only one scheme is listed: https when the https server variable equals ON in any
				// case, otherwise http.
				info.key("schemes").beginArray().addValue(StringUtil.equalsIgnoreCase(LInfo.getServerVariable("https"), "ON") ? "https" : "http").endArray();
				String baseUrl = LInfo.getPath();
				// The base path is the request path up to its last $swagger, matched without
				// regard to case, then stripped of trailing slashes; /api.rsc/$swagger gives
				// /api.rsc. A match at index 0 is not cut.
				int iPos = StringUtil.toLowerCase(baseUrl).lastIndexOf("$swagger");
				if (iPos > 0)
					baseUrl = baseUrl.substring(0, iPos);
				while (baseUrl.endsWith("/"))
					baseUrl = baseUrl.substring(0, baseUrl.length()-1);
				// A path of /$swagger is cut to / and then to an empty string, so basePath is
				// omitted.
				if (!StringUtil.isEmpty(baseUrl))
				info.putString("basePath", baseUrl);
			}
		}

		info.key("consumes").beginArray().addValue("application/json").endArray();
		info.key("produces").beginArray().addValue("application/json").endArray();
		
		// Both objects stay open after this method so that each visit can append entries to them.
		paths.beginObject();
		definitions.beginObject();
		
		// In awsMode this adds the StringResponse schema that addStringResponseSchema refers to.
		addStringResponseDefinition(definitions);
	}

	/**
     * Process document definitions.
     */
	
	@Override
	public void visit(Context PContext, Attribute PRecord) throws CodedException2
	{
        String LType = PRecord.getString("odata:type");

		// Records with any other odata:type, or none, add nothing. Singletons and tables share
		// addTablePaths, and the flag selects which operations and paths are produced.
		if (StringUtil.equalsIgnoreCase("action", LType))
			addActionPaths(PRecord);
		else if (StringUtil.equalsIgnoreCase("singleton", LType))
			addTablePaths(PRecord, true);
		else if (StringUtil.equalsIgnoreCase("table", LType))
			addTablePaths(PRecord, false);
	}
		
	/**
	 * Describes an action as one POST operation at /<action>. Input parameters become properties
	 * of a body schema named <action>_input. Output parameters become item properties of an array
	 * schema named <action>_output.
	 */
	protected void addActionPaths(Attribute PRecord) throws CodedException2
	{
		// Index i in this list lines up with index i in the other odata:p* lists read through
		// getParamValue.
		Vector<String> paramNames = PRecord.getValues("odata:pname", false);
		String actionName = PRecord.getString("odata:action");
		JsonBuilder pathNode = new JsonBuilder();
		pathNode.beginObject().key("post").beginObject();
		pathNode.putString("summary", PRecord.getString("odata:description"));
		pathNode.putString("description", PRecord.getString("odata:description"));
		pathNode.key("tags").beginArray().addValue(actionName).endArray();
		
		// These builders are created only when needed and hold bare fragments without their own
		// outer braces or brackets. appendRaw later wraps them inside an enclosing object or
		// array. Each stays null when no parameter of its kind exists.
		JsonBuilder parameters = null;
		JsonBuilder reqArray = null;
		JsonBuilder propertiesOut = null;

		if ((paramNames != null) && (paramNames.size() > 0))
		{
			boolean bParRequired;
			String paramName;
			String desc;
			String defVal;
			String mode;
			
			for (int i=0; i<paramNames.size(); i++)
			{
				paramName = paramNames.get(i);
				// A missing or unparsable odata:prequired counts as false.
				bParRequired = StringUtil.parseBoolean(getParamValue(PRecord, "odata:prequired", i), false);
				desc = getParamValue(PRecord, "odata:pdescription", i);
				mode = getParamValue(PRecord, "odata:pmode", i);
				defVal = getParamValue(PRecord, "odata:pdefault", i);

				// Parameters whose mode is neither input nor output, or is missing, are ignored.
				if (StringUtil.equalsIgnoreCase(mode, "input"))
				{
					if (parameters == null)
						parameters = new JsonBuilder();
					parameters.key(paramName).beginObject().putString("type", "string").putString("description", desc);
					if (bParRequired)
					{
						if (reqArray == null)
							reqArray = new JsonBuilder();
						reqArray.addValue(paramName);
					}
					// The default goes inside the parameter's own object, before that object is
					// closed.
					if (!StringUtil.isEmpty(defVal))
						parameters.putString("default", defVal);
					parameters.endObject();
				}
				else if (StringUtil.equalsIgnoreCase(mode, "output"))
				{
					if (propertiesOut == null)
						propertiesOut = new JsonBuilder();
					propertiesOut.key(paramName).beginObject().putString("type", "string").putString("description", desc).endObject();
				}
			}
		}

		// With at least one input parameter, the whole body becomes a single parameter named after
		// the action that references the _input schema; required is true when any input was marked
		// required.
		if (parameters != null)
		{
			pathNode.key("parameters").beginArray().beginObject().putString("name", actionName).putString("in", "body");
			if (reqArray != null)
				pathNode.put("required", "true", false);
			pathNode.key("schema").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(actionName + "_input")).endObject().endObject().endArray();

			definitions.key(toDefinitionName(actionName + "_input")).beginObject();
			definitions.putString("type", "object");
			definitions.key("properties").beginObject().appendRaw(parameters.toString()).endObject();
			if (reqArray != null)
				definitions.key("required").beginArray().appendRaw(reqArray.toString()).endArray();
			definitions.endObject();
		}

		// The 200 response gets a schema only when output parameters exist; otherwise it carries
		// just a description.
		pathNode.key("responses").beginObject().key("200").beginObject();
		pathNode.putString("description", "The action result");
		if (propertiesOut != null)
		{
			pathNode.key("schema").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(actionName + "_output")).endObject();
			definitions.key(toDefinitionName(actionName + "_output")).beginObject();
			definitions.putString("type", "array");
			definitions.key("items").beginObject().putString("type", "object").key("properties").beginObject();
			definitions.appendRaw(propertiesOut.toString()).endObject().endObject().endObject(); 
		}
		// Closes the 200 object, adds the error response, then closes responses.
		pathNode.endObject().put(errorResponseCode(), unexpectedErrorResponse, false).endObject();
		addSecurity(pathNode);
		// Closes the post object and the path object before the result is stored under /<action>.
		pathNode.endObject().endObject();

		paths.put("/" + actionName, pathNode.toString(), false);
	}
	
	/**
	 * Builds the schema for a table or singleton, then its paths: the entity-set path, a $count
	 * path, and for keyed tables a by-key path and a property-value path. Column attributes are
	 * parallel lists indexed like odata:cname. Nothing is produced without columns, methods or a
	 * table name.
	 */
	protected void addTablePaths(Attribute PRecord, boolean isSingleton) throws CodedException2
	{
		Vector<String> paramNames = PRecord.getValues("odata:cname", false);
		String tableName = PRecord.getString("odata:table");
		// Methods come from a comma-separated list such as get,post,put; the matching below
		// ignores case, and unknown names are skipped.
		String[] methods = StringUtil.split(PRecord.getString("odata:methods"), true, ",", true);
		
		if ((paramNames != null) && (paramNames.size() > 0) && (methods != null) && (methods.length > 0) && (tableName != null))
		{
			Vector<String> keyNames = new Vector<String>();
			Vector<String> keyTypes = new Vector<String>();
			String pname, desc, dataType;
			boolean bKey, bNullable;
			int maxLen;
			// Reused output of mapJsonType: the type goes in slot 0 and the format, or null, in
			// slot 1.
			String typeDef[] = new String[2]; 

			JsonBuilder propertiesNode = new JsonBuilder();
			JsonBuilder reqArray = null;

			propertiesNode.beginObject()
				.putString("type", "object");
			
			propertiesNode.key("properties").beginObject();
			
			for (int i=0; i<paramNames.size(); i++)
			{
				pname = NameUtil.stripPrefix(paramNames.get(i));
				bKey = StringUtil.parseBoolean(getParamValue(PRecord, "odata:iskey", i), false);
				// A column counts as nullable unless odata:isnullable parses as false; a key
				// counts only when odata:iskey parses as true.
				bNullable = StringUtil.parseBoolean(getParamValue(PRecord, "odata:isnullable", i), true);
				dataType = getParamValue(PRecord, "odata:cdatatype", i);
				// -1 means no size was given or it did not parse, and in that case maxLength is
				// omitted.
				maxLen = StringUtil.parseInt(getParamValue(PRecord, "odata:csize", i), -1);
				desc = getParamValue(PRecord, "odata:cdescription", i);

				propertiesNode.key(pname).beginObject();
				propertiesNode.putString("description", desc);
				// A long column yields type integer with format int64; an unknown type yields
				// string with no format.
				mapJsonType(dataType, typeDef);
				propertiesNode.putString("type", typeDef[0]);
				if (typeDef[1] != null)
					propertiesNode.putString("format", typeDef[1]);
				if (maxLen > -1)
					propertiesNode.put("maxLength", StringUtil.valueOf(maxLen), false);
				
				// A column is required when it is a key or is not nullable, so a key column is
				// listed even when marked nullable.
				if (!bNullable || bKey)
				{
					if (reqArray == null)
					{
						reqArray = new JsonBuilder();
						reqArray.beginArray();
					}
					reqArray.addValue(pname);
				}
				propertiesNode.endObject();
				
				// Key names and raw data types are kept in column order for the by-key path
				// parameters built later.
				if (bKey)
				{
					keyNames.add(pname);
					keyTypes.add(dataType);
				}
			}

			propertiesNode.endObject();
			if (reqArray != null)
			{
				reqArray.endArray();
				propertiesNode.key("required").appendRaw(reqArray.toString());
			}
			propertiesNode.endObject();
			
			// The schema is stored under the table name, which toDefinitionName rewrites in
			// awsMode.
			definitions.put(toDefinitionName(tableName), propertiesNode.toString(), false);

			JsonBuilder dataNode = new JsonBuilder();
			dataNode.beginObject();
			
			// On the entity-set path, get and post always apply, while delete and put apply here
			// only to singletons, which have no key in their URL.
			for (int i=0; i<methods.length; i++)
			{
				if (StringUtil.equalsIgnoreCase(methods[i], "get"))
				{
					dataNode.key("get").beginObject();
					dataNode.putString("summary", "Return " + tableName);
					dataNode.putString("description", "Returns records from the " + tableName + " entity that match the specified query parameters.  All records will be returned when no parameters are specified.");
					dataNode.key("tags").beginArray().addValue(tableName).endArray();
					dataNode.putString("operationId", "getAll" + tableName);
					
					dataNode.key("parameters").beginArray();
					dataNode.beginObject().putString("name", "$select").putString("in", "query").putString("type", "string").putString("description", "A comma-separated list of properties to include in the results. When this field is left empty, all properties will be returned.").endObject();
					dataNode.beginObject().putString("name", "$orderby").putString("in", "query").putString("type", "string").putString("description", "Order the results by this property in ascending or descending order.  Example for ascending: 'Name ASC' Example for descending: 'Name DESC'").endObject();
					dataNode.beginObject().putString("name", "$top").putString("in", "query").putString("type", "integer").putString("description", "The number of results to return.").endObject();
					dataNode.beginObject().putString("name", "$skip").putString("in", "query").putString("type", "integer").putString("description", "This is the offset of results to skip when returning results.").endObject();
					dataNode.beginObject().putString("name", "$count").putString("in", "query").putString("type", "boolean").putString("description", "When set, the results will return a count of results and not the actual results.").endObject();
					dataNode.beginObject().putString("name", "$filter").putString("in", "query").putString("type", "string").putString("description", "Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();
					dataNode.endArray();
					
					dataNode.key("responses").beginObject();
					dataNode.key("200").beginObject();
					dataNode.putString("description", tableName + " response");
					dataNode.key("schema").beginObject();
					dataNode.putString("type", "object").key("properties").beginObject();
					// For 2.0 and below the array sits under d.results; above 2.0 it sits directly
					// under value.
					if (odataVersion <= 2.0)
					{
						dataNode.key("d").beginObject().putString("type", "object").key("properties").beginObject().key("results");
					}
					else
						dataNode.key("value");
					dataNode.beginObject().putString("type", "array").key("items").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(tableName)).endObject().endObject();
					// Closes the extra properties object and d object opened only in the 2.0
					// branch.
					if (odataVersion <= 2.0)
						dataNode.endObject().endObject();
					dataNode.endObject().endObject().endObject();
					
					dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
					dataNode.endObject();
					
					addSecurity(dataNode);
					dataNode.endObject();
				}
				else if (StringUtil.equalsIgnoreCase(methods[i], "post"))
				{
					dataNode.key("post").beginObject();
					dataNode.putString("summary", "Create " + tableName);
					dataNode.putString("description", "Creates a new " + tableName + " object with the specified parameters.");
					dataNode.key("tags").beginArray().addValue(tableName).endArray();
					dataNode.putString("operationId", "create" + tableName);
					
					dataNode.key("parameters").beginArray();
					dataNode.beginObject()
						.putString("name", tableName)
						.putString("in", "body")
						.put("required", "true", false)
						.putString("description", "The " + tableName + " entity to post");
					dataNode.key("schema").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(tableName)).endObject();
					dataNode.endObject().endArray();
					
					dataNode.key("responses").beginObject();
					dataNode.key("201").beginObject(); 
					dataNode.putString("description", tableName + " created");
					dataNode.key("schema").beginObject();
					// The same version rule as for get: at 2.0 and below the created entity is
					// wrapped in d.
					if (odataVersion <= 2.0)
						dataNode.putString("type", "object").key("properties").beginObject().key("d").beginObject();
					dataNode.putString("$ref", definitionsPrefix + toDefinitionName(tableName));
					if (odataVersion <= 2.0)
						dataNode.endObject().endObject();
					dataNode.endObject().endObject();
					
					dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
					dataNode.endObject();
					
					addSecurity(dataNode);
					dataNode.endObject();
				}
				else if (isSingleton && StringUtil.equalsIgnoreCase(methods[i], "delete"))
				{
					dataNode.key("delete").beginObject();
					dataNode.putString("summary", "Delete " + tableName);
					dataNode.putString("description", "Deletes the specified " + tableName + " object.");
					dataNode.key("tags").beginArray().addValue(tableName).endArray();
					dataNode.putString("operationId", "delete" + tableName);
					// A singleton delete takes no parameters, so the list is empty.
					dataNode.key("parameters").beginArray().endArray();
					
					dataNode.key("responses").beginObject();
					dataNode.key("204").beginObject().putString("description", tableName + " deleted").endObject();
					
					dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
					dataNode.endObject();
					
					addSecurity(dataNode);
					dataNode.endObject();
				}
				else if (isSingleton && StringUtil.equalsIgnoreCase(methods[i], "put"))
				{
					dataNode.key("put").beginObject();
					dataNode.putString("summary", "Update " + tableName);
					dataNode.putString("description", "Updates the specified " + tableName + " object.");
					dataNode.key("tags").beginArray().addValue(tableName).endArray();
					dataNode.putString("operationId", "update" + tableName);
					
					dataNode.key("parameters").beginArray();
					dataNode.beginObject()
						.putString("name", tableName)
						.putString("in", "body")
						.put("required", "true", false)
						.putString("description", "The " + tableName + " entity to update.");
					dataNode.key("schema").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(tableName)).endObject().endObject();
					dataNode.endArray();
						
					dataNode.key("responses").beginObject();
					dataNode.key("204").beginObject().putString("description", tableName + " updated").endObject();
										
					dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
					dataNode.endObject();
					
					addSecurity(dataNode);
					dataNode.endObject();
				}
			}
			
			dataNode.endObject();
			// All entity-set operations go under /<table> as one object.
			paths.put("/" + tableName, dataNode.toString(), false);
			
			// Each get in the method list also produces /<table>/$count, which returns plain text
			// and takes only a $filter parameter.
			for (int i=0; i<methods.length; i++)
			{
				if (StringUtil.equalsIgnoreCase(methods[i], "get"))
				{
					// reset clears the builder so that it can be reused for a new path object.
					dataNode.reset().beginObject().key("get").beginObject();
					dataNode.putString("summary", "Return count of " + tableName);
					dataNode.putString("description", "Returns count of records from the " + tableName + " entity that match the specified query parameters.  All count will be returned when no parameters are specified.");
					dataNode.key("tags").beginArray().addValue(tableName).endArray();
					dataNode.putString("operationId", "get" + tableName + "Count");
					
					dataNode.key("parameters").beginArray();
					dataNode.beginObject().putString("name", "$filter").putString("in", "query").putString("type", "string").putString("description", "Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();
					dataNode.endArray();
					
					dataNode.key("produces").beginArray().addValue("text/plain; charset=utf-8").endArray();
					
					dataNode.key("responses").beginObject();
					dataNode.key("200").beginObject();
					dataNode.putString("description", "The count");
					dataNode.key("schema").beginObject();
					// Gives a string schema, or a StringResponse reference in awsMode; format
					// int32 is then added to that same schema object.
					addStringResponseSchema(dataNode, definitionsPrefix);
					dataNode.putString("format", "int32").endObject().endObject();
					
					dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
					dataNode.endObject();
					
					addSecurity(dataNode);
					dataNode.endObject();
					dataNode.endObject();
					
					paths.put("/" + tableName + "/$count", dataNode.toString(), false);
				}

			}

				
			// Keyed paths are made only for tables, never for singletons, and only when at least
			// one column is a key.
			if ((isSingleton == false) && (keyNames.size() > 0))
			{
				// One key Id gives /Orders('{Id}'); two keys A and B give
				// /Orders(A='{A}',B='{B}'). Key names are written only when there is more than one
				// key, and the trailing comma is cut off at the end.
				String url = "/" + tableName + "(";
				JsonBuilder parameters = new JsonBuilder();
				for (int i=0; i<keyNames.size(); i++)
				{
					pname = keyNames.get(i);
					parameters.beginObject().putString("name", pname).putString("in", "path").putString("description", "The key " + pname).put("required", "true", false);
					// The key's type comes from its stored odata:cdatatype, mapped the same way as
					// in the schema.
					mapJsonType(keyTypes.get(i), typeDef);
					parameters.putString("type", typeDef[0]);
					if (typeDef[1] != null)
						parameters.putString("format", typeDef[1]);
					parameters.endObject();
					if (keyNames.size() > 1)
						url = url + pname + "=";
					url = url + "'{" + pname + "}',";
				}
				url = url.substring(0, url.length()-1) + ")";
				
				dataNode.reset().beginObject();

				// The by-key path offers get, delete and put, each sharing the key parameters
				// built above.
				for (int i=0; i<methods.length; i++)
				{
					if (StringUtil.equalsIgnoreCase(methods[i], "get"))
					{
						dataNode.key("get").beginObject();
						dataNode.putString("summary", "Return a single " + tableName);
						dataNode.putString("description", "Returns a single " + tableName + " object using the specified key.");
						dataNode.key("tags").beginArray().addValue(tableName).endArray();
						dataNode.putString("operationId", "get" + tableName);
						
						dataNode.key("parameters").beginArray();
						// The key parameters come before the $select query parameter.
						dataNode.appendRaw(parameters.toString());
						dataNode.beginObject().putString("name", "$select").putString("in", "query").putString("type", "string").putString("description", "Select structural property").endObject();
						dataNode.endArray();
						
						dataNode.key("responses").beginObject();
						dataNode.key("200").beginObject();
						dataNode.putString("description", tableName + " response");
						dataNode.key("schema").beginObject();
						if (odataVersion <= 2.0)
							dataNode.putString("type", "object").key("properties").beginObject().key("d").beginObject();
						dataNode.putString("$ref", definitionsPrefix + toDefinitionName(tableName));
						if (odataVersion <= 2.0)
							dataNode.endObject().endObject();
						dataNode.endObject().endObject();
						
						dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
						dataNode.endObject();
						
						addSecurity(dataNode);
						dataNode.endObject();
					}
					else if (StringUtil.equalsIgnoreCase(methods[i], "delete"))
					{
						dataNode.key("delete").beginObject();
						dataNode.putString("summary", "Delete " + tableName);
						dataNode.putString("description", "Deletes the specified " + tableName + " object.");
						dataNode.key("tags").beginArray().addValue(tableName).endArray();
						dataNode.putString("operationId", "delete" + tableName);
						dataNode.key("parameters").beginArray();
						dataNode.appendRaw(parameters.toString());
						dataNode.endArray();
						
						dataNode.key("responses").beginObject();
						dataNode.key("204").beginObject().putString("description", tableName + " deleted").endObject();
						
						dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
						dataNode.endObject();
						
						addSecurity(dataNode);
						dataNode.endObject();
					}
					else if (StringUtil.equalsIgnoreCase(methods[i], "put"))
					{
						dataNode.key("put").beginObject();
						dataNode.putString("summary", "Update " + tableName);
						dataNode.putString("description", "Updates the specified " + tableName + " object.");
						dataNode.key("tags").beginArray().addValue(tableName).endArray();
						dataNode.putString("operationId", "update" + tableName);
						dataNode.key("parameters").beginArray();
						dataNode.appendRaw(parameters.toString());
						dataNode.beginObject()
							.putString("name", tableName)
							.putString("in", "body")
							.put("required", "true", false)
							.putString("description", "The " + tableName + " entity to update.");
						dataNode.key("schema").beginObject().putString("$ref", definitionsPrefix + toDefinitionName(tableName)).endObject().endObject();
						dataNode.endArray();
						
						dataNode.key("responses").beginObject();
						dataNode.key("200").beginObject();
						dataNode.putString("description", "EntitySet " + tableName);
						dataNode.key("schema").beginObject();
						if (odataVersion <= 2.0)
							dataNode.putString("type", "object").key("properties").beginObject().key("d").beginObject();
						dataNode.putString("$ref", definitionsPrefix + toDefinitionName(tableName));
						if (odataVersion <= 2.0)
							dataNode.endObject().endObject();
						dataNode.endObject().endObject();
						// put lists both a 200 response carrying the entity and a 204 with no
						// body.
						dataNode.key("204").beginObject().putString("description", tableName + " updated").endObject();
						
						dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
						dataNode.endObject();
						
						addSecurity(dataNode);
						dataNode.endObject();
					}
				}

				dataNode.endObject();
				paths.put(url, dataNode.toString(), false);
				
				
				// Property value path under the keyed entity URL.
				
				for (int i=0; i<methods.length; i++)
				{
					// For each get, adds a path that returns one property's value as plain text,
					// taking the key parameters plus a propertyName path parameter.
					if (StringUtil.equalsIgnoreCase(methods[i], "get"))
					{
						dataNode.reset().beginObject().key("get").beginObject();
						dataNode.putString("summary", "Return specified property value of specified " + tableName);
						dataNode.putString("description", "Returns property value of " + tableName + " object using the specified key and property name.");
						dataNode.key("tags").beginArray().addValue(tableName).endArray();
						dataNode.putString("operationId", "get" + tableName + "Property");
						dataNode.key("parameters").beginArray();
						dataNode.appendRaw(parameters.toString());
						dataNode.beginObject()
							.putString("name", "propertyName")
							.putString("in", "path")
							.putString("type", "string")
							.putString("description", "The property name")
							.put("required", "true", false).endObject();
						dataNode.endArray();

						dataNode.key("produces").beginArray().addValue("text/plain; charset=utf-8").endArray();
						
						dataNode.key("responses").beginObject();
						dataNode.key("200").beginObject();
						dataNode.putString("description", "The property value");
						dataNode.key("schema").beginObject().putString("type", "string").endObject().endObject();
						
						dataNode.put(errorResponseCode(), unexpectedErrorResponse, false);
						dataNode.endObject();
						
						addSecurity(dataNode);
						dataNode.endObject();
						dataNode.endObject();
					
						paths.put(url + "/{propertyName}/$value", dataNode.toString(), false);
					}
				}
			}
		}
	}
	
	// Internal.
	
	protected String toDefinitionName(String PName)
	{
		// Outside awsMode, names are returned unchanged, as are empty names and names without an
		// underscore.
		if (!awsMode)
			return PName;

		if (StringUtil.isEmpty(PName))
			return PName;
		if (PName.indexOf('_') <= -1)
			return PName;
		StringBuilder LResult = new StringBuilder();
		char LChar;
		// An underscore followed by another character is dropped, that character is upper-cased,
		// and the loop skips past it. An underscore followed by another underscore, or at the end,
		// is just dropped. Orders_input gives OrdersInput, and a__b gives aB.
		for (int i=0; i<PName.length(); i++)
		{
			LChar = PName.charAt(i);
			if (LChar == '_')
			{
				if (i >= PName.length()-1)
					continue;
				if (PName.charAt(i+1) != '_')
				{
					LResult.append(Character.toUpperCase(PName.charAt(i+1)));
					i++;
				}
			}
			else
				LResult.append(LChar);
		}
		return LResult.toString();
	}	
	
	protected String errorResponseCode()
	{
		// The key under responses for the unexpected-error entry: 400 in awsMode, otherwise
		// default.
		return awsMode ? "400" : "default";
	}
	
	protected void addStringResponseSchema(JsonBuilder PSchema, String PPrefix)
	{
		// Must agree with addStringResponseDefinition, which creates the StringResponse schema
		// only in awsMode.
		if (awsMode)
			PSchema.putString("$ref", PPrefix + "StringResponse");
		else
			PSchema.putString("type", "string");
	}
	
	protected void addStringResponseDefinition(JsonBuilder PDefinitions)
	{
		// Called from visitNode after awsMode has been set there.
		if (awsMode)
			PDefinitions.key("StringResponse").beginObject().putString("type", "string").endObject();
	}
		
    /**
     * Each operation lists three security requirements, each with an empty scope list; in Swagger
     * 2.0, meeting any one of them is enough.
     */
    protected static void addSecurity(JsonBuilder PNode)
    {
    	PNode.key("security").beginArray();
    	PNode.beginObject().key("basic").beginArray().endArray().endObject();
    	PNode.beginObject().key("authtoken_header").beginArray().endArray().endObject();
    	PNode.beginObject().key("authtoken_query").beginArray().endArray().endObject();
    	PNode.endArray();
	}
    
	/**
	 * Returns the value at one index of a multi-valued attribute as a string. It returns null when
	 * the record, the name or the index is unusable, and any exception, such as an index past the
	 * end, also gives null.
	 */
	protected static String getParamValue(Attribute PRecord, String PColName, int PColIndex)
	{
		try
		{
			if (PRecord == null)
				return null;
			if (StringUtil.isEmpty(PColName))
				return null;
			if (PColIndex < 0)
				return null;
			Vector values = PRecord.getValues(PColName, false);
			if ((values == null) && (PColIndex >= values.size()))
				return null;
			Object LObj = values.elementAt(PColIndex);
			if (LObj == null)
				return null;
			return LObj.toString();
		}
		catch (Exception E)
		{
			return null;
		}
	}
	
	/**
	 * Maps a data type name, ignoring case, to a JSON Schema type and format written into the
	 * caller's two-slot array. Unmatched or null names give string with no format; date and
	 * datetime stay string with a date or date-time format; decimal gives number with no format.
	 */
	protected static void mapJsonType(String PDefType, String[] PResultType)
	{
		String type = "string";
		String format = null;
		
		if (StringUtil.equalsIgnoreCase(PDefType, "int"))
		{
			type = "integer";
			format = "int32";
		}
		else if (StringUtil.equalsIgnoreCase(PDefType, "long"))
		{
			type = "integer";
			format = "int64";
		}
		else if (StringUtil.equalsIgnoreCase(PDefType, "double"))
		{
			type = "number";
			format = "double";
		}
		else if (StringUtil.equalsIgnoreCase(PDefType, "boolean") || StringUtil.equalsIgnoreCase(PDefType, "bool"))
			type = "boolean";
		else if (StringUtil.equalsIgnoreCase(PDefType, "decimal"))
			type = "number";
		else if (StringUtil.equalsIgnoreCase(PDefType, "date"))
			format = "date";
		else if (StringUtil.equalsIgnoreCase(PDefType, "datetime"))
			format = "date-time";
		
		// Both slots are always written, so a format left over from an earlier call never carries
		// over.
		PResultType[0] = type;
		PResultType[1] = format;
	}
}
