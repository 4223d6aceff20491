/*
 * Runs a select or switch block in the script engine. The constructor accepts exactly one of the
 * value or attr attributes and rejects any other attribute. accept evaluates that value once, runs
 * every CaseTag child that matches it, and runs the fallback component taken out of the children
 * by visit when none matched. Start and end are reported to the context around the run, and errors
 * are reported before being rethrown.
 */
package SelveVik;

import java.util.Enumeration;

public class ValueOrAttrTag implements ChildElementVisitor, Visitable
{
    static final PrefixedNames SELECT_TAG = new PrefixedNames("select", "rsb:select", "api:select", "arc:select", "switch");
    private String tagName = null;
        
    private FormatParser valueExpr;
    private FormatParser attrExpr;
    private ComponentNode fallback;
    private XmlElement element;

    public ValueOrAttrTag(XmlElement element) throws ContextualException 
    {
        this.element = element;
        tagName = SELECT_TAG.resolveForRequest(element);
        int attrCnt = 0;
        
        Enumeration attrs = this.element.attributes.elements();       
        while (attrs.hasMoreElements())
        {
            XmlAttribute attr = (XmlAttribute) attrs.nextElement();
            String attrName = attr.getName();
            String attrVal = attr.getValue();
            
            if (attrName.equalsIgnoreCase("value"))
            {
                valueExpr = new FormatParser(attrVal, this.element);
            }
            else if (attrName.equalsIgnoreCase("attr"))
            {
                attrExpr = new FormatParser(attrVal, this.element);
            }
            else
            {
               // Any attribute other than value or attr fails construction.
               throw new ContextualException(getTagName(), "Unknown attribute " + attrName + ".", this.element);
            }
                
           attrCnt++;
        }
        
        // Exactly one of value or attr must be present; none or both fail construction.
        if (valueExpr == null && attrExpr == null)
        {
            throw new ContextualException(getTagName(), "The parameter value OR attr must be specified for " +  getTagName() + ".", this.element);
        }
        
        if (valueExpr != null && attrExpr != null)
        {
            throw new ContextualException(getTagName(), "Both value OR attr cannot be specified for " + getTagName() + ".", this.element);
        }
    }
    
    @Override
    public void accept(Context context) throws CodedException2
    {
        boolean matchesFound = false;
        context.setLocation(element.location);
        context.notifyStart(this);
		try
		{
            String value = evaluateSelectValue(this, context);
           
			try 
			{
				// A null value skips every case and goes straight to the fallback.
				if(value != null)
				{
					Enumeration children = element.getChildren().elements();
					while (children.hasMoreElements())
					{
						XmlElement node = (XmlElement) children.nextElement();
						if(node.handler instanceof CaseTag)
						{							
							CaseTag test = (CaseTag)node.handler;
							// The loop does not stop at the first match, so every matching case
							// runs in document order.
							if (test.matches(value, context))
							{
								try 
								{
									test.accept(context);
									matchesFound = true;
								}
								catch (ContinueOutsideException ex)
								{									
									// ok. suppress these.
									matchesFound = true;
								} 								
							}
						}
					}
				}
				if (matchesFound == false && fallback != null)
				{
				    fallback.accept(context);
				}
			} 
			// a break outside of a loop just ends the select
			catch (BreakOutsideException ex) 
			{
			}
		}
		catch(CodedException2 ex)
		{
			// The error is reported to the context before it propagates, and notifyEnd runs in
			// either case.
			context.notifyError(this, ex);
			throw ex;
		}
		finally
		{
			context.notifyEnd(this);	
		}
    }

    
    public static String evaluateSelectValue(ValueOrAttrTag tag, Context context) throws CodedException2 
    {
        Object result = null;

        if (tag.valueExpr != null)
        {
             result = tag.valueExpr.evaluate(context);
        }
        else
        {
            // With "user.name" the attribute "name" is read from item "user", which is created if
            // missing. With "name" there is no dot, substring(0) keeps the whole text, and the
            // attribute is read from the current item. The result is cast to String.
            String attrExprStr = tag.attrExpr.evaluate(context);
            int dotIdx = attrExprStr.indexOf('.');
            if (dotIdx != -1)
            {
                Attribute item = context.getOrCreateItem(attrExprStr.substring(0, dotIdx));
                result = item.getAttribute(attrExprStr.substring(dotIdx + 1));
            }
            else
            {
                Attribute item = context.currentItem();
                result = item.getAttribute(attrExprStr.substring(dotIdx + 1));
            }
        }
        return (String) result;
    }
	
	@Override
	public void visit(XmlElement n)
	{
		// a component child becomes the fallback.
		if (n.handler instanceof ComponentNode)
		{
			// Removing the child keeps the case loop in accept from seeing it. If several
			// component children are visited, the last one becomes the fallback.
			element.removeChild(n);
			this.fallback = (ComponentNode)n.handler;
		}
		return;
	}

    public String getTagName()
    {
        return tagName;
    }
}
