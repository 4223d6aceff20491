/*
 * Script action that removes an attribute, or a whole item, from the script context, optionally
 * declaring a namespace on the target item first. The element's item, attr and ns attributes are
 * parsed into expressions at construction. accept wraps applyAction with location, start, error
 * and end notifications on the context.
 */
package SelveVik;

import java.util.Enumeration;

public class ItemAttributeAction implements Visitable
{
	/**
	 * Prefixed spellings from which resolveForRequest picks the action's name for this element.
	 */
	static final PrefixedNames unsetMarker = new PrefixedNames("unset", "rsb:unset",
			"api:unset", "arc:unset");

	private String name = null;

	private FormatParser itemParser;

	private FormatParser attrParser;

	private FormatParser nsParser;

	private XmlElement element;

	public ItemAttributeAction(XmlElement xmlelement) throws ContextualException
	{
		element = xmlelement;
		name = unsetMarker.resolveForRequest(element);
		int i = 0;
		// Only item, attr and ns are accepted, in any letter case; any other attribute fails
		// construction.
		for (Enumeration enumeration = element.attributes.elements(); enumeration.hasMoreElements();)
		{
			XmlAttribute xmlattribute = (XmlAttribute) enumeration.nextElement();
			String attrName = xmlattribute.getName();
			String attrValue = xmlattribute.getValue();
			if (attrName.equalsIgnoreCase("item"))
				itemParser = new FormatParser(attrValue, element);
			else
				if (attrName.equalsIgnoreCase("attr"))
					attrParser = new FormatParser(attrValue, element);
				else
					if (attrName.equalsIgnoreCase("ns"))
						nsParser = new FormatParser(attrValue, element);
					else
						throw new ContextualException(getName(), "Unknown attribute \"" + attrName
								+ "\".", element);
			i++;
		}

	}

	@Override
	public void accept(Context context) throws CodedException2
	{
		context.setLocation(element.location);
		context.notifyStart(this);
		try
		{
			applyAction(this, context);
		} catch (CodedException2 error)
		{
			// Listeners hear about the error before it is rethrown, and notifyEnd runs in either
			// case.
			context.notifyError(this, error);
			throw error;
		} finally
		{
			context.notifyEnd(this);
		}
	}

	public static void applyAction(ItemAttributeAction action, Context context) throws CodedException2
	{
		Object obj = null;
		String attributeName = null;
		Attribute item = null;
		// Without an item expression the target is the context's current output.
		if (action.itemParser != null)
			item = context.findItem(action.itemParser.evaluate(context));
		else
			item = context.currentOutput();
		if (action.attrParser != null)
		{
			attributeName = action.attrParser.evaluate(context);
			int i = 0;
			int dot;
			// "item.attr" selects the attribute of another item
			if ((dot = attributeName.indexOf('.')) != -1)
			{
				item = context.findItem(attributeName.substring(0, dot));
				attributeName = attributeName.substring(dot + 1);
			}
		}
		// The namespace is declared before any removal; a missing item is skipped here.
		if (action.nsParser != null)
		{
			XmlNamespaceDeclaration declarer = new XmlNamespaceDeclaration(action.nsParser.evaluate(context));
			if (declarer == null)
				throw new ContextualException(action.getName(),
						"Invalid namespace declaration: " + action.nsParser.evaluate(context),
						action.element);
			if (item != null)
				item.declareNamespace(declarer.prefix, declarer.uri);
		}
		// With an attribute name only that attribute is removed; otherwise the named item itself
		// is removed unless its name starts with "_". With neither expression nothing is removed,
		// and a missing item skips removal entirely.
		if (item != null)
			if (attributeName != null)
				item.removeAttribute(attributeName);
			else
				if (action.itemParser != null)
					if (action.itemParser.evaluate(context).startsWith("_"))
						throw new ContextualException(action.getName(),
								"You cannot delete an item whose name start with _ :"
										+ action.itemParser.evaluate(context),
								action.element);
					else
						context.removeItem(action.itemParser.evaluate(context));
	}

	public String getName()
	{
		return name;
	}
}
