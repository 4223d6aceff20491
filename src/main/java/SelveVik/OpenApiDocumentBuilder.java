/*
 * Builds an OpenAPI 3.0.1 description of an OData-style service as JSON text, through JsonBuilder
 * calls on the inherited info, paths and definitions builders. visitNode writes the document
 * header, title and server URL, then opens the paths and definitions objects, so it has to run
 * before addActionPaths and addTablePaths, which append path entries and schema definitions into
 * them. Schemas are referenced through a shared components/schemas prefix, and each operation ends
 * with a prebuilt error response followed by whatever addSecurity adds. The odataVersion value set
 * in visitNode decides whether entity response bodies are wrapped in a d object.
 */
package SelveVik;

import java.util.Vector;

public class OpenApiDocumentBuilder extends SwaggerGenerator {
    /**
     * Joined to definition names to form every $ref value here, and also handed to
     * addStringResponseSchema.
     */
    private static String schemaRefPrefix = "#/components/schemas/";
    /**
     * Prebuilt catch-all error response with an application/json body that references the
     * CDataError schema; it is inserted as written under errorResponseCode() in each JSON
     * operation.
     */
    private static String jsonErrorResponse = "{\"description\":\"Unexpected error\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\""
            + schemaRefPrefix + "CDataError\"}}}}";
    /**
     * Same error response with a text/plain UTF-8 body, used by the $count and property $value
     * operations, whose success bodies are also plain text.
     */
    private static String plainTextErrorResponse = "{\"description\":\"Unexpected error\",\"content\":{\"text/plain; charset=utf-8\":{\"schema\":{\"$ref\":\""
            + schemaRefPrefix + "CDataError\"}}}}";

    /**
     * Starts the document: writes the openapi version, the info block and the servers list into
     * info, then opens paths and definitions and adds the string response definition. paths and
     * definitions are opened only here, so the add*Paths methods depend on this call having run
     * first.
     */
    @Override
    public void visitNode(Context ctx) throws CodedException2 {
        // Set from whether the options text contains aws, as RsbUtils.containsText reports.
        awsMode = RsbUtils.containsText("aws", ctx.options);
        // The Content-Type header is set only when a _httpheaders item exists; without one, no
        // header is touched.
        if (ctx.getItem("_httpheaders") != null) {
            ctx.getItem("_httpheaders").setValue("Content-Type", "application/json;charset=utf-8");
        }

        // odataVersion changes only when odata:defaultversion has a value, and text that does not
        // parse as a number gives 4.0. A value of 2.0 selects the d-wrapped response shapes below,
        // while 4.0 or an unparseable value selects the value-array form.
        if (!StringUtil.isEmpty(ctx.getRootItem().getValueOrDefault("odata:defaultversion", true))) {
            odataVersion = StringUtil.parseDouble(ctx.getRootItem().getValueOrDefault("odata:defaultversion", true),
                    4.0, StringUtil.emptyLocale);
        }

        // The title starts as OpenAPI and gets the first rsbGetInfo row's info:title as a prefix,
        // so a title of Sales yields Sales OpenAPI. A null or empty result, an empty title or any
        // exception leaves the plain default.
        String defaultName = "OpenAPI";
        try {
            ScriptCallContext c = new ScriptCallContext(ctx);
            ResultRow[] rows = c.evaluate("rsbGetInfo?name=api.rsc", (ResultRow) null);
            if (rows != null && rows.length > 0) {
                if (!StringUtil.isEmpty(rows[0].getValue("info:title"))) {
                    defaultName = rows[0].getValue("info:title") + " " + defaultName;
                }
            }
        } catch (Exception e) {
        }

        // The info object is opened here but not closed in this method. The info block is built in
        // a separate JsonBuilder and passed with false, the same flag used wherever prebuilt JSON
        // or the literal true is inserted.
        info.beginObject().put("openapi", "3.0.1");
        JsonBuilder jb = new JsonBuilder();
        jb.beginObject();
        jb.put("title", defaultName);
        jb.put("version", "1.0.0");
        jb.endObject();
        info.put("info", jb.toString(), false);

        // A servers entry is written only when there is a current session with a parser; otherwise
        // the document has none.
        SessionContext sc = ThreadContext.current();
        if (sc != null) {
            ScriptHostRequest parser = sc.getParser();
            if (parser != null) {
                // An explicit odata:link on the root item takes priority, and the URL is rebuilt
                // from parser values only when that link is empty.
                String selfLink = ctx.getRootItem().getValue("odata:link");
                if (StringUtil.isEmpty(selfLink)) {
                    String metadataPath = parser.getNullLiteral();
                    // The string is cut at the last $oas, matched ignoring case, only when it
                    // occurs after the first character. For example /svc/$OAS becomes /svc/, and
                    // the loop below then strips trailing slashes to leave /svc.
                    int idx = StringUtil.toLowerCaseInvariant(metadataPath).lastIndexOf("$oas");
                    if (idx > 0) {
                        metadataPath = metadataPath.substring(0, idx);
                    }
                    while (metadataPath.endsWith("/")) {
                        metadataPath = metadataPath.substring(0, metadataPath.length() - 1);
                    }
                    // The scheme is https only when parser.quoteValue("https") equals ON ignoring
                    // case; any other value gives http. The URL is then the scheme, ://, the
                    // parser.quoteName("host") value and the trimmed path.
                    String encrypt = "http";
                    if (StringUtil.equalsIgnoreCaseDefault(parser.quoteValue("https"), "ON")) {
                        encrypt = "https";
                    }
                    selfLink = encrypt + "://" + parser.quoteName("host") + metadataPath;
                }

                info.key("servers").beginArray().beginObject().put("url", selfLink).endObject().endArray();
            }
        }

        // These objects are left open on return so later add*Paths calls can put their entries
        // into them.
        paths.beginObject();
        definitions.beginObject();
        addStringResponseDefinition(definitions);
    }

    /**
     * Describes one action as a POST on /actionName. Parameters are split by odata:pmode: input
     * ones become string properties of an _input object schema used as the request body, and
     * output ones become properties of an _output array-of-objects schema used as the 200 body.
     * Parameters in any other mode are dropped. Each schema is defined only when at least one
     * parameter of that mode exists.
     */
    @Override
    protected void addActionPaths(Attribute e) throws CodedException2 {
        // Entry i of each odata:p* list, read through getParamValue with the same index, describes
        // the parameter at position i here.
        Vector params = e.getValues("odata:pname", false);
        String actionName = e.getValue("odata:action");
        JsonBuilder jb = new JsonBuilder();

        jb.beginObject().key("post").beginObject();
        jb.put("summary", e.getValue("odata:description"));
        jb.put("description", e.getValue("odata:description"));
        jb.key("tags").beginArray().addElement(actionName).endArray();

        // These builders are created lazily, so a null one later means no parameters of that kind
        // exist. That null check decides whether requestBody, the required list, the response
        // content and the matching definitions are emitted.
        JsonBuilder requestProperties = null;
        JsonBuilder requestRequired = null;
        JsonBuilder responseProperties = null;

        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                String col = (String) params.get(i);
                // A prequired value that does not parse as a strict boolean falls back to false.
                boolean required = StringUtil.parseBooleanStrict(getParamValue(e, "odata:prequired", i), false);
                String description = getParamValue(e, "odata:pdescription", i);
                String pmode = getParamValue(e, "odata:pmode", i);
                String defval = getParamValue(e, "odata:pdefault", i);

                // The mode match ignores case, and a mode that is neither input nor output matches
                // no branch, so that parameter appears nowhere in the output.
                if (StringUtil.equalsIgnoreCaseDefault(pmode, "input")) {
                    if (requestProperties == null) {
                        requestProperties = new JsonBuilder();
                    }

                    // Every input is typed as string whatever its real type, and a default is
                    // added only when it is non-empty.
                    requestProperties.key(col).beginObject();
                    requestProperties.put("type", "string");
                    requestProperties.put("description", description);

                    if (required) {
                        if (requestRequired == null) {
                            // requestRequired holds bare elements without array brackets; the
                            // brackets are supplied when it is placed into the definition's
                            // required array below.
                            requestRequired = new JsonBuilder();
                        }
                        requestRequired.addElement(col);
                    }

                    if (!StringUtil.isEmpty(defval)) {
                        requestProperties.put("default", defval);
                    }

                    requestProperties.endObject();
                } else if (StringUtil.equalsIgnoreCaseDefault(pmode, "output")) {
                    if (responseProperties == null) {
                        responseProperties = new JsonBuilder();
                    }

                    responseProperties.key(col).beginObject();
                    responseProperties.put("type", "string");
                    responseProperties.put("description", description).endObject();
                }
            }
        }

        // For an action named Send these come from Send_input and Send_output through
        // toDefinitionName. The same name serves as both the $ref target and the definition key,
        // so the two stay matched.
        String requestName = toDefinitionName(actionName + "_input");
        String responseName = toDefinitionName(actionName + "_output");

        if (requestProperties != null) {
            jb.key("requestBody").beginObject();
            jb.key("content").beginObject();
            jb.key("application/json").beginObject();
            jb.key("schema").beginObject();
            jb.put("$ref", schemaRefPrefix + requestName);
            jb.endObject().endObject().endObject();
            // The body is marked required only if at least one input parameter is required;
            // otherwise the required key is left out.
            if (requestRequired != null) {
                jb.put("required", "true", false);
            }
            jb.endObject();

            definitions.key(requestName).beginObject();
            definitions.put("type", "object");

            // The input schema is an object whose properties come from requestProperties, which
            // has no braces of its own and is wrapped in the properties object here.
            if (requestRequired != null) {
                definitions.key("required").beginArray().addRaw(requestRequired.toString()).endArray();
            }

            definitions.key("properties").beginObject();
            definitions.addRaw(requestProperties.toString()).endObject();
            definitions.endObject();
        }

        jb.key("responses").beginObject();
        jb.key("200").beginObject();
        jb.put("description", "The action result");

        // Without output parameters the 200 response has only a description, and no content or
        // output definition is written.
        if (responseProperties != null) {
            jb.key("content").beginObject();
            jb.key("application/json").beginObject();
            jb.key("schema").beginObject();
            jb.put("$ref", schemaRefPrefix + responseName);
            jb.endObject().endObject().endObject();

            definitions.key(responseName).beginObject();
            definitions.put("type", "array");
            definitions.key("items").beginObject();
            definitions.put("type", "object");
            definitions.key("properties").beginObject();
            definitions.addRaw(responseProperties.toString()).endObject().endObject().endObject();
        }

        jb.endObject();

        // The error response goes under the key errorResponseCode() returns, after the 200 entry
        // has been closed.
        jb.put(errorResponseCode(), jsonErrorResponse, false);
        jb.endObject();

        // Called after the responses object is closed and before the post object closes, so
        // anything addSecurity writes sits inside the post operation.
        addSecurity(jb);

        jb.endObject().endObject();

        // The whole post object is stored as prebuilt JSON under / plus the action name.
        paths.put("/" + actionName, jb.toString(), false);
    }

    /**
     * Describes one table. It writes a schema definition from the table's columns, then a
     * collection path, a $count path and, for keyed tables without collection-level writes, an
     * entity path and a property-value path. Which operations appear depends on the
     * comma-separated odata:methods list, matched ignoring case. With collectionLevelWrites,
     * delete and put sit on the collection path and no entity paths are built; without it, they
     * appear only on the entity path.
     */
    @Override
    protected void addTablePaths(Attribute table, boolean collectionLevelWrites) throws CodedException2 {
        Vector columns = table.getValues("odata:cname", false);
        String tableName = table.getValue("odata:table");
        String[] methods = StringUtil.split(table.getValue("odata:methods"), true, ",", true);
        // Nothing is emitted unless the table has columns, at least one method and a non-null
        // name.
        if (columns != null && columns.size() > 0 && methods != null && methods.length > 0 && tableName != null) {
            Vector keyCols = new Vector();
            Vector keyTypes = new Vector();

            // Iterate through the columns for the table schema definition
            JsonBuilder jb = new JsonBuilder();
            JsonBuilder jbRequired = null;

            // Add columns
            jb.beginObject().put("type", "object");
            jb.key("properties").beginObject();

            // Two-slot buffer filled by mapJsonType: slot 0 is written as type and slot 1, when
            // non-null, as format. It is reused for every column and later for key parameters, so
            // each read must follow its own mapJsonType call.
            String[] jsonInfo = new String[2];
            for (int i = 0; i < columns.size(); i++) {
                // The prefix-stripped name is what appears as the property, in the required list
                // and as the key path parameter.
                String col = RsbUtils.stripPrefix((String) columns.get(i));

                boolean isKey = StringUtil.parseBooleanStrict(getParamValue(table, "odata:iskey", i), false);
                // Fallbacks: an unparseable iskey means not a key, an unparseable isnullable means
                // nullable, and an unparseable size gives -1, which omits maxLength; a size of 0
                // is still written.
                boolean isNullable = StringUtil.parseBooleanStrict(getParamValue(table, "odata:isnullable", i), true);
                String dataType = getParamValue(table, "odata:cdatatype", i);
                int maxLength = StringUtil.parseInt(getParamValue(table, "odata:csize", i), -1);
                String description = getParamValue(table, "odata:cdescription", i);

                jb.key(col).beginObject();
                jb.put("description", description);
                mapJsonType(dataType, jsonInfo);

                jb.put("type", jsonInfo[0]);
                if (jsonInfo[1] != null) {
                    jb.put("format", jsonInfo[1]);
                }

                if (maxLength > -1) {
                    jb.put("maxLength", StringUtil.formatInt(maxLength), false);
                }

                // A column is required when it is not nullable or is a key, so a key column is
                // listed even if it is marked nullable.
                if (!isNullable || isKey) {
                    if (jbRequired == null) {
                        jbRequired = new JsonBuilder();
                        jbRequired.beginArray();
                    }

                    jbRequired.addElement(col);
                }

                jb.endObject();
                // Key columns and their raw data types are kept in parallel vectors with matching
                // indexes for the key parameters built later.
                if (isKey) {
                    keyCols.add(col);
                    keyTypes.add(dataType);
                }
            }
            jb.endObject();
            // The required array is closed and attached only if at least one column was required.
            if (jbRequired != null) {
                jbRequired.endArray();
                jb.key("required").addRaw(jbRequired.toString());
            }
            jb.endObject();
            // Stored under toDefinitionName(tableName), the same name every $ref below points to.
            definitions.put(toDefinitionName(tableName), jb.toString(), false);

            // Collects the operations for the collection path; any method other than get, post,
            // delete or put adds nothing.
            JsonBuilder jbPaths = new JsonBuilder();
            jbPaths.beginObject();

            // Add paths
            for (int i = 0; i < methods.length; i++) {
                // The collection GET lists $select, $orderby, $top, $skip, $count and $filter as
                // query parameters, none of them marked required.
                if (StringUtil.equalsIgnoreCaseDefault(methods[i], "get")) {
                    jbPaths.key("get").beginObject();
                    jbPaths.put("summary", "Return " + tableName);
                    jbPaths.put("description",
                            "Returns records from the " + tableName
                                    + " entity that match the specified query parameters.  All records will be returned when no parameters are specified.");
                    jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                    jbPaths.put("operationId", "getAll" + tableName);
                    jbPaths.key("parameters").beginArray();

                    jbPaths.beginObject().put("name", "$select").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "string").endObject();
                    jbPaths.put("description",
                            "A comma-separated list of properties to include in the results. When this field is left empty, all properties will be returned.").endObject();

                    jbPaths.beginObject().put("name", "$orderby").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "string").endObject();
                    jbPaths.put("description",
                            "Order the results by this property in ascending or descending order.  Example for ascending: 'Name ASC' Example for descending: 'Name DESC'").endObject();

                    jbPaths.beginObject().put("name", "$top").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "integer").endObject();
                    jbPaths.put("description", "The number of results to return.").endObject();

                    jbPaths.beginObject().put("name", "$skip").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "integer").endObject();
                    jbPaths.put("description", "This is the offset of results to skip when returning results.")
                            .endObject();

                    jbPaths.beginObject().put("name", "$count").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "boolean").endObject();
                    jbPaths.put("description",
                            "When set, the results will return a count of results and not the actual results.")
                            .endObject();
                    jbPaths.beginObject().put("name", "$filter").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "string").endObject();
                    jbPaths.put("description",
                            "Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();

                    jbPaths.endArray();
                    jbPaths.key("responses").beginObject();
                    jbPaths.key("200").beginObject();
                    jbPaths.put("description", tableName + " response");
                    jbPaths.key("content").beginObject();
                    jbPaths.key("application/json").beginObject();
                    jbPaths.key("schema").beginObject();
                    jbPaths.put("type", "object");
                    jbPaths.key("properties").beginObject();
                    // At odataVersion 2.0 or below, the array sits at d.results inside a d object;
                    // above that it sits under value. So version 2.0 yields
                    // properties.d.properties.results and version 4.0 yields properties.value.
                    if (odataVersion <= 2.0) {
                        jbPaths.key("d").beginObject().put("type", "object").key("properties").beginObject()
                                .key("results");
                    } else {
                        jbPaths.key("value");
                    }
                    jbPaths.beginObject().put("type", "array");
                    jbPaths.key("items").beginObject();
                    jbPaths.put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                    jbPaths.endObject().endObject();
                    // These two closes match the d object and its properties opened above, which
                    // keeps the nesting balanced for both versions.
                    if (odataVersion <= 2.0) {
                        jbPaths.endObject().endObject();
                    }
                    jbPaths.endObject().endObject().endObject().endObject().endObject();

                    jbPaths.put(errorResponseCode(), jsonErrorResponse, false);
                    jbPaths.endObject();
                    addSecurity(jbPaths);
                    jbPaths.endObject();
                } else if (StringUtil.equalsIgnoreCaseDefault(methods[i], "post")) {
                    jbPaths.key("post").beginObject();
                    jbPaths.put("summary", "Create " + tableName);
                    jbPaths.put("description", "Creates a new " + tableName + " object with the specified parameters.");
                    jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                    jbPaths.put("operationId", "create" + tableName);

                    jbPaths.key("requestBody").beginObject();
                    jbPaths.put("description", "The " + tableName + " entity to post");

                    jbPaths.key("content").beginObject();
                    jbPaths.key("application/json").beginObject();
                    jbPaths.key("schema").beginObject();
                    jbPaths.put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                    jbPaths.endObject().endObject().endObject();

                    jbPaths.put("required", "true", false);
                    jbPaths.endObject();

                    jbPaths.key("responses").beginObject();
                    jbPaths.key("201").beginObject();
                    jbPaths.put("description", tableName + " created");
                    jbPaths.key("content").beginObject();
                    jbPaths.key("application/json").beginObject();
                    jbPaths.key("schema").beginObject();
                    if (odataVersion <= 2.0) {
                        jbPaths.put("type", "object");
                        jbPaths.key("properties").beginObject().key("d").beginObject();
                    }
                    jbPaths.put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                    if (odataVersion <= 2.0) {
                        jbPaths.endObject().endObject();
                    }
                    jbPaths.endObject().endObject().endObject().endObject();

                    jbPaths.put(errorResponseCode(), jsonErrorResponse, false);
                    jbPaths.endObject();
                    addSecurity(jbPaths);
                    jbPaths.endObject();
                } else if (collectionLevelWrites && StringUtil.equalsIgnoreCaseDefault(methods[i], "delete")) {
                    jbPaths.key("delete").beginObject();

                    jbPaths.put("summary", "Delete " + tableName);
                    jbPaths.put("description", "Deletes the specified " + tableName + " object.");
                    jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                    jbPaths.put("operationId", "delete" + tableName);

                    jbPaths.key("parameters").beginArray().endArray();

                    jbPaths.key("responses").beginObject();
                    jbPaths.key("204").beginObject().put("description", tableName + " deleted");
                    jbPaths.endObject().put(errorResponseCode(), jsonErrorResponse, false).endObject();

                    addSecurity(jbPaths);
                    jbPaths.endObject();
                } else if (collectionLevelWrites && StringUtil.equalsIgnoreCaseDefault(methods[i], "put")) {
                    jbPaths.key("put").beginObject();
                    jbPaths.put("summary", "Update " + tableName);
                    jbPaths.put("description", "Updates the specified " + tableName + " object.");
                    jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                    jbPaths.put("operationId", "update" + tableName);

                    jbPaths.key("requestBody").beginObject();
                    jbPaths.put("description", "The " + tableName + " entity to update.");
                    jbPaths.put("required", "true", false);

                    jbPaths.key("content").beginObject().key("application/json").beginObject();
                    jbPaths.key("schema").beginObject().put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                    jbPaths.endObject().endObject().endObject().endObject();

                    jbPaths.key("responses").beginObject();
                    jbPaths.key("204").beginObject().put("description", tableName + " updated");

                    jbPaths.key("content").beginObject().endObject().endObject();

                    jbPaths.put(errorResponseCode(), jsonErrorResponse, false);
                    jbPaths.endObject();
                    addSecurity(jbPaths);
                    jbPaths.endObject();
                }
            }

            jbPaths.endObject();
            // The collection path is stored before jbPaths is reused for the entries that follow.
            paths.put("/" + tableName, jbPaths.toString(), false);

            // Add custom paths for $count
            for (int i = 0; i < methods.length; i++) {
                // Only a get method produces the /table/$count path. Each new entry starts after
                // nextEntry on the reused builder, and the count is described as a plain-text
                // int32 with $filter as its only parameter.
                if (StringUtil.equalsIgnoreCaseDefault(methods[i], "get")) {
                    jbPaths.nextEntry().beginObject().key("get").beginObject();
                    jbPaths.put("summary", "Return count of " + tableName);
                    jbPaths.put("description",
                            "Returns count of records from the " + tableName
                                    + " entity that match the specified query parameters.  All count will be returned when no parameters are specified.");
                    jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                    jbPaths.put("operationId", "get" + tableName + "Count");
                    jbPaths.key("parameters").beginArray();

                    jbPaths.beginObject().put("name", "$filter").put("in", "query");
                    jbPaths.key("schema").beginObject().put("type", "string").endObject();
                    jbPaths.put("description",
                            "Use this to filter the results by specific property values. For example, you can use the following filter to retrieve records with the name 'John': $filter=Name eq 'John'").endObject();

                    jbPaths.endArray();
                    jbPaths.key("responses").beginObject();
                    jbPaths.key("200").beginObject();
                    jbPaths.put("description", "The count");

                    jbPaths.key("content").beginObject();
                    jbPaths.key("text/plain; charset=utf-8").beginObject();
                    jbPaths.key("schema").beginObject();
                    addStringResponseSchema(jbPaths, schemaRefPrefix);
                    jbPaths.put("format", "int32").endObject().endObject().endObject();
                    jbPaths.endObject();
                    jbPaths.put(errorResponseCode(), plainTextErrorResponse, false);
                    jbPaths.endObject();
                    addSecurity(jbPaths);
                    jbPaths.endObject().endObject();
                    paths.put("/" + tableName + "/$count", jbPaths.toString(), false);
                }
            }

            // Entity paths need key columns, so a table without keys, or any table under
            // collectionLevelWrites, gets none.
            if (!collectionLevelWrites && keyCols.size() > 0) {
                String keyFilter = "/" + tableName + "(";
                boolean isCompositeKey = keyCols.size() > 1;
                JsonBuilder jbKeys = new JsonBuilder();

                // Builds the required key path parameters, each typed through mapJsonType, along
                // with the path template. One key OrderId on table Orders gives
                // /Orders('{OrderId}'), and keys A and B give /Orders(A='{A}',B='{B}').
                for (int i = 0; i < keyCols.size(); i++) {
                    String col = (String) keyCols.get(i);
                    jbKeys.beginObject();
                    jbKeys.put("name", col).put("in", "path").put("description", "The key " + col).put("required",
                            "true", false);
                    String type = (String) keyTypes.get(i);
                    mapJsonType(type, jsonInfo);
                    jbKeys.key("schema").beginObject();
                    jbKeys.put("type", jsonInfo[0]);
                    if (jsonInfo[1] != null) {
                        jbKeys.put("format", jsonInfo[1]);
                    }
                    jbKeys.endObject().endObject();

                    if (isCompositeKey) {
                        keyFilter += col + "=";
                    }

                    keyFilter += "'{" + col + "}',";
                }

                // Close the path
                keyFilter = keyFilter.substring(0, keyFilter.length() - 1) + ")";

                // By this point the trailing comma left by the last key has been replaced with the
                // closing parenthesis; a fresh object for the entity path begins after nextEntry.
                jbPaths.nextEntry().beginObject();

                // Add paths
                for (int i = 0; i < methods.length; i++) {
                    // The single-entity GET inserts the key parameters as prebuilt JSON and adds
                    // an optional $select. Its 200 body is the entity, wrapped in d when
                    // odataVersion is 2.0 or below.
                    if (StringUtil.equalsIgnoreCaseDefault(methods[i], "get")) {
                        jbPaths.key("get").beginObject();
                        jbPaths.put("summary", "Return a single " + tableName);
                        jbPaths.put("description", "Returns a single " + tableName + " object using the specified key.");
                        jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                        jbPaths.put("operationId", "get" + tableName);
                        jbPaths.key("parameters").beginArray();

                        jbPaths.addRaw(jbKeys.toString());

                        jbPaths.beginObject().put("name", "$select").put("in", "query");
                        jbPaths.key("schema").beginObject().put("type", "string").endObject();
                        jbPaths.put("description", "Select structural property").endObject();

                        jbPaths.endArray();
                        jbPaths.key("responses").beginObject();
                        jbPaths.key("200").beginObject();
                        jbPaths.put("description", tableName + " response");
                        jbPaths.key("content").beginObject();
                        jbPaths.key("application/json").beginObject();
                        jbPaths.key("schema").beginObject();

                        if (odataVersion <= 2.0) {
                            jbPaths.put("type", "object");
                            jbPaths.key("properties").beginObject().key("d").beginObject();
                        }
                        jbPaths.put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                        if (odataVersion <= 2.0) {
                            jbPaths.endObject().endObject();
                        }

                        jbPaths.endObject().endObject().endObject().endObject();

                        jbPaths.put(errorResponseCode(), jsonErrorResponse, false);
                        jbPaths.endObject();
                        addSecurity(jbPaths);
                        jbPaths.endObject();
                    } else if (StringUtil.equalsIgnoreCaseDefault(methods[i], "delete")) {
                        jbPaths.key("delete").beginObject();

                        jbPaths.put("summary", "Delete " + tableName);
                        jbPaths.put("description", "Deletes the specified " + tableName + " object.");
                        jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                        jbPaths.put("operationId", "delete" + tableName);

                        jbPaths.key("parameters").beginArray();
                        jbPaths.addRaw(jbKeys.toString());
                        jbPaths.endArray();

                        jbPaths.key("responses").beginObject();
                        jbPaths.key("204").beginObject().put("description", tableName + " deleted");
                        jbPaths.key("content").beginObject().endObject().endObject();

                        jbPaths.put(errorResponseCode(), jsonErrorResponse, false);

                        jbPaths.endObject();
                        addSecurity(jbPaths);

                        jbPaths.endObject();
                    } else if (StringUtil.equalsIgnoreCaseDefault(methods[i], "put")) {
                        jbPaths.key("put").beginObject();
                        jbPaths.put("summary", "Update " + tableName);
                        jbPaths.put("description", "Updates the specified " + tableName + " object.");
                        jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                        jbPaths.put("operationId", "update" + tableName);

                        jbPaths.key("parameters").beginArray();
                        jbPaths.addRaw(jbKeys.toString()).endArray();

                        jbPaths.key("requestBody").beginObject();
                        jbPaths.put("description", "The " + tableName + " entity to update.");
                        jbPaths.put("required", "true", false);

                        jbPaths.key("content").beginObject().key("application/json").beginObject();
                        jbPaths.key("schema").beginObject().put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                        jbPaths.endObject().endObject().endObject().endObject();

                        jbPaths.key("responses").beginObject();

                        jbPaths.key("200").beginObject();
                        jbPaths.put("description", "EntitySet " + tableName);
                        jbPaths.key("content").beginObject();

                        jbPaths.key("application/json").beginObject();
                        jbPaths.key("schema").beginObject();

                        if (odataVersion <= 2.0) {
                            jbPaths.put("type", "object");
                            jbPaths.key("properties").beginObject().key("d").beginObject();
                        }
                        jbPaths.put("$ref", schemaRefPrefix + toDefinitionName(tableName));
                        if (odataVersion <= 2.0) {
                            jbPaths.endObject().endObject();
                        }

                        jbPaths.endObject().endObject().endObject().endObject();

                        jbPaths.key("204").beginObject().put("description", tableName + " updated");
                        jbPaths.key("content").beginObject().endObject().endObject();
                        jbPaths.put(errorResponseCode(), jsonErrorResponse, false);
                        jbPaths.endObject();
                        addSecurity(jbPaths);
                        jbPaths.endObject();
                    }
                }

                jbPaths.endObject();
                // Stored under the key template, for example /Orders('{OrderId}').
                paths.put(keyFilter, jbPaths.toString(), false);

                // Add paths for property value
                for (int i = 0; i < methods.length; i++) {
                    // Each get method adds a path such as
                    // /Orders('{OrderId}')/{propertyName}/$value, where propertyName is a required
                    // path parameter and the value is returned as plain text with the plain-text
                    // error response.
                    if (StringUtil.equalsIgnoreCaseDefault(methods[i], "get")) {
                        jbPaths.nextEntry().beginObject().key("get").beginObject();
                        jbPaths.put("summary", "Return specified property value of specified " + tableName);
                        jbPaths.put("description",
                                "Returns property value of " + tableName + " object using the specified key and property name.");
                        jbPaths.key("tags").beginArray().addElement(tableName).endArray();
                        jbPaths.put("operationId", "get" + tableName + "Property");
                        jbPaths.key("parameters").beginArray();

                        jbPaths.addRaw(jbKeys.toString());

                        jbPaths.beginObject().put("name", "propertyName").put("in", "path");
                        jbPaths.key("schema").beginObject().put("type", "string").endObject();
                        jbPaths.put("description", "The property name").put("required", "true", false).endObject();

                        jbPaths.endArray();
                        jbPaths.key("responses").beginObject();
                        jbPaths.key("200").beginObject();
                        jbPaths.put("description", "The property value");

                        jbPaths.key("content").beginObject();
                        jbPaths.key("text/plain; charset=utf-8").beginObject();
                        jbPaths.key("schema").beginObject();

                        addStringResponseSchema(jbPaths, schemaRefPrefix);
                        jbPaths.endObject().endObject().endObject().endObject();

                        jbPaths.put(errorResponseCode(), plainTextErrorResponse, false);
                        jbPaths.endObject();
                        addSecurity(jbPaths);
                        jbPaths.endObject();
                        jbPaths.endObject();

                        paths.put(keyFilter + "/{propertyName}/$value", jbPaths.toString(), false);
                    }
                }
            }
        }
    }
}
