/*
 * Handles an else element. The constructor resolves the element's name, then accepts the element
 * only under a parent whose handler is an IfTag, ValueMatcher, RsbCall or AccessRestriction, and
 * only if it has no attributes. accept then visits each child's handler in document order,
 * reporting start, error and end to the Context.
 */
package SelveVik;

import java.util.Enumeration;

public class ElseNode implements Visitable
{
	static final PrefixedNames DEFINITION = new PrefixedNames("else", "rsb:else", "api:else", "arc:else");
	private String elementName = null;
	private XmlElement element = null;

	public ElseNode(XmlElement e) throws ContextualException
	{
		this.element = e;
		// The name is resolved before the checks below so that their error messages can carry it.
		elementName = DEFINITION.resolveForRequest(e);

		SqlClauseParserFactory.createParser(this.element.getParent());

		if (!(this.element.getParent().handler instanceof IfTag)
			&& !(this.element.getParent().handler instanceof ValueMatcher)
			&& !(this.element.getParent().handler instanceof RsbCall)
			&& !(this.element.getParent().handler instanceof AccessRestriction))
		{
			throw new ContextualException(getElementName(), getElementName() + " can not be used here.", this.element);
		}
		// A null attribute table counts the same as an empty one.
		if (e.attributes != null && e.attributes.size() != 0)
		{
			throw new ContextualException(getElementName(), getElementName() + " should not have any attributes.", this.element);
		}
	}

	@Override
	public void accept(Context c) throws CodedException2
	{
		c.setLocation(element.location);

		c.notifyStart(this);

		try
		{
			// Iterate over all of the children
			Enumeration e = element.getChildren().elements();

			while (e.hasMoreElements())
			{
				XmlElement xe = (XmlElement)e.nextElement();
				Visitable tag = (Visitable)xe.handler;
				// Children with no handler are skipped rather than failing the visit.
				if (tag != null)
				{
					tag.accept(c);
				}
			}
		}
		catch (CodedException2 ie1)
		{
			// The error is reported and then rethrown, and the finally block runs notifyEnd both
			// on success and after notifyError.
			c.notifyError(this, ie1);
			throw ie1;
		}
		finally
		{
			c.notifyEnd(this);
		}
	}

	public String getElementName()
	{
		return elementName;
	}
}
