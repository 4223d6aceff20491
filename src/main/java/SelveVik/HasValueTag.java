/*
 * A conditional tag that decides whether something has a value. When a 'value' expression is
 * configured, it is evaluated to a string, and the condition holds unless the result is null,
 * empty or "false" in any letter case. Without one, the decision falls back to IfTag's own
 * evaluation. The constructor reads the element's attributes, rejects any name it does not know,
 * and requires exactly one of 'attr' and 'value'.
 */
package SelveVik;

import java.util.Enumeration;

public class HasValueTag extends IfTag
{
    @Override
    protected boolean evaluateCondition(Context context)
    throws CodedException2
    {
        return evaluateTruthy(this, context);
    }
    
    /**
     * Static so that the same truthiness rule can be applied to any HasValueTag, not only through
     * evaluateCondition.
     */
    public static boolean evaluateTruthy(HasValueTag tag, Context context)
    throws CodedException2
    {
        // A null valueExpr means the tag was configured with 'attr', so the inherited IfTag
        // evaluation handles it.
        if (tag.valueExpr == null)
        {
            return IfTag.evaluate(tag, context);
        }

        String value = tag.valueExpr.evaluate(context);
        // For example, "0" and " " count as having a value, while "", "False" and null do not.
        return value != null && !value.equals("") && !value.equalsIgnoreCase("false");
    }
    
    public HasValueTag(XmlElement elem)
    throws ConfigError, ContextualException
    {
        element = elem;
        // The tag name is resolved from the element against the four accepted names and is used in
        // every configuration error message below.
        tagName = checkDescriptor.resolveForRequest(element);
        elseHandler = null;

        Enumeration attrs = element.attributes.elements();
        for (int i = 0; attrs.hasMoreElements(); ++i)
        {
            XmlAttribute2 attribute = (XmlAttribute2) attrs.nextElement();
            String attrName = attribute.getName();
            String attrValue = attribute.getValue();
            // Attribute names are matched case-insensitively; 'item' and 'action' are optional.
            if (attrName.equalsIgnoreCase("attr")) 
                attr = new FormatParser(attrValue, element);
            else if (attrName.equalsIgnoreCase("item")) 
                item = new FormatParser(attrValue, element);
            else if (attrName.equalsIgnoreCase("action")) 
                action = attrValue;                
            else if (attrName.equalsIgnoreCase("value")) 
                valueExpr = new FormatParser(attrValue, element);
            else throw new ConfigError(tagName, "Unknown attribute " + attrName + ".", element);
        }

        operator = "hasvalue";

        // Together the two checks leave exactly one of 'attr' and 'value'; 'item' can be combined
        // with either.
        if (attr == null && valueExpr == null) 
            throw new ConfigError(tagName, "Attribute 'attr' or 'value' must be specified for " 
                                + tagName + ".", element);
        if (valueExpr != null && attr != null) 
            throw new ConfigError(tagName, "If 'value' is specified 'attr' may not be specfied in " 
                                + tagName + ".", element);
    }
    
    @Override
    public String getTagName()
    {
        return tagName;
    }
    
    /* -- Members -- */
    
    private String tagName = null;
    private FormatParser valueExpr = null;
    
    /**
     * Any of these four element names is accepted for this tag.
     */
    static final NameSet checkDescriptor = new NameSet("check", "rsb:check", "api:check", "arc:check");
}
