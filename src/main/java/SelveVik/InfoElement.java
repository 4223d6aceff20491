/*
 * Turns an info element of a script file into a Visitable backed by an Operation. The constructor
 * reads the element's attributes into a fixed set of values and rejects any unrecognized attribute
 * that lacks the other prefix. It then rebuilds the element as XML text inside a namespaced
 * rsb:script wrapper and hands that text, with the element body, to Operation.loadInputs. accept
 * only records the element's location and signals start and end to the context; getScript returns
 * the built Operation.
 */
package SelveVik;

import java.util.Hashtable;

/**
* Info Element Class
**/
public class InfoElement
    implements Visitable
{
    static final PrefixedNames INFO_TAG = new PrefixedNames("info", "rsb:info", "api:info", "arc:info");

    private String tagName = null;

    private Operation script = null;
    private XmlElement definition;

    public InfoElement(XmlElement infoElement)
        throws ContextualException
    {
        this.definition = infoElement;

        // The resolved tag spelling is reused for the rebuilt element, its closing tag and the
        // Operation name.
        tagName = INFO_TAG.resolveForRequest(definition);

        String description = "";
        String keywords = "";
        String title = "";
        String treatas = "";
        String url = "";
        String properties = "";
        // -1 means validate was absent, so it is left out of the rebuilt element; 1 and 0 mean
        // true and false.
        int    validate = -1;
        String compileoptions = "";
        String connection = "";
        String restrictuser = "";
        String restrictrole = "";
        Hashtable otherAttribute = new Hashtable();

        SqlClauseParserFactory.createParser(definition.getParent());

        treatas = "list";

        for (java.util.Enumeration e = definition.attributes.elements(); e.hasMoreElements(); ) 
        {
            XmlAttribute xmlAttribute = (XmlAttribute) e.nextElement();
            String attrName = xmlAttribute.getName();
            String attrValue = xmlAttribute.getValue();
            // Checks run in order and the first match wins. desc, title and url match as
            // case-sensitive prefixes, prop as a case-insensitive prefix, and the rest as whole
            // names ignoring case. So description is accepted, but Title is rejected unless it
            // carries the other prefix.
            if(attrName.startsWith("desc"))
                description = attrValue;
            else if(attrName.startsWith("title"))
                title = attrValue;
            else if(attrName.startsWith("url"))
                url = attrValue;
            else if(attrName.toLowerCase().equals("treatas"))
                treatas = attrValue;
            else if(attrName.toLowerCase().equals("keywords"))
                keywords = attrValue;
            else if(attrName.toLowerCase().startsWith("prop"))
                properties = attrValue;
            else if(attrName.toLowerCase().equals("validate"))
                validate = (attrValue.toLowerCase().equals("true") ? 1 : 0);
            else if (attrName.toLowerCase().equals("compileoptions"))
                compileoptions = attrValue;
            else if (attrName.toLowerCase().equals("connection"))
                connection = attrValue;
            else if (attrName.toLowerCase().equals("restrictuser"))
                restrictuser = attrValue;
            else if (attrName.toLowerCase().equals("restrictrole"))
                restrictrole = attrValue;
            else if (xmlAttribute.getPrefix().equals("other"))
                otherAttribute.put("other:" + attrName, attrValue);
            else{
                throw new ContextualException(getTagName(), "Attribute " + attrName + " is not recognized by Info keyword.", definition);
            }
        }
       
        StringBuilder scriptSource = new StringBuilder();
        // Builds an XML wrapper from the attributes. Values keep their entity references as
        // read; only a double quote, which would end the quoted value, is escaped.
        scriptSource.append("<rsb:script xmlns=\"").append("http://www.scripting.example/ns?RsbOps/v2/").append("\" xmlns:api=\"").append("http://www.scripting.example/ns?RsbOps/v2/").append("\" xmlns:rsb=\"").append("http://www.scripting.example/ns?RsbOps/v2/").append("\" xmlns:other=\"http://script-ns.example/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" >");
        scriptSource.append("<").append(this.getTagName())
            .append(" description=\"").append(escapeAttr(description))
            .append("\" keywords=\"").append(escapeAttr(keywords))
            .append("\" title=\"").append(escapeAttr(title))
            .append("\" treatas=\"").append(escapeAttr(treatas))
            .append("\" url=\"").append(escapeAttr(url))
            .append("\" properties=\"").append(escapeAttr(properties))
            .append("\" compileoptions=\"").append(escapeAttr(compileoptions))
            .append("\" connection=\"").append(escapeAttr(connection))
            .append("\" restrictuser=\"").append(escapeAttr(restrictuser))
            .append("\" restrictrole=\"").append(escapeAttr(restrictrole));

        // Hashtable key order is unspecified, so these attributes appear in no fixed order.
        for (java.util.Enumeration e = otherAttribute.keys(); e.hasMoreElements(); ) 
        {
            String key = (String) e.nextElement();
            scriptSource.append("\" ").append(key).append("=\"").append(escapeAttr((String) otherAttribute.get(key)));
        }

        scriptSource.append("\" ");

        // Example: validate="TRUE" adds validate="true" after the last attribute, and > then ends
        // the start tag.
        if(validate != -1)
            scriptSource.append("validate=\"").append(validate == 1 ? "true" : "false").append("\" ");
        scriptSource.append(">");

        script = new Operation(this.getTagName(), RsbUtils.getFileName(this.definition.source.path));
        // Non-empty body text is passed as is, and empty or missing text as null. The last three
        // arguments together spell the closing tag and the wrapper's end.
        script.loadInputs(scriptSource.toString(),
            definition.text != null && definition.text.length() > 0 ? definition.text.toString() : null,
            "</", this.getTagName(), "></rsb:script>");

    }

	/**
	 * @see Visitable#accept
	 */
	@Override
	public void accept(Context context) throws CodedException2
	{
		
        // The location is set before notifyStart, and nothing is visited between start and end.
        context.setLocation(definition.location);
        context.notifyStart(this);
		context.notifyEnd(this);
	}

    public Operation getScript()
    {
        return script;
    }

    public String getTagName()
    {
        return tagName;
    }

    private static String escapeAttr(String value)
    {
        if (value == null)
            return null;
        // Example: a"b becomes a&quot;b; all other characters pass through unchanged.
        return value.replace("\"", "&quot;");
    }
}
