/*
 * Turns a stream of metadata records into one EDMX document whose dialect follows odataVersion:
 * 4.0 and above, exactly 3.0, or the 2.0 form for any other value. visit sends each record to
 * writeEntitySet or writeAction. Entity types, actions and output complex types go straight into
 * the inherited buffer, while container children, associations and association sets build up in
 * three string fields. end must come last, because only it splices those fields in and closes the
 * document. associationXml and navigationPropertyXml build matching association and role names
 * from containerName, the set name and a 1-based index.
 */
package SelveVik;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Emits an EDMX metadata document one record at a time: the header is written on the first call,
 * and each record adds an entity type, a singleton or an action to the buffer. Container-level
 * fragments are collected in the string fields, which end writes out with the closing tags.
 */
public class EdmxMetadataWriter extends AbstractOdataWriter {
	/**
	 * Set at the very start of writeHeader, so the header is attempted at most once even if it
	 * fails.
	 */
	private boolean initialized = false;
	public OutputStream output = null;

	/**
	 * Filled with the root item in writeHeader when still null; the parameters named context in
	 * visit and writeEntitySet shadow this field.
	 */
	private Attribute context = null;

	/**
	 * Children of EntityContainer (EntitySet, Singleton and import elements) in record order,
	 * written by end inside the container.
	 */
	private String entitySetXml = "";
	/**
	 * Association elements, added only below version 4.0; end writes them ahead of the container
	 * because they belong to the schema.
	 */
	private String associationXml = "";
	/**
	 * AssociationSet elements, appended by associationXml as a side effect and written after the
	 * entity sets.
	 */
	private String associationSetXml = "";

	/**
	 * Routes one record by odata:type: action records go to writeAction, and singleton records
	 * become a Singleton only when odataVersion is above 3.0. Any other record, including one with
	 * no type, becomes an entity type with an EntitySet, so a singleton record under version 3.0
	 * is written as an ordinary EntitySet.
	 */
	@Override
	public void visit(Context ctx, Attribute context) throws CodedException2 {
		if (!initialized)
			writeHeader(ctx);

		String odataType = context.getValue("odata:type");

		if (odataType != null && odataType.equals("action"))
			writeAction(ctx, context);
		else if (odataType != null && odataType.equals("singleton") && odataVersion > 3.0)
			writeEntitySet(ctx, context, true);
		else
			writeEntitySet(ctx, context, false);
	}

	/**
	 * The end of the records: writes the associations, the entity container with the collected
	 * sets and imports, and the closing schema and edmx tags.
	 */
	public void end(Context ctx) throws CodedException2 {
		// With no records the header is still written here, so the output is a complete, empty
		// schema.
		if (!initialized)
			writeHeader(ctx);

		buffer.append(associationXml);
		// Below 4.0 the container is marked as the default one through the m: prefix that the
		// header declares.
		buffer.append(indent3 + "<EntityContainer Name=\"" + containerName + "\"" +
				(odataVersion < 4.0 ? " m:IsDefaultEntityContainer=\"true\"" : "") + ">\r\n");
		buffer.append(entitySetXml);
		buffer.append(associationSetXml);
		buffer.append(indent3 + "</EntityContainer>\r\n" +
				indent2 + "</Schema>\r\n" +
				indentUnit + "</edmx:DataServices>\r\n" +
				"</edmx:Edmx>\r\n");
		flush(ctx);
	}

	/**
	 * No error body is produced; only the current thread's evaluator is cleared.
	 */
	@Override
	protected void writeErrorBody(Context ctx, CodedException2 fex) {
		ThreadContext.current().getEvaluator().clear();
	}

	/**
	 * Writes the XML prologue and opens edmx, DataServices and Schema in the dialect picked by
	 * odataVersion, with containerName as the schema namespace. It must run before any record is
	 * written, since every qualified name later is containerName plus a dot and a type name.
	 */
	private void writeHeader(Context ctx) throws CodedException2 {
		initialized = true;

		try {
			if (context == null)
				context = ctx.getRootItem();

			// The response content type is set only when an _httpheaders item exists.
			if (ctx.getItem("_httpheaders") != null)
				ctx.getItem("_httpheaders").setProperty("Content-Type", "application/xml;charset=utf-8");

			// A null or empty name falls back to DefaultDB, so a set named Orders is then
			// referenced as DefaultDB.Orders.
			if (containerName == null || containerName.length() <= 0)
				containerName = "DefaultDB";

			if (odataVersion >= 4.0)
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
						  "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n" +
						  "  <edmx:DataServices>\r\n" +
						  "    <Schema Namespace=\"" + containerName + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
			else if 	(odataVersion == 3.0)	
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
						"<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n" +
						"  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n" +
						"    <Schema Namespace=\"" + containerName + "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
			else 
				buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
					"<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n" +
					"    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n" +
					"        <Schema Namespace=\"" + containerName + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
		} catch (CodedException2 ex) {
			// A failure here is passed to writeError and no header text is appended; initialized
			// stays true, so end does not try again.
			writeError(ctx, ex);
		}
	}

	/**
	 * Builds one Property line from the lower-cased, trimmed data type by prefix and suffix tests
	 * taken in order; any type that matches none becomes Edm.String. Only binary and string
	 * properties carry MaxLength, and FixedLength is added only below 4.0.
	 */
	private String propertyXml(String name, String dataType, String maxLength, String isKey, String isNullable) {
		// An empty size becomes Max, so a string column with no size gets MaxLength="Max".
		if (NameUtil.isEmpty(maxLength))
			maxLength = "Max";

		isNullable = isNullable.toLowerCase();
		// Key properties are always written as non-nullable, whatever the record's own flag says.
		if (isKey.toLowerCase().equals("true"))
			isNullable = "false";

		StringBuilder stringBuilder = new StringBuilder();

		String s = stringBuilder.append("\t<Property Name=\"").append(name).append("\" Type=\"").toString();

		String dt = dataType.toLowerCase().trim();
				
		// This branch goes first because from 4.0 a plain date maps to Edm.Date; any other type
		// starting with date, and date itself below 4.0, falls to the next branch. That branch
		// gives Edm.DateTimeOffset from 4.0 and Edm.DateTime before.
		if (odataVersion >= 4.0 && dt.equals("date")) {
			s = s + "Edm.Date\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("date") || dt.startsWith("datetime")) {
			s += "Edm.DateTime";

			if (odataVersion >= 4.0)
				s += "Offset";

			s += "\" Nullable=\"" + isNullable + "\"";
		} else if (dt.equals("time")) {
			s = s + "Edm.Time";

			if (odataVersion >= 4.0)
				s = s + "OfDay";

			s = s + "\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("int64") || dt.startsWith("long")) {
			s = s + "Edm.Int64\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("int") || dt.startsWith("integer")) {
			s = s + "Edm.Int32\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("double")) {
			s = s + "Edm.Double\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("bool") || dt.startsWith("boolean")) {
			s = s + "Edm.Boolean\" Nullable=\"" + isNullable + "\"";
		} else if (dt.startsWith("decimal")) {
			s = s + "Edm.Decimal\" Nullable=\"" + isNullable + "\"";
		} else if (dt.endsWith("binary")) {
			s = s + "Edm.Binary\" Nullable=\"" + isNullable + "\"";
			s = s + " MaxLength=\"" + maxLength + "\" ";

			if (odataVersion < 4.0)
				s += "FixedLength=\"false\" ";
		} else if (dt.endsWith("guid")) {
			s = s + "Edm.Guid\" Nullable=\"" + isNullable + "\"";
		} else {
			s = s + "Edm.String\" Nullable=\"" + isNullable + "\"";

			s = s + " MaxLength=\"" + maxLength + "\" ";

			if (odataVersion < 4.0)
				s += "FixedLength=\"false\" ";
		}

		return s + "/>\r\n";
	}

	/**
	 * Writes one entity type from parallel per-column lists in the record: index i picks the same
	 * column's name, key flag, nullability, data type, size and relationships. Each of those lists
	 * needs at least as many entries as odata:cname, and a record without odata:cname is skipped.
	 * The container line goes to entitySetXml, while the EntityType goes to buffer and is flushed
	 * at once.
	 */
	private void writeEntitySet(Context ctx, Attribute context, boolean isSingleton) throws CodedException2 {
		Vector<String> columnNames = context.getValues("odata:cname", false);
		String entitySetName = context.getValue("odata:table");

		String entitySet = "";
		String keyRefs = "";
		String entityProperties = "";
		String navProperties = "";
		Vector<RelationshipRef> relationships = null;

		if (columnNames == null)
			return;

		// The entity type takes the set's own name: a singleton gets a Type attribute, a set an
		// EntityType attribute, e.g. Orders in DefaultDB gives EntityType="DefaultDB.Orders".
		entitySetXml = entitySetXml +

				indent4 + "<" + (isSingleton ? "Singleton" : "EntitySet") + 
				" Name=\"" + entitySetName + "\" " +
				(isSingleton ? "Type" : "EntityType") + "=\"" + containerName + "." + entitySetName + "\" />\r\n";

		for (int i = 0; i < columnNames.size(); ++i) {
			String name = columnNames.get(i);

			name = NameUtil.stripPrefix(name);

			String isKey = (String) context.getValues("odata:iskey", false).elementAt(i);
			String isNullable = (String) context.getValues("odata:isnullable", false).elementAt(i);
			String dataType = (String) context.getValues("odata:cdatatype", false).elementAt(i);
			String maxLength = (String) context.getValues("odata:csize", false).elementAt(i);
			String relationshipsList = (String) context.getValues("odata:relationships", false).elementAt(i);

			// Every column flagged true becomes a PropertyRef, so a record with no key column gets
			// an empty Key element.
			if (isKey.toLowerCase().equals("true"))
				keyRefs += indent5 + "<PropertyRef Name=\"" + name + "\" />\r\n";

			entityProperties += propertyXml(name, dataType, maxLength, isKey, isNullable);

			if (!StringUtil.isEmpty(relationshipsList)) {
				// Navigation property numbering j restarts for each column. For example, the
				// second relationship of a column gets suffix _2 in the association name.
				// The previous column's associations are written before its list is replaced.
				if (relationships != null && odataVersion < 4.0) {
					for (int j = 0; j < relationships.size(); ++j)
						associationXml = associationXml + associationXml(relationships.get(j), entitySetName, j);
				}
				relationships = RelationshipRef.parse(relationshipsList);

				// Navigation properties are written for every relationship of every column, in
				// column order.
				if (relationships != null) {
					for (int j = 0; j < relationships.size(); ++j)
						navProperties = navProperties + navigationPropertyXml(relationships.get(j), entitySetName, j);

				}

			}

		}

		// Writes the associations of the last column that had relationships, which the step inside
		// the loop never reaches.
		if (relationships != null && odataVersion < 4.0) {
			for (int i = 0; i < relationships.size(); ++i)
				associationXml = associationXml + associationXml(relationships.get(i), entitySetName, i);

		}

		// The EntityType holds its Key first, then the property lines, then the navigation
		// properties.
		entitySet =
			
				entitySet + indent3 + "<EntityType Name=\"" + entitySetName + "\">\r\n" +
				entitySet + indent4 + "<Key>\r\n" +
				entitySet + keyRefs +
				entitySet + indent4 + "</Key>\r\n" +
				entitySet + entityProperties +
				entitySet + navProperties +
				entitySet + indent3 + "</EntityType>\r\n";

		buffer.append(entitySet);
		flush(ctx);
	}

	/**
	 * Returns the Association element for one relationship and also appends the matching
	 * AssociationSet to associationSetXml; indexes are shown as no + 1. For container DefaultDB,
	 * set Orders and relationship Items to Item with no 0, this gives DefaultDB_Orders_Items_1 and
	 * the set Orders_Items_Item_1.
	 */
	private String associationXml(RelationshipRef r, String entitySetName, int no) {
		String name = containerName + "_" + entitySetName + "_" + r.name + "_" + (no + 1);
		// By default the related entity's end is 0..1 and this set's end is many; cardinality 0
		// swaps them.
		String sourceMultiplicity = "0..1";
		String targetMultiplicity = "*";

		if (r != null && r.cardinality == 0) {
			sourceMultiplicity = "*";
			targetMultiplicity = "0..1";
		}

		StringBuilder stringBuilder = new StringBuilder("<Association Name=\"").append(name).append("\">");

		// Roles join the two entity names in both orders, e.g. Item_Orders and Orders_Item, and
		// navigationPropertyXml must produce the same strings for ToRole and FromRole.
		stringBuilder.append("<End Type=\"").append(containerName + "." + r.entity).append("\" Role=\"")
				.append(r.entity + "_" + entitySetName).append("\" Multiplicity=\"").append(sourceMultiplicity)
				.append("\" />");

		stringBuilder.append("<End Type=\"").append(containerName + "." + entitySetName).append("\" Role=\"")
				.append(entitySetName + "_" + r.entity).append("\" Multiplicity=\"").append(targetMultiplicity)
				.append("\" />");

		stringBuilder.append("</Association>");

		String asName = entitySetName + "_" + r.name + "_" + r.entity + "_" + (no + 1);
		StringBuilder asStringBuilder = new StringBuilder(indent4).append("<AssociationSet Name=\"").append(asName)
				.append("\" Association=\"").append(containerName + "." + name).append("\">\r\n");

		asStringBuilder.append(indent5).append("<End Role=\"").append(r.entity + "_" + entitySetName).append("\" EntitySet=\"")
				.append(r.entity).append("\" />\r\n");

		asStringBuilder.append(indent5).append("<End Role=\"").append(entitySetName + "_" + r.entity).append("\" EntitySet=\"")
				.append(entitySetName).append("\" />\r\n");

		asStringBuilder.append(indent4).append("</AssociationSet>\r\n");
		associationSetXml += asStringBuilder.toString();

		return stringBuilder.toString();
	}

	/**
	 * From 4.0 the navigation property carries a Type, wrapped in Collection when cardinality is
	 * 0. Below 4.0 it refers to the association by the name associationXml builds, so the two
	 * methods must change together.
	 */
	private String navigationPropertyXml(RelationshipRef r, String entitySetName, int no) {
		StringBuilder sb = new StringBuilder("<NavigationProperty Name=\"").append(r.name).append("\" ");

		if (odataVersion >= 4.0) {
			String type = containerName + "." + r.entity;

			if (r.cardinality == 0)
				type = "Collection(" + type + ")";

			sb.append("Type=\"")
			  .append(type)
			  .append("\"/>");
		} else {
			String name = containerName + "_" + entitySetName + "_" + r.name + "_" + (no + 1);

			sb.append("Relationship=\"")
			  .append(containerName + "." + name)
			  .append("\" ");

			sb.append("ToRole=\"")
			  .append(r.entity + "_" + entitySetName)
			  .append("\" ");

			sb.append("FromRole=\"")
			  .append(entitySetName + "_" + r.entity)
			  .append("\"/>");
		}

		return sb.toString();
	}

	/**
	 * Writes one action from parallel lists indexed like odata:pname, skipping a record without
	 * that list. Modes are compared ignoring case: input parameters become Edm.String Parameter
	 * lines, output parameters are collected for a complex type, and any other mode is dropped.
	 */
	private void writeAction(Context ctx, Attribute context) throws CodedException2 {
		Vector<String> parameterNames = context.getValues("odata:pname", false);
		String actionName = context.getValue("odata:action");

		if (parameterNames == null)
			return;

		Vector<String> oParameters = new Vector<String>();
		StringBuilder iParametersStringBuilder = new StringBuilder();

		for (int i = 0; i < parameterNames.size(); ++i) {
			String name = parameterNames.get(i);
			String isRequired = (String) context.getValues("odata:prequired", false).elementAt(i);
			String mode = (String) context.getValues("odata:pmode", false).elementAt(i);

			if (mode.equalsIgnoreCase("input")) {
				iParametersStringBuilder.append(indent5 + "<Parameter Name=\"" + name +
						"\" Type=\"Edm.String\" ");

				if (odataVersion < 4.0)
					iParametersStringBuilder.append("Mode=\"In\" ");

				if (isRequired != null && isRequired.equalsIgnoreCase("true"))
					iParametersStringBuilder.append("Nullable=\"false\" ");

				iParametersStringBuilder.append("/>\r\n");
			} else if (mode.equalsIgnoreCase("output")) {
				oParameters.add(name);
			}
		}

		// Output parameters form a complex type named after the action plus Output, e.g. action
		// Calc yields CalcOutput, returned as Collection(DefaultDB.CalcOutput).
		if (oParameters.size() > 0) {
			StringBuilder oParametersStringBuilder = new StringBuilder(indent4 + "<ComplexType Name=\"" + actionName + "Output\">\r\n");

			for (int i = 0; i < oParameters.size(); ++i)
				oParametersStringBuilder.append(indent5 + "<Property Name=\"" + oParameters.get(i) + "\" Type=\"Edm.String\"/>\r\n");

			oParametersStringBuilder.append(indent4 + "</ComplexType>\r\n");

			buffer.append(oParametersStringBuilder.toString());
		}

		// Below 4.0 the action exists only as an import element in the container with its
		// parameters nested inside; from 4.0 the import refers to an Action element written into
		// the schema through buffer.
		if (odataVersion < 4.0) {
			entitySetXml += indent4 +
					"<" + getImportElementName() + " Name=\"" + actionName + "\" ";

			if (oParameters.size() > 0)
				entitySetXml = entitySetXml + "ReturnType=\"Collection(" + this.containerName + "." + actionName + "Output)\"";

			entitySetXml += ">\r\n";

			entitySetXml += indent5 + iParametersStringBuilder.toString();

			entitySetXml += indent4 +
					"</" + getImportElementName() + ">\r\n";
		} else {
			entitySetXml = entitySetXml + indent4 + "<" + getImportElementName() + " Name=\"" + actionName + "\" Action=\"" + containerName + "." + actionName +
					"\" />\r\n";

			StringBuilder importActionStringBuilder = new StringBuilder();
			
			importActionStringBuilder.append(indent4 + "<Action Name=\"" + actionName + "\" IsBound=\"false\">\r\n");
			importActionStringBuilder.append(iParametersStringBuilder.toString());
			
			if (oParameters.size() > 0)
				importActionStringBuilder.append(indent5 + "<ReturnType Type=\"Collection(" + this.containerName + "." + actionName +
						"Output)\" />\r\n");
			
			importActionStringBuilder.append(indent4 + "</Action>\r\n");
			
			buffer.append(importActionStringBuilder.toString());
		}
	}
}
