/*
 * Writes OData query results as JSON in the shapes of versions 1.0, 2.0, 3.0 and 4.0, chosen by
 * odataVersion. prepare must run first, because it fixes the entity type and the entry URI prefix
 * that per-entry metadata uses. writeFeedHeader opens the wrapper: an optional JSONP callback,
 * then either the "d"/"results" object before 3.0 or, from 3.0, a context URL, an optional count
 * and a "value" array. Each writeEntry appends one object to the inherited buffer, with expanded
 * relationships first and then the selected properties, and it flushes once the page count passes
 * 150.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

class ODataJsonWriter extends ODataEntryWriter {
	public static String METADATA_KEY = "__metadata", URI_KEY = "uri";
	public static String TYPE_KEY = "type";
	/**
	 * Counts objects this writer has appended. It is raised only at the end of writeEntry and
	 * decides whether a ", " goes before the next object.
	 */
	private int entryCount2 = 0;
	// The entity type written in each entry's metadata; a subclass may replace it after prepare.
	protected String typeName = null;
	// Entry metadata (OData before 3.0) is written only while this is set.
	protected boolean writeMetadata = true;
	/**
	 * URI prefix built in prepare from baseUrl and feedTitle2; writeMetadataTo appends the key
	 * predicate to it.
	 */
	private String entryPrefix = null;
	private boolean wroteError = false;

	//****************************************************
	//Initialization code
	//****************************************************

	@Override
	public void prepare(Context context) throws CodedException2 {
		super.prepare(context);
		// For example, container "Svc" and feed title "Orders" give the type "Svc.Orders".
		typeName = containerName + "." + feedTitle;
		entryPrefix = baseUrl + feedTitle2;
	}

	@Override
	protected boolean isJson() {
		return true;
	}

	@Override
	protected void writeErrorBody(Context context, CodedException2 error) throws CodedException2 {
		super.writeErrorBody(context, error);
		wroteError = true;
	}

	@Override
	protected void writeFeedHeader(Context context, Attribute attribute) throws CodedException2 {
		// The callback name is passed through toCallbackName before it opens the JSONP wrapper.
		String callback = queryParams.getParameter("odata:callback", true);

		if (!NameUtil.isEmpty(callback)) buffer.append(toCallbackName(callback)).append("(");

		if (odataVersion >= 3.0) {
			if (odataVersion >= 4.0) {
				//Support OData 4 feeds
				buffer.append("{\"@odata.context\":\"");
			} else {
				buffer.append("{\"odata.metadata\":\"");
			}

			buffer.append(baseUrl).append("$metadata#").append(StringUtil.urlEncode(feedTitle2)).append("\",");
			//Check for count
			String countField = "";
			String returnCount = queryParams.getParameter("odata:return_count", true);

			// Before 4.0, a count is written only when inlinecount equals allpages. From 4.0, it
			// is written when odata:count parses as true or return_count is non-empty. Its value
			// is return_count, or 0 when that is absent; for example, version 4.0 with count=true
			// and no return_count writes "@odata.count":0,.
			if (odataVersion < 4.0) {
				if (StringUtil.equalsIgnoreCaseDefault(queryParams.getParameter("odata:inlinecount", true), "allpages")) {
					countField = "\"odata.count\":" + (returnCount == null ? "0" : returnCount) + ",";
				}
			} else {
				if (StringUtil.parseBooleanStrict(queryParams.getParameter("odata:count", true), false) || !StringUtil.isEmpty(queryParams.getParameter("odata:return_count", false))) {
					countField = "\"@odata.count\":" + (returnCount == null ? "0" : returnCount) + ",";
				}
			}

			if (!StringUtil.isEmpty(countField)) {
				buffer.append(countField);
			}

			buffer.append("\"value\":[");
		} else {
			// Version 1.0 places the array directly under "d", while 2.0 nests it as
			// "d":{"results":[.
			if (odataVersion == 1.0) {
				buffer.append("{\r\n");
				//Indicate OData 1.0 format
				buffer.append("\"d\" : ");
			} else {
				buffer.append("{\r\n");
				//Indicate OData 2.0 format
				buffer.append("\"d\" : {\r\n");
				buffer.append("\"results\": ");
			}

			buffer.append("[");
		}
	}

	@Override
	protected void writeEntry(Context context, Attribute attribute) throws CodedException2 {
		// entryCount is raised before buildKeyPredicate runs; writeMetadataTo later falls back to
		// keyPredicate when it gets no key.
		entryCount++;
		buildKeyPredicate(attribute);

		// A single-entity response gets its own callback wrapper and its own context or "d"
		// wrapper.
		if (formatAsEntry) {
			//Do beginEntry processing
			String callback = queryParams.getParameter("odata:callback", true);

			if (!NameUtil.isEmpty(callback)) buffer.append(toCallbackName(callback)).append("(");
		}

		// Every object except the first is preceded by ", ".
		if (entryCount2 > 0) {
			buffer.append(", ");
		}

		buffer.append("{");

		if (formatAsEntry) {
			//Write metadata
			if (odataVersion >= 3.0) {
				//Append context url
				if (odataVersion >= 4.0) {
					buffer.append("\"@odata.context\":\"").append(baseUrl).append("$metadata#").append(StringUtil.urlEncode(feedTitle2)).append("/$entity\"");
				} else {
					buffer.append("\"odata.metadata\":\"").append(baseUrl).append("$metadata#").append(StringUtil.urlEncode(feedTitle2)).append("/@Element\"");
				}

				appendSeparator();
			} else buffer.append("\"d\" : {\r\n");
		}

		//Write entry metadata for versions before 3.0
		if (writeMetadata && odataVersion < 3.0) writeMetadata(entryPrefix, typeName, "");
		//Attempt to write expands
		Attribute root = context.getRootItem();
		boolean wrotePreviousColumn = false;
		boolean wroteMember = writeMetadata && odataVersion < 3.0;

		// Relationship parameters are indexed from 1 up to the number of relationship:name values.
		for (int index = 1; index <= attribute.countParameter("relationship:name"); index++) {
			String relationName = attribute.getParameterAt("relationship:name", index);
			String relationKey = StringUtil.toLowerCaseInvariant(relationName);
			String relationTable = attribute.getParameterAt("relationship:table", index);
			String relationType = attribute.getParameterAt("relationship:type", index);
			//Locate expansion columns
			Vector targets = root.getNamesMatching(relationKey + ":*");

			// A relationship is written only when the root item has columns named with its
			// lowercased name and ":".
			if (targets.size() > 0) {
				//Determine fields available
				Vector allowedKeys = (Vector)expandFields.get(relationKey);
				//Determine number of rows
				int count = StringUtil.parseInt(attribute.getValue(relationKey + "_count"), 0);

				// Type 1 forces a single row and is written as one object or null; type 0 is
				// written as an array or [].
				if (StringUtil.toInt(relationType) == 1) count = 1;

				if (odataVersion < 3.0) {
					//Append separator
					appendSeparator();
				}

				//Write expansion
				buffer.append("\"").append(relationName).append("\": ");
				Boolean allEmpty = true;
				//Build list of fields
				StringBuffer linkBuffer = new StringBuffer();
				String[] names = new String[targets.size()];
				String[] values = new String[targets.size()];
				String[] types = new String[targets.size()];

				//Determine names, values, and types
				for (int idx = 0; idx < targets.size(); idx++) {
					String candidate = targets.get(idx).toString();

					// A candidate is kept when the expand field list allows it (a null list allows
					// all) and it carries the relation prefix; names left null are skipped later.
					// For example, relation "orders" with candidate "orders:id" looks up its type
					// under "orders_id_type".
					if ((null == allowedKeys || allowedKeys.contains(candidate)) && candidate.startsWith(relationKey + ":")) {
						names[idx] = candidate;
						values[idx] = root.getParameter(candidate, true);
						types[idx] = root.getValue(relationKey + "_" + candidate.substring(relationKey.length() + 1) + "_type");
					}
				}

				for (int row = 0; row < count; row++) {
					linkBuffer.append("{");
					wrotePreviousColumn = false;

					if (odataVersion < 3.0) {
						// Row keys are read from 1-based positions. A string-typed key 42 becomes
						// "('42')" and any other key becomes "(42)".
						String key = attribute.getParameterAt(relationKey + "_key", row + 1);

						if (!StringUtil.isEmpty(key)) {
							if (StringUtil.equalsIgnoreCase(attribute.getParameterAt(relationKey + "_key_type", row + 1), "string")) {
								key = "'" + key + "'";
							}

							key = "(" + key + ")";
						}

						writeMetadataTo(baseUrl + relationTable, containerName + "." + relationTable, key, linkBuffer);
						appendComma(linkBuffer);
					}

					//Add extension columns
					for (int col = 0; col < targets.size(); col++) {
						if (null != names[col]) {
							// Row values are read from 0-based suffixes, e.g. "orders:id_0" for
							// the first row.
							String value = attribute.getValue(names[col] + "_" + row);

							// allEmpty stays true only if every value in every row is empty; the
							// built rows are then dropped in favor of [] or null.
							if (allEmpty && !StringUtil.isEmpty(value)) allEmpty = false;

							if (wrotePreviousColumn) appendComma(linkBuffer);
							writePropertyTo(values[col], types[col], value, linkBuffer);
							wrotePreviousColumn = true;
						}
					}

					linkBuffer.append("}");

					if (row < count - 1) {
						appendComma(linkBuffer);
					}
				}

				if (allEmpty) {
					if (StringUtil.toInt(relationType) == 0)
						buffer.append("[]");
					else
						buffer.append("null");
				} else {
					//Consolidate previously constructed buffer
					if (StringUtil.toInt(relationType) == 0)
						buffer.append("[").append(linkBuffer).append("]");
					else
						buffer.append(linkBuffer);
				}

				//Update string
				if (odataVersion > 2.0) appendSeparator();
				wroteMember = true;
			}
		}

		//Attempt to write properties
		wrotePreviousColumn = false;
		Enumeration enumeration;

		// With selectAll, every attribute parameter is written under its own name; otherwise the
		// fieldMappings keys are used and each property is written under its mapping name.
		if (selectAll)
			enumeration = attribute.getParameters((String)null, false).elements();
		else
			enumeration = fieldMappings.keys();

		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			FieldMapping mapping = getFieldMapping(key);
			String fieldName = StringUtil.toLowerCaseInvariant(mapping.name);

			//Check for field selection
			if (selectFields.size() <= 0 || selectFields.containsKey("*") || selectFields.containsKey(fieldName)) {
				Vector values = attribute.getValues(key, true);

				//Check for mixed-case
				if (null == values) {
					values = attribute.getValues(fieldName, true);
				}

				// Before 3.0, a separator also follows the metadata or expansions written before
				// the first property.
				if ((odataVersion < 3.0 && wroteMember) || wrotePreviousColumn) appendSeparator();

				//Write property
				String type = mapping.type;
				if (!selectAll) key = mapping.name;
				// Only the first value is written, and null when the attribute has none.
				writeProperty(key, type, null == values ? null : (String)values.elementAt(0));
				wrotePreviousColumn = true;
			}
		}

		//Check for previous column to trim comma
		if (!wrotePreviousColumn)
			trimTrailingComma(buffer);

		if (formatAsEntry && odataVersion <= 2.0) {
			//Close the "d" object
			buffer.append("}");
		}

		buffer.append("}");
		pageEntryCount++;

		// Flushing keeps the buffer from growing across the whole result; the count restarts at 0.
		if (pageEntryCount > 150) {
			flush(context);
			//Start a new page
			pageEntryCount = 0;
		}

		entryCount2++;
	}

	private void writeMetadata(String uri, String typeName, String key) {
		writeMetadataTo(uri, typeName, key, buffer);
	}

	/**
	 * Replaces each character that is not a letter, digit, '_', '$' or '.' with '_'; for example,
	 * "cb(x)" becomes "cb_x_".
	 */
	private static String toCallbackName(String callback) {
		StringBuilder name = new StringBuilder(callback.length());
		for (int i = 0; i < callback.length(); i++) {
			char c = callback.charAt(i);
			name.append(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.' ? c : '_');
		}
		return name.toString();
	}

	/**
	 * An empty key falls back to the current keyPredicate. A comma goes between "uri" and "type"
	 * only when both are written.
	 */
	private void writeMetadataTo(String uri, String typeName, String key, StringBuffer out) {
		out.append("\r\n\"").append(METADATA_KEY).append("\": {\r\n");

		//Add [uri] metadata
		if (uri != null) {
			if (StringUtil.isEmpty(key)) key = keyPredicate.toString();

			out.append("\"").append(URI_KEY).append("\": \"").append(uri).append(key).append("\"");
		}

		//Add [type] metadata
		if (typeName != null) {
			if (uri != null) appendComma(out);

			out.append("\"").append(TYPE_KEY).append("\": \"").append(typeName).append("\"\r\n");
		}

		out.append("}");
	}

	/**
	 * Expects the buffer to hold at least two characters, since it compares the last two with ",
	 * ".
	 */
	private void trimTrailingComma(StringBuffer out) {
		//Check for previous column to trim comma
		if (StringUtil.equalsIgnoreCaseDefault(", ", out.substring(out.length() - ", ".length())))
			out.delete(out.length() - ", ".length(), out.length());
	}
}
