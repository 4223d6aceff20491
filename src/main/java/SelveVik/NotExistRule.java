/*
 * Builds a not-exist test from an XML element, taking its tag name from the aliases in
 * NOT_EXIST_NAMES and reading the attr, action and item attributes into inherited fields. The
 * operator is fixed to "null" and no else handler is set.
 */
package SelveVik;

import java.util.Enumeration;

class NotExistRule extends IfTag
{
	static final NameSet NOT_EXIST_NAMES = new NameSet("notexist","rsb:notexist","api:notexist","arc:notexist","notexists","null");
    private String name = null;
    
    public NotExistRule(XmlElement rule) throws ConfigError, ContextualException
    {
        element = rule;
        
        name = NOT_EXIST_NAMES.resolveForRequest(rule);
        
        elseHandler = null;
        
        for (Enumeration e = element.attributes.elements(); e.hasMoreElements();)
		{
			XmlAttribute2 qa = (XmlAttribute2)e.nextElement();
			String lwrName = qa.getName();
			// This local name holds the attribute's value and hides the field, so the errors below
			// use this.name for the tag name.
			String name = qa.getValue();
			if (lwrName.equalsIgnoreCase("attr"))
			{
				attr = new FormatParser(name,element);
			}
            else if (lwrName.equalsIgnoreCase("action"))
            {
                action = name;
            }
            else if (lwrName.equalsIgnoreCase("item"))
			{
				item = new FormatParser(name,element);
			}
			else
			{
				// Any attribute besides attr, action or item, compared ignoring case, is a
				// configuration error.
				throw new ConfigError(this.name,"Unknown attribute "+lwrName+".",element);
			}
		}
		operator = "null";
		// Either attr or item satisfies this check, even though the message names only attr.
		if (attr==null && item==null)
		{
			throw new ConfigError(this.name,"Attribute 'attr' must be specified for "+this.name+".",element);
		}
    }


	@Override
	public String getTagName()
	{
        return name;
    }
}
