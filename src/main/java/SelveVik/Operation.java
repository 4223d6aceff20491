/*
 * Holds one operation's self-description (title, description, methods, and lists of inputs,
 * outputs, data attributes and namespace prefixes) and uses it to document the operation and to
 * check calls to it. loadInputs hands info text to an InfoParser that calls onAttach for each
 * info, input, attr, ns and output element, filling the shared Vectors and string fields.
 * processRequest renders that description in the format chosen by options.charset.
 * buildInputRecord and buildInfoResult run at call time: they read the caller's record, enforce
 * required fields, allowed values and optional script-tag checks through applyInputs, and fill
 * meta values.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

// ------------------------------------------------------------------------
public class Operation implements SenderListener
{
    /**
     * Output levels read by processRequest through outputMode. SUMMARY gives the summary row,
     * inputs, namespaces and outputs. INPUT gives only inputs, OUTPUT only outputs and NAMESPACE
     * only namespace rows. Data attribute rows are written at every level whenever attributes is
     * non-empty.
     */
    public static int LEVEL_SUMMARY   = 0;
    public static int LEVEL_INPUT     = 1;
    /**
     * LEVEL_ALL has the same value as LEVEL_INPUT, so a mode of LEVEL_ALL takes exactly the
     * input-only branches in processRequest.
     */
    public static int LEVEL_ALL       = 1;
    public static int LEVEL_NAMESPACE = 3;
    public static int LEVEL_OUTPUT    = 2;

    // ----------------------------------------------------------------------
    private static String[] defaultNotes =
    {
        "This service does not define any meta-information (see the keyword rsb:info in RSBScript guide).",
        "Please encourage the administrator of this service to describe the API of this service.",
        "Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools."
    };

    // ----------------------------------------------------------------------
    static final NameSet CHECK_KEYS = new NameSet("info_check", "rsb:info_check", "api:info_check", "arc:info_check");
    /**
     * Key after normalisation by CHECK_KEYS.resolveName. Every FunctionException and ErrorFactory
     * error raised in this class is tagged with it.
     */
    private String operationKey = null;

    // -----------------------------------------------------------------------------------
    String namePattern   = "*";
    /**
     * inputs and outputs hold one FieldDef per input or output element, in document order.
     * loadInputs replaces inputs, outputs and attributes with empty Vectors before each parse, but
     * it does not clear prefixes and namespaces.
     */
    Vector inputs        = null;
    Vector outputs       = null;
    /**
     * Data attributes from attr elements. When this list is non-empty it takes over: usage text,
     * info XML and describeOperation list only attributes, and processRequest writes no namespace
     * or output rows.
     */
    public Vector attributes     = null;
    /**
     * prefixes and namespaces stay index-aligned because onAttach always adds to both together, so
     * namespaces.elementAt(i) is the URI for prefixes.elementAt(i). The first prefix acts as the
     * default in output rows and in buildInfoResult.
     */
    Vector prefixes      = null;
    Vector namespaces    = null;

    /**
     * Set from the info element's title attribute. When it is non-empty and operationName is
     * exactly RSBOperation, getDisplayName shows it instead of operationName.
     */
    public String title = "";
    String link        = "";
    String keywords    = "";
    /**
     * Written only by buildInfoResult, which stores the first declared prefix here; getPrefix
     * returns it.
     */
    String prefix      = "";
    public String description = "";
    String style       = "";
    /**
     * treatAs and url start as null, unlike the other strings, so the info rows carry null for
     * them when the info element lacks these attributes.
     */
    String treatAs     = null;
    String url         = null;
    /**
     * No method in this class assigns it, so it stays LEVEL_SUMMARY unless other code in the
     * package sets it.
     */
    int outputMode     = LEVEL_SUMMARY;
    boolean strict     = false;
    /**
     * Holds -1 when the info element has no validate attribute, 1 when the value is true in any
     * case, and 0 otherwise. isValidationOn maps -1 to validateDefault.
     */
    int validateMode   = -1;
    boolean validateDefault = false;

    /**
     * Lower-cased keys mapped to trimmed values from the info element's compileoptions attribute.
     * It is null when that attribute was absent or empty.
     */
    private HashMap<String, String> compileOptions;

    public String connection = "";
    public String restrictUser = "";
    public String restrictRole = "";
    public String methods = "";
    public String properties = "";
    public String operationName = "";
    /**
     * Info attributes with the other prefix, keyed by lower-cased name. processRequest writes each
     * one as an other:name field of the summary row.
     */
    public Hashtable otherValues = new Hashtable();
    /**
     * When true, processRequest replaces the description in both the meta values and the summary
     * row with the joined defaultNotes sentences, even if a description was defined.
     */
    public boolean useNotes = false;
    // True after buildInfoResult when an input "*" copied every value of the caller's record.
    boolean inputMerged = false;

    /**
     * Created by loadInputs and read by onAttach through currentElement, so onAttach only works
     * while a parse started by loadInputs is running.
     */
    private InfoParser parser = null;
    /**
     * Maps lower-cased names to an element. registerProvider creates it on first use, and the
     * first element registered for a name keeps that name.
     */
    private HashMap<String, XmlElement> providerMap = null;


    // -----------------------------------------------------------------------------------
    public Operation(String operationKey, String operationName)
    {
        // Normalises the key through CHECK_KEYS before storing it. All five lists start empty, so
        // the render methods have lists to read even if loadInputs is never called.
        this.operationKey = CHECK_KEYS.resolveName(operationKey);

        inputs = new Vector();
        outputs = new Vector();
        attributes = new Vector();
        prefixes = new Vector();
        namespaces = new Vector();
        this.operationName = operationName;
    }


    // ----------------------------------------------------------------------------------
    private boolean isValidationOn(int piece)
    {
        // -1 means not set and falls back to validateDefault; otherwise only 1 turns validation
        // on. Example: an operation with validateMode -1, validateDefault false and an input whose
        // validate is 1 gives false || true, so that input's values go through isSafeValue.
        return (piece == -1 ? validateDefault : (piece == 1));
    }


    // ----------------------------------------------------------------------------------
    private String getDisplayName()
    {
        // Example: operationName RSBOperation with title Orders shows Orders. operationName
        // getOrders shows getOrders whatever the title is, and so does RSBOperation with an empty
        // title.
        if ( !NameUtil.isEmpty(title) && operationName.equals("RSBOperation"))
             return title;
        else return operationName;
    }


    // ----------------------------------------------------------------------------------
    private StringBuffer buildExcelRow(String key, String value)
    {
        // Builds one two-cell string row, with the key in column 1 and the value in column 2, both
        // XML-escaped. The Parameter formulas in buildExcelWorkbook read column 2 of these rows.
        StringBuffer buf = new StringBuffer();

        buf.append("\n   <Row ss:AutoFitHeight='0'>");
        buf.append("\n    <Cell><Data ss:Type='String'>" + NameUtil.escapeXml(key) + "</Data></Cell>");
        buf.append("\n    <Cell><Data ss:Type='String'>" + NameUtil.escapeXml(value) + "</Data></Cell>");
        buf.append("\n   </Row>");

        return buf;

    } // buildExcelRow


    // ----------------------------------------------------------------------------------
    private String buildUsageInfo()
    {
        // Builds plain text with dashed underlines, one describeAttribute block per field.
        // hasOptional and hasRequired act as flags, so a heading appears only when its group has
        // at least one field.
        String ret           = "";
        int    hasOptional = 0;
        int    hasRequired = 0;
        String required     = "";
        String optional     = "";

        ret += "\n\n Usage Info \n"; ret += "-------------\n\n";
        ret += " " + labelFor("Name")  + getDisplayName()   + "\n";
        ret += " " + labelFor("Description") + description  + "\n";
        ret += " " + labelFor("Methods")     + methods      + "\n";

        // When data attributes are present only they are listed. Inputs and outputs appear only
        // for an operation with no attributes.
        if (attributes.size() == 0)
        {
            // Splits inputs into required and optional strings in one pass. Each group keeps
            // document order, and required fields print before optional ones.
            for (int outLoop = 0; outLoop < inputs.size(); outLoop++)
            {
                FieldDef where = (FieldDef)inputs.elementAt(outLoop);

                if (!where.required)
                {
                    optional += describeAttribute(where);
                    hasOptional = 1;
                }
                else
                {
                    hasRequired = 1;
                    required += describeAttribute(where);
                }
            }

            if (hasRequired != 0)
            {
                ret += "\n" + " Required Input Attributes " + "\n"; ret += "---------------------------\n\n";
                ret += required;
            }

            if (hasOptional != 0)
            {
                ret += "\n" + " Optional Input Attributes " + "\n"; ret += "---------------------------\n\n";
                ret += optional;
            }

            // The Output Attributes heading is written on the first iteration, so no heading
            // appears when outputs is empty.
            for (int outLoop = 0; outLoop < this.outputs.size(); outLoop++)
            {
                if (outLoop == 0)
                {
                    ret += "\n" + " Output Attributes " + "\n"; ret += "-------------------\n\n";
                }
                FieldDef where = (FieldDef)this.outputs.elementAt(outLoop);
                ret += describeAttribute(where);
            }
        }
        else for (int outLoop = 0; outLoop < attributes.size(); outLoop++)
        {
            if (outLoop == 0)
            {
                ret += "\n" + " Data Attributes " + "\n";
                ret += "-------------------\n\n";
            }
            FieldDef where = (FieldDef)attributes.elementAt(outLoop);
            ret += describeAttribute(where);
        }

        return ret;

    } // buildUsageInfo


    /**
     * Builds an XML spreadsheet whose web query posts the current parameters back to the server
     * with the given format and loads the first HTML table into a named range. Parameters come
     * from the request record first, then from inputs that add new names. Each parameter gets a
     * row under an Input Parameters header and a query Parameter bound to the second cell of that
     * row, so editing the cell changes the posted value.
     */
    private String buildExcelWorkbook(Attribute ri, String format)
    {
        Vector paramName      = new Vector();
        Vector paramValue     = new Vector();
        // Sets the width of the result range: one column per declared output, or 10 when there are
        // no outputs.
        int    displayColumns = outputs.size();
        StringBuffer buf      = new StringBuffer();

        if (displayColumns == 0)
            displayColumns = 10;

        // The query URL is the server URL with the format as its query string, for example ?@html
        // or ?@html-x.
        String irUrl = NameUtil.getServerUrl() + "?" + format;
        String extraParams = "";
        boolean nvNullValues = true;

        int fileForms = 0;

        // Request names come from getNames("*"). Names starting with @ are skipped, and a name
        // with several values gives one parameter per value.
        Vector reqNames = ri.getNames("*");

        for (int fF = 0; fF < reqNames.size(); fF++)
        {
            String name = (String)reqNames.elementAt(fF);

            if (name.startsWith("@"))
                continue;

            Vector reqValues = ri.getValues(name, true);

            for (int ee = 0; ee < reqValues.size(); ee++)
            {
                paramName.add(name);
                paramValue.add((String)reqValues.elementAt(ee));

                // nvNullValues is true only before the first pair, so the escaped &amp; separator
                // goes between pairs and never in front of the first.
                if (nvNullValues == false)
                    extraParams += "&amp;";

                String xmlName = NameUtil.escapeXml(name);
                // Both loops number placeholders by their 1-based position in paramName, so a name
                // with several request values yields several placeholders such as name1 and name2,
                // matching the Parameter names written below.
                extraParams += (xmlName + "=[&quot;" + xmlName + paramName.size() + "&quot;," + "&quot;" + xmlName + "&quot;" + "]");
                nvNullValues = false;
            } // for
        } // for

        // Adds parameters from input definitions that the request did not supply. Skipped are
        // names parseItemRef rejects, indexed or wildcard names, optional inputs without a
        // default, and names already taken from the request. A required input without a default
        // gets an empty value.
        for (fileForms = 0; fileForms < inputs.size(); fileForms++)
        {
            FieldDef formData = (FieldDef)inputs.elementAt(fileForms);
            ParamMapping defName       = NameUtil.parseItemRef(formData.name);

            if ( (defName      == null) ||
                 (defName.hasIndex) ||
                 (defName.hasWildcard) ||
                 ( !formData.required && (formData.defaultValue == null) ) ||
                 paramName.contains(formData.name))
            {
                continue;
            }

            paramName.add(formData.name);
            paramValue.add( (formData.defaultValue == null) ? "" : formData.defaultValue);

            if (nvNullValues == false)
                extraParams += "&amp;";

            String xmlName = NameUtil.escapeXml(formData.name);
            extraParams += (xmlName + "=[&quot;" + xmlName + paramName.size() + "&quot;," + "&quot;" + xmlName + "&quot;" + "]");
            nvNullValues = false;
        }

        // Example: two parameters fill sheet rows 1 to 3 (the header plus one row each), so
        // dataStartRow is 6. With no outputs, the named range is then R6C1:R6C10.
        int dataStartRow      = paramName.size() + 4; // specifies the row after the final input value (accounting for divider).


        buf.append("\n<?xml version='1.0'?>");
        buf.append("\n<?mso-application progid='Excel.Sheet'?>");
        buf.append("\n<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
        buf.append("\n xmlns:o='urn:schemas-microsoft-com:office:office'");
        buf.append("\n xmlns:x='urn:schemas-microsoft-com:office:excel'");
        buf.append("\n xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
        buf.append("\n xmlns:html='http://www.w3.org/TR/REC-html40'>");
        buf.append("\n <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
        buf.append("\n  <Author>Acme Excel Generator</Author>");
        buf.append("\n  <LastAuthor>Acme Excel Generator</LastAuthor>");
        buf.append("\n  <Created>" + NameUtil.getIsoTimestamp() + "</Created>");
        buf.append("\n  <Company>Acme</Company>");
        buf.append("\n  <Version>12.00</Version>");
        buf.append("\n </DocumentProperties>");
        buf.append("\n <Styles>");
        buf.append("\n  <Style ss:ID='s82'>");
        buf.append("\n   <Borders>");
        buf.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
        buf.append("\n   </Borders>");
        buf.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
        buf.append("\n  </Style>");
        buf.append("\n  <Style ss:ID='s83'>");
        buf.append("\n   <Borders>");
        buf.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
        buf.append("\n   </Borders>");
        buf.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
        buf.append("\n  </Style>");
        buf.append("\n </Styles>");
        buf.append("\n");
        // The display name serves as the sheet name and as the sheet reference in the named range
        // and in every Parameter formula, so all three always agree.
        buf.append("\n <Worksheet ss:Name='" + getDisplayName() + "'>");
        buf.append("\n  <Names>");
        buf.append("\n   <NamedRange ss:Name='Acme_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + dataStartRow + "C1:R" + dataStartRow + "C" + displayColumns + "'/>");
        buf.append("\n  </Names>");
        buf.append("\n  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");

        // The header row is written just before the first parameter row, which puts parameter ei
        // on sheet row ei + 2. The header is padded with 25 empty cells in the bordered italic
        // style.
        for (int ei = 0; ei < paramName.size(); ei++)
        {
            if (ei == 0)
            {
                buf.append("\n   <Row ss:AutoFitHeight='0'>");
                buf.append("\n    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
                buf.append("\n    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");

                for (int cols = 0; cols < 25; cols++)
                    buf.append("\n    <Cell ss:StyleID='s83'/>");

                buf.append("\n   </Row>");
            }

            buf.append( buildExcelRow( ((String)paramName.elementAt(ei)), (String)paramValue.elementAt(ei) ));
        }

        buf.append("\n  </Table>");
        buf.append("\n  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
        buf.append("\n   <RefreshOnFileOpen/>");
        buf.append("\n   <Name>Acme_Result_Range</Name>");
        buf.append("\n   <AutoFormatFont/>");
        buf.append("\n   <AutoFormatPattern/>");
        buf.append("\n   <QuerySource>");
        buf.append("\n    <QueryType>Web</QueryType>");
        buf.append("\n    <EnableRedirections/>");
        buf.append("\n    <RefreshedInXl9/>");
        // The web query posts extraParams as its body to irUrl and refreshes when the file is
        // opened.
        buf.append("\n    <URLString x:HRef='" + irUrl + "'/>");
        buf.append("\n    <WebPostString>" + extraParams + "</WebPostString>");
        buf.append("\n    <HTMLTables>");
        buf.append("\n     <Number>1</Number>");
        buf.append("\n    </HTMLTables>");
        buf.append("\n    <VersionLastEdit>3</VersionLastEdit>");
        buf.append("\n    <VersionLastRefresh>3</VersionLastRefresh>");

        // Each Parameter is named with its 1-based position, matching the placeholders in
        // extraParams, and its formula points at row ei + 2, column 2. Example: a second parameter
        // zip is named zip2 and its formula is SheetName!R3C2.
        for (int ei = 0; ei < paramName.size(); ei++)
        {
            String loopName = (String)paramName.elementAt(ei);

            buf.append("\n    <Parameter>");
            buf.append("\n     <Name>" + NameUtil.escapeXml(loopName) + (ei + 1) + "</Name>");
            buf.append("\n     <SQLType>Character</SQLType>");
            buf.append("\n     <ParameterType>Formula</ParameterType>");
            buf.append("\n     <Formula>" + getDisplayName() + "!R" + (ei + 2) + "C2</Formula>");
            buf.append("\n     <NonDefaultName/>");
            buf.append("\n     <RefreshOnChange/>");
            buf.append("\n    </Parameter>");
        }

        buf.append("\n   </QuerySource>");
        buf.append("\n  </QueryTable>");
        buf.append("\n </Worksheet>");
        buf.append("\n</Workbook>");

        return (buf.toString());

    } // buildExcelWorkbook


    // ----------------------------------------------------------------------------------
    private String buildMobilePage()
        throws CodedException2
    {
        // Renders a mobile form page. PhoneRssRenderer supplies the page header, the fields and
        // the footer, while this method shows required fields openly and puts optional ones in a
        // collapsed block. Inputs with indexed, wildcard or unparseable names get no field.
        StringBuffer buf = new StringBuffer();
        FieldDef formData;
        String titleText = title;

        if (titleText == null)
            titleText = getDisplayName();

        buf.append(PhoneRssRenderer.pageHeader(titleText));
        buf.append("<div data-role=\"page\">\n  <div data-role=\"header\">\n");
        buf.append("    <h1>").append(titleText).append("</h1>\n");
        buf.append("  </div>\n");

        buf.append("  <p>").append(description).append("</p>\n");

        StringBuffer requiredFields = new StringBuffer();
        StringBuffer optionalFields = new StringBuffer();

        for (int fF = 0; fF < inputs.size(); fF++)
        {
            formData = (FieldDef)inputs.elementAt(fF);

            ParamMapping defName = NameUtil.parseItemRef(formData.name);

            if ( (defName == null) || (defName.hasIndex) || (defName.hasWildcard))
                continue;

            // Each field id is id plus the input's position in inputs, so ids stay distinct even
            // when inputs are skipped. Example: if input 1 is a wildcard, the fields are id0 and
            // id2.
            String v = PhoneRssRenderer.formField(formData.name, "id" + fF, formData.style, formData.defaultValue, formData.description, formData.values);

            if (formData.required)
                 requiredFields.append(v);
            else optionalFields.append(v);
        }

        // The form posts to the server URL with @phone as its query string.
        buf.append("  <form action=\"").append(NameUtil.getServerUrl() + "?@" + "phone").append("\" method=\"post\">\n");

        // Each section is written only when it has fields, so an operation without optional inputs
        // gets no collapsible block.
        if (requiredFields.length() > 0)
        {
            buf.append("    <h3>Required Parameters</h3>\n");
            buf.append(requiredFields);
        }

        if (optionalFields.length() > 0)
        {
            buf.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
            buf.append("      <h3>Optional Parameters</h3>\n");
            buf.append(optionalFields);
            buf.append("</div>\n");
        }

        buf.append("    <div data-role=\"fieldcontain\">\n");
        buf.append("      <button type=\"submit\" data-theme=\"a\">Submit</button>\n");
        buf.append("    </div>\n");
        buf.append("  </form>\n");

        buf.append(PhoneRssRenderer.pageFooter());
        return (buf.toString());

    } // buildMobilePage


    // ----------------------------------------------------------------------------------
    public void loadInputs(String... pk)
    {
        // An empty first argument returns at once and leaves the current lists untouched.
        // Otherwise inputs, outputs and attributes are reset before parsing.
        if ((pk != null) && (pk.length > 0) && NameUtil.isEmpty(pk[0]))
            return;

        inputs     = new Vector();
        this.outputs = new Vector();
        attributes = new Vector();

        // parse out the inputs, attributes, prefixes, namespaces & output
        try
        {
            // The parser gets this object as the listener whose onAttach fills the lists.
            // Non-empty arguments are parsed in order, so later texts append to what earlier ones
            // added. Any exception ends parsing silently, and the lists keep whatever was attached
            // before it.
            parser = new InfoParser(this, this);
            parser.setLenient(true);

            for (int ee = 0; ee < pk.length; ee++)
            {
                if (!NameUtil.isEmpty(pk[ee]))
                    parser.parse(pk[ee]);
            }

        }
        catch (Exception ee2)
        {
        }

    } // loadInputs


    // -----------------------------------------------------------------------------------
    public void processRequest(Context ee)
        throws CodedException2
    {
        // options.charset picks the output. Each named format writes its text into options.output
        // through Base64Codec.stringToBytes and returns. Any other value, including null, falls
        // through to the row-based description at the end.
        if ( (ee.options.charset != null) && ee.options.charset.equals("infocon") )
        {
            String sInfo = buildUsageInfo();
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;
        }
        else if ( (ee.options.charset != null) && ee.options.charset.equals("wsdl") )
        {
            String sInfo = new WsdlGenerator().toWsdl(this, ee.currentItem());
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;
        }
        else if ( (ee.options.charset != null) && ee.options.charset.equals("googlegadgetinfo"))
        {
    	    // Gadget module XML. The XML content type is added only when a _httpheaders item
    	    // exists.
    	    String sInfo = buildGadgetXml();
            if(ee.findItem("_httpheaders") != null)
            {
                ee.findItem("_httpheaders").add("Content-Type", "application/xml");
            }
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;        	
        }        
        else if ( (ee.options.charset != null) && ee.options.charset.equals("iqy") )
        {
			// Spreadsheet download. The web query inside it fetches @html, or @html-x when
			// ex_non_rss appears in options. The headers make the response an attachment named
			// after the display name with .xml.
			String formatParam = "@html";
			
			if (NameUtil.containsText("ex_non_rss", ee.options) == true)
				formatParam = "@html-x";
			
            String sInfo = buildExcelWorkbook(ee.currentItem(), formatParam);

            if(ee.findItem("_httpheaders") != null)
            {
                ee.findItem("_httpheaders").add("Content-Type", "application/vnd.ms-excel");
                ee.findItem("_httpheaders").add("Content-Disposition", "attachment; filename="+this.getDisplayName()+".xml");
            }

            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;        	
        }
        else if ( (ee.options.charset != null) && ee.options.charset.equals("infoxml") )
        {
            String sInfo = toInfoXml();
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;
        }
        else if ( (ee.options.charset != null) && ee.options.charset.equals("info-j"))
        {
            if(ee.findItem("_httpheaders") != null)
            {
                ee.findItem("_httpheaders").add("Content-Type", "application/json;charset=utf-8");
            }
        	String sInfo = toJson();
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;
        }
        else if ( (ee.options.charset != null) && ee.options.charset.equals("phoneinfo") )
        {
            String sInfo = buildMobilePage();
            ee.options.output = Base64Codec.stringToBytes(sInfo);
            return;
        }
        else
        {
            // Row-based description. Meta values are set first, then one row per ee.invokeCurrent
            // call on the shared output record, in this order: summary, data attributes, inputs,
            // namespaces, outputs, each filtered by outputMode.
            String name    = "";
            String  desc = "";

            // An empty or null title falls back to the display name. An empty description falls
            // back to a generated sentence, for example Usage information for the operation
            // getOrders.
            String titleD = this.title;

            if (titleD == null || titleD.equals(""))
                 titleD = getDisplayName();
            else titleD = this.title;

            String descD = this.description;

            if (descD == null || descD.equals(""))
                 descD = "Usage information for the operation " + getDisplayName() + ".";
            else descD = this.description;

            // useNotes overrides even a defined description. Each note is followed by a space, so
            // the joined text ends with a trailing space.
            if (useNotes == true)
            {
                descD = "";

                for (int i = 0; i < defaultNotes.length; i++)
                    descD += defaultNotes[i] + " ";
            }

            // The same descriptive values go to meta regardless of outputMode, so they are present
            // even when no summary row is written.
            Attribute lo = ee.currentMeta();
            lo.add("rss:title", titleD);
            lo.add("rss:description", descD);
            lo.add("info:methods", methods);
            lo.add("info:keywords", keywords);
            lo.add("info:url", url);
            lo.add("info:treatas", treatAs);
            lo.add("info:properties", properties);
            lo.add("info:connection", connection);
            lo.add("info:restrictuser", restrictUser);
            lo.add("info:restrictrole", restrictRole);

            Attribute outrec = ee.currentOutput();
            // Declares the info prefix on the output record before any info: field is added to it.
            outrec.declareNamespace("info", "http://www.acme.example/ns?RsbOps/v2/info");

            if(outputMode == LEVEL_SUMMARY)
            {
                outrec.add("info:type",          "summary");
                outrec.add("info:name",          titleD);
                outrec.add("info:title",         titleD);
                outrec.add("info:description",   descD);
                outrec.add("info:methods",       methods);
                outrec.add("info:keywords",      keywords);
                outrec.add("info:url",           url);
                outrec.add("info:treatas",       treatAs);
                outrec.add("info:properties",    properties);
                outrec.add("info:connection",    connection);
                outrec.add("info:restrictuser",  restrictUser);
                outrec.add("info:restrictrole",  restrictRole);

                // Each otherValues entry becomes an other:key field. Hashtable enumeration order
                // is unspecified, so these fields can come out in any order.
                for (Enumeration ol = otherValues.keys(); ol.hasMoreElements(); /**/)
                {
                    String other = (String)ol.nextElement();
                    String val   = (String)otherValues.get(other);
                    outrec.add("other:" + other, val);
                }
                ee.invokeCurrent(outrec);
            } // if


            // Collects the names of attributes written as data rows. The input loop below then
            // skips an input with exactly the same name instead of describing it twice.
            Vector attrCache = new Vector();

            if (attributes.size() != 0)
            {
                for (int outLoop = 0; outLoop < attributes.size(); outLoop++)
                {
                    // clear all info from this line
                    outrec.clear("*");
                    FieldDef where = (FieldDef)attributes.elementAt(outLoop);

                    // The record was cleared first, so a skipped field leaves no stale values for
                    // the next row. Only names that NameUtil.equalsIgnoreCase accepts against
                    // namePattern produce rows.
                    if (!NameUtil.equalsIgnoreCase(where.name, namePattern))
                        continue;
                    outrec.add("info:type", "data");
                    outrec.add("info:name", where.name);
                    attrCache.add(where.name);

                    outrec.add("info:datatype", where.dataType);
                    outrec.add("info:description", where.description);
                    // Flags are written as the strings true or false.
                    outrec.add("info:required", "" +  (where.required ? "true" : "false"));
                    outrec.add("info:iskey", "" + where.isKey);
                    outrec.add("info:isreadonly", "" + where.readOnly);
                    outrec.add("info:normalized", "" + where.normalized);
                    outrec.add("info:isnullable", "" + where.nullable);
                    outrec.add("info:isdbgenerated", "" + where.dbGenerated);
                    outrec.add("info:properties", where.properties);
                    outrec.add("info:columnsize", where.columnSize);
                    outrec.add("info:precision", where.precision);
                    outrec.add("info:other", where.other);
                    outrec.add("info:alias", where.alias);
                    outrec.add("info:scale", where.scale);
                    outrec.add("info:references", where.references);
                    outrec.add("info:relationships", where.relationships);


                    if ( (where.values != null) && (where.values.size() > 0))
                    {
                        outrec.addValues("info:value", where.values);
                    }

                    // info:default is added on every data row, with a null value when there is no
                    // default, so the field is always present.
                    if (where.defaultValue != null)
                         outrec.add("info:default", where.defaultValue);
                    else outrec.add("info:default", (String)null);

                    for (Enumeration ol = where.otherAttributes.keys(); ol.hasMoreElements(); /**/)
                    {
                        String other = (String)ol.nextElement();
                        String val   = (String)where.otherAttributes.get(other);
                        outrec.add("other:" + other, val);
                    }

                    ee.invokeCurrent(outrec);

                } // for
            } // if

            // Input rows are written for LEVEL_SUMMARY and LEVEL_INPUT, and therefore also for
            // LEVEL_ALL.
            if ((outputMode == LEVEL_SUMMARY) ||
                (outputMode == LEVEL_INPUT))
            {
                for (int outLoop = 0; outLoop < inputs.size(); outLoop++)
                {
                    // clear all info from this line
                    outrec.clear("*");
                    FieldDef in = (FieldDef)inputs.elementAt(outLoop);

                    if (!NameUtil.equalsIgnoreCase(in.name, namePattern))
                        continue;

                    if (attrCache.contains(in.name))
                        continue;

                    outrec.add("info:type", "input");
                    outrec.add("info:name", in.name);
                    outrec.add("info:datatype", in.dataType);
                    outrec.add("info:description", in.description);
                    outrec.add("info:required", "" +  (in.required ? "true" : "false"));
                    outrec.add("info:isnullable", (in.nullable ? "true" : "false" ));
                    outrec.add("info:isdbgenerated", (in.dbGenerated ? "true" : "false" ));
                    outrec.add("info:group", "" + in.group);
                    outrec.add("info:source", in.source);
                    outrec.add("info:style", in.style);
                    outrec.add("info:other", in.other);
                    outrec.add("info:alias", in.alias);

                    outrec.add("info:streaminput", (in.streamInput ? "true" : "false"));
                    outrec.add("info:streamoutput", (in.streamOutput ? "true" : "false"));
                    outrec.add("info:issensitive", (in.sensitive ? "true" : "false"));

                    if ( (in.values != null) && (in.values.size() > 0))
                    {
                        outrec.addValues("info:value", in.values);
                    }
                    // if a default is set upfront, add it

                    if (in.defaultValue != null)
                         outrec.add("info:default", in.defaultValue);
                    else outrec.add("info:default", (String)null);

                    for (Enumeration ol = in.otherAttributes.keys(); ol.hasMoreElements(); /**/)
                    {
                        String other = (String)ol.nextElement();
                        String val   = (String)in.otherAttributes.get(other);
                        outrec.add("other:" + other, val);
                    }
                    ee.invokeCurrent(outrec);

                } // for

            }

            // Namespace and output rows exist only for operations without data attributes.
            if(attributes.size() == 0)
            {

                if(outputMode == LEVEL_SUMMARY || outputMode == LEVEL_NAMESPACE)
                {
                    // Writes one row per declared prefix, paired with the namespace at the same
                    // index.
                    for(int outLoop = 0; outLoop < prefixes.size(); outLoop++)
                    {
                        // clear all info from this line
                        outrec.clear("*");

                        String nsPrefix = (String)prefixes.elementAt(outLoop);
                        String nsLink = (String)namespaces.elementAt(outLoop);

                        outrec.add("info:prefix", nsPrefix);
                        outrec.add("info:namespace", nsLink);
                        outrec.add("info:type", "namespace");
                        ee.invokeCurrent(outrec);

                    } // for


                } // if

                if(outputMode == LEVEL_SUMMARY || outputMode == LEVEL_OUTPUT)
                {
                    for(int outLoop = 0; outLoop < outputs.size(); outLoop++)
                    {
                        // clear all info from this line
                        outrec.clear("*");

                        FieldDef where = (FieldDef)outputs.elementAt(outLoop);

                        if (!NameUtil.equalsIgnoreCase(where.name, namePattern))
                            continue;

                        // Splits the output name at its first colon; a name without a colon takes
                        // the first declared prefix. Example: with prefixes [ns, x], city becomes
                        // ns:city and x:zip stays x:zip. With no prefixes declared, city stays
                        // city.
                        String prefix = "";
                        String field = where.name;

                        int index = field.indexOf(':');

                        if (index != -1)
                        {
                            prefix = field.substring(0, index);
                            field = field.substring(index + 1);

                        }
                        else     // use the default namespace
                        {
                            if (prefixes.size() > 0)
                                prefix = (String)prefixes.elementAt(0);
                        }
                        outrec.add("info:type", "output");
                        outrec.add("info:name", (prefix.length() == 0 ? ("") : (prefix + ":")) + field);
                        outrec.add("info:datatype", where.dataType);
                        outrec.add("info:description", where.description);
                        outrec.add("info:columnsize", where.columnSize);
                        outrec.add("info:precision", where.precision);

                        outrec.add("info:other", where.other);
                        outrec.add("info:alias", where.alias);

                        // Looks up the URI for the prefix. If the loop ends without a match, index
                        // equals prefixes.size() and a fixed anonymous namespace URI is written
                        // instead. Example: prefix q with only ns declared gets the anonymous URI.
                        if (NameUtil.isEmpty(prefix) == false)
                        {
                            index = 0;

                            for (index = 0; index < prefixes.size(); index++)
                            {
                                if (prefix.equals((String)prefixes.elementAt(index)) == true)
                                {
                                    outrec.add("info:ns", (String)namespaces.elementAt(index));
                                    break;
                                }
                            }

                            if (index == prefixes.size())
                            {
                                outrec.add("info:ns", "http://www.acme.example/ns?RsbOps/v2/anonymous/");
                            }
                        }

                        for (Enumeration ol = where.otherAttributes.keys(); ol.hasMoreElements(); /**/)
                        {
                            String other = (String)ol.nextElement();
                            String val   = (String)where.otherAttributes.get(other);
                            outrec.add("other:" + other, val);
                        }

                        ee.invokeCurrent(outrec);
                    } // for

                } // if

            } // if

        } // else
    } // processRequest


    // ---------------------------------------------------------------------------------------
    private String buildGadgetXml()
    {
    	// Builds a gadget module with fixed size, author and icon settings. Each input becomes a
    	// UserPref: typed enum with EnumValue children when it has allowed values, and string
    	// otherwise. The content element points at the server URL with its gadget format suffix.
    	String buffer="";
    	String height="600";
    	String width="800";
    	String author="Acme Gadget Generator" ;
    	String authorEmail="info@acme.example";
    	String scrolling="true";
    	String icon="http://acme.example/favicon.ico";
    	String titleUrl="http://www.acme.example";
    	FieldDef def ;
    	
    	String serverUrl = NameUtil.getServerUrl();
		String url = serverUrl + "?@igoogle";
		
    	buffer += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    	
    	buffer += "\n"+"\t"+"<Module>";
    	buffer += "\n"+"\t\t"+"<ModulePrefs title=\"" + this.title + "\"";
    	
    	buffer += "\n"+"\t\t\t"+ " title_url=\"" + titleUrl + "\"";
    	buffer += "\n"+"\t\t\t"+ " height=\"" + height + "\"";
    	buffer += "\n"+"\t\t\t"+ " width=\"" + width + "\"";
    	buffer += "\n"+"\t\t\t"+ " author=\"" + author + "\"";
    	buffer += "\n"+"\t\t\t"+ " author_email=\"" + authorEmail + "\"";
    	buffer += "\n"+"\t\t\t"+ " scrolling=\"" + scrolling + "\">";
    	
    	buffer += "\n"+"\t\t\t<Icon>"+ icon + "</Icon>";
    	buffer += "\n"+"\t\t"+"</ModulePrefs>";
    	
    	for(int index = 0; index< this.inputs.size(); index++)
    	{
			def = (FieldDef)this.inputs.elementAt(index);
			
			String defaultValue=null;
			String dataType="string";
			String required="false";
			String values="";
				
			 if(def.required){
				required="true";
			 }
			 
			 
			 if((def.values!=null) &&  (def.values.size()>0)){
				
				 for(int j=0; j< def.values.size(); j++)
				 {
					 values += "\n"+"\t\t\t"+"<EnumValue value=\"" + def.values.elementAt(j)+ "\"/>";
				 }
				 dataType="enum";
			 }
			
			buffer += "\n"+"\t\t"+"<UserPref name=\"" + def.name + "\" display_name=\"" + def.description + "\"";
			buffer += " datatype=\"" + dataType + "\"";
			buffer += " default_value=\"" + def.defaultValue+ "\"";
			buffer += " required=\"" + required;
			
			// A UserPref with gathered enum values is closed by its own end tag; otherwise it is
			// self-closed.
			if(values.length()>0){
				 buffer += "\">"+values+ "\n"+"\t\t"+"</UserPref>";
			 }else{
				 buffer += "\"/>";
			 }
		}
		
    	buffer += "\n"+"\t\t"+"<Content preferred_width=\"" + width + "\" preferred_height=\"" + height + "\" type=\"url\" href=\"" + url + "\"/>";
    	buffer += "\n"+"\t"+"</Module>"; 
    	return buffer;
    }
    


    // ----------------------------------------------------------------------------------
    @Override
    public void onAttach(String field, String field2, String field3, boolean complexContent)
    {
        // The parser calls this once per element, with field2 giving the element kind. Attribute
        // names are lower-cased and mostly matched by prefix, so desc or description both set the
        // description. Within each kind the first matching branch wins, so the order of the tests
        // matters.
        XmlElement tag = parser.currentElement;

        if (field2.equals("info"))
        {
            for (int ops = 0; ops < tag.attributes.size(); ops++)
            {
                XmlAttribute xa = (XmlAttribute)tag.attributes.elementAt(ops);
                String field4 = xa.getName().toLowerCase();
                String val  = xa.getValue();

                // Flags such as strict compare the lower-cased value with true, so TRUE counts and
                // anything else, including yes, gives false.
                if (field4.startsWith("desc"))
                    description = val;
                else if (field4.startsWith("url"))
                         url = val;
                else if (field4.startsWith("title"))
                    title = val;
                else if (field4.startsWith("style"))
                    style = val;
                else if (field4.equals("link"))
                    link = val;
                else if (field4.equalsIgnoreCase("strict")) {
                    strict = val.toLowerCase().equals("true") ? true : false;
                }
                else if (field4.equalsIgnoreCase("treatas"))
                    treatAs = val;
                else if (field4.equalsIgnoreCase("keywords"))
                    keywords = val;
                else if (field4.startsWith("prop"))
                    properties = val;
                else if (field4.equalsIgnoreCase("validate"))
                         validateMode = val.toLowerCase().equals("true") ? 1 : 0;
                else if (field4.equalsIgnoreCase("compileoptions"))
                    compileOptions = parseCompileOptions(val);
                else if (field4.equalsIgnoreCase("connection"))
                    connection = val;
                else if (field4.equalsIgnoreCase("restrictuser"))
                    restrictUser = val;
                else if (field4.equalsIgnoreCase("restrictrole"))
                    restrictRole = val;
                else if (xa.getPrefix().equals("other"))
                    otherValues.put(field4, val);
            }
        }
        else if (field2.equals("input"))
        {
            // Input fields. other-prefixed attributes are tested first and kept in
            // otherAttributes. The FieldDef is appended after all attributes are read, so an
            // element without a name attribute still adds an entry.
            FieldDef in = new FieldDef();

            for (int ops = 0; ops < tag.attributes.size(); ops++)
            {
                XmlAttribute xa = (XmlAttribute)tag.attributes.elementAt(ops);
                String field4 = xa.getName().toLowerCase();
                String val  = xa.getValue();

                if (xa.getPrefix().toLowerCase().equals("other"))
                    in.otherAttributes.put(field4, val);
                else if (field4.startsWith("desc"))
                    in.description = val;
                else if (field4.startsWith("nam"))
                    in.name = val;
                else if (field4.startsWith("req"))
                    in.required = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("def"))
                    in.defaultValue = val;
                else if (field4.startsWith("type"))
                    in.dataType = val;
                else if (field4.startsWith("streaminput"))
                    in.streamInput = val.equalsIgnoreCase("true") ? true : false;
                else if (field4.startsWith("streamoutput"))
                    in.streamOutput = val.equalsIgnoreCase("true") ? true : false;
                else if (field4.startsWith("value"))
                {
                    // Values are split on commas and trimmed in place; for example 'red, blue
                    // ,green' becomes red, blue and green. These lists drive the allowed-value
                    // checks in applyInputs and buildInputRecord.
                    in.values = NameUtil.splitTokens(val, ",");
                    // trim the values and put them back in - we need the index
                    for (int vi = 0; vi < in.values.size(); vi++)
                    {
                        String v = (String)in.values.elementAt(vi);
                        in.values.setElementAt(v.trim(), vi);
                    } // for
                } // else if
                else if (field4.startsWith("style"))
                    in.style = val;
                else if (field4.equals("source") ||
                        field4.equals("src"))
                {
                    // Only a plain reference is kept. If parseItemRef fails, or the reference has
                    // an index or a wildcard, source is cleared and the loop moves to the next
                    // attribute. Otherwise the bare name replaces the raw text.
                    in.source = val;
                    ParamMapping name = NameUtil.parseItemRef(in.source);

                    if ( (name == null) ||
                        (name.hasIndex) ||
                        (name.hasWildcard))
                    {
                        in.source = null;
                        continue;
                    }
                    in.source = name.name;
                }
                else if (field4.equals("group"))
                    in.group = val;
                else if (field4.startsWith("key"))
                    in.isKey = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("prop"))
                    in.properties = val;
                else if (field4.startsWith("other"))
                    in.other = val;
                else if (field4.startsWith("alias"))
                    in.alias = val;
                else if (field4.startsWith("validate"))
                    in.validate = val.toLowerCase().equals("true") ? 1 : 0;
                else if (field4.startsWith("isnullable"))
                     in.nullable = StringUtil.equalsIgnoreCase("true", val);
                else if (field4.startsWith("isdbgenerated"))
                     in.dbGenerated = StringUtil.equalsIgnoreCase("true", val);
                else if (field4.startsWith("issensitive"))
                         in.sensitive = StringUtil.equalsIgnoreCase("true", val);
            }
            inputs.addElement(in);
        }
        else if (field2.equals("attr"))
        {
            // Data attribute fields. decimaldigits, numericscale and scale all set scale.
            // isNullableExplicitlySet stops a later key attribute from overriding an isnullable
            // attribute already read.
            FieldDef in = new FieldDef();
            boolean isNullableExplicitlySet = false;

            for (int ops = 0; ops < tag.attributes.size(); ops++)
            {
                XmlAttribute xa = (XmlAttribute)tag.attributes.elementAt(ops);
                String field4 = xa.getName().toLowerCase();
                String at = xa.getPrefix().toLowerCase();
                String val  = xa.getValue();

                if (at.equals("other"))
                    in.otherAttributes.put(field4, val);
                else if (field4.startsWith("desc"))
                    in.description = val;
                else if (field4.startsWith("nam"))
                    in.name = val;
                else if (field4.startsWith("style"))
                    in.style = val;
                else if (field4.startsWith("req"))
                    in.required = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("def"))
                    in.defaultValue = val;
                else if (field4.startsWith("type"))
                    in.dataType = val;
                else if (field4.startsWith("value"))
                {
                    in.values = NameUtil.splitTokens(val, ",");
                    // trim the values and put them back in - we need the index
                    for (int vi = 0; vi < in.values.size(); vi++)
                    {
                        String v = (String)in.values.elementAt(vi);
                        in.values.setElementAt(v.trim(), vi);
                    }
                }
                else if (field4.startsWith("key"))
                {
                    // Without an earlier isnullable, key decides nullability: a key is not
                    // nullable and a non-key is. Example: key=true then isnullable=true ends
                    // nullable; isnullable=true then key=true also ends nullable; key=true alone
                    // ends not nullable.
                    in.isKey = val.toLowerCase().equals("true") ? true : false;
                    if (isNullableExplicitlySet == false)
                    {
                        if (in.isKey == true)
                             in.nullable = false;
                        else in.nullable = true;
                    }
                }
                else if ( (field4.startsWith("readonly")))
                    in.readOnly = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("normalized"))
                    in.normalized = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("isnullable"))
                {
                    in.nullable = val.toLowerCase().equals("true") ? true : false;
                    isNullableExplicitlySet = true;
                }
                else if ( (field4.startsWith("isdbgenerated")))
                    in.dbGenerated = val.toLowerCase().equals("true") ? true : false;
                else if (field4.startsWith("prop"))
                    in.properties = val;
                else if (field4.equalsIgnoreCase("columnsize"))
                    in.columnSize = val;
                else if (field4.equalsIgnoreCase("precision"))
                    in.precision = val;
                else if ( (field4.equalsIgnoreCase("decimaldigits")) ||
                          (field4.equalsIgnoreCase("numericscale")) ||
                          (field4.equalsIgnoreCase("scale"))
                    )
                    in.scale = val;
                else if (field4.startsWith("other"))
                    in.other = val;
                else if (field4.startsWith("alias"))
                    in.alias = val;
                else if (field4.startsWith("reference"))
                    in.references = val;
                else if (field4.startsWith("validate"))
                    in.validate = val.toLowerCase().equals("true") ? 1 : 0;
                else if (field4.startsWith("relationships"))
                         in.relationships = val;
            }

            attributes.addElement(in);
        }
        else if (field2.equals("ns"))
        {
            // Namespace elements take the prefix from an attribute starting with pref and the URI
            // from one starting with name. Only entries with a prefix enter the lists, and each
            // entry adds to both lists so their indices stay aligned even when the URI is missing.
            XmlNamespaceDeclaration ns = new XmlNamespaceDeclaration();

            for (int ops = 0; ops < tag.attributes.size(); ops++)
            {
                XmlAttribute xa = (XmlAttribute)tag.attributes.elementAt(ops);
                String field4 = xa.getName().toLowerCase();
                String val  = xa.getValue();

                if (field4.startsWith("pref"))
                    ns.prefix = val;
                else if (field4.startsWith("name"))
                    ns.uri = val;
            }

            ns.declarePrefix(ns.prefix, ns.uri);

            if (ns.prefix != null)
            {
                prefixes.addElement(ns.prefix);
                namespaces.addElement(ns.uri);
            }

        }
        else if (field2.equals("output"))
        {
            // Output fields. Unlike input and attr, the name attribute must be exactly name, and
            // there is no handling for required, default or values.
            FieldDef out = new FieldDef();

            for (int ops = 0; ops < tag.attributes.size(); ops++)
            {
                XmlAttribute xa = (XmlAttribute)tag.attributes.elementAt(ops);
                String field4 = xa.getName().toLowerCase();
                String at = xa.getPrefix().toLowerCase();
                String val  = xa.getValue();

                if (at.equals("other"))
                    out.otherAttributes.put(field4, val);
                else if (field4.startsWith("desc"))
                    out.description = val;
                else if (field4.equals("name"))
                    out.name = val;
                else if (field4.startsWith("type"))
                    out.dataType = val;
                else if(field4.equals("group"))
                    out.group = val;
                else if (field4.equalsIgnoreCase("columnsize"))
                    out.columnSize = val;
                else if (field4.equalsIgnoreCase("precision"))
                    out.precision = val;
                else if (field4.startsWith("other"))
                    out.other = val;
                else if (field4.startsWith("alias"))
                    out.alias = val;
            }
            outputs.addElement(out);
        }

    } // onAttach


    // ----------------------------------------------------------------------------------
    @Override
    public void onBegin(String rootTag)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onEnd(String rootTag)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onHeader(String header)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onStatus(int status, String statusText)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onAddresses(String from, String[] cc)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onComplete(String text)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onFail(String error)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onWarn(String error)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onField(String name, String value)
    {
    }


    // ----------------------------------------------------------------------------------
    @Override
    public void onSign(String v1, String v2, String v3, boolean v4)
    {
    }

    /**
     * Like the other listener callbacks in this class except onAttach, this one is empty; only
     * attached elements feed the operation's definition.
     */
    @Override
    public void onProperty(String name, String value)
    {
    }

    // ----------------------------------------------------------------------------------
    private String describeAttribute(FieldDef where)
    {
        // Example: field color with description Colour, values red and blue, and default red
        // yields ' color : Colour', then '  :  Allowed Values : red, blue', then '  :  Default :
        // red', each on its own line.
        String def;
        String ret = "";

        ret += "" + " " + labelFor(where.name) + where.description + "\n";

        // check if there are any allowed values in the input description

        if ((where.values != null) && (where.values.size() > 0))
        {
            ret += " " + labelFor("") + " Allowed Values : ";

            for (int i = 0; i < where.values.size(); i++)
            {
                if (i != 0)
                {
                    ret += ", ";
                }

                ret += ( (String)where.values.elementAt(i));
            }
            ret += "\n";
        }

        def = where.defaultValue;

        if (def != null)
        {
            ret += " " + labelFor("") + " Default : " + def + "\n";
        }

        return ret;

    } // describeAttribute


    // ----------------------------------------------------------------------------------
    private String labelFor(String name)
    {
        // Appends ' : ' to the name, so labelFor("") gives just the separator used to indent
        // continuation lines.
        String s = name;

        s = s + " : ";

        return (s);
    }


    // ----------------------------------------------------------------------------------
    public String getPrefix()
    {
        return prefix;
    }


    // ----------------------------------------------------------------------------------
    public String getDescription()
    {
        return description;
    }


    // ----------------------------------------------------------------------------------
    public Attribute buildInputRecord(Attribute in, Context ee)
        throws CodedException2
    {
        // Resolves values for data attributes from the request body and the caller's record, then
        // for inputs through applyInputs, and returns them as a new record. It also writes
        // odatapath values, the operation name, title, description and link into meta. The request
        // body is parsed into the _postdata item, which is marked as post data.
        Attribute mo = ee.currentMeta();

        Attribute oo = ee.ensureItem("_postdata");
        oo.setPostData(true);

        Attribute pathInfo = new Attribute("pathinfo_item");
        // When the odata:path meta value parses into pathInfo, FormatAsEntry is appended to
        // options.
        if ( NameUtil.parseFunctionArgs(mo.getString("odata:path", false), pathInfo) )
            NameUtil.appendLine("FormatAsEntry", ee.options);

        boolean json = false;

        // Body sources are tried in the order odata, atom, json, and only a json body sets the
        // json flag for parseBody. Any body also appends FormatAsEntry to options.
        String postBody = mo.getString("odata:postdata", false);

        if (postBody == null)
            postBody = mo.getString("atom:postdata", false);

        if (postBody == null)
        {
            postBody = mo.getString("json:postdata", false);
            json = postBody != null;
        }

        if (postBody != null)
        {
            NameUtil.parseBody(ee, oo, postBody, json);
            NameUtil.addServerParam(oo);
            NameUtil.appendLine("FormatAsEntry", ee.options);
        }

        Attribute imputs = new Attribute("info_item");

        Vector childNames = new Vector();

        // For each attribute, spaces are removed from the name before parseItemRef, and an
        // unparseable name throws. Key attributes are collected for the default path step after
        // the loop.
        for (int outLoop2 = 0; outLoop2 < attributes.size(); outLoop2++)
        {
            FieldDef ir = (FieldDef)attributes.elementAt(outLoop2);
            ParamMapping name = NameUtil.parseItemRef(ir.name.replace(" ", ""));
            String val = null;

            if (name == null)
                throw new FunctionException(operationKey, "Info could not be processed. An invalid attribute name '" + ir.name + "' was used.");

            if (ir.isKey)
                childNames.add(name.name);

            // Indexed names take every caller value, while a wildcard without an index is
            // rejected. When an allowed list exists each value must be in it, and when validation
            // is on each value must pass isSafeValue.
            if ((name.hasIndex) || (name.hasWildcard))
            {
                if ((name.hasIndex) == false)
                    throw new FunctionException(operationKey, "Info could not be processed. An invalid attribute name '" + ir.name + "' was used.");

                Vector vals = in.getValues(name.fullName, true);

                if (vals != null)
                {
                    for (int v = 0; v < vals.size(); v++)
                    {
                        String elem = (String)vals.get(v);

                        if ( (ir.values != null) && (ir.values.size() > 0))
                        {
                            // Builds the accepted list while searching; a reaches ir.values.size()
                            // only when nothing matched. Example: values red and blue with the
                            // value green give a = 2, and the message lists red, blue.
                            int a = 0;
                            String accepted = "";

                            for (a = 0; a < ir.values.size(); a++)
                            {
                                if (a != 0)
                                {
                                    accepted += ", ";
                                }

                                accepted += ( (String)ir.values.elementAt(a));

                                if (elem.equals( (String)ir.values.elementAt(a)))
                                {
                                    break;
                                }
                            } // for

                            if (a == ir.values.size())
                            {
                                throw new FunctionException(operationKey,
                                    "The operation " + stripExtension(getDisplayName()) + " expects one of the following as a value for the " +
                                    "attribute '" + ir.name + "'." + " " + "The eligible values are: " +
                                    accepted);
                            } // if

                        } // if

                        if ((isValidationOn(validateMode) || isValidationOn(ir.validate)) && !isSafeValue(elem))
                            throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}.",
                                                        ir.name, stripExtension(getDisplayName()));
                    }
                } // if

                imputs.addValues(name.fullName, vals);
            } // if
            else
            {
                // For plain names, post data is tried by alias (or by name when there is no
                // alias), then by bare name, then by full name, before the caller's record is
                // used.
                val = oo.getString(NameUtil.isEmpty(ir.alias) ? ir.name : ir.alias, false);

                if (val == null)
                    val = oo.getString(name.name, false);

                if (val == null)
                    val = oo.getString(name.fullName, false);

                // A matching path segment is copied into meta as odatapath:name, wherever the
                // value itself came from.
                if (pathInfo.getValue(name.name) != null)
                    mo.set("odatapath:" + name.name, pathInfo.getValue(name.name));

                // More than one caller value is an error even when the value already came from
                // post data.
                int numableValued = in.getCount(name.name, true);

                if (numableValued > 1)
                    throw new FunctionException(operationKey, "The data table " + stripExtension(getDisplayName()) + " expects a single value for the attribute '" + ir.name + "'." + " More than one value was provided.");

                if (val == null)
                    val = in.getValue(name.name);

                if (val == null)
                    val = in.getValue(name.fullName);

                if (val != null)
                {
                    if ( (ir.values != null) && (ir.values.size() > 0))
                    {
                        int a = 0;
                        String accepted = "";

                        for (a = 0; a < ir.values.size(); a++)
                        {
                            if (a != 0)
                            {
                                accepted += ", ";
                            }

                            accepted += ( (String)ir.values.elementAt(a));

                            if (val.equals( (String)ir.values.elementAt(a)))
                            {
                                break;
                            }
                        } // for

                        if (a == ir.values.size())
                        {
                            throw new FunctionException(operationKey,
                                "The data table " + stripExtension(getDisplayName()) + " expects one of the following as a value for the " +
                                "attribute '" + ir.name + "'." + " " + "The eligible values are: " +
                                accepted);
                        } // if
                    } // if

                    if ((isValidationOn(validateMode) || isValidationOn(ir.validate)) && !isSafeValue(val))
                        throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}.",
                                                        ir.name, stripExtension(getDisplayName()));
                } // if

                // set is called even when val is still null, so every plain attribute name is
                // written to the result.
                imputs.set(name.name, val);
            }

        } // for attributes

        // With exactly one key attribute and no value for it, the path's _defaultVALUE is stored
        // in meta as odatapath:key. Example: a single key id and a path that gives only a default
        // value set odatapath:id to that value.
        if ( (childNames.size() == 1) && (imputs.getValue( (String)childNames.elementAt(0)) == null))
        {
            if (pathInfo.getString("_defaultVALUE", false) != null)
                mo.set("odatapath:" + childNames.elementAt(0), pathInfo.getString("_defaultVALUE", false));
        }


        // Passing null as key turns off the source fallback in applyInputs for this path.
        applyInputs(ee, imputs, in, null);     // check for missing required inputs and default values.

        // In mode 8, the paging values rows@next and iterator@key are copied from the caller
        // unless the result already has them.
        if (ee.hasMode(8))
        {
            String setNext = "rows@next";
            String setNextVal = in.getString(setNext, true);

            if ( (setNextVal != null) && ( (imputs.getString(setNext, false) == null)))
                imputs.set(setNext, setNextVal);

            String setKey = "iterator@key";
            String setKeyVal = in.getString(setKey, true);

            if ( (setKeyVal != null) && ( (imputs.getString(setKey, false) == null)))
                imputs.set(setKey, setKeyVal);
        } // if

        // The title falls back to the display name. A link is added only if meta has none: the
        // link field when set, otherwise the server URL with @html.
        mo.set("_opname", getDisplayName());

        if (title.length() > 0)
            mo.add("rss:title", title);
        else
            mo.add("rss:title", getDisplayName());

        mo.add("rss:description", description);

        if (mo.valueCount("rss:link") == 0)
        {
            if (link.length() > 0)
            {
                mo.add("rss:link", link);
            }
            else
            {
                String v = NameUtil.getServerUrl() + "?@html";

                if (v.length() > 0)
                    mo.add("rss:link", v);
            }
        }

        return imputs;

    } // buildInputRecord



    // ----------------------------------------------------------------------------------
    private void applyInputs(Context ee, Attribute to, Attribute from, String key)
        throws CodedException2
    {
        // Checks stream inputs first, then fills to from from for every other input; a non-null
        // key turns on the source fallback. inputMerged is reset on each call so it reflects only
        // this call.
        checkStreams(ee, from);
        inputMerged = false;

        for (int ops = 0; ops < inputs.size(); ops++)
        {
            FieldDef in = (FieldDef)inputs.elementAt(ops);

            // stream inputs are checked by checkStreams
            if(in.streamInput || in.streamOutput)
            {
                continue;
            }

            ParamMapping name = NameUtil.parseItemRef(in.name.replace(" ", ""));

            if (name == null)
                throw ErrorFactory.create(operationKey, "The inputs could not be processed. An invalid attribute name '{0}' was used.", in.name);

            // Plain names: exactly one value is taken and checked, more than one is an error, and
            // none falls back to source, then default, then a required error. Example: an optional
            // limit with default 10 that is absent from the record sets limit to 10 in to.
            if ( !name.hasIndex && !name.hasWildcard)
            {
                boolean hasValue = false;
                String val = null;

                if (val == null)
                {
                    int count = from.getCount(name.fullName, true);

                    if (count == 1)
                    {
                        hasValue = true;
                        val = from.getValue(name.fullName);

                        if ( (in.values != null) && (in.values.size() > 0))
                        {
                            int a = 0;
                            String accepted = "";

                            for (a = 0; a < in.values.size(); a++)
                            {
                                if (a != 0)
                                {
                                    accepted += ", ";
                                }

                                accepted += ( (String)in.values.elementAt(a));

                                if (val.equals( (String)in.values.elementAt(a)))
                                {
                                    break;
                                }
                            } // for

                            if (a == in.values.size())
                            {
                                throw ErrorFactory.create(operationKey,
                                                                "The operation {0} expects one of the following as a value for " +
                                                                "the attribute {1}." + " " + "The eligible values are: {2}.",
                                                stripExtension(getDisplayName()), in.name, accepted);
                            } // if
                        } // if

                        if ((isValidationOn(validateMode) || isValidationOn(in.validate)) && (!isSafeValue(val)))
                            throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}.",
                                                            in.name, stripExtension(getDisplayName()));
                    }
                    else if (count > 1)
                    {
                        throw ErrorFactory.create(operationKey,
                                "The operation {0} expects a single value for the attribute {1}. More than one value was provided.",
                                stripExtension(getDisplayName()), in.name);
                    }
                }

                // fall back to the value resolved from the input's source
                if (!hasValue && !NameUtil.isEmpty(in.source))
                {
                    // SourceResolver is built from key, which is the certificate file name when
                    // buildInfoResult is the caller. A null result leaves hasValue false.
                    String sourceVal = null;

                    if (sourceVal == null && key != null)
                        sourceVal = new SourceResolver(key).resolve(in.source);

                    if (sourceVal != null)
                    {
                        val = sourceVal;
                        hasValue = true;
                    }
                }

                if (!hasValue && in.defaultValue != null)
                {
                    val = in.defaultValue;
                    hasValue = true;
                }

                if (in.required && !hasValue)
                    throw ErrorFactory.create(operationKey, "The field {0} is required to have a value in order to execute {1}.",
                            in.name, stripExtension(getDisplayName()));

                // Nothing is set when no value was found, so an optional input without a default
                // is absent from to.
                if (hasValue)
                    to.set(name.fullName, val);
            }
            else if (name.hasIndex)
            {
                // Indexed names copy all their values; a required one needs at least one. Every
                // value is checked before the whole list is added.
                Vector v = from.getValues(name.fullName, true);

                if (in.required && ( (v == null) || (v.size() == 0)))
                {
                    throw ErrorFactory.create(operationKey, "The field {0} is required to have a value in order to execute {1}.",
                            in.name, stripExtension(getDisplayName()));
                }

                if (v != null)
                {
                    for (int vi = 0; vi < v.size(); vi++)
                    {

                        String v2 = (String)v.get(vi);

                        if ( (in.values != null) && (in.values.size() > 0))
                        {
                            int a = 0;
                            String accepted = "";

                            for (a = 0; a < in.values.size(); a++)
                            {
                                if (a != 0)
                                {
                                    accepted += ", ";
                                }

                                accepted += ( (String)in.values.elementAt(a));

                                if (v2.equals( (String)in.values.elementAt(a)))
                                {
                                    break;
                                }
                            } // for

                            if (a == in.values.size())
                            {
                                throw ErrorFactory.create(operationKey,
                                                                "The operation {0} expects one of the following as a value for " +
                                                                "the attribute {1}." + " " + "The eligible values are: {2}.",
                                                stripExtension(getDisplayName()), in.name, accepted);
                            } // if
                        } // if

                        if ((isValidationOn(validateMode) || isValidationOn(in.validate)) && (!isSafeValue(v2)))
                            throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}.",
                                                            in.name, stripExtension(getDisplayName()));
                    }
                } // if
                to.addValues(name.fullName, v);
            }
            else
            {
                Vector v = null;

                // Wildcard names copy every matching name with all its values, and a required
                // wildcard needs at least one match.
                v = from.getNames(in.name, true); // all names matching the input's pattern
                if (in.name.trim().equals("*"))
                    inputMerged = true;

                if (in.required && v.size() == 0)
                    throw ErrorFactory.create(operationKey, "At least one attribute matching {0} is required to call the operation {1}.",
                                                    in.name, stripExtension(getDisplayName()));
                for (int v2loop = 0; v2loop < v.size(); v2loop++)
                {
                    String loopKey = (String)v.elementAt(v2loop);
                    Vector v3 = from.getValues(loopKey, true);

                    if (v3 != null)
                    {
                        for (int vi = 0; vi < v3.size(); vi++)
                        {
                            String v4 = (String)v3.get(vi);

                            if ( (in.values != null) && (in.values.size() > 0))
                            {
                                int a = 0;
                                String accepted = "";

                                for (a = 0; a < in.values.size(); a++)
                                {
                                    // Here the accepted values are joined with a newline after
                                    // each one, unlike the comma lists elsewhere, and the safety
                                    // error names the matching key instead of the input pattern.
                                    accepted += ( (String)in.values.elementAt(a)) + "\n";

                                    if (v4.equals( (String)in.values.elementAt(a)))
                                    {
                                        break;
                                    }
                                } // for

                                if (a == in.values.size())
                                {
                                    throw ErrorFactory.create(operationKey,
                                                                    "The operation {0} expects one of the following as a value for " +
                                                                    "the attribute {1}." + " " + "The eligible values are: {2}.",
                                                    stripExtension(getDisplayName()), in.name, accepted);
                                }
                            }

                            if ((isValidationOn(validateMode) || isValidationOn(in.validate)) && (!isSafeValue(v4)))
                                throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}.",
                                                                        loopKey, stripExtension(getDisplayName()));
                        }
                    } // if
                    to.addValues(loopKey, v3);
                } // for
            } // else
        } // for

    } // applyInputs

    /**
     * Checks stream inputs. The value is the first context object named STREAM: whose remainder
     * matches the input name through StringUtil.regionMatches at offset 7, which is the prefix
     * length; otherwise it is the caller's record value. A required stream needs a context object,
     * and a record value alone does not satisfy it. streamInput values must be InputStream and
     * streamOutput values must be OutputStream.
     */
    private void checkStreams(Context ee, Attribute from)
        throws CodedException2
    {
        Vector vec = ee.listObjectNames();

        for (int ops = 0; ops < inputs.size(); ops++)
        {
            FieldDef in = (FieldDef)inputs.elementAt(ops);

            boolean isStream = (in.streamOutput || in.streamInput);

            if (!isStream)
                continue;

            Object val = null;

            for (int i = 0; i < vec.size(); i++)
            {
                String s = (String) vec.elementAt(i);

                if (s.startsWith("STREAM:") && StringUtil.regionMatches(in.name, 0, s, 7))
                {
                    val = ee.getObject(s);
                    break;
                }
            }

            if (in.required && val == null)
                throw ErrorFactory.create(operationKey, "The field {0} is required to have a value in order to execute {1}.",
                        in.name, stripExtension(getDisplayName()));

            if (val == null)
                val = from.getValue(in.name);

            if (val != null)
            {
                if (in.streamInput && !(val instanceof InputStream))
                    throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}, only InputStream is allowed.",
                                                in.name, stripExtension(getDisplayName()));
                if (in.streamOutput && !(val instanceof OutputStream))
                    throw ErrorFactory.create(operationKey, "Invalid input for attribute {0} to operation {1}, only OutputStream is allowed.",
                                                in.name, stripExtension(getDisplayName()));
            }

        } // for

    } // checkStreams

    // -----------------------------------------------------------------------------------
    public Attribute buildInfoResult(Attribute li, Context ee)
        throws CodedException2
    {
        // Call-time setup for results: applies inputs with certFileName as the source key, fills
        // meta title, description, link and treatAs, and declares the namespaces on the output
        // record.
        Attribute outrec = ee.currentOutput();
        Attribute mo = ee.currentMeta();

        String certFileName = ee.options.certFileName;

        Attribute imputs = new Attribute("info_item");

        applyInputs(ee, imputs, li, certFileName);      // check for missing required inputs and default values.

        mo.set("_opname", getDisplayName());

        if (title.length() > 0)
            mo.add("rss:title", title);
        else
            mo.add("rss:title", getDisplayName());

        mo.add("rss:description", description);

        if (mo.valueCount("rss:link") == 0)
        {
            if (link.length() > 0)
            {
                mo.add("rss:link", link);
            }
            else
            {
                String v = NameUtil.getServerUrl() + "?@html";

                if (v.length() > 0)
                    mo.add("rss:link", v);
            }
        }

        // treatAs is added only when meta has none, so an existing value wins.
        if ((mo.valueCount("rss:treatas") == 0) && (treatAs != null))
            mo.add("rss:treatas", treatAs);

        new XmlNamespaceDeclaration();

        // build set of prefixes for output using this operation
        for(int i=prefixes.size()-1;i>=0 && i < prefixes.size();i--)
        {
            // The loop runs from last to first, so index 0 is declared last and becomes both the
            // output record's default prefix and this.prefix. Example: prefixes [a, b] declare b,
            // then a, and a is the default.
            String prefix = (String)prefixes.elementAt(i);

            outrec.declareNamespace(prefix, (String)namespaces.elementAt(i));


            if(i == 0)
            {
                outrec.setDefaultPrefix(prefix);
                this.prefix = prefix;
            }



        } // for

        return (imputs);

    } // buildInfoResult


    // -----------------------------------------------------------------------------------
    public void describeOperation(Attribute outrec) throws CodedException2
    {
        // Writes the description into one record as parallel multi-valued fields, so entry i of
        // each info:input@... field belongs to the same input. When attributes exist they replace
        // inputs, outputs and prefixes.
        outrec.set("info:operation", operationName);
        outrec.set("info:operation@title", title);
        outrec.set("info:operation@description", description);
        outrec.set("info:operation@methods", methods);

        if ( (attributes.size() == 0))
        {
            Vector inputsPrefix = new Vector();
            Vector inputsNs = new Vector();

            for (int i = 0; i < prefixes.size(); i++)
            {

                String prefix = (String)prefixes.elementAt(i);
                String ns = (String)namespaces.elementAt(i);

                inputsPrefix.add(prefix);
                inputsNs.add(ns);
            }
            outrec.addValues("info:prefix", inputsPrefix);
            outrec.addValues("info:prefix@ns", inputsNs);

            Vector inputsName = new Vector();
            Vector inputsDescription = new Vector();
            Vector inputsDefault = new Vector();
            Vector inputsHref = new Vector();
            Vector inputsStyle = new Vector();
            Vector inputsGroup = new Vector();
            Vector inputsType = new Vector();
            Vector inputsOther = new Vector();
            Vector inputsAlias = new Vector();

            Vector inputsKey = new Vector();
            Vector inputsValue = new Vector();
            Vector inputsRequired = new Vector();
            Vector inputsNull = new Vector();


            for (int i = 0; i < inputs.size(); i++)
            {
                FieldDef input = (FieldDef)inputs.elementAt(i);
                // nulldefault is true when there is no default. This lets a reader tell a missing
                // default from an empty one, since both are written as an empty string.
                String attrNull = "false";

                inputsName.add(input.name);
                inputsDescription.add(input.description);

                if (input.defaultValue == null)
                {
                    inputsDefault.add("");
                    attrNull = "true";
                }
                else
                    inputsDefault.add(input.defaultValue);

                inputsNull.add(attrNull);


                inputsHref.add(input.source);
                inputsStyle.add(input.style);
                inputsGroup.add(input.group);
                inputsType.add(input.dataType);
                inputsOther.add(input.other);
                inputsAlias.add(input.alias);

                inputsKey.add((input.isKey) ? "true" : "false");

                String values = "";

                if ( (input.values != null) && (input.values.size() > 0))
                {
                    for (int vi = 0; vi < input.values.size(); vi++)
                    {
                        if (vi != 0)
                        {
                            values += ",";
                        }
                        values += ( (String)input.values.elementAt(vi));
                    }
                }

                inputsValue.add(values);

                inputsRequired.add("" + input.required);
            }

            outrec.addValues("info:input@name", inputsName);
            outrec.addValues("info:input@description", inputsDescription);

            outrec.addValues("info:input@default", inputsDefault);
            outrec.addValues("info:input@nulldefault", inputsNull);

            outrec.addValues("info:input@source", inputsHref);
            outrec.addValues("info:input@style", inputsStyle);
            outrec.addValues("info:input@group", inputsGroup);
            outrec.addValues("info:input@ds:type", inputsType);
            outrec.addValues("info:input@other", inputsOther);
            outrec.addValues("info:input@alias", inputsAlias);
            outrec.addValues("info:input@key", inputsKey);
            outrec.addValues("info:input@required", inputsRequired);


            Vector outputsName = new Vector();
            Vector outputsDescription = new Vector();
            Vector outputsType = new Vector();
            Vector outputsOther = new Vector();
            Vector outputsAlias = new Vector();


            for (int i = 0; i < this.outputs.size(); i++)
            {
                FieldDef output = (FieldDef)this.outputs.elementAt(i);

                outputsName.add(output.name);
                outputsDescription.add(output.description);
                outputsType.add(output.dataType);
                outputsOther.add(output.other);
                outputsAlias.add(output.alias);

            }

            outrec.addValues("info:output", outputsName);
            outrec.addValues("info:output@description", outputsDescription);
            outrec.addValues("info:output@datatype", outputsType);
            outrec.addValues("info:output@other", outputsOther);
            outrec.addValues("info:output@alias", outputsAlias);
        }
        else
        {

            Vector attrsName = new Vector();
            Vector attrsDescription = new Vector();
            Vector attrsStyle = new Vector();
            Vector attrsType = new Vector();
            Vector attrsOther = new Vector();
            Vector attrsAlias = new Vector();
            Vector attrsKey= new Vector();
            Vector attrsValue= new Vector();
            Vector attrsReadonly= new Vector();


            for (int i = 0; i < attributes.size(); i++)
            {
                FieldDef attr = (FieldDef)attributes.elementAt(i);

                attrsName.add(attr.name);
                attrsDescription.add(attr.description);
                attrsStyle.add(attr.style);
                attrsType.add(attr.dataType);
                attrsOther.add(attr.other);
                attrsAlias.add(attr.alias);

                attrsKey.add((attr.isKey) ? "true" : "false");
                attrsReadonly.add((attr.readOnly) ? "true" : "false");

                String allowedValues = "";

                if ( (attr.values != null) && (attr.values.size() > 0))
                {
                    for (int vi = 0; vi < attr.values.size(); vi++)
                    {
                        if (vi != 0)
                        {
                            allowedValues += ",";
                        }
                        allowedValues += ( (String)attr.values.elementAt(vi));
                    }
                }
                attrsValue.add(allowedValues);
            }

            outrec.addValues("info:attr@name", attrsName);
            outrec.addValues("info:attr@description", attrsDescription);

            outrec.addValues("info:attr@style", attrsStyle);
            outrec.addValues("info:attr@xs:type", attrsType);
            outrec.addValues("info:attr@other", attrsOther);
            outrec.addValues("info:attr@alias", attrsAlias);

            outrec.addValues("info:attr@key", attrsKey);
            outrec.addValues("info:attr@readonly", attrsReadonly);

        }

    } // describeOperation

    /**
     * Writes the description back as an info element with ns, input and output children, or with
     * attr children when attributes exist, close to the form onAttach reads. required is written
     * as True or False.
     */
    public String toInfoXml()
    {
        StringBuilder result = new StringBuilder();
        FieldDef field;

        result.append("<info xmlns:rsb=\"http://www.acme.example/ns?RsbOps/v2/\" ");
        result.append("xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        result.append("title=\"").append(title).append("\"");
        result.append(" methods=\"").append(methods).append("\"");
        result.append(" description=\"").append(getDescription()).append("\">\n");

        String ns;
        String prefix;

        if (attributes.size() == 0)
        {
            for (int i = 0; i < prefixes.size(); i++)
            {
                prefix = (String)prefixes.elementAt(i);
                ns = (String)namespaces.elementAt(i);
                result.append("<ns prefix=\"").append(prefix).append("\" name=\"").append(ns).append("\"/>\n");
            }

            for (int i = 0; i < inputs.size(); i++)
            {
                field = (FieldDef)inputs.elementAt(i);
                result.append("<input name=\"").append(field.name).append("\" ");
                result.append("description=\"").append(NameUtil.escapeXml(field.description)).append("\" ");

                if (!NameUtil.isEmpty(field.defaultValue))
                    result.append("default=\"").append(NameUtil.escapeXml(field.defaultValue)).append("\" ");

                if (!NameUtil.isEmpty(field.source))
                    result.append("source=\"").append(field.source).append("\" ");

                if (!NameUtil.isEmpty(field.style))
                    result.append("style=\"").append(field.style).append("\" ");

                if (!NameUtil.isEmpty(field.group))
                    result.append("group=\"").append(field.group).append("\" ");

                if (!NameUtil.isEmpty(field.dataType))
                    result.append("xs:type=\"").append(field.dataType).append("\" ");

                if (!NameUtil.isEmpty(field.other))
                    result.append("other=\"").append(field.other).append("\" ");

                if (!NameUtil.isEmpty(field.alias))
                    result.append("alias=\"").append(field.alias).append("\" ");

                if (field.isKey)
                    result.append("key=\"true\" ");

                if ( (field.values != null) && (field.values.size() > 0))
                {
                    result.append("values=\"");
                    for (int vi = 0; vi < field.values.size(); vi++)
                    {
                        if (vi != 0)
                        {
                            result.append(",");
                        }
                        result.append( (String)field.values.elementAt(vi));
                    }
                    result.append("\" ");
                }
                result.append("required=\"");
                result.append(field.required ? "True" : "False");
                result.append("\" ");
                result.append("/>\n");
            }

            for (int i = 0; i < this.outputs.size(); i++)
            {
                field = (FieldDef)this.outputs.elementAt(i);
                result.append("<output name=\"").append(field.name).append("\" ");
                if (!NameUtil.isEmpty(field.dataType))
                    result.append("xs:type=\"").append(field.dataType).append("\" ");
                if (!NameUtil.isEmpty(field.other))
                    result.append("other=\"").append(field.other).append("\" ");
                if (!NameUtil.isEmpty(field.alias))
                    result.append("alias=\"").append(field.alias).append("\" ");
                result.append("description=\"").append(NameUtil.escapeXml(field.description)).append("\"/>\n");
            }
        }
        else
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                field = (FieldDef)attributes.elementAt(i);
                result.append("<attr name=\"").append(NameUtil.escapeXml(field.name)).append("\" ");
                result.append("description=\"").append(NameUtil.escapeXml(field.description)).append("\" ");

                if (!NameUtil.isEmpty(field.style))
                    result.append("style=\"").append(field.style).append("\" ");

                if (!NameUtil.isEmpty(field.dataType))
                    result.append("xs:type=\"").append(field.dataType).append("\" ");

                if (!NameUtil.isEmpty(field.columnSize))
                    result.append("columnsize=\"").append(field.columnSize).append("\" ");

                if (!NameUtil.isEmpty(field.precision))
                    result.append("precision=\"").append(field.precision).append("\" ");

                if (!NameUtil.isEmpty(field.other))
                    result.append("other=\"").append(field.other).append("\" ");

                if (!NameUtil.isEmpty(field.alias))
                    result.append("alias=\"").append(field.alias).append("\" ");

                if (field.isKey)
                    result.append("key=\"true\" ");

                if ( (field.values != null) && (field.values.size() > 0))
                {
                    result.append("values=\"");
                    for (int vi = 0; vi < field.values.size(); vi++)
                    {
                        if (vi != 0)
                        {
                            result.append(",");
                        }
                        result.append(NameUtil.escapeXml((String)field.values.elementAt(vi)));
                    }
                    result.append("\" ");
                }
                result.append("/>\n");
            }
        }

        result.append("</info>");

        return result.toString();
    }

    /**
     * Writes name (taken from the title), description, methods split on commas, and the attrs,
     * inputs and outputs arrays. All four arrays are always present, possibly empty. In inputs,
     * required is a quoted string while key is a bare boolean.
     */
    public String toJson()
    {
        StringBuilder result = new StringBuilder();
        FieldDef field;

        result.append("{\"name\":\"").append(JsonUtil.escape(title)).append("\",");
        result.append("\"description\":\"").append(JsonUtil.escape(getDescription())).append("\",");

        result.append("\"methods\":[");
        String[] methass = Base64Codec.splitString(methods, ",", true, false);

        for(int i = 0; i < methass.length; i++)
        {
            if(i > 0)
            {
                result.append(",");
            }
            result.append("\"").append(JsonUtil.escape(methass[i])).append("\"");

        }

        result.append("],");

        result.append("\"attrs\": [");

        for(int i = 0; i < attributes.size(); i++)
        {
            if(i > 0)
            {
                result.append(",");
            }

            field = (FieldDef)attributes.elementAt(i);
            result.append("{\"name\":\"").append(JsonUtil.escape(field.name)).append("\"");
            result.append(",\"description\":\"").append(JsonUtil.escape(field.description)).append("\"");
            result.append(",\"alias\":\"").append(JsonUtil.escape(field.alias)).append("\"");
            result.append(",\"key\":").append(field.isKey ? "true" : "false");
            result.append(",\"type\":\"").append(JsonUtil.escape(field.dataType)).append("\"");
            if ( (field.values != null) && (field.values.size() > 0))
            {
                result.append(",\"values\": [");
                for (int vi = 0; vi < field.values.size(); vi++)
                {
                    if (vi != 0)
                    {
                        result.append(",");
                    }
                    result.append("\"").append(JsonUtil.escape((String)field.values.elementAt(vi))).append("\"");
                }

                result.append("]");
            }

            result.append("}");

        }
        result.append("],");

        result.append("\"inputs\": [");

        for(int i = 0; i < inputs.size(); i++)
        {
            if(i > 0)
            {
                result.append(",");
            }

            field = (FieldDef)inputs.elementAt(i);
            result.append("{\"name\":\"").append(JsonUtil.escape(field.name)).append("\"");
            result.append(",\"description\":\"").append(JsonUtil.escape(field.description)).append("\"");
            result.append(",\"default\":").append("\"").append(JsonUtil.escape(field.defaultValue)).append("\"");
            result.append(",\"source\":\"").append(JsonUtil.escape(field.source)).append("\"");
            result.append(",\"alias\":\"").append(JsonUtil.escape(field.alias)).append("\"");
            result.append(",\"key\":").append(field.isKey ? "true" : "false");
            result.append(",\"required\":").append("\"").append((field.required ?  "true" : "false")).append("\"");
            result.append(",\"type\":\"").append(JsonUtil.escape(field.dataType)).append("\"");
            if ( (field.values != null) && (field.values.size() > 0))
            {
                result.append(",\"values\": [");
                for (int vi = 0; vi < field.values.size(); vi++)
                {
                    if (vi != 0)
                    {
                        result.append(",");
                    }
                    result.append("\"").append(JsonUtil.escape((String)field.values.elementAt(vi))).append("\"");
                }
                
                result.append("]");
            }
            
            result.append("}");

        }
        
        result.append("],");

        result.append("\"outputs\": [");
        for(int i = 0; i < outputs.size(); i++)
        {
            if(i > 0)
            {
                result.append(",");
            }

            field = (FieldDef)outputs.elementAt(i);
            result.append("{\"name\":\"").append(JsonUtil.escape(field.name)).append("\"");
            result.append(",\"description\":\"").append(JsonUtil.escape(field.description)).append("\"");
            result.append(",\"alias\":\"").append(JsonUtil.escape(field.alias)).append("\"");
            result.append(",\"type\":\"").append(JsonUtil.escape(field.dataType)).append("\"");
            result.append("}");
        }

        result.append("]");        
        result.append("}");
        return result.toString();
    }

    /**
     * Example: 'A = 1; b=x ;c;d=' gives {a=1, b=x, d=}. c is dropped because it has no equals
     * sign, and keys are trimmed and lower-cased. Empty input returns null rather than an empty
     * map.
     */
    private HashMap<String, String> parseCompileOptions(String optionsData)
    {
        HashMap<String, String> newOptions = null;

        if (!NameUtil.isEmpty(optionsData) )
        {
            newOptions = new HashMap<String, String>();

            String[] settings = optionsData.split(";");

            for (String setting : settings)
            {
                if (NameUtil.isEmpty(setting))
                    continue;

                String key = "";
                String value = "";

                int eqIndex = setting.indexOf('=');

                if (eqIndex > -1)
                {
                    key = setting.substring(0, eqIndex).trim();

                    if (eqIndex + 1 < setting.length())
                        value = setting.substring(eqIndex + 1).trim();

                    newOptions.put(key.toLowerCase(), value);
                }
            }
        }

        return newOptions;
    }


    /**
     * A null or empty argument is ignored and the previous methods value is kept.
     */
    public void setMethods(String methods)
    {
    	if ((methods != null) && (!methods.equals("")) )
    	{
    		this.methods = methods;
    	}
    }



    /**
     * Splits the names on commas, lower-cases each one and maps it to node. A name already present
     * keeps its first node, and nothing happens when netns is empty or node is null.
     */
    public void registerProvider(String netns, XmlElement node)
    {
    	if(!StringUtil.isEmpty(netns) && null != node)
    	{
    		String[] nets = StringUtil.split(netns, true, ",");
    		if(nets.length <= 0)
    			return;
    		
    		if(null == providerMap)
    			providerMap = new HashMap<String, XmlElement>();
    		
    		for(int i = 0; i < nets.length; i++)
    		{
    			String lname = StringUtil.toLowerCaseInvariant(nets[i]);
    			if(!providerMap.containsKey(lname))
    			{
    				providerMap.put(lname, node);
    			}
    		}
    	}
    	
    }


	public String getMethods() {
		return methods;
	}

    // ----------------------------------------------------------------------------------
    // Rejects values that contain script or iframe tags.
    // ----------------------------------------------------------------------------------

    private static boolean isSafeValue(String val)
    {
        if ((val == null) || (val.length() < 7))       // too short to hold either tag
            return true;

        // The value goes through NameUtil.normalize before the tests, which look for the tag texts
        // <script and <iframe.
        val = NameUtil.normalize(val);

        if (val.contains("<script") || val.contains("<iframe"))
            return false;

        return true;
    }

    /**
     * Cuts the text from the last dot onward. Example: orders.rsb becomes orders, a.b.c becomes
     * a.b, and a name without a dot, or a null or empty one, is returned as is.
     */
    private static String stripExtension(String name)
    {
        if (!StringUtil.isEmpty(name))
        {
            int extIndex = name.lastIndexOf(".");
            if (extIndex > -1)
            {
                name = name.substring(0, extIndex);
            }
        }

        return name;
    }
}
